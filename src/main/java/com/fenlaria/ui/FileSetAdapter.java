/*
 * Binds a list of files to list rows, each showing the file's name, its size in whole kilobytes,
 * and its path with the root directory prefix removed. getView reuses a recycled row when one is
 * passed, otherwise inflates the layout id given at construction, and then fills the row's three
 * text views from the file at that position.
 */
package com.fenlaria.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenlaria.R;

import java.io.File;
import java.util.List;

public class FileSetAdapter extends ArrayAdapter<File> {
    private final int mLayoutId;
    private final LayoutInflater mLayoutInflater;
    private final String mRoot;

    public FileSetAdapter(Context context, int resource, List<File> files, String root) {
        super(context, resource, files);

        mLayoutId = resource;
        mRoot = root;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        if (itemView == null)
            itemView = mLayoutInflater.inflate(mLayoutId, parent, false);

        final File item = getItem(position);
        setItemName(itemView, item);
        setItemSize(itemView, item);
        setItemPath(itemView, item);

        return itemView;
    }

    private void setItemName(View itemView, final File item) {
        TextView nameText = (TextView) itemView.findViewById(R.id.file_name);
        nameText.setText(item.getName());
    }

    private void setItemSize(View itemView, final File item) {
        TextView sizeText = (TextView) itemView.findViewById(R.id.file_size);

        Resources res = getContext().getResources();
        // Integer division rounds down: 1500 bytes shows 1, and any file under 1024 bytes shows 0.
        long size = item.length() / 1024;
        sizeText.setText(res.getString(R.string.file_size_kb, size));
    }

    private void setItemPath(View itemView, final File item) {
        TextView pathText = (TextView) itemView.findViewById(R.id.file_path);

        String pathWithRoot = item.getPath();
        String pathWithoutRoot = pathWithRoot;
        int offset = mRoot.length();
        // The root is stripped only when the path begins with it: root /sdcard/books and path
        // /sdcard/books/a/b.txt give /a/b.txt.
        if (pathWithoutRoot.substring(0, offset).equals(mRoot)) {
            pathWithoutRoot = pathWithoutRoot.substring(offset);
        }

        pathText.setText(pathWithoutRoot);
    }
}
