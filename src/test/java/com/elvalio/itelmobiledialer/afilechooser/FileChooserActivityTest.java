/*
 * Creates docs/a.pdf under external storage, then checks that the chooser lists the folder, opens
 * it on tap, goes back up on back press without finishing, and returns the tapped file's path as
 * its result.
 */
package com.elvalio.itelmobiledialer.afilechooser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileChooserActivityTest {

	@Test
	public void browsesFoldersAndReturnsTheTappedFile() throws Exception {
		File docs = new File(Environment.getExternalStorageDirectory(), "docs");
		docs.mkdirs();
		File file = new File(docs, "a.pdf");
		file.createNewFile();
		FileChooserActivity chooser = Robolectric.setupActivity(FileChooserActivity.class);
		// Folders are listed with a trailing slash. The test expects docs to be the first entry at
		// the storage root.
		assertEquals("docs/", chooser.getListAdapter().getItem(0));
		shadowOf(chooser.getListView()).performItemClick(0);
		assertEquals(docs, chooser.folder);
		// With a subfolder open, back moves up one level instead of closing the activity.
		chooser.onBackPressed();
		assertEquals(Environment.getExternalStorageDirectory(), chooser.folder);
		assertFalse(chooser.isFinishing());
		shadowOf(chooser.getListView()).performItemClick(0);
		// The first tap opens docs again. The second taps a.pdf, its first entry, which sets the
		// result.
		shadowOf(chooser.getListView()).performItemClick(0);
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		assertEquals(file.getPath(), shadowOf(chooser).getResultIntent().getData().getPath());
		// FileUtils.getPath must turn the returned URI back into the same file path.
		assertEquals(file.getPath(), FileUtils.getPath(chooser, shadowOf(chooser).getResultIntent().getData()));
	}
}
