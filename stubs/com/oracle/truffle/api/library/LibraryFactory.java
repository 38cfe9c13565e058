/*
 * Stand-in for the host framework's LibraryFactory: finds the export registered for a receiver's
 * class and hands out its uncached or cached library; a receiver with no export gets the library's
 * default. The messages of a library are its public instance methods, numbered by name.
 */
package com.oracle.truffle.api.library;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

public final class LibraryFactory<T extends Library> {

    private static final Map<Class<?>, LibraryFactory<?>> FACTORIES = new ConcurrentHashMap<>();

    private final List<String> messages;
    private final Supplier<T> defaults;
    private final Function<T, T> delegates;
    final Map<Class<?>, LibraryExport<T>> exports = new ConcurrentHashMap<>();

    /**
     * Made once by each library class, in its static initializer: defaults makes the library for
     * receivers with no export, delegates wraps a LibraryExport.DelegateExport.
     */
    public LibraryFactory(Class<T> library, Supplier<T> defaults, Function<T, T> delegates) {
        this.messages = Arrays.stream(library.getDeclaredMethods())
                        .filter(m -> Modifier.isPublic(m.getModifiers()) && !Modifier.isStatic(m.getModifiers()))
                        .map(Method::getName).distinct().sorted().toList();
        this.defaults = defaults;
        this.delegates = delegates;
        FACTORIES.put(library, this);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Library> LibraryFactory<T> resolve(Class<T> library) {
        try {
            // The library class makes its factory when it is initialized.
            Class.forName(library.getName(), true, library.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        return (LibraryFactory<T>) FACTORIES.get(library);
    }

    /**
     * The default library, for a caller that has no receiver at hand.
     */
    public T getUncached() {
        // Always the default library in this stub; Truffle's uncached library dispatches on each
        // receiver instead.
        return defaults.get();
    }

    public T getUncached(Object receiver) {
        LibraryExport<T> export = lookup(receiver);
        return export == null ? defaults.get() : export.createUncached(receiver);
    }

    public T create(Object receiver) {
        LibraryExport<T> export = lookup(receiver);
        return export == null ? defaults.get() : export.createCached(receiver);
    }

    /**
     * The number of the named message; a name that is no message of this library is an error.
     */
    public int messageIndex(String message) {
        int index = messages.indexOf(message);
        if (index < 0) {
            throw new IllegalArgumentException("No message " + message);
        }
        return index;
    }

    T createDelegate(T export) {
        return delegates.apply(export);
    }

    private LibraryExport<T> lookup(Object receiver) {
        Class<?> type = receiver.getClass();
        if (!exports.containsKey(type)) {
            // Exports register in their static initializers: initialize the receiver's Gen class.
            try {
                Class.forName(type.getPackageName() + "." + type.getSimpleName() + "Gen", true, type.getClassLoader());
            } catch (ClassNotFoundException e) {
                // The receiver has no export.
            }
        }
        // Only the exact class is matched, with no superclass or default-export search, unlike
        // Truffle.
        return exports.get(type);
    }
}
