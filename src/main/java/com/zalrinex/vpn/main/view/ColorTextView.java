/*
 * Text view with three colour modes that share the gradient flag. setColor sets a plain colour.
 * setColors stores two colours, which onDraw turns into a horizontal gradient shader on the text
 * paint. resetColor restores the colours read from the layout at construction. setColor and
 * resetColor clear both the flag and the shader, so no gradient is left behind.
 */
package com.zalrinex.vpn.main.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView whose text takes one colour, or runs from one colour to another across its width.
 * resetColor goes back to the colours of the layout.
 */
public class ColorTextView extends TextView {

    private ColorStateList defaultColors = null;
    private int startColor = 0;
    private int endColor = 0;
    private boolean gradient = false;

    public ColorTextView(Context context) {
        this(context, null);
    }

    public ColorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Captured once, so resetColor returns to the layout's colours even after setColor has
        // been used.
        this.defaultColors = getTextColors();
    }

    public void setColor(int color) {
        this.gradient = false;
        getPaint().setShader(null);
        setTextColor(color);
    }

    /**
     * The text runs from startColor on the left to endColor on the right.
     */
    public void setColors(int startColor, int endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
        this.gradient = true;
        setTextColor(startColor);
        invalidate();
    }

    public void resetColor() {
        this.gradient = false;
        getPaint().setShader(null);
        setTextColor(this.defaultColors);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The shader is made for the current width, so it follows any change of size or text.
        getPaint().setShader(this.gradient ? new LinearGradient(0, 0, Math.max(1, getWidth()), 0,
                this.startColor, this.endColor, Shader.TileMode.CLAMP) : null);
        // The shader must be on the paint before super.onDraw draws the text; Math.max(1, width)
        // keeps the gradient's end apart from its start when the width is 0.
        super.onDraw(canvas);
    }
}
