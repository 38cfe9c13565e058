/*
 * Checks the number messages of the two long double buffers as InteropLibrary sends them. Each hex
 * string becomes a ByteBuffer through InteropExample.bytes and is wrapped as FP80 or FP128 by its
 * prefix. The check helper then runs the same assertions through an uncached and a cached library.
 * The cases cover whole numbers against each integer width, fractions, NaN, infinity and negative
 * zero, rounding to double, and buffers too short to read.
 */
package com.oracle.truffle.nfi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.Node;
import org.junit.Test;

import java.math.BigInteger;

/**
 * Each value is written as toDisplayString writes it, once for each format: 0xK for FP80, 0xL
 * for FP128.
 */
public class LongDoubleUtilTest {

    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY = LibraryFactory.resolve(InteropLibrary.class);

    /**
     * Lets a lambda send library messages that declare checked exceptions.
     */
    private interface Check {
        void run(InteropLibrary library, Object number) throws Exception;
    }

    /**
     * Runs the check on each value through the uncached library and through a cached library
     * adopted under a node, so that the two must agree.
     */
    private static void check(Check check, String... values) throws Exception {
        for (String value : values) {
            // Drops the 0xK or 0xL prefix; bytes stores the digits reversed, so the first two
            // digits become the last byte.
            Object buffer = InteropExample.bytes(value.substring(3));
            Object number = value.startsWith("0xK") ? new LongDoubleUtil.FP80Buffer(buffer) : new LongDoubleUtil.FP128Buffer(buffer);
            check.run(INTEROP_LIBRARY.getUncached(number), number);
            // The anonymous Node only gives the cached library a parent to be adopted under.
            check.run(new Node() {
            }.insert(INTEROP_LIBRARY.create(number)), number);
        }
    }

    @Test
    public void wholeNumbersFitTheirRange() throws Exception {
        // 0x4007 is biased exponent 8 and the top significand bits are 1.0010110, so the value is
        // 300. whole needs a bitLength below the width, and 300's bitLength of 9 is not below 8
        // but is below 16.
        check((library, number) -> {
            assertFalse(library.fitsInByte(number));
            assertThrows(UnsupportedMessageException.class, () -> library.asByte(number));
            assertTrue(library.fitsInShort(number) && library.fitsInInt(number) && library.fitsInLong(number) && library.fitsInBigInteger(number));
            assertEquals(300, library.asShort(number));
            assertEquals(300, library.asInt(number));
            assertEquals(300, library.asLong(number));
            assertEquals(BigInteger.valueOf(300), library.asBigInteger(number));
            assertEquals(300f, library.asFloat(number), 0);
        }, "0xK40079600000000000000", "0xL40072C00000000000000000000000000");
        check((library, number) -> {
            // Sign set, exponent 0x4000 one above the bias, significand 1: the value is -2, with
            // bitLength 1.
            assertEquals(-2, library.asByte(number));
            assertEquals(-2.0, library.asDouble(number), 0);
        }, "0xKC0008000000000000000", "0xLC0000000000000000000000000000000");
        // 2^65 + 4: past the long range, and with more significant bits than a float holds.
        check((library, number) -> {
            // 2^65 + 4 has bitLength 66, not below 64, and its 64 significant bits run from 2^65
            // down to 2^2.
            assertFalse(library.fitsInLong(number));
            assertFalse(library.fitsInFloat(number));
            assertEquals(BigInteger.ONE.shiftLeft(65).add(BigInteger.valueOf(4)), library.asBigInteger(number));
        }, "0xK40408000000000000001", "0xL40400000000000000002000000000000");
        // 2^128: one significant bit, but past the float range.
        check((library, number) -> {
            assertFalse(library.fitsInFloat(number));
            assertEquals(0x1p128, library.asDouble(number), 0);
        }, "0xK407F8000000000000000", "0xL407F0000000000000000000000000000");
    }

    @Test
    public void fractionsAndSpecialValuesAreNoWholeNumbers() throws Exception {
        for (String value : new String[]{"0xK3FFFC000000000000000", "0xL3FFF8000000000000000000000000000"}) {
            check((library, number) -> {
                assertFalse(library.fitsInLong(number));
                // For FP80 the lowest set bit of significand 0xC000... is bit 62, below the 63
                // bits that the exponent shifts out, so whole is null and asLong throws.
                assertThrows(UnsupportedMessageException.class, () -> library.asLong(number));
                assertEquals(1.5, library.asDouble(number), 0);
                assertEquals(1.5f, library.asFloat(number), 0);
                assertEquals(value, library.toDisplayString(number, true));
            }, value);
        }
        // Exponent 0x7FFF with a fraction bit set below the integer bit is NaN: it has no whole
        // value, yet fitsInFloat answers true.
        check((library, number) -> {
            assertFalse(library.fitsInBigInteger(number));
            assertTrue(library.fitsInFloat(number));
            assertTrue(Double.isNaN(library.asDouble(number)));
        }, "0xK7FFFC000000000000000", "0xL7FFF8000000000000000000000000000");
        check((library, number) -> {
            assertFalse(library.fitsInBigInteger(number));
            assertEquals(Double.NEGATIVE_INFINITY, library.asDouble(number), 0);
        }, "0xKFFFF8000000000000000", "0xLFFFF0000000000000000000000000000");
        // Raw bits are compared because a delta comparison counts 0.0 and -0.0 as equal; the zero
        // significand scales to 0.0 and the sign negates it.
        check((library, number) -> assertEquals(Double.doubleToRawLongBits(-0.0), Double.doubleToRawLongBits(library.asDouble(number))),
                        "0xK80000000000000000000", "0xL80000000000000000000000000000000");
    }

    /**
     * FP80 has a 64-bit significand and FP128 one of 113 bits, so the nearest double drops the
     * lowest 11 or 60 bits; in FP80 the first case drops 0x401, above the half of 0x400.
     */
    @Test
    public void asDoubleRoundsToNearestEven() throws Exception {
        // 1 + 2^-53 + 2^-63: past half way, so it rounds up.
        check((library, number) -> assertEquals(1 + 0x1p-52, library.asDouble(number), 0),
                        "0xK3FFF8000000000000401", "0xL3FFF0000000000000802000000000000");
        // 1 + 2^-52 + 2^-53: half way, the kept bits odd, so it rounds up.
        check((library, number) -> {
            assertFalse(library.fitsInFloat(number));
            assertEquals(1 + 0x1p-51, library.asDouble(number), 0);
        }, "0xK3FFF8000000000000C00", "0xL3FFF0000000000001800000000000000");
        // 1 + 2^-53: half way, the kept bits even, so it rounds down.
        check((library, number) -> assertEquals(1.0, library.asDouble(number), 0),
                        "0xK3FFF8000000000000400", "0xL3FFF0000000000000800000000000000");
    }

    @Test
    public void unreadableBuffersAnswerNoNumber() throws Exception {
        // Nine bytes for FP80 and fifteen for FP128: the buffer has elements, but too few.
        check((library, number) -> {
            // The FP80 read of two bytes at offset 8 and the FP128 read of eight bytes there both
            // fail the offset check, so read gives null. isNumber asks only hasBufferElements, so
            // it stays true.
            assertTrue(library.isNumber(number));
            assertTrue(library.hasBufferElements(number));
            assertFalse(library.fitsInByte(number) || library.fitsInFloat(number) || library.fitsInBigInteger(number));
            // fitsInDouble answers true without reading the buffer, while asDouble then throws on
            // the null value.
            assertTrue(library.fitsInDouble(number));
            assertThrows(UnsupportedMessageException.class, () -> library.asDouble(number));
            assertEquals("unreadable long double", library.toDisplayString(number, true));
        }, "0xK3FFFC0000000000000", "0xL3FFF80000000000000000000000000");
        // A String wrapped as the buffer: the default library gives it no buffer elements, so
        // isNumber is false.
        Object noBuffer = new LongDoubleUtil.FP80Buffer("not a buffer");
        assertFalse(INTEROP_LIBRARY.getUncached(noBuffer).isNumber(noBuffer));
        assertFalse(INTEROP_LIBRARY.getUncached(noBuffer).hasBufferElements(noBuffer));
    }
}
