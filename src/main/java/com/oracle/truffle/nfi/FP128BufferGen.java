/*
 * Makes LongDoubleUtil.FP128Buffer objects usable through Truffle's InteropLibrary by registering
 * a library export for that class when this holder class is initialized. The export exposes a
 * fixed list of number and display messages; each one casts the receiver and hands the call to a
 * method of the same name on FP128Buffer, passing an InteropLibrary for the receiver's buffer
 * field. Every message except fitsInDouble receives that library. Two implementations share the
 * work: a single uncached instance that looks up the buffer's library on every call, and a cached
 * node created per receiver that keeps a child library specialized to that receiver's buffer. Both
 * report the buffer field as their delegate, and pair it with the matching library for the
 * delegate export mechanism.
 */
package com.oracle.truffle.nfi;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.HostCompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.Library;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.UnadoptableNode;
import com.oracle.truffle.api.utilities.FinalBitSet;

import java.math.BigInteger;

/**
 * Holder class with a private constructor: it is never instantiated, and only its static fields
 * and static initializer matter.
 */
@GeneratedBy(LongDoubleUtil.FP128Buffer.class)
final class FP128BufferGen {

    private FP128BufferGen() {
    }

    /**
     * Resolved once and shared by both implementations, to create or look up InteropLibrary
     * instances for the wrapped buffer objects.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY_ = LibraryFactory.resolve(InteropLibrary.class);
    /**
     * Used only inside the accepts assertions, to check that FP128Buffer receivers do not also use
     * dynamic dispatch.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        // Runs once when this class is initialized, so the export for FP128Buffer is only
        // available after that point.
        LibraryExport.register(LongDoubleUtil.FP128Buffer.class, new InteropLibraryExports());
    }

    /**
     * Factory that hands out cached or uncached InteropLibrary implementations for FP128Buffer
     * receivers.
     */
    @GeneratedBy(LongDoubleUtil.FP128Buffer.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        /**
         * Marks the messages this export implements itself, and this set is what both
         * getDelegateExportMessages methods report. Adding a message handler to either
         * implementation also requires listing its name here, or the delegate mechanism will not
         * treat it as exported.
         */
        static final FinalBitSet ENABLED_MESSAGES = LibraryExport.createMessageBitSet(INTEROP_LIBRARY_, "isNumber", "fitsInByte", "fitsInShort", "fitsInInt", "fitsInLong", "fitsInBigInteger",
                        "fitsInFloat", "fitsInDouble", "asByte", "asShort", "asInt", "asLong", "asBigInteger", "asFloat", "asDouble", "toDisplayString");

        private InteropLibraryExports() {
            super(InteropLibrary.class, LongDoubleUtil.FP128Buffer.class, false, false, 0);
        }

        /**
         * Every receiver gets the same shared UNCACHED instance wrapped by createDelegate, so
         * nothing here depends on the receiver beyond the type assertion.
         */
        @Override
        protected InteropLibrary createUncached(Object receiver) {
            assert receiver instanceof LongDoubleUtil.FP128Buffer;
            return createDelegate(INTEROP_LIBRARY_, UNCACHED);
        }

        /**
         * Unlike the uncached path, builds a new Cached node for this receiver, which immediately
         * creates a library for the receiver's current buffer.
         */
        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof LongDoubleUtil.FP128Buffer;
            return createDelegate(INTEROP_LIBRARY_, new Cached(receiver));
        }

        /**
         * Single stateless instance reused for every uncached request; it holds no per-receiver
         * data, so sharing it is possible.
         */
        private static final Uncached UNCACHED = new Uncached();

        /**
         * Uncached implementation: each message re-fetches the uncached InteropLibrary for the
         * buffer it finds on the receiver, so it works for any FP128Buffer without prior
         * specialization. Every message is marked TruffleBoundary, which keeps these lookups out
         * of compiled code.
         */
        @GeneratedBy(LongDoubleUtil.FP128Buffer.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary implements LibraryExport.DelegateExport, UnadoptableNode {

            protected Uncached() {
            }

            @Override
            public FinalBitSet getDelegateExportMessages() {
                return ENABLED_MESSAGES;
            }

            /**
             * Reads the buffer field fresh from the given receiver, so the delegate always matches
             * the receiver passed in rather than any earlier one.
             */
            @Override
            public Object readDelegateExport(Object receiver) {
                return ((LongDoubleUtil.FP128Buffer) receiver).buffer;
            }

            /**
             * Returns an uncached library chosen for the specific delegate object, consistent with
             * the per-call lookups in the message methods below.
             */
            @Override
            public Library getDelegateExportLibrary(Object delegate) {
                return INTEROP_LIBRARY_.getUncached(delegate);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                // Debug-only check: an FP128Buffer receiver must not report a dynamic dispatch
                // target, because this export is bound statically to the class. With assertions
                // disabled only the type test below decides.
                assert !(receiver instanceof LongDoubleUtil.FP128Buffer) || (DYNAMIC_DISPATCH_LIBRARY_.getUncached()).dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof LongDoubleUtil.FP128Buffer;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isNumber(Object target) {
                // Each message first asserts accepts, so calling it with a non-FP128Buffer
                // receiver fails under assertions; otherwise the cast on the next line throws
                // ClassCastException.
                assert accepts(target) : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128 = (LongDoubleUtil.FP128Buffer) target;
                // The uncached library lookup happens on every call, with the buffer read from
                // this particular receiver.
                return fp128.isNumber(INTEROP_LIBRARY_.getUncached(fp128.buffer));

            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean fitsInByte(Object target) {
                assert accepts(target) : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128 = (LongDoubleUtil.FP128Buffer) target;
                return fp128.fitsInByte(INTEROP_LIBRARY_.getUncached(fp128.buffer));

            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean fitsInShort(Object target) {
                assert accepts(target) : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128 = (LongDoubleUtil.FP128Buffer) target;
                return fp128.fitsInShort(INTEROP_LIBRARY_.getUncached(fp128.buffer));

            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean fitsInInt(Object target) {
                assert accepts(target) : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128 = (LongDoubleUtil.FP128Buffer) target;
                return fp128.fitsInInt(INTEROP_LIBRARY_.getUncached(fp128.buffer));

            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean fitsInLong(Object target) {
                assert accepts(target) : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128 = (LongDoubleUtil.FP128Buffer) target;
                return fp128.fitsInLong(INTEROP_LIBRARY_.getUncached(fp128.buffer));

            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean fitsInBigInteger(Object target) {
                assert accepts(target) : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128 = (LongDoubleUtil.FP128Buffer) target;
                return fp128.fitsInBigInteger(INTEROP_LIBRARY_.getUncached(fp128.buffer));

            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean fitsInFloat(Object target) {
                assert accepts(target) : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128 = (LongDoubleUtil.FP128Buffer) target;
                return fp128.fitsInFloat(INTEROP_LIBRARY_.getUncached(fp128.buffer));

            }

            /**
             * Handled without any buffer library: FP128Buffer.fitsInDouble is called with no
             * arguments, unlike the other fitsIn messages.
             */
            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean fitsInDouble(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((LongDoubleUtil.FP128Buffer) receiver).fitsInDouble();

            }

            /**
             * Conversion messages propagate UnsupportedMessageException from FP128Buffer
             * unchanged; this wrapper neither catches nor translates it.
             */
            @Override
            @CompilerDirectives.TruffleBoundary
            public byte asByte(Object target) throws UnsupportedMessageException {
                assert accepts(target) : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128 = (LongDoubleUtil.FP128Buffer) target;
                return fp128.asByte(INTEROP_LIBRARY_.getUncached(fp128.buffer));

            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public short asShort(Object target) throws UnsupportedMessageException {
                assert accepts(target) : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128 = (LongDoubleUtil.FP128Buffer) target;
                return fp128.asShort(INTEROP_LIBRARY_.getUncached(fp128.buffer));

            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public int asInt(Object target) throws UnsupportedMessageException {
                assert accepts(target) : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128 = (LongDoubleUtil.FP128Buffer) target;
                return fp128.asInt(INTEROP_LIBRARY_.getUncached(fp128.buffer));

            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public long asLong(Object target) throws UnsupportedMessageException {
                assert accepts(target) : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128 = (LongDoubleUtil.FP128Buffer) target;
                return fp128.asLong(INTEROP_LIBRARY_.getUncached(fp128.buffer));

            }

            /**
             * Same pattern as the other conversions, returning the BigInteger that FP128Buffer
             * produces from the buffer's library.
             */
            @Override
            @CompilerDirectives.TruffleBoundary
            public BigInteger asBigInteger(Object target) throws UnsupportedMessageException {
                assert accepts(target) : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128 = (LongDoubleUtil.FP128Buffer) target;
                return fp128.asBigInteger(INTEROP_LIBRARY_.getUncached(fp128.buffer));

            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public float asFloat(Object target) throws UnsupportedMessageException {
                assert accepts(target) : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128 = (LongDoubleUtil.FP128Buffer) target;
                return fp128.asFloat(INTEROP_LIBRARY_.getUncached(fp128.buffer));

            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public double asDouble(Object target) throws UnsupportedMessageException {
                assert accepts(target) : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128 = (LongDoubleUtil.FP128Buffer) target;
                return fp128.asDouble(INTEROP_LIBRARY_.getUncached(fp128.buffer));

            }

            /**
             * The receiver comes before allowSideEffects in the interop signature but after it in
             * the FP128Buffer call, so the argument order is swapped on purpose.
             */
            @Override
            @CompilerDirectives.TruffleBoundary
            public Object toDisplayString(Object target, boolean allowSideEffects) {
                assert accepts(target) : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128 = (LongDoubleUtil.FP128Buffer) target;
                return fp128.toDisplayString(allowSideEffects, INTEROP_LIBRARY_.getUncached(fp128.buffer));

            }

        }

        /**
         * Cached implementation, one node per specialized call site: it is built for the first
         * receiver it sees and keeps a child library tied to that receiver's buffer. It is only
         * valid for later receivers whose buffer that child library also accepts.
         */
        @GeneratedBy(LongDoubleUtil.FP128Buffer.class)
        private static final class Cached extends InteropLibrary implements LibraryExport.DelegateExport {

            @Child private InteropLibrary bufferInteropLibrary;

            /**
             * The constructor casts without checking, so it relies on createCached having asserted
             * the receiver type.
             */
            protected Cached(Object receiver) {
                LongDoubleUtil.FP128Buffer castReceiver = (LongDoubleUtil.FP128Buffer) receiver;
                // Specializes the child library to this first buffer; accepts later refuses
                // receivers whose buffer this library cannot handle.
                bufferInteropLibrary = INTEROP_LIBRARY_.create(castReceiver.buffer);
            }

            @Override
            public FinalBitSet getDelegateExportMessages() {
                return ENABLED_MESSAGES;
            }

            /**
             * Reports the buffer of whatever receiver is passed, even though the child library was
             * created for the constructor's receiver; accepts is what keeps the two consistent.
             */
            @Override
            public Object readDelegateExport(Object receiver) {
                return ((LongDoubleUtil.FP128Buffer) receiver).buffer;
            }

            /**
             * Ignores the delegate argument and returns the cached child library, which is correct
             * only for delegates it has accepted.
             */
            @Override
            public Library getDelegateExportLibrary(Object delegate) {
                return bufferInteropLibrary;
            }

            /**
             * Acceptance needs two checks: the receiver must be an FP128Buffer, and its buffer
             * must be accepted by the cached child library. For example, a receiver whose buffer
             * is of a different kind than the first one yields false, so the caller has to get
             * another library for it.
             */
            @Override
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof LongDoubleUtil.FP128Buffer) || (DYNAMIC_DISPATCH_LIBRARY_.getUncached()).dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                if (!(receiver instanceof LongDoubleUtil.FP128Buffer)) {
                    return false;
                }
                // This test is what allows the child library to be reused safely across receivers
                // without a fresh lookup.
                if (!bufferInteropLibrary.accepts(((LongDoubleUtil.FP128Buffer) receiver).buffer)) {
                    return false;
                }
                return true;
            }

            /**
             * Cached messages assert only the receiver type, not accepts, so callers are expected
             * to have checked accepts beforehand; the InliningRoot annotation marks each method as
             * a root for host-side inlining.
             */
            @Override
            @HostCompilerDirectives.InliningRoot
            public boolean isNumber(Object target) {
                assert target instanceof LongDoubleUtil.FP128Buffer : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128 = (LongDoubleUtil.FP128Buffer) target;
                // Passes the cached child library instead of looking one up, which is the only
                // difference from the uncached isNumber.
                return fp128.isNumber(bufferInteropLibrary);

            }

            @Override
            @HostCompilerDirectives.InliningRoot
            public boolean fitsInByte(Object target) {
                assert target instanceof LongDoubleUtil.FP128Buffer : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128 = (LongDoubleUtil.FP128Buffer) target;
                return fp128.fitsInByte(bufferInteropLibrary);

            }

            @Override
            @HostCompilerDirectives.InliningRoot
            public boolean fitsInShort(Object target) {
                assert target instanceof LongDoubleUtil.FP128Buffer : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128 = (LongDoubleUtil.FP128Buffer) target;
                return fp128.fitsInShort(bufferInteropLibrary);

            }

            @Override
            @HostCompilerDirectives.InliningRoot
            public boolean fitsInInt(Object target) {
                assert target instanceof LongDoubleUtil.FP128Buffer : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128 = (LongDoubleUtil.FP128Buffer) target;
                return fp128.fitsInInt(bufferInteropLibrary);

            }

            @Override
            @HostCompilerDirectives.InliningRoot
            public boolean fitsInLong(Object target) {
                assert target instanceof LongDoubleUtil.FP128Buffer : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128 = (LongDoubleUtil.FP128Buffer) target;
                return fp128.fitsInLong(bufferInteropLibrary);

            }

            @Override
            @HostCompilerDirectives.InliningRoot
            public boolean fitsInBigInteger(Object target) {
                assert target instanceof LongDoubleUtil.FP128Buffer : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128 = (LongDoubleUtil.FP128Buffer) target;
                return fp128.fitsInBigInteger(bufferInteropLibrary);

            }

            @Override
            @HostCompilerDirectives.InliningRoot
            public boolean fitsInFloat(Object target) {
                assert target instanceof LongDoubleUtil.FP128Buffer : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128 = (LongDoubleUtil.FP128Buffer) target;
                return fp128.fitsInFloat(bufferInteropLibrary);

            }

            /**
             * As in the uncached version, no buffer library is involved, and this is the one
             * cached message without the InliningRoot annotation.
             */
            @Override
            public boolean fitsInDouble(Object receiver) {
                assert receiver instanceof LongDoubleUtil.FP128Buffer : "Invalid library usage. Library does not accept given receiver.";
                return ((LongDoubleUtil.FP128Buffer) receiver).fitsInDouble();

            }

            /**
             * Conversion messages here differ from the uncached ones only in using the cached
             * child library; exceptions from FP128Buffer still propagate as is.
             */
            @Override
            @HostCompilerDirectives.InliningRoot
            public byte asByte(Object target) throws UnsupportedMessageException {
                assert target instanceof LongDoubleUtil.FP128Buffer : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128 = (LongDoubleUtil.FP128Buffer) target;
                return fp128.asByte(bufferInteropLibrary);

            }

            @Override
            @HostCompilerDirectives.InliningRoot
            public short asShort(Object target) throws UnsupportedMessageException {
                assert target instanceof LongDoubleUtil.FP128Buffer : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128 = (LongDoubleUtil.FP128Buffer) target;
                return fp128.asShort(bufferInteropLibrary);

            }

            @Override
            @HostCompilerDirectives.InliningRoot
            public int asInt(Object target) throws UnsupportedMessageException {
                assert target instanceof LongDoubleUtil.FP128Buffer : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128 = (LongDoubleUtil.FP128Buffer) target;
                return fp128.asInt(bufferInteropLibrary);

            }

            @Override
            @HostCompilerDirectives.InliningRoot
            public long asLong(Object target) throws UnsupportedMessageException {
                assert target instanceof LongDoubleUtil.FP128Buffer : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128 = (LongDoubleUtil.FP128Buffer) target;
                return fp128.asLong(bufferInteropLibrary);

            }

            /**
             * Delegates to FP128Buffer.asBigInteger with the cached library; any
             * UnsupportedMessageException it throws reaches the caller directly.
             */
            @Override
            @HostCompilerDirectives.InliningRoot
            public BigInteger asBigInteger(Object target) throws UnsupportedMessageException {
                assert target instanceof LongDoubleUtil.FP128Buffer : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128 = (LongDoubleUtil.FP128Buffer) target;
                return fp128.asBigInteger(bufferInteropLibrary);

            }

            @Override
            @HostCompilerDirectives.InliningRoot
            public float asFloat(Object target) throws UnsupportedMessageException {
                assert target instanceof LongDoubleUtil.FP128Buffer : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128 = (LongDoubleUtil.FP128Buffer) target;
                return fp128.asFloat(bufferInteropLibrary);

            }

            @Override
            @HostCompilerDirectives.InliningRoot
            public double asDouble(Object target) throws UnsupportedMessageException {
                assert target instanceof LongDoubleUtil.FP128Buffer : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128 = (LongDoubleUtil.FP128Buffer) target;
                return fp128.asDouble(bufferInteropLibrary);

            }

            /**
             * Argument order is swapped here too: allowSideEffects goes first in the FP128Buffer
             * call, followed by the cached child library.
             */
            @Override
            @HostCompilerDirectives.InliningRoot
            public Object toDisplayString(Object target, boolean allowSideEffects) {
                assert target instanceof LongDoubleUtil.FP128Buffer : "Invalid library usage. Library does not accept given receiver.";
                LongDoubleUtil.FP128Buffer fp128 = (LongDoubleUtil.FP128Buffer) target;
                return fp128.toDisplayString(allowSideEffects, bufferInteropLibrary);

            }

        }
}
}
