/*
 * Stand-in for the host framework's InvalidArrayIndexException: an array element was read at an
 * index that the array does not have.
 */
package com.oracle.truffle.api.interop;

public final class InvalidArrayIndexException extends Exception {

    private final long invalidIndex;

    private InvalidArrayIndexException(long invalidIndex) {
        super("Invalid array index " + invalidIndex + ".");
        this.invalidIndex = invalidIndex;
    }

    public static InvalidArrayIndexException create(long invalidIndex) {
        return new InvalidArrayIndexException(invalidIndex);
    }

    public long getInvalidIndex() {
        return invalidIndex;
    }
}
