/*
 * Runs MainActivity under Robolectric and acts as the Android system for it. Each line read from
 * standard input names an act: click one of the activity's three buttons, grant the overlay
 * permission, or touch the attached overlays. After each act, act() drains the activity's queues
 * of started activities and started or stopped services, and creates, feeds and destroys the
 * OverlayService itself, because the shadow only records those requests. run() then prints whether
 * the service reports showing, each overlay window's params and text, the screen last opened and
 * the latest toast.
 */
package org.appcelerator.tisystemoverlay;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The start: opens MainActivity and plays Android's part for the acts typed on standard input. */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /**
     * Built when the host is constructed, so each AppHost starts from a freshly created, started
     * and resumed activity.
     */
    final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    /**
     * Null until the first started-service intent arrives; act() builds the service then, and sets
     * this back to null after destroying it on a stop request.
     */
    ServiceController<OverlayService> service;
    /**
     * Overwritten after every act, so it is null when the last act opened no screen.
     */
    Intent openedActivity;

    @Test
    public void run() {
        System.out.println("== " + activity.getSupportActionBar().getTitle() + " ==");
        for (int i = 0; i < 3; i++) {
            System.out.println("[" + button(i).getText() + "]");
        }
        Scanner in = new Scanner(System.in);
        while (in.hasNextLine()) {
            // Unknown or blank lines print the list of acts and skip the state report.
            if (!act(in.nextLine().trim())) {
                System.out.println("acts: fullscreen, partial, hide, grant, touch");
                continue;
            }
            System.out.println("showing: " + OverlayService.isShowing());
            for (View view : overlays()) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
                System.out.println("overlay: type " + params.type + ", width " + params.width
                        + ", height " + params.height + ", gravity " + params.gravity + ", text \""
                        + ((TextView) view).getText().toString().trim() + "\"");
            }
            if (openedActivity != null) {
                System.out.println("screen: " + openedActivity.getAction() + " " + openedActivity.getData());
            }
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Assumes the content view's first child is a ViewGroup whose children 0 to 2 are the
     * fullscreen, partial and hide buttons, in the order act() clicks them.
     */
    Button button(int index) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (Button) ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    /** The overlay windows attached; the activity's own window is no TextView. */
    List<View> overlays() {
        // Lists every view attached through the activity's window manager, keeping only TextViews.
        return ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews().stream()
                .filter(view -> view instanceof TextView).toList();
    }

    /** Does the named act, then the host's part; false for an unknown act. */
    boolean act(String name) {
        switch (name) {
            case "fullscreen": button(0).performClick(); break;
            case "partial": button(1).performClick(); break;
            case "hide": button(2).performClick(); break;
            case "grant": ShadowSettings.setCanDrawOverlays(true); break;
            case "touch":
                // Sends only an ACTION_DOWN at (0, 0), with no matching UP, and builds a new event
                // for each overlay.
                overlays().forEach(view -> view.dispatchTouchEvent(
                        MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0)));
                break;
            default: return false;
        }
        // getNextStartedActivity pops from a queue, so reading it after every act keeps an old
        // intent from being reported by a later act.
        openedActivity = shadowOf(activity).getNextStartedActivity();
        // Builds and creates the service on the first queued intent and reuses that instance
        // afterwards, so repeated starts reach one running service.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(OverlayService.class, intent).create();
            }
            // Delivers the intent with flags 0 and start id 0.
            service.withIntent(intent).startCommand(0, 0);
        }
        // Pops at most one stop request per act. A stop with no running service is consumed and
        // ignored, and after a destroy the next start builds a fresh service.
        if (shadowOf(activity).getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
        }
        return true;
    }
}
