/*
 * Stand-in for the host framework's TruffleLanguage: here only the type that a language query
 * answers with. No language is installed in this stand-in.
 */
package com.oracle.truffle.api;

public abstract class TruffleLanguage<C> {
}
