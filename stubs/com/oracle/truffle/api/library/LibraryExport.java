/*
 * Stand-in for the host framework's LibraryExport: an export of a library for one receiver class,
 * registered with the library's factory, and the delegation of the messages that an export does
 * not implement itself.
 */
package com.oracle.truffle.api.library;

import com.oracle.truffle.api.utilities.FinalBitSet;

import java.util.BitSet;

public abstract class LibraryExport<T extends Library> {

    private final Class<T> library;

    /**
     * Only the library is kept; this stub ignores the receiver class, default flag, dynamic
     * dispatch and priority, which Truffle uses.
     */
    protected LibraryExport(Class<T> library, Class<?> receiverClass, boolean isDefault, boolean dynamicDispatch, int priority) {
        this.library = library;
    }

    protected abstract T createUncached(Object receiver);

    protected abstract T createCached(Object receiver);

    public static void register(Class<?> receiverClass, LibraryExport<?>... exports) {
        for (LibraryExport<?> export : exports) {
            export.register(receiverClass);
        }
    }

    private void register(Class<?> receiverClass) {
        LibraryFactory.resolve(library).exports.put(receiverClass, this);
    }

    /**
     * The set of the named messages of the factory's library.
     */
    protected static FinalBitSet createMessageBitSet(LibraryFactory<?> factory, String... messages) {
        BitSet bits = new BitSet();
        for (String message : messages) {
            bits.set(factory.messageIndex(message));
        }
        return new FinalBitSet(bits);
    }

    /**
     * A library that runs the messages in the export's getDelegateExportMessages() on the export,
     * and sends every other message to the delegate that it reads from the receiver.
     */
    protected static <T extends Library> T createDelegate(LibraryFactory<T> factory, T export) {
        return factory.createDelegate(export);
    }

    /**
     * An export that hands the messages it does not implement on to a delegate.
     */
    public interface DelegateExport {

        FinalBitSet getDelegateExportMessages();

        Object readDelegateExport(Object receiver);

        Library getDelegateExportLibrary(Object delegate);
    }
}
