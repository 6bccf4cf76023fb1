package com.ralravex.testhost;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * The host's Bitmap for the legacy graphics mode: Robolectric copies only 4-byte pixels out of a
 * bitmap, while the watermarks copy RGB_565 ones (Watermark.buildNvData). This writes them as the
 * device does: one little-endian 16-bit word a pixel, red in the high 5 bits.
 */
@Implements(Bitmap.class)
public class HostBitmap extends ShadowLegacyBitmap {
    @Implementation
    @Override
    protected void copyPixelsToBuffer(Buffer dst) {
        if (getConfig() != Bitmap.Config.RGB_565 || !(dst instanceof ByteBuffer)) {
            super.copyPixelsToBuffer(dst);
            return;
        }
        ByteBuffer out = (ByteBuffer) dst;
        for (int y = 0; y < getHeight(); y++) {
            for (int x = 0; x < getWidth(); x++) {
                int c = getPixel(x, y);
                int word = ((Color.red(c) >> 3) << 11) | ((Color.green(c) >> 2) << 5) | (Color.blue(c) >> 3);
                out.put((byte) word).put((byte) (word >> 8));
            }
        }
    }
}
