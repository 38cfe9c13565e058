/*
 * Stand-in for the host framework's FinalBitSet: a bit set that does not change once made.
 */
package com.oracle.truffle.api.utilities;

import java.util.BitSet;

public final class FinalBitSet {

    private final BitSet bits;

    public FinalBitSet(BitSet bits) {
        this.bits = (BitSet) bits.clone();
    }

    public boolean get(int index) {
        return bits.get(index);
    }
}
