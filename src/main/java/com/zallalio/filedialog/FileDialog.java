/*
 * Lets the user walk the file system and return one file. onCreate reads the extension filter,
 * presets a cancelled result and wires the row taps, then getDir fills the list for the start
 * folder. getDir rebuilds two lists in step, the File entries in files and their labels in the
 * adapter, so a tapped position picks the same entry in both. Tapping a folder, ".." included,
 * calls getDir again in place; tapping a file returns its path and finishes.
 */
package com.zallalio.filedialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zallalio.iptv_player_pro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Picks a file: starts in START_PATH and lists a ".." row (up), the folders, then the files whose
 * extension is one of FORMAT_FILTER, each group sorted. A tapped file's path comes back as
 * RESULT_PATH with RESULT_OK; Back gives RESULT_CANCELED.
 */
public class FileDialog extends Activity {

    public static final String START_PATH = "START_PATH";
    public static final String FORMAT_FILTER = "FORMAT_FILTER";
    public static final String RESULT_PATH = "RESULT_PATH";

    private TextView tvPath;
    private ListView listView;
    private String[] formatFilter;
    /**
     * The entries of the rows, in the order shown.
     */
    private ArrayList<File> files = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_dialog);
        tvPath = findViewById(R.id.path);
        listView = findViewById(R.id.list);
        formatFilter = getIntent().getStringArrayExtra(FORMAT_FILTER);
        // Preset so that leaving with Back, or any exit before a file is tapped, reports
        // cancelled.
        setResult(RESULT_CANCELED);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = files.get(position);
                if (file.isDirectory()) {
                    getDir(file);
                } else {
                    // The launching intent is reused as the result, so it also carries the
                    // START_PATH and FORMAT_FILTER extras it came with.
                    setResult(RESULT_OK, getIntent().putExtra(RESULT_PATH, file.getPath()));
                    finish();
                }
            }
        });
        getDir(new File(getIntent().getStringExtra(START_PATH)));
    }

    private void getDir(File dir) {
        ArrayList<File> dirs = new ArrayList<>();
        ArrayList<File> found = new ArrayList<>();
        // An unreadable folder lists nothing, so only ".." is offered.
        File[] list = dir.listFiles();
        if (list != null) {
            for (File f : list) {
                if (f.isDirectory()) {
                    dirs.add(f);
                } else if (isAccepted(f.getName())) {
                    found.add(f);
                }
            }
        }
        // File order compares paths, which within one folder means names, case-sensitively on
        // Android: "B.m3u" sorts before "a.m3u".
        Collections.sort(dirs);
        Collections.sort(found);

        ArrayList<String> names = new ArrayList<>();
        files.clear();
        // At the file system root getParentFile is null, so no ".." row is added; for /sdcard/tv
        // the ".." row leads to /sdcard.
        if (dir.getParentFile() != null) {
            files.add(dir.getParentFile());
            names.add("..");
        }
        for (File f : dirs) {
            files.add(f);
            names.add(f.getName() + "/");
        }
        for (File f : found) {
            files.add(f);
            names.add(f.getName());
        }
        tvPath.setText(dir.getPath());
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    private boolean isAccepted(String name) {
        // Only the name is lowercased, so filter entries match only in lower case: with "m3u",
        // "List.M3U" is accepted, with "M3U" nothing is.
        String lower = name.toLowerCase();
        for (String format : formatFilter) {
            if (lower.endsWith("." + format)) return true;
        }
        return false;
    }
}
