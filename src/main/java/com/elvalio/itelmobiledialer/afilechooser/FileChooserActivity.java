/*
 * onCreate wires the list and opens the shared storage root. showDirectory rebuilds the entries
 * list and the adapter's labels in the same sorted order, so a clicked position indexes straight
 * into entries. current tracks the shown folder for onBackPressed, which compares it with root to
 * choose between climbing and cancelling.
 */
package com.elvalio.itelmobiledialer.afilechooser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.mobiledialer.dialer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Browses the shared storage: folders first, then files, by name; hidden entries are left out.
 * Choosing a file returns RESULT_OK with its file Uri as the data; Back climbs to the parent
 * folder and, at the top, cancels.
 */
public class FileChooserActivity extends Activity {
	private File root;
	private File current;
	private final ArrayList<File> entries = new ArrayList<File>();
	private ArrayAdapter<String> adapter;
	private TextView pathView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_chooser);
		pathView = (TextView) findViewById(R.id.file_chooser_path);
		ListView list = (ListView) findViewById(R.id.file_chooser_list);
		list.setEmptyView(findViewById(R.id.file_chooser_empty));
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File file = entries.get(position);
				if (file.isDirectory()) {
					showDirectory(file);
				} else {
					Intent result = new Intent();
					result.setData(Uri.fromFile(file));
					setResult(RESULT_OK, result);
					finish();
				}
			}
		});
		root = Environment.getExternalStorageDirectory();
		showDirectory(root);
	}

	private void showDirectory(File directory) {
		current = directory;
		pathView.setText(directory.getAbsolutePath());
		entries.clear();
		// listFiles gives null when the folder cannot be listed, which leaves the list empty so
		// the empty view shows.
		File[] files = directory.listFiles();
		if (files != null) {
			for (File file : files) {
				// Unreadable entries are dropped as well, so each listed entry passed canRead when
				// the folder was read.
				if (!file.isHidden() && file.canRead()) {
					entries.add(file);
				}
			}
		}
		Collections.sort(entries, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// Folders sort before files whatever their names, so folder "b" comes before file
				// "a.txt"; "Docs" and "docs" compare equal, ignoring case.
				if (a.isDirectory() != b.isDirectory()) {
					return a.isDirectory() ? -1 : 1;
				}
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		adapter.clear();
		for (File file : entries) {
			// The trailing slash marks folders in the label only, while entries keeps the File
			// itself.
			adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
		}
	}

	@Override
	public void onBackPressed() {
		File parent = current.getParentFile();
		// Stopping at root keeps Back from climbing above the shared storage, and a null parent at
		// the top of the file system also cancels.
		if (!current.equals(root) && parent != null) {
			showDirectory(parent);
		} else {
			setResult(RESULT_CANCELED);
			super.onBackPressed();
		}
	}
}
