/*
 * Stand-in for the host framework's HostCompilerDirectives: here its annotation only marks methods
 * for a host compiler that this project does not have.
 */
package com.oracle.truffle.api;

public final class HostCompilerDirectives {

    /**
     * Marks a method that the host compiler inlines together with what it calls.
     */
    public @interface InliningRoot {
    }
}
