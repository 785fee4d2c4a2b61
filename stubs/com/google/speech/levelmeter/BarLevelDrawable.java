// Replacement for the level meter library's bar view (outside code not served by a registry):
// draws a bar lit from the left in proportion to the level, 0 to 1.
package com.google.speech.levelmeter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class BarLevelDrawable extends View {
    private final Paint paint = new Paint();
    private double level;

    public BarLevelDrawable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Values outside 0..1 (or NaN from silence) are clamped.
     */
    public void setLevel(double level) {
        this.level = level > 0 ? Math.min(level, 1) : 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Color.DKGRAY);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(Color.GREEN);
        canvas.drawRect(0, 0, (float) (getWidth() * level), getHeight(), paint);
    }
}
