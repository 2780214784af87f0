/*
 * Null-safe equality through Objects.equals: two nulls match, one null never does.
 */
package com.valnetra.dizi.hercai;

import java.util.Objects;

final class EqualityUtils {
    private EqualityUtils() {
    }

    /** Equal, or both null. */
    static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
