package org.appcelerator.tisystemoverlay;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

public class OverlayService extends Service {

    public static final String ACTION_FULLSCREEN = "ti.overlayservice.fullscreen";

    /**
     * Static so isShowing can be queried without a service instance; null means no overlay is
     * attached.
     */
    private static TextView sOverlayView;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
    }

    /**
     * Each start replaces the previous overlay, so repeated starts never stack views.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Remove any existing overlay and get the system WindowManager.
        removeOverlay();
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (manager == null) {
            // Returning here without adding a view still asks the system to redeliver this intent
            // on restart.
            return START_REDELIVER_INTENT;
        }

        // Configure the overlay window.
        int windowType = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        // TYPE_SYSTEM_OVERLAY is replaced by TYPE_APPLICATION_OVERLAY on O and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        int windowFlags = (
                // Do not intercept touch or key events. Make overlay "transparent" when touched.
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |

                // Lay out as a hardware accelerated fullscreen window.
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                windowType,
                windowFlags);

        // Set the "transparency" pixel format.
        params.format = PixelFormat.TRANSLUCENT;
        params.setTitle("Appc System Overlay");

        // Set the window to span across the entire width of the screen.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Any action other than ACTION_FULLSCREEN, including none, gives the partial overlay.
        if (ACTION_FULLSCREEN.equals(intent.getAction())) {
            // The window spans the entire height of the screen.
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
        } else {
            // The height is whatever is needed for the overlay text to be displayed.
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        }

        // Position the overlay at the bottom of the screen.
        params.gravity = Gravity.BOTTOM;

        // Disable all animations.
        params.windowAnimations = 0;

        // Create a TextView to be used as the overlay.
        sOverlayView = new TextView(this);
        // The blank lines pad the partial overlay so its wrap-content height is several text lines
        // tall.
        sOverlayView.setText("\n\n\n\n\n" + params.getTitle() + "\n\n\n\n\n");
        sOverlayView.setTextColor(Color.WHITE);
        sOverlayView.setGravity(Gravity.CENTER);
        sOverlayView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                Toast.makeText(view.getContext(), "Appc Overlay: Touch Detected", Toast.LENGTH_SHORT)
                        .show();
                // Returning false leaves the event unconsumed.
                return false;
            }
        });
        // Alpha 125 of 255 keeps the red background roughly half see-through.
        sOverlayView.setBackgroundColor(Color.argb(125, 255, 0, 0));

        // Display the overlay.
        manager.addView(sOverlayView, params);

        // If this service is terminated, then automatically restart it.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        removeOverlay();
    }

    /**
     * Safe to call repeatedly; after the first call the null check makes it a no-op.
     */
    private void removeOverlay() {
        // Validate.
        if (sOverlayView == null) {
            return;
        }

        // Remove the overlay immediately, and clear the global reference.
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        manager.removeViewImmediate(sOverlayView);
        sOverlayView = null;
    }

    /**
     * Determines if the overlay is showing over the screen.
     * @return Returns true if the overlay is showing. Returns false if not.
     */
    public static boolean isShowing() {
        return (sOverlayView != null);
    }
}
