/*
 * Stand-in for the host framework's InvalidBufferOffsetException: a buffer was read at a byte
 * offset where it does not hold the bytes asked for.
 */
package com.oracle.truffle.api.interop;

public final class InvalidBufferOffsetException extends Exception {

    /**
     * Keeps neither value, unlike Truffle's, which has getters for both.
     */
    private InvalidBufferOffsetException(long byteOffset, long length) {
        super("Invalid buffer access of length " + length + " at byte offset " + byteOffset + ".");
    }

    public static InvalidBufferOffsetException create(long byteOffset, long length) {
        return new InvalidBufferOffsetException(byteOffset, length);
    }
}
