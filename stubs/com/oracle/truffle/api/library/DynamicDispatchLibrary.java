/*
 * Stand-in for the host framework's DynamicDispatchLibrary: nothing dispatches dynamically here,
 * so every receiver answers null.
 */
package com.oracle.truffle.api.library;

public class DynamicDispatchLibrary extends Library {

    private static final LibraryFactory<DynamicDispatchLibrary> FACTORY = new LibraryFactory<>(DynamicDispatchLibrary.class, DynamicDispatchLibrary::new, null);

    @Override
    public boolean accepts(Object receiver) {
        return true;
    }

    /**
     * The class that exports the receiver's messages, or null where its own class does.
     */
    public Class<?> dispatch(Object receiver) {
        // Always null in this stub, so no receiver dispatches anywhere.
        return null;
    }
}
