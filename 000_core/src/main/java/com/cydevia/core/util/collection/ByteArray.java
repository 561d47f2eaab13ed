package com.cydevia.core.util.collection;

import java.util.Arrays;

/**
 * A byte array that is equal to another holding the same bytes, for use as a map key.
 */
public final class ByteArray {

    public final byte[] b;

    public ByteArray(byte[] b) {
        this.b = b;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteArray && Arrays.equals(b, ((ByteArray) o).b);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(b);
    }
}
