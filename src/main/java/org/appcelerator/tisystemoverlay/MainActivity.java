/*
 * Sends show and hide requests from the three button handlers to OverlayService: hiding stops the
 * service, and showing starts it, with the fullscreen action set when needed. On Android M and
 * later, if drawing over other apps is not yet allowed, a show request opens the permission
 * settings screen instead, and the user must press the button again.
 */
package org.appcelerator.tisystemoverlay;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    private enum OverlayAction {
        HIDE,
        SHOW_FULLSCREEN,
        SHOW_PARTIAL,
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().setTitle("Appcelerator Overlay Manager");
    }

    public void onFullscreenOverlayButtonClicked(View view) {
        updateOverlay(OverlayAction.SHOW_FULLSCREEN);
    }

    public void onPartialOverlayButtonClicked(View view) {
        updateOverlay(OverlayAction.SHOW_PARTIAL);
    }

    public void onHideOverlayButton(View view) {
        updateOverlay(OverlayAction.HIDE);
    }

    private void updateOverlay(OverlayAction action) {
        Intent intent = new Intent(this, OverlayService.class);
        // HIDE is checked first, so stopping the overlay never waits on the permission check.
        if (action == OverlayAction.HIDE) {
            stopService(intent);
        } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !Settings.canDrawOverlays(this)) {
            // On Android M or later, prompt user for needed permissions.
            intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } else if (action == OverlayAction.SHOW_FULLSCREEN) {
            intent.setAction(OverlayService.ACTION_FULLSCREEN);
            startService(intent);
        } else {
            // The partial overlay has no intent action, and the service gives any action other
            // than fullscreen a height that fits its content.
            startService(intent);
        }
    }
}
