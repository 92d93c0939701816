package com.google.firebase.j;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Stand-in for Firebase's registry of library versions, one for the process. */
class d {
    private static final d INSTANCE = new d();
    private final Set<f> versions = new HashSet<>();

    static d b() {
        return INSTANCE;
    }

    /** A copy of the registered versions. */
    synchronized Set<f> a() {
        return Collections.unmodifiableSet(new HashSet<>(versions));
    }
}
