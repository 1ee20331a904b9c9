/*
 * Builds one taller bitmap that holds the original image, a transparent gap and a flipped copy of
 * the image's lower half that fades out downwards.
 */
package com.android.rui.launcher.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

public class ImageUtil {
    private static final int REFLECTION_GAP = 2;

    /**
     * Returns the image with the mirror of its lower half below it, fading out downwards.
     */
    public static Bitmap createReflectionImageWithOrigin(Bitmap origin) {
        int width = origin.getWidth();
        int height = origin.getHeight();
        Matrix flip = new Matrix();
        // preScale(1, -1) flips the copied rows vertically, so the reflection's top row is the
        // original's bottom row.
        flip.preScale(1, -1);
        Bitmap reflection = Bitmap.createBitmap(origin, 0, height / 2, width, height / 2, flip, false);

        // For a 100-pixel-high image the result is 100 + 2 + 50 = 152 pixels high.
        Bitmap result = Bitmap.createBitmap(width, height + REFLECTION_GAP + height / 2,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(origin, 0, 0, null);
        canvas.drawBitmap(reflection, 0, height + REFLECTION_GAP, null);

        Paint fade = new Paint();
        fade.setShader(new LinearGradient(0, height, 0, result.getHeight(), 0x70ffffff, 0x00ffffff,
                Shader.TileMode.CLAMP));
        // DST_IN keeps what is already drawn and multiplies its alpha by the gradient's alpha, so
        // only the reflection area fades; the gradient's white never shows.
        fade.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawRect(0, height, width, result.getHeight(), fade);
        return result;
    }
}
