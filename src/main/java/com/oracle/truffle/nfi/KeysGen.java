/*
 * Exposes NFILibrary.Keys objects to Truffle interop as read-only arrays that report a language id
 * and a display string. Loading the class runs the static block, which registers an export whose
 * two factories give a Cached library for node-bound, profiled use and an Uncached library for
 * calls from anywhere. Each message checks by assertion that the receiver is a Keys and then
 * forwards to that Keys' instance or static method. Only readArrayElement needs extra state:
 * Cached passes a branch profile backed by one bit of its own state field, while Uncached passes
 * the uncached profile.
 */
package com.oracle.truffle.nfi;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.HostCompilerDirectives;
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.InlineSupport;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.UnadoptableNode;
import com.oracle.truffle.api.profiles.InlinedBranchProfile;

import java.lang.invoke.MethodHandles;

@GeneratedBy(NFILibrary.Keys.class)
final class KeysGen {

    /**
     * Resolved once per class load and used only inside the accepts assertions, to confirm that no
     * Keys receiver asks for dynamic dispatch.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    /**
     * No instances are made; only the static block and the nested classes are used.
     */
    private KeysGen() {
    }

    static {
        // Registration happens as a side effect of class initialization, so Keys receivers are not
        // served by these exports until this class has been loaded.
        LibraryExport.register(NFILibrary.Keys.class, new InteropLibraryExports());
    }

    @GeneratedBy(NFILibrary.Keys.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        private InteropLibraryExports() {
            super(InteropLibrary.class, NFILibrary.Keys.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            // Only enforced with assertions on; without them any receiver gets an Uncached, and
            // the cast in each message is what fails on a wrong type.
            assert receiver instanceof NFILibrary.Keys;
            return new Uncached();
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof NFILibrary.Keys;
            return new Cached();
        }

        @GeneratedBy(NFILibrary.Keys.class)
        private static final class Cached extends InteropLibrary {

            /**
             * Holds the profile bits for this one library node, so each Cached instance profiles
             * its own exception branch; CompilationFinal lets compiled code treat the bits as
             * constants.
             */
            @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
            /**
             * Looks up the field by its name through a method-handle lookup, so renaming state_0_
             * without changing this string breaks class initialization.
             */
            private final static InlineSupport.StateField STATE_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiver) {
                // accepts is a plain type test, so every Keys instance is accepted by the same
                // cached node regardless of its contents.
                assert !(receiver instanceof NFILibrary.Keys) || DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof NFILibrary.Keys;
            }

            @Override
            public boolean hasArrayElements(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Inlined profile state lives in this node, so the node must be adopted into an
                // AST before it is used; the assertion catches a detached use.
                assert assertAdopted();
                return ((NFILibrary.Keys) receiver).hasArrayElements();
            }

            @Override
            public long getArraySize(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                return ((NFILibrary.Keys) receiver).getArraySize();
            }

            @Override
            public boolean isArrayElementReadable(Object receiver, long index) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                return ((NFILibrary.Keys) receiver).isArrayElementReadable(index);
            }

            @Override
            @HostCompilerDirectives.InliningRoot
            public Object readArrayElement(Object receiver, long index) throws UnsupportedMessageException, InvalidArrayIndexException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                NFILibrary.Keys keys = ((NFILibrary.Keys) receiver);
                // Passes this node together with the shared profile, so the profile can record the
                // exception branch in this node's state_0_ while Keys reads the element.
                return keys.readArrayElement(index, this, INLINED_EXCEPTION);
            }

            /**
             * subUpdater(0, 1) gives the profile one bit starting at offset 0 of state_0_; the
             * profile object is static and shared, but the bit it touches belongs to whatever node
             * is passed with it.
             */
            private static final InlinedBranchProfile INLINED_EXCEPTION = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_UPDATER.subUpdater(0, 1)));

            @Override
            public boolean hasLanguageId(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                return NFILibrary.Keys.hasLanguageId(((NFILibrary.Keys) receiver));
            }

            @Override
            public String getLanguageId(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                return NFILibrary.Keys.getLanguageId(((NFILibrary.Keys) receiver));
            }

            @Override
            public Object toDisplayString(Object receiver, boolean allowSideEffects) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                return NFILibrary.Keys.toDisplayString((NFILibrary.Keys) receiver, allowSideEffects);
            }

            @Override
            public boolean hasLanguage(Object receiver) {
                // Keys exports no own answer here, so the InteropLibrary legacy path decides the
                // result.
                return hasLanguageLegacy(receiver);
            }

            @Override
            public Class<? extends TruffleLanguage<?>> getLanguage(Object receiver) throws UnsupportedMessageException {
                return getLanguageLegacy(receiver);
            }
        }

        @GeneratedBy(NFILibrary.Keys.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary implements UnadoptableNode {

            protected Uncached() {
            }

            @Override
            @TruffleBoundary
            public boolean accepts(Object receiver) {
                // Same type test as the cached variant, but behind a boundary so partial
                // evaluation does not inline it.
                assert !(receiver instanceof NFILibrary.Keys) || DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof NFILibrary.Keys;
            }

            @Override
            @TruffleBoundary
            public boolean hasArrayElements(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // The boundary on each message keeps these slow-path calls out of compiled code.
                return ((NFILibrary.Keys) receiver).hasArrayElements();
            }

            @Override
            @TruffleBoundary
            public long getArraySize(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((NFILibrary.Keys) receiver).getArraySize();
            }

            @Override
            @TruffleBoundary
            public boolean isArrayElementReadable(Object receiver, long index) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((NFILibrary.Keys) receiver).isArrayElementReadable(index);
            }

            @Override
            @TruffleBoundary
            public Object readArrayElement(Object receiver, long index) throws InvalidArrayIndexException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                NFILibrary.Keys keys = ((NFILibrary.Keys) receiver);
                // The uncached profile records nothing, which fits a node that keeps no state; the
                // element lookup itself is the same as in Cached.
                return keys.readArrayElement(index, this, InlinedBranchProfile.getUncached());
            }

            @Override
            @TruffleBoundary
            public boolean hasLanguageId(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return NFILibrary.Keys.hasLanguageId(((NFILibrary.Keys) receiver));
            }

            @Override
            @TruffleBoundary
            public String getLanguageId(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return NFILibrary.Keys.getLanguageId(((NFILibrary.Keys) receiver));
            }

            @Override
            @TruffleBoundary
            public Object toDisplayString(Object receiver, boolean allowSideEffects) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return NFILibrary.Keys.toDisplayString((NFILibrary.Keys) receiver, allowSideEffects);
            }

            /**
             * This legacy delegation carries no boundary annotation, unlike the other uncached
             * messages.
             */
            @Override
            public boolean hasLanguage(Object receiver) {
                return hasLanguageLegacy(receiver);
            }

            @Override
            public Class<? extends TruffleLanguage<?>> getLanguage(Object receiver) throws UnsupportedMessageException {
                // Matches hasLanguage above, so both language queries take the legacy path in each
                // variant.
                return getLanguageLegacy(receiver);
            }
        }
    }
}
