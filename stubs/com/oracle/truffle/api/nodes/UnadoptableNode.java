/*
 * Stand-in for the host framework's UnadoptableNode: a node of this type is shared and is never
 * adopted by Node.insert.
 */
package com.oracle.truffle.api.nodes;

public interface UnadoptableNode {
}
