package com.oracle.truffle.nfi;

import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.Node;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.StringJoiner;

/**
 * Plays the host's part: makes NFILibrary.Keys, or a long double in a buffer, from the command
 * line and prints what each message answers, first through the uncached library, then through a
 * cached library adopted under a node.
 */
final class InteropExample {

    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY = LibraryFactory.resolve(InteropLibrary.class);

    /**
     * One message sent through a library; what it throws is printed as its answer.
     */
    private interface Message {
        Object send(InteropLibrary library, Object receiver) throws Exception;
    }

    private final Object receiver;
    private final InteropLibrary uncached;
    private final InteropLibrary cached;

    private InteropExample(Object receiver) {
        this.receiver = receiver;
        this.uncached = INTEROP_LIBRARY.getUncached(receiver);
        // A cached library keeps its state in the node tree, so it is adopted before use.
        this.cached = new Node() {
        }.insert(INTEROP_LIBRARY.create(receiver));
    }

    public static void main(String[] args) throws Exception {
        String value = args.length == 2 ? args[1] : "";
        // The digits are written as toDisplayString writes them: a prefix, then whole bytes.
        boolean hex = value.matches("0x[KL]([0-9A-Fa-f]{2})*");
        if (args.length > 1 && args[0].equals("keys")) {
            // Keys takes every argument after the first as a name. The copied array becomes the
            // Keys array itself, one element per name.
            new InteropExample(new NFILibrary.Keys((Object[]) Arrays.copyOfRange(args, 1, args.length))).keys();
        } else if (hex && args[0].equals("fp80") && value.startsWith("0xK")) {
            // The regex does not fix the digit count. Too few digits give a buffer too small to
            // read, so the number messages answer as for an unreadable buffer. Extra leading
            // digits land in bytes above 9, which FP80 never reads.
            new InteropExample(new LongDoubleUtil.FP80Buffer(bytes(value.substring(3)))).number();
        } else if (hex && args[0].equals("fp128") && value.startsWith("0xL")) {
            new InteropExample(new LongDoubleUtil.FP128Buffer(bytes(value.substring(3)))).number();
        } else {
            System.out.println("usage: InteropExample keys NAME... | fp80 0xK<20 hex digits> | fp128 0xL<32 hex digits>");
        }
    }

    /**
     * The bytes that the digits write, most significant first, put into a buffer of just that
     * many bytes, least significant first.
     */
    static ByteBuffer bytes(String digits) {
        // Example: the digits of 0xK40079600000000000000 give 10 bytes. Index 9 is 0x40, index 8
        // is 0x07, index 7 is 0x96, and the rest are 0, so a little-endian short read at 8 is
        // 0x4007.
        ByteBuffer buffer = ByteBuffer.allocate(digits.length() / 2);
        for (int i = 0; i < buffer.capacity(); i++) {
            // Absolute puts leave the position at 0 and the limit at capacity, so the limit is the
            // byte count. A pair such as C0 parses to 192 and keeps its bits when cast to byte.
            buffer.put(buffer.capacity() - 1 - i, (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16));
        }
        return buffer;
    }

    private void keys() throws Exception {
        print("getArraySize", InteropLibrary::getArraySize);
        // The loop reads every index that the array claims, then index size, one past the end, to
        // show the answers for an unreadable element.
        long size = uncached.getArraySize(receiver);
        for (long i = 0; i < size; i++) {
            // i changes on each pass, so each lambda captures its own final copy.
            long index = i;
            print("readArrayElement(" + index + ")", (library, keys) -> library.readArrayElement(keys, index));
        }
        print("isArrayElementReadable(" + size + ")", (library, keys) -> library.isArrayElementReadable(keys, size));
        print("readArrayElement(" + size + ")", (library, keys) -> library.readArrayElement(keys, size));
        print("hasLanguageId, getLanguageId", InteropLibrary::hasLanguageId, InteropLibrary::getLanguageId);
        print("hasLanguage", InteropLibrary::hasLanguage);
        print("toDisplayString", (library, keys) -> library.toDisplayString(keys, true));
    }

    private void number() {
        print("isNumber", InteropLibrary::isNumber);
        print("fitsInByte, asByte", InteropLibrary::fitsInByte, InteropLibrary::asByte);
        print("fitsInShort, asShort", InteropLibrary::fitsInShort, InteropLibrary::asShort);
        print("fitsInInt, asInt", InteropLibrary::fitsInInt, InteropLibrary::asInt);
        print("fitsInLong, asLong", InteropLibrary::fitsInLong, InteropLibrary::asLong);
        print("fitsInBigInteger, asBigInteger", InteropLibrary::fitsInBigInteger, InteropLibrary::asBigInteger);
        print("fitsInFloat, asFloat", InteropLibrary::fitsInFloat, InteropLibrary::asFloat);
        print("fitsInDouble, asDouble", InteropLibrary::fitsInDouble, InteropLibrary::asDouble);
        print("toDisplayString", (library, number) -> library.toDisplayString(number, true));
        print("hasBufferElements", InteropLibrary::hasBufferElements);
    }

    private void print(String names, Message... messages) {
        // Every message is sent twice, first uncached and then cached, so the two answers stand on
        // one line.
        System.out.println(names + ": " + answers(uncached, messages) + " | cached: " + answers(cached, messages));
    }

    private String answers(InteropLibrary library, Message... messages) {
        StringJoiner answers = new StringJoiner(", ");
        for (Message message : messages) {
            try {
                answers.add(String.valueOf(message.send(library, receiver)));
            } catch (Exception e) {
                // A thrown message ends only its own answer, and the rest still run. A null
                // message prints as "null".
                answers.add(e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }
        return answers.toString();
    }
}
