/*
 * Lets other apps open files through content URIs made of the provider base plus an absolute path.
 * It opens them read-only and refuses any file whose canonical path is not inside the app's files
 * dir. Every other provider operation does nothing and returns null or 0.
 */
package com.wellario.seattleclouds;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves App.internalFileContentProviderUri: the URI's path names a file under the app's files
 * dir, which viewers get to read.
 */
public class InternalFileContentProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The URI path is taken as the absolute file path, as App.internalFileContentProviderUri
		// plus a path starting with a slash produces.
		File file = new File(uri.getPath());
		try {
			String base = getContext().getFilesDir().getCanonicalPath();
			// Canonical paths resolve .. and symbolic links before the prefix check, and the
			// appended separator keeps a sibling dir whose name merely starts with the same text
			// from matching.
			if (!file.getCanonicalPath().startsWith(base + File.separator))
				throw new FileNotFoundException(uri + " is outside the app's files");
		} catch (IOException e) {
			// A failure to resolve the path is reported as FileNotFoundException, the only checked
			// exception openFile may throw.
			throw new FileNotFoundException(e.toString());
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
