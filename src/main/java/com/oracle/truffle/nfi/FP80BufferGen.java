/*
 * Connects FP80Buffer to Truffle's InteropLibrary so other languages can read it as a number. A
 * static initializer registers one InteropLibraryExports instance for the FP80Buffer class. The
 * library system then asks that instance for either a shared uncached implementation or a cached
 * node built for one receiver. Both implementations forward the sixteen messages in
 * ENABLED_MESSAGES to FP80Buffer's own methods, giving each an InteropLibrary for the receiver's
 * buffer field, and both are wrapped by createDelegate with that buffer as the delegate. The
 * uncached side looks up the buffer's library on every call, while the cached side keeps one as a
 * child node fixed when it is built.
 */
package com.oracle.truffle.nfi;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.HostCompilerDirectives.InliningRoot;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.Node.Child;
import com.oracle.truffle.api.nodes.UnadoptableNode;
import com.oracle.truffle.api.utilities.FinalBitSet;
import com.oracle.truffle.nfi.LongDoubleUtil.FP80Buffer;

import java.math.BigInteger;

/**
 * Holder with a private constructor and only static members; its work is done by the static
 * initializer at the end, which runs when the class is first loaded.
 */
@GeneratedBy(LongDoubleUtil.FP80Buffer.class)
@SuppressWarnings({"unused", "javadoc"})
final class FP80BufferGen {
    private FP80BufferGen() {
    }

    // Resolved once and shared by both implementations. It yields uncached libraries per call and
    // cached libraries for the Cached constructor, and it is passed to createDelegate and
    // createMessageBitSet.
    @SuppressWarnings("unchecked")
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY = LibraryFactory.resolve(InteropLibrary.class);

    // Used only inside assertions, to check that an FP80Buffer receiver has no dynamic dispatch
    // target, since this export is registered statically for the class.
    @SuppressWarnings("unchecked")
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    // Factory the library system calls to obtain InteropLibrary instances for FP80Buffer
    // receivers. It chooses between the shared uncached singleton and a fresh cached node per
    // receiver, and wraps either one in a delegate.
    @GeneratedBy(LongDoubleUtil.FP80Buffer.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        /**
         * Stateless implementation shared by every receiver through the UNCACHED singleton; being
         * unadoptable and not replaceable, it is used outside a node tree. Each message sits
         * behind a TruffleBoundary, so the per-call library lookup it performs is not inlined into
         * compiled code.
         */
        @GeneratedBy(LongDoubleUtil.FP80Buffer.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary implements com.oracle.truffle.api.library.LibraryExport.DelegateExport, UnadoptableNode {

            protected Uncached() {
            }

            /**
             * Tells the delegate wrapper which messages this class answers itself; Cached returns
             * the same bit set, so both sides agree on which messages are exported here.
             */
            @SuppressWarnings("unused")
            public FinalBitSet getDelegateExportMessages() {
                return ENABLED_MESSAGES;
            }

            /**
             * Supplies the delegate object, which is the receiver's buffer field. A receiver that
             * is not an FP80Buffer fails the cast with ClassCastException.
             */
            @SuppressWarnings("unused")
            public java.lang.Object readDelegateExport(java.lang.Object receiver) {
                return ((FP80Buffer)receiver).buffer;
            }

            /**
             * Returns a library looked up for the given delegate at each call, in keeping with the
             * uncached style; the Cached version returns its stored child instead.
             */
            @SuppressWarnings("unused")
            public com.oracle.truffle.api.library.Library getDelegateExportLibrary(java.lang.Object delegate) {
                return INTEROP_LIBRARY.getUncached(delegate);
            }

            /**
             * Accepts on type alone, unlike Cached.accepts, because nothing here is tied to one
             * buffer; two FP80Buffer instances whose buffers are of different kinds are both
             * accepted.
             */
            @Override
            @TruffleBoundary
            public boolean accepts(java.lang.Object receiver) {
                // Evaluated only when assertions are enabled; the left operand short-circuits for
                // other receiver types, so the dispatch lookup runs only for FP80Buffer receivers.
                assert !(receiver instanceof FP80Buffer) || DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof FP80Buffer;
            }

            /**
             * Pattern shared by every message down to toDisplayString: assert acceptance, cast,
             * then call the FP80Buffer method of the same name with an uncached InteropLibrary for
             * the buffer, letting that method send its own messages to the buffer.
             */
            @Override
            @TruffleBoundary
            public boolean isNumber(java.lang.Object receiver) {
                // Calls accepts, so with assertions enabled the dynamic dispatch check also runs
                // on each message.
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                FP80Buffer castReceiver = (FP80Buffer) receiver;
                return castReceiver.isNumber(INTEROP_LIBRARY.getUncached(castReceiver.buffer));
            }

            @Override
            @TruffleBoundary
            public boolean fitsInByte(java.lang.Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                FP80Buffer castReceiver = (FP80Buffer) receiver;
                return castReceiver.fitsInByte(INTEROP_LIBRARY.getUncached(castReceiver.buffer));
            }

            @Override
            @TruffleBoundary
            public boolean fitsInShort(java.lang.Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                FP80Buffer castReceiver = (FP80Buffer) receiver;
                return castReceiver.fitsInShort(INTEROP_LIBRARY.getUncached(castReceiver.buffer));
            }

            @Override
            @TruffleBoundary
            public boolean fitsInInt(java.lang.Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                FP80Buffer castReceiver = (FP80Buffer) receiver;
                return castReceiver.fitsInInt(INTEROP_LIBRARY.getUncached(castReceiver.buffer));
            }

            @Override
            @TruffleBoundary
            public boolean fitsInLong(java.lang.Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                FP80Buffer castReceiver = (FP80Buffer) receiver;
                return castReceiver.fitsInLong(INTEROP_LIBRARY.getUncached(castReceiver.buffer));
            }

            @Override
            @TruffleBoundary
            public boolean fitsInBigInteger(java.lang.Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                FP80Buffer castReceiver = (FP80Buffer) receiver;
                return castReceiver.fitsInBigInteger(INTEROP_LIBRARY.getUncached(castReceiver.buffer));
            }

            @Override
            @TruffleBoundary
            public boolean fitsInFloat(java.lang.Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                FP80Buffer castReceiver = (FP80Buffer) receiver;
                return castReceiver.fitsInFloat(INTEROP_LIBRARY.getUncached(castReceiver.buffer));
            }

            /**
             * The one message that passes no library, because FP80Buffer.fitsInDouble takes none,
             * so no lookup is made here.
             */
            @Override
            @TruffleBoundary
            public boolean fitsInDouble(java.lang.Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                FP80Buffer castReceiver = (FP80Buffer) receiver;
                return castReceiver.fitsInDouble();
            }

            /**
             * An UnsupportedMessageException raised by FP80Buffer.asByte propagates to the caller
             * unchanged; the same holds for the other as* conversions below.
             */
            @Override
            @TruffleBoundary
            public byte asByte(java.lang.Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                FP80Buffer castReceiver = (FP80Buffer) receiver;
                return castReceiver.asByte(INTEROP_LIBRARY.getUncached(castReceiver.buffer));
            }

            @Override
            @TruffleBoundary
            public short asShort(java.lang.Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                FP80Buffer castReceiver = (FP80Buffer) receiver;
                return castReceiver.asShort(INTEROP_LIBRARY.getUncached(castReceiver.buffer));
            }

            @Override
            @TruffleBoundary
            public int asInt(java.lang.Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                FP80Buffer castReceiver = (FP80Buffer) receiver;
                return castReceiver.asInt(INTEROP_LIBRARY.getUncached(castReceiver.buffer));
            }

            @Override
            @TruffleBoundary
            public long asLong(java.lang.Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                FP80Buffer castReceiver = (FP80Buffer) receiver;
                return castReceiver.asLong(INTEROP_LIBRARY.getUncached(castReceiver.buffer));
            }

            @Override
            @TruffleBoundary
            public BigInteger asBigInteger(java.lang.Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                FP80Buffer castReceiver = (FP80Buffer) receiver;
                return castReceiver.asBigInteger(INTEROP_LIBRARY.getUncached(castReceiver.buffer));
            }

            @Override
            @TruffleBoundary
            public float asFloat(java.lang.Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                FP80Buffer castReceiver = (FP80Buffer) receiver;
                return castReceiver.asFloat(INTEROP_LIBRARY.getUncached(castReceiver.buffer));
            }

            @Override
            @TruffleBoundary
            public double asDouble(java.lang.Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                FP80Buffer castReceiver = (FP80Buffer) receiver;
                return castReceiver.asDouble(INTEROP_LIBRARY.getUncached(castReceiver.buffer));
            }

            /**
             * allowSideEffects is passed first and the buffer's library second, matching the
             * parameter order of FP80Buffer.toDisplayString.
             */
            @Override
            @TruffleBoundary
            public java.lang.Object toDisplayString(java.lang.Object receiver, boolean allowSideEffects) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                FP80Buffer castReceiver = (FP80Buffer) receiver;
                return castReceiver.toDisplayString(allowSideEffects, INTEROP_LIBRARY.getUncached(castReceiver.buffer));
            }
        }

        /**
         * Per-receiver implementation created by createCached. It holds an InteropLibrary
         * specialized for the buffer of the receiver it was built with, so it serves only
         * receivers whose buffer that library still accepts.
         */
        @GeneratedBy(LongDoubleUtil.FP80Buffer.class)
        private static final class Cached extends InteropLibrary implements com.oracle.truffle.api.library.LibraryExport.DelegateExport {
            /**
             * Adopted as a child of this node so the buffer library becomes part of the node tree;
             * set once in the constructor and never replaced.
             */
            @Child private InteropLibrary receiverBufferInteropLibrary;

            /**
             * Expects an FP80Buffer; the library is created from this receiver's buffer, and that
             * choice decides which later receivers accept will allow.
             */
            protected Cached(java.lang.Object receiver) {
                FP80Buffer castReceiver = (FP80Buffer) receiver;
                receiverBufferInteropLibrary = INTEROP_LIBRARY.create(castReceiver.buffer);
            }

            @SuppressWarnings("unused")
            public FinalBitSet getDelegateExportMessages() {
                return ENABLED_MESSAGES;
            }

            @SuppressWarnings("unused")
            public java.lang.Object readDelegateExport(java.lang.Object receiver) {
                return ((FP80Buffer)receiver).buffer;
            }

            @SuppressWarnings("unused")
            public com.oracle.truffle.api.library.Library getDelegateExportLibrary(java.lang.Object delegate) {
                // Hands the delegate wrapper the same child library that the forwarded messages
                // use, so delegated and exported messages share one specialization.
                return receiverBufferInteropLibrary;
            }

            /**
             * Checks two things, in order: the receiver's type, then whether the child library
             * accepts this receiver's buffer. The second check makes a cached instance
             * receiver-specific; if a new FP80Buffer's buffer is not accepted, the caller has to
             * obtain another library instead of reusing this one.
             */
            @Override
            public boolean accepts(java.lang.Object receiver) {
                assert !(receiver instanceof FP80Buffer) || DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                if (!(receiver instanceof FP80Buffer)) {
                    return false;
                }
                // The cast cannot fail here because the type check above already returned false
                // for any other receiver.
                if (!receiverBufferInteropLibrary.accepts(((FP80Buffer) receiver).buffer)) {
                    return false;
                }
                return true;
            }

            /**
             * Unlike the uncached side, the messages here only assert the receiver type, relying
             * on the caller having checked accepts. They also pass the stored child library rather
             * than looking one up.
             */
            @Override
            @InliningRoot
            public boolean isNumber(java.lang.Object receiver) {
                assert receiver instanceof FP80Buffer : "Invalid library usage. Library does not accept given receiver.";
                FP80Buffer castReceiver = (FP80Buffer) receiver;
                return castReceiver.isNumber(receiverBufferInteropLibrary);
            }

            @Override
            @InliningRoot
            public boolean fitsInByte(java.lang.Object receiver) {
                assert receiver instanceof FP80Buffer : "Invalid library usage. Library does not accept given receiver.";
                FP80Buffer castReceiver = (FP80Buffer) receiver;
                return castReceiver.fitsInByte(receiverBufferInteropLibrary);
            }

            @Override
            @InliningRoot
            public boolean fitsInShort(java.lang.Object receiver) {
                assert receiver instanceof FP80Buffer : "Invalid library usage. Library does not accept given receiver.";
                FP80Buffer castReceiver = (FP80Buffer) receiver;
                return castReceiver.fitsInShort(receiverBufferInteropLibrary);
            }

            @Override
            @InliningRoot
            public boolean fitsInInt(java.lang.Object receiver) {
                assert receiver instanceof FP80Buffer : "Invalid library usage. Library does not accept given receiver.";
                FP80Buffer castReceiver = (FP80Buffer) receiver;
                return castReceiver.fitsInInt(receiverBufferInteropLibrary);
            }

            @Override
            @InliningRoot
            public boolean fitsInLong(java.lang.Object receiver) {
                assert receiver instanceof FP80Buffer : "Invalid library usage. Library does not accept given receiver.";
                FP80Buffer castReceiver = (FP80Buffer) receiver;
                return castReceiver.fitsInLong(receiverBufferInteropLibrary);
            }

            @Override
            @InliningRoot
            public boolean fitsInBigInteger(java.lang.Object receiver) {
                assert receiver instanceof FP80Buffer : "Invalid library usage. Library does not accept given receiver.";
                FP80Buffer castReceiver = (FP80Buffer) receiver;
                return castReceiver.fitsInBigInteger(receiverBufferInteropLibrary);
            }

            @Override
            @InliningRoot
            public boolean fitsInFloat(java.lang.Object receiver) {
                assert receiver instanceof FP80Buffer : "Invalid library usage. Library does not accept given receiver.";
                FP80Buffer castReceiver = (FP80Buffer) receiver;
                return castReceiver.fitsInFloat(receiverBufferInteropLibrary);
            }

            /**
             * Has no InliningRoot, unlike its neighbours, and uses no child library because
             * FP80Buffer.fitsInDouble takes no argument.
             */
            @Override
            public boolean fitsInDouble(java.lang.Object receiver) {
                assert receiver instanceof FP80Buffer : "Invalid library usage. Library does not accept given receiver.";
                FP80Buffer castReceiver = (FP80Buffer) receiver;
                return castReceiver.fitsInDouble();
            }

            /**
             * Exceptions from the conversion reach the caller unchanged, as on the uncached side.
             */
            @Override
            @InliningRoot
            public byte asByte(java.lang.Object receiver) throws UnsupportedMessageException {
                assert receiver instanceof FP80Buffer : "Invalid library usage. Library does not accept given receiver.";
                FP80Buffer castReceiver = (FP80Buffer) receiver;
                return castReceiver.asByte(receiverBufferInteropLibrary);
            }

            @Override
            @InliningRoot
            public short asShort(java.lang.Object receiver) throws UnsupportedMessageException {
                assert receiver instanceof FP80Buffer : "Invalid library usage. Library does not accept given receiver.";
                FP80Buffer castReceiver = (FP80Buffer) receiver;
                return castReceiver.asShort(receiverBufferInteropLibrary);
            }

            @Override
            @InliningRoot
            public int asInt(java.lang.Object receiver) throws UnsupportedMessageException {
                assert receiver instanceof FP80Buffer : "Invalid library usage. Library does not accept given receiver.";
                FP80Buffer castReceiver = (FP80Buffer) receiver;
                return castReceiver.asInt(receiverBufferInteropLibrary);
            }

            @Override
            @InliningRoot
            public long asLong(java.lang.Object receiver) throws UnsupportedMessageException {
                assert receiver instanceof FP80Buffer : "Invalid library usage. Library does not accept given receiver.";
                FP80Buffer castReceiver = (FP80Buffer) receiver;
                return castReceiver.asLong(receiverBufferInteropLibrary);
            }

            @Override
            @InliningRoot
            public BigInteger asBigInteger(java.lang.Object receiver) throws UnsupportedMessageException {
                assert receiver instanceof FP80Buffer : "Invalid library usage. Library does not accept given receiver.";
                FP80Buffer castReceiver = (FP80Buffer) receiver;
                return castReceiver.asBigInteger(receiverBufferInteropLibrary);
            }

            @Override
            @InliningRoot
            public float asFloat(java.lang.Object receiver) throws UnsupportedMessageException {
                assert receiver instanceof FP80Buffer : "Invalid library usage. Library does not accept given receiver.";
                FP80Buffer castReceiver = (FP80Buffer) receiver;
                return castReceiver.asFloat(receiverBufferInteropLibrary);
            }

            @Override
            @InliningRoot
            public double asDouble(java.lang.Object receiver) throws UnsupportedMessageException {
                assert receiver instanceof FP80Buffer : "Invalid library usage. Library does not accept given receiver.";
                FP80Buffer castReceiver = (FP80Buffer) receiver;
                return castReceiver.asDouble(receiverBufferInteropLibrary);
            }

            /**
             * Same argument order as the uncached version: the flag first, then the buffer's child
             * library.
             */
            @Override
            @InliningRoot
            public java.lang.Object toDisplayString(java.lang.Object receiver, boolean allowSideEffects) {
                assert receiver instanceof FP80Buffer : "Invalid library usage. Library does not accept given receiver.";
                FP80Buffer castReceiver = (FP80Buffer) receiver;
                return castReceiver.toDisplayString(allowSideEffects, receiverBufferInteropLibrary);
            }
        }

        /**
         * The sixteen messages, by name, that both classes above implement; createMessageBitSet
         * resolves each name against InteropLibrary. A message added to Uncached and Cached has to
         * be listed here too, since this set is what getDelegateExportMessages reports to the
         * delegate wrapper.
         */
        final static FinalBitSet ENABLED_MESSAGES = createMessageBitSet(INTEROP_LIBRARY,
            "isNumber",
            "fitsInByte",
            "fitsInShort",
            "fitsInInt",
            "fitsInLong",
            "fitsInBigInteger",
            "fitsInFloat",
            "fitsInDouble",
            "asByte",
            "asShort",
            "asInt",
            "asLong",
            "asBigInteger",
            "asFloat",
            "asDouble",
            "toDisplayString");

        /**
         * Created once and shared, since Uncached holds no state; createUncached wraps this same
         * instance for every receiver.
         */
        private final static Uncached UNCACHED = new Uncached();

        /**
         * Registers this export for InteropLibrary on the FP80Buffer receiver class.
         */
        private InteropLibraryExports() {
            super(InteropLibrary.class, FP80Buffer.class, false, false, 0);
        }

        /**
         * The receiver is used only by the assertion, because the uncached implementation reads
         * the buffer from each call's own receiver.
         */
        @Override
        protected InteropLibrary createUncached(java.lang.Object receiver) {
            assert receiver instanceof FP80Buffer;
            return createDelegate(INTEROP_LIBRARY, UNCACHED);
        }

        /**
         * Builds a new Cached node on each call, binding its child library to this receiver's
         * buffer, and wraps it the same way as the uncached case.
         */
        @Override
        protected InteropLibrary createCached(java.lang.Object receiver) {
            assert receiver instanceof FP80Buffer;
            return createDelegate(INTEROP_LIBRARY, new Cached(receiver));
        }

    }

    static {
        // Runs when FP80BufferGen is loaded and makes this export known to the library system
        // under the FP80Buffer class.
        LibraryExport.register(FP80Buffer.class, new InteropLibraryExports());
    }
}
