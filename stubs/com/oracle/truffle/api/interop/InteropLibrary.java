/*
 * Stand-in for the host framework's InteropLibrary: the messages that the exports here implement,
 * and the buffer messages that the long double classes send to their buffer. A receiver with no
 * export gets the default library: a java.nio.ByteBuffer has buffer elements, read at a byte
 * offset in the given byte order; every other object answers false, or throws
 * UnsupportedMessageException, to every message. No language class is installed for any language
 * id here, so hasLanguage answers false and getLanguage throws UnsupportedMessageException, also
 * for a receiver that has a language id.
 */
package com.oracle.truffle.api.interop;

import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.library.Library;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

public abstract class InteropLibrary extends Library {

    private static final LibraryFactory<InteropLibrary> FACTORY = new LibraryFactory<>(InteropLibrary.class, Default::new, Delegate::new);

    /**
     * The language classes installed by language id: none in this stand-in.
     */
    private static final Map<String, Class<? extends TruffleLanguage<?>>> LANGUAGES = Map.of();

    public boolean hasArrayElements(Object receiver) {
        return false;
    }

    public long getArraySize(Object receiver) throws UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    public boolean isArrayElementReadable(Object receiver, long index) {
        return false;
    }

    public Object readArrayElement(Object receiver, long index) throws UnsupportedMessageException, InvalidArrayIndexException {
        throw UnsupportedMessageException.create();
    }

    public boolean hasLanguageId(Object receiver) {
        return false;
    }

    public String getLanguageId(Object receiver) throws UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    public boolean hasLanguage(Object receiver) {
        return false;
    }

    public Class<? extends TruffleLanguage<?>> getLanguage(Object receiver) throws UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    public Object toDisplayString(Object receiver, boolean allowSideEffects) {
        return String.valueOf(receiver);
    }

    public boolean isNumber(Object receiver) {
        return false;
    }

    public boolean fitsInByte(Object receiver) {
        return false;
    }

    public boolean fitsInShort(Object receiver) {
        return false;
    }

    public boolean fitsInInt(Object receiver) {
        return false;
    }

    public boolean fitsInLong(Object receiver) {
        return false;
    }

    public boolean fitsInBigInteger(Object receiver) {
        return false;
    }

    public boolean fitsInFloat(Object receiver) {
        return false;
    }

    public boolean fitsInDouble(Object receiver) {
        return false;
    }

    public byte asByte(Object receiver) throws UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    public short asShort(Object receiver) throws UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    public int asInt(Object receiver) throws UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    public long asLong(Object receiver) throws UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    public BigInteger asBigInteger(Object receiver) throws UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    public float asFloat(Object receiver) throws UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    public double asDouble(Object receiver) throws UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    public boolean hasBufferElements(Object receiver) {
        return false;
    }

    public short readBufferShort(Object receiver, ByteOrder order, long byteOffset) throws UnsupportedMessageException, InvalidBufferOffsetException {
        throw UnsupportedMessageException.create();
    }

    public long readBufferLong(Object receiver, ByteOrder order, long byteOffset) throws UnsupportedMessageException, InvalidBufferOffsetException {
        throw UnsupportedMessageException.create();
    }

    /**
     * Whether a language class is installed for the receiver's language id.
     */
    protected final boolean hasLanguageLegacy(Object receiver) {
        try {
            return hasLanguageId(receiver) && LANGUAGES.containsKey(getLanguageId(receiver));
        } catch (UnsupportedMessageException e) {
            return false;
        }
    }

    protected final Class<? extends TruffleLanguage<?>> getLanguageLegacy(Object receiver) throws UnsupportedMessageException {
        if (!hasLanguageLegacy(receiver)) {
            throw UnsupportedMessageException.create();
        }
        return LANGUAGES.get(getLanguageId(receiver));
    }

    /**
     * The library for receivers with no export.
     */
    private static final class Default extends InteropLibrary {

        @Override
        public boolean accepts(Object receiver) {
            return true;
        }

        @Override
        public boolean hasBufferElements(Object receiver) {
            return receiver instanceof ByteBuffer;
        }

        @Override
        public short readBufferShort(Object receiver, ByteOrder order, long byteOffset) throws UnsupportedMessageException, InvalidBufferOffsetException {
            return bytes(receiver, order, byteOffset, Short.BYTES).getShort((int) byteOffset);
        }

        @Override
        public long readBufferLong(Object receiver, ByteOrder order, long byteOffset) throws UnsupportedMessageException, InvalidBufferOffsetException {
            return bytes(receiver, order, byteOffset, Long.BYTES).getLong((int) byteOffset);
        }

        /**
         * The receiver's bytes in the given order, where it holds length bytes at byteOffset.
         */
        private static ByteBuffer bytes(Object receiver, ByteOrder order, long byteOffset, int length) throws UnsupportedMessageException, InvalidBufferOffsetException {
            if (!(receiver instanceof ByteBuffer)) {
                throw UnsupportedMessageException.create();
            }
            ByteBuffer buffer = (ByteBuffer) receiver;
            if (byteOffset < 0 || byteOffset > buffer.limit() - length) {
                throw InvalidBufferOffsetException.create(byteOffset, length);
            }
            return buffer.duplicate().order(order);
        }
    }

    /**
     * Runs the messages that the export names in getDelegateExportMessages() on the export, and
     * sends every other message to the delegate that the export reads from the receiver.
     */
    private static final class Delegate extends InteropLibrary {

        @Child private InteropLibrary export;

        Delegate(InteropLibrary export) {
            this.export = insert(export);
        }

        private LibraryExport.DelegateExport delegation() {
            return (LibraryExport.DelegateExport) export;
        }

        private boolean own(String message) {
            return delegation().getDelegateExportMessages().get(FACTORY.messageIndex(message));
        }

        private Object delegate(Object receiver) {
            return delegation().readDelegateExport(receiver);
        }

        private InteropLibrary library(Object receiver) {
            return (InteropLibrary) delegation().getDelegateExportLibrary(delegate(receiver));
        }

        @Override
        public boolean accepts(Object receiver) {
            return export.accepts(receiver);
        }

        @Override
        public boolean hasArrayElements(Object receiver) {
            return own("hasArrayElements") ? export.hasArrayElements(receiver) : library(receiver).hasArrayElements(delegate(receiver));
        }

        @Override
        public long getArraySize(Object receiver) throws UnsupportedMessageException {
            return own("getArraySize") ? export.getArraySize(receiver) : library(receiver).getArraySize(delegate(receiver));
        }

        @Override
        public boolean isArrayElementReadable(Object receiver, long index) {
            return own("isArrayElementReadable") ? export.isArrayElementReadable(receiver, index) : library(receiver).isArrayElementReadable(delegate(receiver), index);
        }

        @Override
        public Object readArrayElement(Object receiver, long index) throws UnsupportedMessageException, InvalidArrayIndexException {
            return own("readArrayElement") ? export.readArrayElement(receiver, index) : library(receiver).readArrayElement(delegate(receiver), index);
        }

        @Override
        public boolean hasLanguageId(Object receiver) {
            return own("hasLanguageId") ? export.hasLanguageId(receiver) : library(receiver).hasLanguageId(delegate(receiver));
        }

        @Override
        public String getLanguageId(Object receiver) throws UnsupportedMessageException {
            return own("getLanguageId") ? export.getLanguageId(receiver) : library(receiver).getLanguageId(delegate(receiver));
        }

        @Override
        public boolean hasLanguage(Object receiver) {
            return own("hasLanguage") ? export.hasLanguage(receiver) : library(receiver).hasLanguage(delegate(receiver));
        }

        @Override
        public Class<? extends TruffleLanguage<?>> getLanguage(Object receiver) throws UnsupportedMessageException {
            return own("getLanguage") ? export.getLanguage(receiver) : library(receiver).getLanguage(delegate(receiver));
        }

        @Override
        public Object toDisplayString(Object receiver, boolean allowSideEffects) {
            return own("toDisplayString") ? export.toDisplayString(receiver, allowSideEffects) : library(receiver).toDisplayString(delegate(receiver), allowSideEffects);
        }

        @Override
        public boolean isNumber(Object receiver) {
            return own("isNumber") ? export.isNumber(receiver) : library(receiver).isNumber(delegate(receiver));
        }

        @Override
        public boolean fitsInByte(Object receiver) {
            return own("fitsInByte") ? export.fitsInByte(receiver) : library(receiver).fitsInByte(delegate(receiver));
        }

        @Override
        public boolean fitsInShort(Object receiver) {
            return own("fitsInShort") ? export.fitsInShort(receiver) : library(receiver).fitsInShort(delegate(receiver));
        }

        @Override
        public boolean fitsInInt(Object receiver) {
            return own("fitsInInt") ? export.fitsInInt(receiver) : library(receiver).fitsInInt(delegate(receiver));
        }

        @Override
        public boolean fitsInLong(Object receiver) {
            return own("fitsInLong") ? export.fitsInLong(receiver) : library(receiver).fitsInLong(delegate(receiver));
        }

        @Override
        public boolean fitsInBigInteger(Object receiver) {
            return own("fitsInBigInteger") ? export.fitsInBigInteger(receiver) : library(receiver).fitsInBigInteger(delegate(receiver));
        }

        @Override
        public boolean fitsInFloat(Object receiver) {
            return own("fitsInFloat") ? export.fitsInFloat(receiver) : library(receiver).fitsInFloat(delegate(receiver));
        }

        @Override
        public boolean fitsInDouble(Object receiver) {
            return own("fitsInDouble") ? export.fitsInDouble(receiver) : library(receiver).fitsInDouble(delegate(receiver));
        }

        @Override
        public byte asByte(Object receiver) throws UnsupportedMessageException {
            return own("asByte") ? export.asByte(receiver) : library(receiver).asByte(delegate(receiver));
        }

        @Override
        public short asShort(Object receiver) throws UnsupportedMessageException {
            return own("asShort") ? export.asShort(receiver) : library(receiver).asShort(delegate(receiver));
        }

        @Override
        public int asInt(Object receiver) throws UnsupportedMessageException {
            return own("asInt") ? export.asInt(receiver) : library(receiver).asInt(delegate(receiver));
        }

        @Override
        public long asLong(Object receiver) throws UnsupportedMessageException {
            return own("asLong") ? export.asLong(receiver) : library(receiver).asLong(delegate(receiver));
        }

        @Override
        public BigInteger asBigInteger(Object receiver) throws UnsupportedMessageException {
            return own("asBigInteger") ? export.asBigInteger(receiver) : library(receiver).asBigInteger(delegate(receiver));
        }

        @Override
        public float asFloat(Object receiver) throws UnsupportedMessageException {
            return own("asFloat") ? export.asFloat(receiver) : library(receiver).asFloat(delegate(receiver));
        }

        @Override
        public double asDouble(Object receiver) throws UnsupportedMessageException {
            return own("asDouble") ? export.asDouble(receiver) : library(receiver).asDouble(delegate(receiver));
        }

        @Override
        public boolean hasBufferElements(Object receiver) {
            return own("hasBufferElements") ? export.hasBufferElements(receiver) : library(receiver).hasBufferElements(delegate(receiver));
        }

        @Override
        public short readBufferShort(Object receiver, ByteOrder order, long byteOffset) throws UnsupportedMessageException, InvalidBufferOffsetException {
            return own("readBufferShort") ? export.readBufferShort(receiver, order, byteOffset) : library(receiver).readBufferShort(delegate(receiver), order, byteOffset);
        }

        @Override
        public long readBufferLong(Object receiver, ByteOrder order, long byteOffset) throws UnsupportedMessageException, InvalidBufferOffsetException {
            return own("readBufferLong") ? export.readBufferLong(receiver, order, byteOffset) : library(receiver).readBufferLong(delegate(receiver), order, byteOffset);
        }
    }
}
