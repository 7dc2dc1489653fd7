/*
 * Shows a screen that suggests enabling notifications and drawing over other apps. Each suggestion
 * is a layout section that stays visible only while AlarmCommonDefs reports that permission as
 * off, and its button hands off to AlarmCommonDefs to open the matching settings. The visibility
 * check is redone on every resume, so the screen reflects whatever state the user set elsewhere.
 */
package com.alronix.android.alarmful;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class RecommendedSettingActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.recommended_setting);

        AlarmCommonDefs.setStatusBarColor(this, getWindow());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to the foreground, not just on creation, so a section disappears
        // once the user has turned its permission on and come back to this screen.
        setupUI();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void setupUI() {
        setupNotificationPermissionUI();
        setupOverlayPermissionUI();
    }

    private void setupNotificationPermissionUI() {
        LinearLayout LayoutNotificationSetting = findViewById(R.id.recommen_setting_notification);

        // The button listener is attached only in the visible branch; a hidden section gets no
        // listener.
        if (AlarmCommonDefs.isNotificationEnabled(this)) {
            LayoutNotificationSetting.setVisibility(View.GONE);
        } else {
            LayoutNotificationSetting.setVisibility(View.VISIBLE);

            Button btnNotificationSetting = findViewById(R.id.recommen_setting_notify_setting_button);
            btnNotificationSetting.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openNotificationSettings();
                }
            });
        }
    }

    private void setupOverlayPermissionUI() {
        LinearLayout LayoutOverlaySetting = findViewById(R.id.recommen_setting_overlay);

        // Follows the same hide-or-show-and-bind rule as the notification section, using the
        // overlay check instead.
        if (AlarmCommonDefs.isOverlayEnabled(this)) {
            LayoutOverlaySetting.setVisibility(View.GONE);
        } else {
            LayoutOverlaySetting.setVisibility(View.VISIBLE);

            Button btnOverlaySetting = findViewById(R.id.recommen_setting_overlay_setting_button);
            btnOverlaySetting.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openOverlaySettings();
                }
            });
        }
    }

    /**
     * Button handlers route through these small wrappers, which delegate to AlarmCommonDefs with
     * this activity as the context.
     */
    private void openNotificationSettings() {
        AlarmCommonDefs.openNotificationSettings(this);
    }

    private void openOverlaySettings() {
        AlarmCommonDefs.openOverlaySettings(this);
    }

    private void openBatteryOptimizationSettings() {
        AlarmCommonDefs.openBatteryOptimizationSettings(this);
    }
}
