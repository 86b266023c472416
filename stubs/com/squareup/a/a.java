package com.squareup.a;

/** Stand-in for an obfuscated class of a Square library: a shared instance held in the field a. */
public class a {
    public static final a a = new a();
}
