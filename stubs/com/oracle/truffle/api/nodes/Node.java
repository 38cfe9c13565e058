/*
 * Stand-in for the host framework's Node: a node keeps its parent, and inserting a child adopts
 * it, unless the child is an UnadoptableNode.
 */
package com.oracle.truffle.api.nodes;

public abstract class Node {

    private Node parent;

    /**
     * Marks a field that holds a child node.
     */
    public @interface Child {
    }

    /**
     * Adopts the child under this node and returns it.
     */
    public final <T extends Node> T insert(T newChild) {
        // A null child throws here, unlike Truffle, whose insert returns null unchanged.
        if (!(newChild instanceof UnadoptableNode)) {
            ((Node) newChild).parent = this;
        }
        return newChild;
    }

    /**
     * Holds for an adopted node; used in asserts by nodes that keep state in the tree.
     */
    protected final boolean assertAdopted() {
        if (parent == null) {
            throw new AssertionError("Invalid usage of an unadopted node: insert it under a parent node first.");
        }
        return true;
    }
}
