package com.google.firebase.j;

import javax.annotation.Nonnull;

final class a_2 extends f {
    private final String a;
    private final String b;

    /**
     * Both fields are required. A null argument throws NullPointerException, and the message names
     * the field.
     */
    a_2(String libraryName, String version) {
        if (libraryName == null) {
            throw new NullPointerException("Null libraryName");
        }
        this.a = libraryName;
        if (version == null) {
            throw new NullPointerException("Null version");
        }
        this.b = version;
    }

    @Override
    @Nonnull
    public String a() {
        return a;
    }

    @Override
    @Nonnull
    public String b() {
        return b;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Any f with the same name and version counts as equal, not only a_2 instances. hashCode
        // uses the same two fields, so equal objects hash alike.
        if (obj instanceof f) {
            f that = (f) obj;
            return a.equals(that.a()) && b.equals(that.b());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return ((a.hashCode() ^ 1000003) * 1000003) ^ b.hashCode();
    }

    @Override
    public String toString() {
        return "LibraryVersion{libraryName=" + a + ", version=" + b + "}";
    }
}
