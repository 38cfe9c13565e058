/*
 * Stand-in for the host framework's GeneratedBy: marks generated code with the class it was
 * generated for.
 */
package com.oracle.truffle.api.dsl;

public @interface GeneratedBy {

    Class<?> value();
}
