package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

/** Stand-in for the image library's obfuscated module interface: a() applies options to a builder. */
public interface a {
    void a(f_2 builder);
}
