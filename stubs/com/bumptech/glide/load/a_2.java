package com.bumptech.glide.load;

/** Stand-in for the image library's obfuscated decode-format enum: the constant the app names. */
public enum a_2 {
    PREFER_ARGB_8888
}
