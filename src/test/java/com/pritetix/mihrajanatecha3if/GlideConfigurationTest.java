package com.pritetix.mihrajanatecha3if;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.a_2;

import org.junit.Test;

public class GlideConfigurationTest {

    @Test
    public void asksForArgb8888() {
        f_2 builder = new f_2();
        new GlideConfiguration().a(builder);
        assertEquals(a_2.PREFER_ARGB_8888, builder.g);
    }
}
