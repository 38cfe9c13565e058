/*
 * Stand-in for the host framework's InlineSupport: a StateField reads and writes bits of an int
 * field of a node class, so that an inlined profile keeps its state in the node that uses it.
 */
package com.oracle.truffle.api.dsl;

import com.oracle.truffle.api.nodes.Node;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

public final class InlineSupport {

    /**
     * Marks a state field that is written through a StateField, not by its own class.
     */
    public @interface UnsafeAccessedField {
    }

    /**
     * The bits offset to offset + length - 1 of an int field.
     */
    public static final class StateField {

        private final VarHandle field;
        private final int offset;
        private final int length;

        private StateField(VarHandle field, int offset, int length) {
            this.field = field;
            this.offset = offset;
            this.length = length;
        }

        /**
         * All bits of the int field with the given name in the lookup's class.
         */
        public static StateField create(MethodHandles.Lookup lookup, String name) {
            try {
                return new StateField(lookup.findVarHandle(lookup.lookupClass(), name, int.class), 0, Integer.SIZE);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("No int field " + name + " in " + lookup.lookupClass(), e);
            }
        }

        /**
         * The bits newOffset to newOffset + newLength - 1 of this field's bits.
         */
        public StateField subUpdater(int newOffset, int newLength) {
            return new StateField(field, offset + newOffset, newLength);
        }

        public int get(Node node) {
            return ((int) field.get(node) >>> offset) & mask();
        }

        public void set(Node node, int value) {
            int others = (int) field.get(node) & ~(mask() << offset);
            field.set(node, others | ((value & mask()) << offset));
        }

        private int mask() {
            return -1 >>> (Integer.SIZE - length);
        }
    }

    /**
     * The state fields that an inlined object is given to keep its state in.
     */
    public static final class InlineTarget {

        private final StateField[] state;

        private InlineTarget(StateField[] state) {
            this.state = state;
        }

        public static InlineTarget create(Class<?> forClass, StateField... state) {
            return new InlineTarget(state);
        }

        public StateField getState(int index) {
            return state[index];
        }
    }
}
