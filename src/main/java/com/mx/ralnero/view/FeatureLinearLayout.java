/*
 * LinearLayout whose setColor replaces any background with a rounded outline in the given colour,
 * leaving the inside unfilled.
 */
package com.mx.ralnero.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 边框为主题颜色的圆角布局
 */
public class FeatureLinearLayout extends LinearLayout {

    public FeatureLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(String color) {
        GradientDrawable gd = new GradientDrawable();
        // Radius 25 and stroke width 4 are raw pixels, not dp, so the border looks thinner on
        // denser screens.
        gd.setCornerRadius(25);
        gd.setStroke(4, Color.parseColor(color));
        setBackground(gd);
    }
}
