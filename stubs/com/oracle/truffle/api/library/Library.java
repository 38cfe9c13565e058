/*
 * Stand-in for the host framework's Library: the node that a library's messages are sent through.
 */
package com.oracle.truffle.api.library;

import com.oracle.truffle.api.nodes.Node;

public abstract class Library extends Node {

    /**
     * Whether this library can take messages for the receiver.
     */
    public abstract boolean accepts(Object receiver);
}
