package com.google.firebase.components;

import java.util.Set;

/** Stand-in for the Firebase container that a factory reads its dependencies from. */
public interface e {
    /** The one instance of type. */
    <T> T a(Class<T> type);

    /** Every instance of type. */
    <T> Set<T> b(Class<T> type);
}
