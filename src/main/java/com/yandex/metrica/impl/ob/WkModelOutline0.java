/*
 * Declares an empty final class that holds no fields, methods or state.
 */
package com.yandex.metrica.impl.ob;

public final class WkModelOutline0 {
}
