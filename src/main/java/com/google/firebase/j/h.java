package com.google.firebase.j;

/** The user-agent publisher: the libraries in use as "name/version" joined by spaces. */
public interface h {
    String a();
}
