package com.telrelin.pedometer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * Lets other apps read the exported files of getFilesDir() as
 * content://com.telrelin.pedometer/<file name> (the attachments of HelpActivity.email).
 */
public class ExportedFilesProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		String name = uri.getLastPathSegment();
		if (name == null || name.contains(File.separator))
			throw new FileNotFoundException(uri.toString());
		File file = new File(getContext().getFilesDir(), name);
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return "text/csv";
	}

	/**
	 * What a mail app asks of an attachment: one row with the file's name and length, in the
	 * columns asked for, or both where none are named.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File file = new File(getContext().getFilesDir(), uri.getLastPathSegment());
		if (projection == null)
			projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
		ArrayList<String> columns = new ArrayList<String>();
		ArrayList<Object> values = new ArrayList<Object>();
		for (String column : projection) {
			if (OpenableColumns.DISPLAY_NAME.equals(column)) {
				columns.add(column);
				values.add(file.getName());
			} else if (OpenableColumns.SIZE.equals(column)) {
				columns.add(column);
				values.add(file.length());
			}
		}
		MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[columns.size()]), 1);
		cursor.addRow(values);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
