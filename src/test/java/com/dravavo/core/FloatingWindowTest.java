/*
 * Shows a FloatingWindow through the window manager under Robolectric and reads the shadow's list
 * of added views to tell whether it is on screen. One window goes through three closes. First a
 * touch while cancelable, then the back key after setCancelable(false), then dismiss.
 */
package com.dravavo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/** FloatingWindow shown over the app through the window manager, and the ways it closes. */
@RunWith(RobolectricTestRunner.class)
public class FloatingWindowTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private List<View> shown() {
        // Robolectric's window manager shadow tracks added and removed views, so the list's size
        // tells whether the window is showing.
        ShadowWindowManagerImpl wm = Shadow.extract(ctx.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    private void touchUp(View overlay) {
        // A single ACTION_UP at (5, 5) on the overlay root, with no matching ACTION_DOWN.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void showsTextAndIconAndClosesByTouchBackOrDismiss() {
        FloatingWindow window = new FloatingWindow(ctx);
        window.setText("Loading");
        window.setIcon(android.R.drawable.ic_dialog_info);
        window.show();
        assertEquals(1, shown().size());
        // The overlay root holds one content group, whose first child is the icon and second the
        // text.
        ViewGroup content = (ViewGroup) ((ViewGroup) shown().get(0)).getChildAt(0);
        assertNotNull(((ImageView) content.getChildAt(0)).getDrawable());
        assertEquals("Loading", ((TextView) content.getChildAt(1)).getText().toString());
        // The content runs an animation while shown, and closing clears it.
        assertNotNull(content.getAnimation());
        touchUp(shown().get(0));
        assertTrue(shown().isEmpty());
        assertNull(content.getAnimation());

        // Once not cancelable, touches are ignored but the back key still closes.
        window.setCancelable(false);
        window.show();
        touchUp(shown().get(0));
        assertEquals(1, shown().size());
        shown().get(0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shown().isEmpty());

        // The same window can be shown again after it has closed, and dismiss removes it.
        window.show();
        assertEquals(1, shown().size());
        window.dismiss();
        assertTrue(shown().isEmpty());
    }
}
