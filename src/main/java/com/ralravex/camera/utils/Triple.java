package com.ralravex.camera.utils;

import androidx.core.util.ObjectsCompat;
import androidx.core.util.Pair;

/**
 * A Pair with a third value. Equality and hash include all three values, and a null third is
 * allowed.
 */
public class Triple<F, S, T> extends Pair<F, S> {
    public final T third;
    public Triple(F first, S second, T third) {
        super(first, second);
        this.third = third;
    }
    @Override
    public boolean equals(Object o) {
        // Only another Triple can be equal. super.equals then compares first and second.
        if (!(o instanceof Triple)) {
            return false;
        }
        Triple<?, ?, ?> rhs = (Triple<?, ?, ?>) o;
        return super.equals(o) && ObjectsCompat.equals(rhs.third, third);
    }
    @Override
    public int hashCode() {
        int result = super.hashCode();
        // A null third adds 0, so equal triples always hash equally.
        result ^= third == null ? 0 : third.hashCode();
        return result;
    }
    @Override
    public String toString() {
        return "Pair{" + first + " " + second + " " + third + "}";
    }
    /**
     * Convenience method for creating an appropriately typed triple.
     * @param a the first object in the Triple
     * @param b the second object in the Triple
     * @param t the third object in the Triple
     * @return a Triple that is templatized with the types of a, b and t
     */
    public static <A, B, T> Triple<A, B, T> create(A a, B b, T t) {
        return new Triple<>(a, b, t);
    }
}
