package com.google.firebase.j;

/** Stand-in for Firebase's user-agent publisher: the libraries in use as "name/version" joined by spaces. */
public interface h {
    String a();
}
