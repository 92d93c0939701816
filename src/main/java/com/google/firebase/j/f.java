package com.google.firebase.j;

import javax.annotation.Nonnull;

abstract class f {
    /**
     * Both arguments must be non-null or a_2's constructor throws.
     */
    static f a(String libraryName, String version) {
        return new a_2(libraryName, version);
    }

    @Nonnull
    public abstract String a();

    @Nonnull
    public abstract String b();
}
