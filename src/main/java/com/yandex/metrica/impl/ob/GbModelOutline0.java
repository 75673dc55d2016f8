/*
 * Declares an empty final class that cannot be subclassed and has no members.
 */
package com.yandex.metrica.impl.ob;

public final class GbModelOutline0 {
}
