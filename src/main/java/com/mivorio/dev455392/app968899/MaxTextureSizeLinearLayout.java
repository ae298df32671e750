/*
 * A LinearLayout that uses its first draw to record the hardware canvas's maximum bitmap width and
 * height into CanvasLimits static fields, then turns its own drawing back off.
 */
package com.mivorio.dev455392.app968899;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A LinearLayout with no background skips onDraw, so drawing must be enabled for the
        // measurement to run.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Canvas.getMaximumBitmapWidth needs API 14. A software canvas is skipped, which leaves
        // CanvasLimits as it was.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
                canvas.isHardwareAccelerated()) {

            CanvasLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
            CanvasLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
        }

        // Disables drawing whether or not limits were read, so this view's onDraw runs only once.
        setWillNotDraw(true);
    }
}
