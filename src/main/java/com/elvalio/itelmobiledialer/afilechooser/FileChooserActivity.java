/*
 * Lets the user pick a file under external storage. onCreate shows the storage root, and show
 * lists a folder's entries while keeping them in files, so a tapped position maps back to its
 * File. Tapping a folder opens it, and tapping a file ends the screen with RESULT_OK and the
 * file's Uri. Back climbs through folder until it reaches root, then leaves as usual.
 */
package com.elvalio.itelmobiledialer.afilechooser;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

/**
 * Browses the folders of the external storage; a tapped file is returned as a file Uri, Back goes
 * up a folder and cancels at the top one.
 */
public class FileChooserActivity extends ListActivity {
	private File root;
	File folder;
	private File[] files;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		root = Environment.getExternalStorageDirectory();
		show(root);
	}

	private void show(File dir) {
		folder = dir;
		setTitle(dir.getAbsolutePath());
		// listFiles gives null for an unreadable folder; the empty array then shows it as empty
		// instead of failing.
		files = dir.listFiles();
		if (files == null) {
			files = new File[0];
		}
		Arrays.sort(files);
		String[] names = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			names[i] = files[i].isDirectory() ? files[i].getName() + "/" : files[i].getName();
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		// The adapter was built from this same array in the same order, so position indexes it
		// directly.
		File file = files[position];
		if (file.isDirectory()) {
			show(file);
		} else {
			setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		if (folder.equals(root)) {
			super.onBackPressed();
		} else {
			show(folder.getParentFile());
		}
	}
}
