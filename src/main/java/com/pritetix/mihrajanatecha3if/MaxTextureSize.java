package com.pritetix.mihrajanatecha3if;

/** Largest bitmap the hardware canvas can draw, as MaxTextureSizeLinearLayout reads it; 0 = not known yet. */
public final class MaxTextureSize {

    public static int width;
    public static int height;

    private MaxTextureSize() {
    }
}
