package com.zallalio.filedialog;

import android.app.Activity;

// SKELETON: to be completed.
public class FileDialog extends Activity {
}
