/*
 * Plain stand-in for the LibVLC video engine (not rebuilt; its native engine cannot run here).
 * It holds no engine: MediaPlayer opens the media itself.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

public class LibVLC {
    public LibVLC(Context context, ArrayList<String> options) {
    }
}
