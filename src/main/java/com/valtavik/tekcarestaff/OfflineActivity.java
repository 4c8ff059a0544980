/*
 * Screen for the offline state. Going online clears the stored offline flag and reopens
 * MainActivity. An optional button forgets the stored server and opens SettingsActivity.
 */
package com.valtavik.tekcarestaff;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * Shown while the user has chosen to work offline. From here the user goes online again, or,
 * where the settings allow it, forgets the server.
 */
public class OfflineActivity extends AppCompatActivity {
    private static final String TAG = OfflineActivity.class.getSimpleName();

    private LocalSettings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline);
        settings = LocalSettings.getInstance(this);

        Button goOnlineButton = (Button) findViewById(R.id.goOnlineButton);
        goOnlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is cleared before MainActivity starts because MainActivity routes back
                // to this screen while the flag is set.
                settings.setOffline(false);
                startActivity(new Intent(OfflineActivity.this, MainActivity.class));
                // finish() takes this screen off the back stack, so Back does not return to it.
                finish();
            }
        });

        Button forgetServerButton = (Button) findViewById(R.id.forgetServerButton);
        // Visibility is only ever raised here; when forgetting is not allowed, the button keeps
        // whatever visibility the layout gives it.
        if (settings.getAllowForgetServer()) {
            forgetServerButton.setVisibility(View.VISIBLE);
        }
        forgetServerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settings.forgetServer();
                startActivity(new Intent(OfflineActivity.this, SettingsActivity.class));
                finish();
            }
        });
    }
}
