/*
 * Stand-in for the host framework's CompilerDirectives: here its annotations only mark fields and
 * methods for a compiler that this project does not have.
 */
package com.oracle.truffle.api;

public final class CompilerDirectives {

    /**
     * Marks a field whose value compiled code may treat as a constant.
     */
    public @interface CompilationFinal {
    }

    /**
     * Marks a method that compiled code calls instead of inlining.
     */
    public @interface TruffleBoundary {
    }
}
