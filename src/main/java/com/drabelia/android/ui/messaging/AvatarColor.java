/*
 * Picks a stable avatar colour for a name by reducing the int from DigestUtil.sha1int modulo the
 * palette size, so the same name gives the same colour.
 */
package com.drabelia.android.ui.messaging;

import com.drabelia.android.util.DigestUtil;

public class AvatarColor {
    private static int[] COLORS = new int[] {
            0xff455ede,
            0xff5d4037,
            0xffd01716,
            0xffe64a19,
            0xff0097a7,
            0xff0288d1,
            0xff827717,
            0xfffbc02d,
            0xffc2185b,
            0xff512da8,
            0xff00796b,
            0xffffa000,
            0xff455a64,
            0xfff57c00,
            0xff0a7e07,
            0xff303f9f,
            0xff7b1fa2,
            0xff558b2f,
            0xff616161
    };

    public static int forName(String name) {
        // With 19 entries, the index is the absolute digest value mod 19, which falls in 0..18.
        return COLORS[Math.abs(DigestUtil.sha1int(name)) % COLORS.length];
    }
}
