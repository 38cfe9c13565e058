/*
 * Stand-in for the host framework's DenyReplace: marks a node class whose instances are never
 * replaced in a tree. Nothing replaces nodes in this stand-in.
 */
package com.oracle.truffle.api.nodes;

public @interface DenyReplace {
}
