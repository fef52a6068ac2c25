/*
 * Button whose text colour is set from a colour string; an unparseable string makes
 * Color.parseColor throw IllegalArgumentException.
 */
package com.mx.ralnero.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * 文字为主题颜色的按钮
 */
public class FeatureButton extends Button {

    public FeatureButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(String color) {
        setTextColor(Color.parseColor(color));
    }
}
