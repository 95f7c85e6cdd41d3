/*
 * Builds a padded vertical panel with an icon centred above the text. Callers fill it through
 * setIcon and setText, and start makes it pulse. The padding is given in dp and converted with
 * DimensionUtils, so it looks the same size on any screen density.
 */
package com.dravavo.core;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravavo.base.DimensionUtils;

/**
 * FloatingWindow's content: an icon above a white text on a dark grey background, pulsing while shown.
 */
public class FloatingContent extends LinearLayout {
    private final ImageView iconView;
    private final TextView textView;

    public FloatingContent(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // 16 dp becomes 24 px at density 1.5 and 48 px at density 3.
        int padding = DimensionUtils.dp2px(context, 16);
        setPadding(padding, padding, padding, padding);
        setBackgroundColor(Color.DKGRAY);
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        iconView = new ImageView(context);
        addView(iconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setIcon(int resId) {
        iconView.setImageResource(resId);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    /**
     * Starts an endless fade pulse; FloatingWindow.hide clears it.
     */
    public void start() {
        // The panel fades from full opacity to 40% over 800 ms. REVERSE fades it back, so each
        // full cycle takes 1.6 s and repeats until the animation is cleared.
        AlphaAnimation pulse = new AlphaAnimation(1f, 0.4f);
        pulse.setDuration(800);
        pulse.setRepeatCount(Animation.INFINITE);
        pulse.setRepeatMode(Animation.REVERSE);
        startAnimation(pulse);
    }
}
