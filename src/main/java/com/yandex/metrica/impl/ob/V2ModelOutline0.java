/*
 * Declares an empty final class; only its implicit public no-argument constructor exists.
 */
package com.yandex.metrica.impl.ob;

public final class V2ModelOutline0 {
}
