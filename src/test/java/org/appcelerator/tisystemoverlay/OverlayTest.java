/*
 * Checks the app end to end through AppHost: each test drives MainActivity's buttons with act()
 * and asserts on the opened settings intent, the overlay window's params and view,
 * OverlayService.isShowing() and the latest toast. show() is the shared step: it grants the
 * permission, clicks, and requires exactly one attached overlay.
 */
package org.appcelerator.tisystemoverlay;

import static android.view.WindowManager.LayoutParams.*;
import static org.junit.Assert.*;

import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The app's jobs, through MainActivity's buttons, with AppHost running OverlayService. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    /**
     * JUnit creates one instance per test method, so each test gets its own host and activity.
     */
    final AppHost host = new AppHost();

    /**
     * Hides after every test because OverlayService.isShowing() is a static call, whose answer
     * could otherwise carry into the next test.
     */
    @After
    public void hide() {
        host.act("hide");
    }

    /** Grants the permission, presses a show button and returns the one overlay's params. */
    private WindowManager.LayoutParams show(String button) {
        // Grant comes first; without it the button opens the settings screen instead of showing.
        host.act("grant");
        host.act(button);
        // The count is checked before get(0), so an overlay left over from an earlier show fails
        // here.
        assertEquals(1, host.overlays().size());
        assertTrue(OverlayService.isShowing());
        return (WindowManager.LayoutParams) host.overlays().get(0).getLayoutParams();
    }

    @Test
    public void opensWithTitleAndThreeButtons() {
        assertEquals("Appcelerator Overlay Manager", host.activity.getSupportActionBar().getTitle());
        assertEquals(3, ((ViewGroup) host.button(0).getParent()).getChildCount());
    }

    @Test
    public void showWithoutPermissionOpensSettingsThenShowsAfterGrant() {
        host.act("fullscreen");
        // Without the permission, the click opens the overlay-permission settings screen for this
        // package and starts no service, so host.service stays null.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, host.openedActivity.getAction());
        assertEquals("package:org.appcelerator.tisystemoverlay", host.openedActivity.getDataString());
        assertNull(host.service);
        assertFalse(OverlayService.isShowing());
        show("fullscreen");
    }

    @Test
    public void fullscreenOverlayFillsTheScreen() {
        WindowManager.LayoutParams params = show("fullscreen");
        // Masking compares only these bits, so other flags set on the window don't fail the test.
        int flags = FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCHABLE | FLAG_NOT_TOUCH_MODAL | FLAG_FULLSCREEN
                | FLAG_HARDWARE_ACCELERATED;
        assertEquals(flags, params.flags & flags);
        assertEquals(TYPE_APPLICATION_OVERLAY, params.type);
        assertEquals(PixelFormat.TRANSLUCENT, params.format);
        assertEquals(MATCH_PARENT, params.width);
        assertEquals(MATCH_PARENT, params.height);
        assertEquals(Gravity.BOTTOM, params.gravity);
        assertEquals("Appc System Overlay", params.getTitle());
        TextView view = (TextView) host.overlays().get(0);
        assertEquals("Appc System Overlay", view.getText().toString().trim());
        assertEquals(Color.WHITE, view.getCurrentTextColor());
        // Alpha 125 of 255 gives roughly half-transparent red behind the white text.
        assertEquals(Color.argb(125, 255, 0, 0), ((ColorDrawable) view.getBackground()).getColor());
    }

    @Test
    public void partialOverlayWrapsItsText() {
        assertEquals(WRAP_CONTENT, show("partial").height);
    }

    @Test
    public void eachShowReplacesTheOverlay() {
        show("partial");
        // The height switching from WRAP_CONTENT to MATCH_PARENT and back, with one overlay each
        // time, shows that the old window was removed and not kept alongside the new one.
        assertEquals(MATCH_PARENT, show("fullscreen").height);
        assertEquals(WRAP_CONTENT, show("partial").height);
    }

    @Test
    public void hideRemovesTheOverlayAndAgainDoesNoHarm() {
        show("partial");
        // The second hide runs with nothing showing and must still leave zero overlays and
        // isShowing false.
        for (int i = 0; i < 2; i++) {
            host.act("hide");
            assertFalse(OverlayService.isShowing());
            assertEquals(0, host.overlays().size());
        }
    }

    @Test
    public void touchShowsToastAndIsNotConsumed() {
        show("partial");
        // A false return means the overlay reports the touch as unconsumed while still raising the
        // toast.
        assertFalse(host.overlays().get(0).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0)));
        assertEquals("Appc Overlay: Touch Detected", ShadowToast.getTextOfLatestToast());
    }
}
