/*
 * Stand-in for the host framework's UnsupportedMessageException: a receiver does not support the
 * message that was sent to it.
 */
package com.oracle.truffle.api.interop;

public final class UnsupportedMessageException extends Exception {

    private UnsupportedMessageException() {
        super("Message not supported.");
    }

    public static UnsupportedMessageException create() {
        return new UnsupportedMessageException();
    }
}
