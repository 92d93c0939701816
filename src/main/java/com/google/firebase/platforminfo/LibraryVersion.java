/*
 * Value type for a library's name and version; create is its construction path and returns an
 * AutoValue_LibraryVersion.
 */
package com.google.firebase.platforminfo;

import javax.annotation.Nonnull;

abstract class LibraryVersion {
    /**
     * Both arguments must be non-null or AutoValue_LibraryVersion's constructor throws.
     */
    static LibraryVersion create(String libraryName, String version) {
        return new AutoValue_LibraryVersion(libraryName, version);
    }

    @Nonnull
    public abstract String getLibraryName();

    @Nonnull
    public abstract String getVersion();
}
