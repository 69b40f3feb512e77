/*
 * Browses folders below a fixed root. showFolder lists a folder, stores it as current and rebuilds
 * the list. onItemClick either opens a folder or records the chosen file and closes the screen.
 * consumeBackPress climbs back toward root and gives up back once at root or after a choice.
 * Navigation only ever descends from root or climbs to a parent, so current always lies at or
 * below root.
 */
package com.galvano.toolkit;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.model.impl.ExportPaths;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Picks a file to import from, starting in the folder bookmarks are exported to. Folders open on
 * a tap and Back climbs up again; a tapped file's path is put on the activity's intent as
 * "key_save_file_result" and the screen closes.
 */
public class SettingStorageView extends ToolkitContentView implements AdapterView.OnItemClickListener {

    private TextView pathView;
    private ListView fileList;
    /**
     * The highest folder Back climbs to.
     */
    private File root;
    private File current;
    /**
     * Backs the list rows in the same order, so a click position indexes straight into it.
     */
    private List<File> files = new ArrayList<File>();
    /**
     * Once set, Back is no longer taken for climbing, so the screen can close.
     */
    private boolean chosen = false;

    public SettingStorageView(Context context) {
        super(context);
    }

    public SettingStorageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingStorageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setTitle(Activity activity) {
        activity.setTitle(R.string.bookmark_import_from_local);
    }

    @Override
    public void setUp() {
        pathView = (TextView) findViewById(R.id.setting_storage_path);
        fileList = (ListView) findViewById(R.id.setting_storage_list);
        fileList.setOnItemClickListener(this);
        // The same folder BookmarkView exports to.
        root = new File(ExportPaths.resolve(BrowserSettingsModel.getInstance().getPrivacyString()));
        showFolder(root);
    }

    private void showFolder(File folder) {
        current = folder;
        pathView.setText(folder.getPath());
        files.clear();
        // listFiles returns null for an unreadable path or a path that is not a folder; the list
        // then shows empty.
        File[] children = folder.listFiles();
        if (children != null) {
            // Sorted by path. The two passes put folders before files and keep that order within
            // each group. Example: b.db, a, c gives a/, c/, b.db.
            Arrays.sort(children);
            for (File child : children) {
                if (child.isDirectory()) {
                    files.add(child);
                }
            }
            for (File child : children) {
                if (child.isFile()) {
                    files.add(child);
                }
            }
        }
        List<String> names = new ArrayList<String>();
        for (File file : files) {
            names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
        }
        fileList.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, names));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = files.get(position);
        if (file.isDirectory()) {
            showFolder(file);
            return;
        }
        chosen = true;
        Activity activity = (Activity) getContext();
        // Stored on the activity's own intent.
        activity.getIntent().putExtra("key_save_file_result", file.getAbsolutePath());
        activity.onBackPressed();
    }

    @Override
    public boolean consumeBackPress() {
        File parent = current.getParentFile();
        // Returning false lets the activity handle Back itself: after a choice, at root, or at the
        // top of the file system.
        if (chosen || current.equals(root) || parent == null) {
            return false;
        }
        showFolder(parent);
        return true;
    }
}
