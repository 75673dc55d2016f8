/*
 * Declares an empty final class; only its implicit public no-argument constructor exists.
 */
package com.yandex.metrica.impl.ob;

public final class WkModelOutline2 {
}
