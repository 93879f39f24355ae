/*
 * Draws a person's initials in white, centred on a filled circle of one colour, as an Android
 * Drawable that fits whatever bounds its host gives it. getInstance returns a blank, transparent
 * instance whose only use is calling createAvatar, which builds a separate drawable for each set
 * of initials and colour.
 */
package com.calvorix.realresults;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

// Stands in for the missing initials avatar: the initials in white on a circle of the given colour.
public class AvatarDrawableFactory extends Drawable {

    private final String initials;
    private final int color;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private AvatarDrawableFactory(String initials, int color) {
        this.initials = initials;
        this.color = color;
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public static AvatarDrawableFactory getInstance() {
        return new AvatarDrawableFactory("", Color.TRANSPARENT);
    }

    public AvatarDrawableFactory createAvatar(String initials, int color) {
        return new AvatarDrawableFactory(initials, color);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // The circle fits the shorter side. For example, bounds of 120 by 80 give a radius of 40
        // and text 32 pixels tall.
        float r = Math.min(b.width(), b.height()) / 2f;
        paint.setColor(color);
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), r, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(r * 0.8f);
        // ascent is negative and descent is positive, so subtracting half their sum moves the
        // baseline down until the glyphs sit centred on the middle.
        canvas.drawText(initials, b.exactCenterX(), b.exactCenterY() - (paint.ascent() + paint.descent()) / 2, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the corners outside the circle stay uncovered.
        return PixelFormat.TRANSLUCENT;
    }
}
