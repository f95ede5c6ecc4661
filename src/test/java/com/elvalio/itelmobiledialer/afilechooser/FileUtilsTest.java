/*
 * Checks how FileUtils.getPath turns a picked Uri into a local path: a file Uri gives its own
 * path, a content Uri from a registered provider gives that provider's data column, and an
 * authority with no provider gives null. isLocal tells storage paths apart from web URLs.
 */
package com.elvalio.itelmobiledialer.afilechooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The chat's file and gallery picks: the Uri they return becomes a local file path, or null. */
@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    /** A gallery that keeps each picture's file in the data column. */
    public static class Gallery extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Ignores the Uri, projection and selection and returns a single row, so any content Uri
         * under this authority resolves to the same picture path.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{"/storage/emulated/0/DCIM/photo.jpg"});
            return cursor;
        }
        /**
         * A fixed image MIME type for any Uri.
         */
        public String getType(Uri uri) { return "image/jpeg"; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void pathOfAPickedUri() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("/storage/emulated/0/Download/my notes.pdf",
                FileUtils.getPath(context, Uri.fromFile(new File("/storage/emulated/0/Download/my notes.pdf"))));
        // Registers the gallery under "gallery.test" so the content Uri on the next line reaches
        // it through the resolver.
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
        assertEquals("/storage/emulated/0/DCIM/photo.jpg", FileUtils.getPath(context, Uri.parse("content://gallery.test/images/7")));
        // No provider is registered for this authority, so the resolver has nothing to query and
        // getPath is expected to return null.
        assertNull("no provider, no path", FileUtils.getPath(context, Uri.parse("content://nowhere.test/1")));
        assertTrue(FileUtils.isLocal("/storage/emulated/0/DCIM/photo.jpg"));
        assertFalse(FileUtils.isLocal("https://pictures.example/photo.jpg"));
    }
}
