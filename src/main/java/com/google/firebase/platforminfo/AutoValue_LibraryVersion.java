/*
 * Immutable holder for a library name and a version string, and the concrete type that
 * LibraryVersion.create returns. The constructor rejects null for both strings, so the getters,
 * equals, hashCode and toString can use them without checks. Equality and hashing depend only on
 * those two strings.
 */
package com.google.firebase.platforminfo;

import javax.annotation.Nonnull;

final class AutoValue_LibraryVersion extends LibraryVersion {
    private final String libraryName;
    private final String version;

    /**
     * Both fields are required. A null argument throws NullPointerException, and the message names
     * the field.
     */
    AutoValue_LibraryVersion(String libraryName, String version) {
        if (libraryName == null) {
            throw new NullPointerException("Null libraryName");
        }
        this.libraryName = libraryName;
        if (version == null) {
            throw new NullPointerException("Null version");
        }
        this.version = version;
    }

    @Override
    @Nonnull
    public String getLibraryName() {
        return libraryName;
    }

    @Override
    @Nonnull
    public String getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Any LibraryVersion with the same name and version counts as equal, not only
        // AutoValue_LibraryVersion instances. hashCode uses the same two fields, so equal objects
        // hash alike.
        if (obj instanceof LibraryVersion) {
            LibraryVersion that = (LibraryVersion) obj;
            return libraryName.equals(that.getLibraryName()) && version.equals(that.getVersion());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The name hash goes through the xor and the multiply, and the version hash is only xored
        // in at the end, so swapping name and version generally changes the result. Int overflow
        // in the multiply wraps silently.
        return ((libraryName.hashCode() ^ 1000003) * 1000003) ^ version.hashCode();
    }

    @Override
    public String toString() {
        // Example: name x and version 1 give LibraryVersion{libraryName=x, version=1}.
        return "LibraryVersion{libraryName=" + libraryName + ", version=" + version + "}";
    }
}
