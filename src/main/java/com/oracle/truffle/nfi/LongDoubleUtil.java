package com.oracle.truffle.nfi;

import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidBufferOffsetException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;

import java.math.BigInteger;
import java.nio.ByteOrder;

final class LongDoubleUtil {

    /**
     * Both formats bias their 15-bit exponent alike; the all-ones exponent holds the infinities
     * and NaN.
     */
    private static final int EXPONENT_BIAS = 16383;
    /**
     * This is also the mask that separates the 15 exponent bits from the sign bit above them.
     */
    private static final int EXPONENT_SPECIAL = 0x7FFF;

    private LongDoubleUtil() {
    }

    /**
     * An x87 80-bit extended long double in a buffer of 10 bytes, least significant first: bytes
     * 0-7 the significand with its integer bit explicit, bytes 8-9 the sign and the exponent.
     */
    static final class FP80Buffer extends LongDoubleBuffer {

        FP80Buffer(Object buffer) {
            super(buffer);
        }

        @Override
        Decoded decode(InteropLibrary interop) throws UnsupportedMessageException, InvalidBufferOffsetException {
            long significand = interop.readBufferLong(buffer, ByteOrder.LITTLE_ENDIAN, 0);
            short signExponent = interop.readBufferShort(buffer, ByteOrder.LITTLE_ENDIAN, 8);
            // The sign is bit 15, so a negative short means a negative value. %X prints a negative
            // short or long as its two's complement bits, so the text has exactly 4 + 16 digits
            // and reads back through bytes() unchanged. Example: 0xK40079600000000000000 has
            // exponent 0x4007 and significand 0x96 << 56, which is 150 * 2^56 * 2^-55 = 300.
            return new Decoded(signExponent < 0, signExponent & EXPONENT_SPECIAL, unsigned(significand), 63, String.format("0xK%04X%016X", signExponent, significand));
        }
    }

    /**
     * An IEEE 754 binary128 long double in a buffer of 16 bytes, least significant first: 112
     * fraction bits, then 15 exponent bits and the sign.
     */
    static final class FP128Buffer extends LongDoubleBuffer {

        FP128Buffer(Object buffer) {
            super(buffer);
        }

        @Override
        Decoded decode(InteropLibrary interop) throws UnsupportedMessageException, InvalidBufferOffsetException {
            long low = interop.readBufferLong(buffer, ByteOrder.LITTLE_ENDIAN, 0);
            long high = interop.readBufferLong(buffer, ByteOrder.LITTLE_ENDIAN, 8);
            // The top 16 bits of high hold the sign and the exponent; the mask drops the sign.
            int exponent = (int) (high >>> 48) & EXPONENT_SPECIAL;
            // The fraction is 48 bits from high, then 64 from low, 112 bits in all.
            BigInteger fraction = BigInteger.valueOf(high & 0xFFFF_FFFF_FFFFL).shiftLeft(Long.SIZE).or(unsigned(low));
            // The leading 1 is implicit, but for zero and the denormals.
            BigInteger significand = exponent == 0 ? fraction : fraction.setBit(112);
            // Example: 0xL3FFF8000… has exponent 16383 and fraction 2^111. That gives significand
            // 2^112 + 2^111 at exponent -112, which is 1.5.
            return new Decoded(high < 0, exponent, significand, 112, String.format("0xL%016X%016X", high, low));
        }
    }

    /**
     * What the two formats share: the buffer, read only through the InteropLibrary passed in, and
     * the answers to the number messages.
     */
    abstract static class LongDoubleBuffer {

        final Object buffer;

        LongDoubleBuffer(Object buffer) {
            this.buffer = buffer;
        }

        /**
         * Reads the value's bits from the buffer into the form that both formats share.
         */
        abstract Decoded decode(InteropLibrary interop) throws UnsupportedMessageException, InvalidBufferOffsetException;

        /**
         * The value, or null where the buffer can't be read: it has no buffer elements, or too
         * few bytes.
         */
        private Decoded read(InteropLibrary interop) {
            // Each message decodes again, so its answer follows the buffer's bytes at that moment.
            try {
                return decode(interop);
            } catch (UnsupportedMessageException | InvalidBufferOffsetException e) {
                return null;
            }
        }

        /**
         * The value where it is a whole number that fits in width bits with its sign, else null.
         */
        private BigInteger whole(InteropLibrary interop, int width) {
            Decoded value = read(interop);
            BigInteger whole = value == null ? null : value.whole();
            // bitLength leaves out the sign, so bitLength < width is exactly the two's complement
            // range. Example: 300 has 9 bits, so it fits a short but not a byte, and -2 has 1 bit.
            return whole != null && whole.bitLength() < width ? whole : null;
        }

        boolean isNumber(InteropLibrary interop) {
            // A buffer that is too short is still a number here, though its conversions throw.
            return interop.hasBufferElements(buffer);
        }

        boolean fitsInByte(InteropLibrary interop) {
            return whole(interop, Byte.SIZE) != null;
        }

        boolean fitsInShort(InteropLibrary interop) {
            return whole(interop, Short.SIZE) != null;
        }

        boolean fitsInInt(InteropLibrary interop) {
            return whole(interop, Integer.SIZE) != null;
        }

        boolean fitsInLong(InteropLibrary interop) {
            return whole(interop, Long.SIZE) != null;
        }

        boolean fitsInBigInteger(InteropLibrary interop) {
            // A BigInteger holds a whole number of any size.
            return whole(interop, Integer.MAX_VALUE) != null;
        }

        boolean fitsInFloat(InteropLibrary interop) {
            Decoded value = read(interop);
            return value != null && value.fitsInFloat();
        }

        /**
         * Every long double can be read as a double, rounded to the nearest.
         */
        boolean fitsInDouble() {
            return true;
        }

        byte asByte(InteropLibrary interop) throws UnsupportedMessageException {
            // whole has already checked the range, so byteValue cannot wrap.
            return supported(whole(interop, Byte.SIZE)).byteValue();
        }

        short asShort(InteropLibrary interop) throws UnsupportedMessageException {
            return supported(whole(interop, Short.SIZE)).shortValue();
        }

        int asInt(InteropLibrary interop) throws UnsupportedMessageException {
            return supported(whole(interop, Integer.SIZE)).intValue();
        }

        long asLong(InteropLibrary interop) throws UnsupportedMessageException {
            return supported(whole(interop, Long.SIZE)).longValue();
        }

        BigInteger asBigInteger(InteropLibrary interop) throws UnsupportedMessageException {
            return supported(whole(interop, Integer.MAX_VALUE));
        }

        float asFloat(InteropLibrary interop) throws UnsupportedMessageException {
            if (!fitsInFloat(interop)) {
                throw UnsupportedMessageException.create();
            }
            // A float's value is a double's too, so it comes through the double unchanged.
            return (float) asDouble(interop);
        }

        double asDouble(InteropLibrary interop) throws UnsupportedMessageException {
            return supported(read(interop)).toDouble();
        }

        Object toDisplayString(boolean allowSideEffects, InteropLibrary interop) {
            Decoded value = read(interop);
            // This text is the form that InteropExample and the tests parse back into bytes.
            return value == null ? "unreadable long double" : value.bits;
        }

        private static <T> T supported(T answer) throws UnsupportedMessageException {
            if (answer == null) {
                throw UnsupportedMessageException.create();
            }
            return answer;
        }
    }

    /**
     * A long double in the form that both formats share: (-1)^negative * significand *
     * 2^exponent, or, where significand is null, NaN or an infinity.
     */
    private static final class Decoded {

        final boolean negative;
        final BigInteger significand;
        final int exponent;
        final boolean nan;
        /**
         * The format's bits in hex, sign and exponent first.
         */
        final String bits;

        /**
         * The significand holds the integer bit at fractionBits, explicit or implicit in the
         * format.
         */
        Decoded(boolean negative, int biasedExponent, BigInteger significand, int fractionBits, String bits) {
            this.negative = negative;
            // Exponent 0 holds zero and the denormals, scaled as exponent 1 is.
            this.exponent = Math.max(biasedExponent, 1) - EXPONENT_BIAS - fractionBits;
            boolean special = biasedExponent == EXPONENT_SPECIAL;
            // The infinities have no fraction bit set below the integer bit.
            this.nan = special && significand.clearBit(fractionBits).signum() != 0;
            this.significand = special ? null : significand;
            this.bits = bits;
        }

        /**
         * The value where it is a whole number, else null.
         */
        BigInteger whole() {
            // Bits set below 2^0 make the value a fraction. Zero is checked apart, because its
            // getLowestSetBit is -1. Example: 1.5 is 3 * 2^62 at exponent -63, and 62 < 63 gives
            // null.
            if (significand == null || exponent < 0 && significand.signum() != 0 && significand.getLowestSetBit() < -exponent) {
                return null;
            }
            // The shift right drops only zero bits, because the check above passed.
            BigInteger value = exponent < 0 ? significand.shiftRight(-exponent) : significand.shiftLeft(exponent);
            return negative ? value.negate() : value;
        }

        /**
         * Whether a float holds the value exactly: NaN and the infinities it does.
         */
        boolean fitsInFloat() {
            // Zero of either sign fits a float.
            if (significand == null || significand.signum() == 0) {
                return true;
            }
            int zeros = significand.getLowestSetBit();
            int digits = significand.bitLength() - zeros;
            int lowest = exponent + zeros;
            // At most 24 significant bits, the lowest no finer than the least subnormal float,
            // 2^-149, the highest below 2^128.
            return digits <= 24 && lowest >= -149 && lowest + digits <= 128;
        }

        /**
         * The nearest double, ties to even, as C converts long double to double.
         */
        double toDouble() {
            if (significand == null) {
                return nan ? Double.NaN : negative ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
            }
            // The low bits that a double can't hold: all but the top 53, and those below the
            // least subnormal double, 2^-1074.
            int dropped = Math.max(Math.max(exponent + significand.bitLength() - 53, -1074) - exponent, 0);
            BigInteger kept = significand.shiftRight(dropped);
            if (dropped > 0) {
                // This compares twice the dropped remainder with 2^dropped, that is, the remainder
                // with one half, without fractions. In the example, 2^11 against 2^11 is a tie.
                int half = significand.subtract(kept.shiftLeft(dropped)).shiftLeft(1).compareTo(BigInteger.ONE.shiftLeft(dropped));
                // A tie rounds up only where the kept bits are odd, so the example stays 2^52 and
                // gives 1.0.
                if (half > 0 || half == 0 && kept.testBit(0)) {
                    kept = kept.add(BigInteger.ONE);
                }
            }
            // kept has at most 53 bits, or is 2^53 after rounding up: its double is exact, and
            // scalb is exact but for an overflow to infinity.
            double magnitude = Math.scalb(kept.doubleValue(), exponent + dropped);
            // The sign is applied after scalb, so a negative zero gives -0.0, which a BigInteger
            // could not carry.
            return negative ? -magnitude : magnitude;
        }
    }

    private static BigInteger unsigned(long bits) {
        // The top bit counts as 2^63, not as the sign. Example: -1L gives 18446744073709551615.
        return new BigInteger(Long.toUnsignedString(bits));
    }
}
