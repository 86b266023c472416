package com.bumptech.glide;

import com.bumptech.glide.load.a_2;

/** Stand-in for the image library's obfuscated builder: g is the decode format it is asked for. */
public class f_2 {
    public a_2 g;
}
