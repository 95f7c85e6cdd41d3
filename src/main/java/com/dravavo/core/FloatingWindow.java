/*
 * Shows a full-screen window holding a FloatingContent view over a semi-transparent dark
 * background, added through WindowManager. show builds the layout on first use, adds it to the
 * window manager and starts the content. hide removes the window on the back key or, when
 * cancelable, on a touch release; dismiss removes it immediately and clears its children. Both
 * leave the layout null, so the next show rebuilds it around the same content view.
 */
package com.dravavo.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class FloatingWindow {
    /**
     * ARGB value: alpha 0x55 over black dims what lies underneath.
     */
    private int backgroundColor = 0x55000000;
    private FloatingContent content;
    private Context context;
    /**
     * When false, show sets FLAG_NOT_FOCUSABLE, so the window receives no key events, including
     * the back key.
     */
    private boolean focusable = true;
    private FloatingLayout layout;
    private boolean cancelable = true;

    public FloatingWindow(Context context) {
        this.context = context;
        content = new FloatingContent(context);
    }

    /**
     * 关闭消息框
     */
    public void dismiss() {
        try {
            // A null layout means nothing is shown, so the call does nothing.
            if (layout == null) return;
            layout.removeAllViews();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).removeViewImmediate(layout);
            layout = null;
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * 设置图标
     */
    public void setIcon(int resourceId) {
        content.setIcon(resourceId);
    }

    /**
     * 设置文字
     */
    public void setText(String text) {
        content.setText(text);
    }

    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    /**
     * 隐藏消息框
     */
    public void hide() {
        try {
            // A null layout means nothing is shown, so the call does nothing.
            if (layout == null) return;
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.removeView(layout);
            if (content != null) {
                content.clearAnimation();
            }
            // Content is detached so a later show can add it to a fresh layout.
            layout.removeView(content);
            layout = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    /**
     * 显示悬浮框
     */
    public void show() {
        try {
            // An existing layout is reused; only a null layout is rebuilt and gets the content
            // added.
            if (layout == null) {
                layout = new FloatingLayout(context);
                layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                layout.setGravity(Gravity.CENTER);

                layout.setBackgroundColor(backgroundColor);
                layout.addView(content);
            }

            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.format = PixelFormat.RGBA_8888;
            // Flags are set only in the non-focusable case; otherwise they keep their default
            // value.
            if (!focusable) {
                params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            }
            windowManager.addView(layout, params);
            content.start();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private class FloatingLayout extends LinearLayout {

        public FloatingLayout(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Back hides the window, but the event is still passed on to the parent dispatch.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                hide();
            }
            return super.dispatchKeyEvent(event);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
        }

        /**
         * Returning true consumes every touch, so nothing reaches the windows beneath. The window
         * hides on release only when cancelable.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (cancelable) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    hide();
                }
            }
            return true;
        }

    }
}
