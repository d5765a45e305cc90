package com.mivorio.dev712412.app759186;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(f_2 builder) {
        // Decoded images prefer ARGB_8888, which uses four bytes per pixel.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
