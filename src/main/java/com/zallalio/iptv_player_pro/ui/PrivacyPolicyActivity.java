/*
 * Inflates the activity_privacy_policy layout when created and has no other state or behaviour.
 */
package com.zallalio.iptv_player_pro.ui;

import android.app.Activity;
import android.os.Bundle;

import com.zallalio.iptv_player_pro.R;

/**
 * Shows the app's privacy policy.
 */
public class PrivacyPolicyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
    }
}
