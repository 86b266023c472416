/*
 * A LinearLayout that turns drawing on for itself so its first onDraw can read the maximum bitmap
 * size of a hardware-accelerated canvas into the static MaxTextureSize width and height.
 */
package com.pritetix.mihrajanatecha3if;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        setWillNotDraw(false);
    }

    // Records the hardware canvas's maximum bitmap size on the first draw, then stops drawing
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (Build.VERSION.SDK_INT >= 14 && canvas.isHardwareAccelerated()) {
            MaxTextureSize.width = canvas.getMaximumBitmapWidth();
            MaxTextureSize.height = canvas.getMaximumBitmapHeight();
        }
        // Runs on every first draw, even on a software canvas, so the sizes then keep their
        // earlier values and the view stops drawing.
        setWillNotDraw(true);
    }
}
