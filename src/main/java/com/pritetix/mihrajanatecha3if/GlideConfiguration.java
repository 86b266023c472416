package com.pritetix.mihrajanatecha3if;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a {
    @Override // com.bumptech.glide.d.a
    public final void a(f_2 builder) {
        // Prefers ARGB_8888 decoding: full colour and alpha, more memory per pixel.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
