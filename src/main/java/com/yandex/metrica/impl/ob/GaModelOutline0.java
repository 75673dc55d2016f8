/*
 * Declares an empty final class that holds no state and defines no behavior.
 */
package com.yandex.metrica.impl.ob;

public final class GaModelOutline0 {
}
