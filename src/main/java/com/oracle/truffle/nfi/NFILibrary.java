package com.oracle.truffle.nfi;

import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.profiles.InlinedBranchProfile;

import java.util.Arrays;

final class NFILibrary {

    /**
     * The member names of a native library, seen as an interop array; KeysGen exports its
     * InteropLibrary messages.
     */
    static final class Keys {

        private final Object[] keys;

        Keys(Object... keys) {
            // The array is kept as given, so later changes to it show through.
            this.keys = keys;
        }

        boolean hasArrayElements() {
            return true;
        }

        long getArraySize() {
            return keys.length;
        }

        boolean isArrayElementReadable(long index) {
            // Negative indices are unreadable too.
            return 0 <= index && index < keys.length;
        }

        Object readArrayElement(long index, Node node, InlinedBranchProfile exception) throws InvalidArrayIndexException {
            if (!isArrayElementReadable(index)) {
                // The profile keeps its bit in the node's state, so the node goes with it.
                exception.enter(node);
                throw InvalidArrayIndexException.create(index);
            }
            // The cast cannot truncate, because the index is already below keys.length.
            return keys[(int) index];
        }

        static boolean hasLanguageId(Keys receiver) {
            return true;
        }

        static String getLanguageId(Keys receiver) {
            // Every Keys answers the same id.
            return "nfi";
        }

        static Object toDisplayString(Keys receiver, boolean allowSideEffects) {
            return "NFI library members " + Arrays.toString(receiver.keys);
        }
    }
}
