package com.zallalio.iptv_player_pro.ui;

import android.app.Activity;

// SKELETON: to be completed.
public class PrivacyPolicyActivity extends Activity {
}
