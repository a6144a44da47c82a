/*
 * Lets the user pick one file under a root directory whose name matches a set of
 * regular-expression patterns, and hands the chosen path back to the caller. A caller launches it
 * with start, which packs the root and the patterns into the intent, and reads the answer with
 * getResultPath. On creation, initialize gathers the patterns through the overridable
 * onRetrievePatterns and lists the matching files. It shows them in a FileSetAdapter sorted by
 * name ignoring case. A tap on a row sets RESULT_OK with that file's path and closes the activity.
 */
package com.fenlaria.ui;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.fenlaria.R;
import com.fenlaria.util.FSUtils;
import com.fenlaria.util.FileNameComparator;
import com.fenlaria.util.RegexFileFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ActivityFileSet extends ListActivity {
    protected static final String EXTRA_DIRECTORY = "com.fenlaria.ui.ActivityFileSet.ROOT";
    protected static final String EXTRA_FILTERS = "com.fenlaria.ui.ActivityFileSet.FILE_FILTER";
    /**
     * Private, so callers read the result only through getResultPath.
     */
    private static final String EXTRA_RESULT_PATH = "com.fenlaria.ui.ActivityFileSet.RESULT_PATH";

    public static void start(Activity parent, int requestCode, String root, String[] filePatterns) {
        Intent intent = new Intent(parent, ActivityFileSet.class);
        intent.putExtra(ActivityFileSet.EXTRA_DIRECTORY, root);
        // Patterns are read back as a string array list
        if (filePatterns != null) {
            intent.putStringArrayListExtra(ActivityFileSet.EXTRA_FILTERS,
                    new ArrayList<String>(Arrays.asList(filePatterns)));
        }
        parent.startActivityForResult(intent, requestCode);
    }

    /**
     * Returns null for a null intent and for one without the path extra, such as the cancelled
     * result set in onCreate, which carries no data.
     */
    public static String getResultPath(Intent data) {
        return data == null ? null : data.getStringExtra(EXTRA_RESULT_PATH);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A subclass can return false from initialize to cancel, though the version here always
        // returns true.
        if (!initialize()) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    protected boolean initialize() {
        String pathToRoot = getIntent().getStringExtra(EXTRA_DIRECTORY);

        List<String> patterns = new ArrayList<String>();
        // Goes through a hook so a subclass can supply patterns from somewhere other than the
        // intent.
        onRetrievePatterns(patterns);

        ArrayList<RegexFileFilter> filters = new ArrayList<RegexFileFilter>();
        for (String pattern : patterns) {
            filters.add(new RegexFileFilter(pattern));
        }

        List<File> files = FSUtils.listFiles(new File(pathToRoot), filters);

        FileSetAdapter adapter = new FileSetAdapter(this, getLayoutResourceId(), files, pathToRoot);
        setListAdapter(adapter);

        FileNameComparator orderByName = new FileNameComparator();
        orderByName.setCaseSensitive(false);
        // ArrayAdapter.sort reorders the list the adapter already holds and notifies the list
        // view, so sorting after setListAdapter still shows the sorted order.
        adapter.sort(orderByName);
        return true;
    }

    protected int getLayoutResourceId() {
        return R.layout.file_list_item;
    }

    protected void onRetrievePatterns(List<String> patterns) {
        // Null when start was given no patterns, in which case no pattern is added here.
        ArrayList<String> filters = getIntent().getStringArrayListExtra(EXTRA_FILTERS);
        if (filters != null) {
            for (String filter : filters) {
                patterns.add(filter);
            }
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View itemView, int position, long id) {
        File result = (File) listView.getItemAtPosition(position);

        Intent data = new Intent();
        data.putExtra(EXTRA_RESULT_PATH, result.getPath());
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
