/*
 * A content provider that the tests register under the authority "media", so that picker results
 * can point at real files. pick() writes the given bytes to a file in the cache directory and
 * returns a content URI that carries the file's path as its "path" parameter. query() answers any
 * query with one row holding that path, so code that reads the picked image's file column gets the
 * written file.
 */
package com.belnetec.mo365.activity;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The host's gallery for the image picker: content://media/...?path=<file> answers that file as its _data. */
public class Pictures extends ContentProvider {

	/** Writes a file with these bytes and returns the picker's answer for it. */
	public static Uri pick(String name, byte[] bytes) throws IOException {
		Robolectric.setupContentProvider(Pictures.class, "media");
		// The file name comes from the caller, so a second pick with the same name overwrites the
		// earlier file.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
		// The id segment is always 1; only the path parameter tells one picked file from another.
		return Uri.parse("content://media/external/images/media/1?path=" + file.getAbsolutePath());
	}

	@Override
	public boolean onCreate() { return true; }

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		// The row has one value, so only a projection with exactly one column works. Whichever
		// column is asked for, its value is the path.
		MatrixCursor cursor = new MatrixCursor(projection);
		cursor.addRow(new Object[] { uri.getQueryParameter("path") });
		return cursor;
	}

	@Override
	public String getType(Uri uri) { return null; }

	@Override
	public Uri insert(Uri uri, ContentValues values) { return null; }

	@Override
	public int delete(Uri uri, String selection, String[] args) { return 0; }

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
