/*
 * Reads a three-name Keys through an uncached library and through an adopted cached one. Both must
 * give the names in order, reject indices 3 and -1 with an exception that carries the index, and
 * answer the language id nfi.
 */
package com.oracle.truffle.nfi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.Node;
import org.junit.Test;

public class NFILibraryTest {

    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY = LibraryFactory.resolve(InteropLibrary.class);

    @Test
    public void keysReadAsAnArrayOfNames() throws Exception {
        NFILibrary.Keys keys = new NFILibrary.Keys("sin", "cos", "tan");
        // Adopted under a Node, as the cached library is in InteropExample.
        InteropLibrary cached = new Node() {
        }.insert(INTEROP_LIBRARY.create(keys));
        for (InteropLibrary library : new InteropLibrary[]{INTEROP_LIBRARY.getUncached(keys), cached}) {
            assertTrue(library.hasArrayElements(keys));
            assertEquals(3, library.getArraySize(keys));
            assertEquals("sin", library.readArrayElement(keys, 0));
            assertEquals("cos", library.readArrayElement(keys, 1));
            assertEquals("tan", library.readArrayElement(keys, 2));
            // 3 is one past the last index and -1 is below zero; both fail 0 <= index < length.
            for (long index : new long[]{3, -1}) {
                assertFalse(library.isArrayElementReadable(keys, index));
                InvalidArrayIndexException e = assertThrows(InvalidArrayIndexException.class, () -> library.readArrayElement(keys, index));
                assertEquals(index, e.getInvalidIndex());
            }
            assertEquals("nfi", library.getLanguageId(keys));
        }
    }
}
