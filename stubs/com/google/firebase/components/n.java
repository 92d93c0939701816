package com.google.firebase.components;

/** Stand-in for a Firebase component dependency: one required instance, or a set of them. */
public final class n {
    private final Class<?> type;
    private final boolean set;

    private n(Class<?> type, boolean set) {
        this.type = type;
        this.set = set;
    }

    /** A required dependency on one instance. */
    public static n b(Class<?> type) {
        return new n(type, false);
    }

    /** A dependency on the set of all instances. */
    public static n c(Class<?> type) {
        return new n(type, true);
    }
}
