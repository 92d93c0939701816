package com.google.firebase.components;

/** Stand-in for a Firebase component factory: builds the component from the container. */
public interface g {
    Object a(e container);
}
