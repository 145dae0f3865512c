/*
 * Maps each uri straight back to a file under external storage, so it serves no stored state:
 * query reads rows from disk, call creates a file or folder, and openFile opens the file itself.
 * Every uri must carry an id made by id(), because file() reads the path back by cutting off that
 * id's fixed prefix.
 */
package com.selnoto.main;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.Robolectric;

/**
 * Test helper: plays Android's external-storage documents provider (the folder picker's trees)
 * over the files under Environment.getExternalStorageDirectory(); document id "primary:<path>".
 * A plain ContentProvider, because Robolectric queries providers in the pre-O form that
 * DocumentsProvider refuses.
 */
public class TreeProvider extends ContentProvider
{
	static final String AUTHORITY = "com.android.externalstorage.documents";

	/** Registers the provider and answers the tree uri of the folder, as the picker does. */
	public static Uri register(File folder)
	{
		// The folder is created first so the picker can list it and tests can create children in
		// it; an existing folder's URI also ends in a slash, which id() strips.
		folder.mkdirs();
		// Robolectric builds this provider and attaches it to the authority, so resolver calls on
		// these uris reach it.
		Robolectric.setupContentProvider(TreeProvider.class, AUTHORITY);
		return DocumentsContract.buildTreeDocumentUri(AUTHORITY, id(folder));
	}

	static String id(File f)
	{
		// With storage at /sdcard/, the folder /sdcard/Games/roms/ relativizes to "Games/roms/"
		// and gives "primary:Games/roms"; the storage root itself gives "primary:".
		return "primary:" + Environment.getExternalStorageDirectory().toURI().relativize(f.toURI()).getPath().replaceAll("/$", "");
	}

	static File file(Uri uri)
	{
		// substring(8) drops the 8 characters of "primary:", so "primary:Games/a.nds" maps to
		// Games/a.nds under external storage.
		return new File(Environment.getExternalStorageDirectory(), DocumentsContract.getDocumentId(uri).substring(8));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		File f = file(uri);
		MatrixCursor cursor = new MatrixCursor(projection);
		// A path ending in /children lists the folder's entries, one row each; any other uri
		// answers one row for the document itself. A children uri must name an existing folder,
		// since listFiles gives null otherwise.
		for (File row : uri.getPath().endsWith("/children") ? f.listFiles() : new File[] { f })
		{
			Object[] values = new Object[projection.length];
			// Columns are filled in the projection's order; any column not handled below is null,
			// and every row reports write and create support.
			for (int i = 0; i < projection.length; i++)
				values[i] = projection[i].equals(Document.COLUMN_DOCUMENT_ID) ? id(row)
						: projection[i].equals(Document.COLUMN_DISPLAY_NAME) ? row.getName()
						: projection[i].equals(Document.COLUMN_MIME_TYPE) ? (row.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
						: projection[i].equals(Document.COLUMN_SIZE) ? row.length()
						: projection[i].equals(Document.COLUMN_LAST_MODIFIED) ? row.lastModified()
						: projection[i].equals(Document.COLUMN_FLAGS) ? Document.FLAG_SUPPORTS_WRITE | Document.FLAG_DIR_SUPPORTS_CREATE : null;
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras)
	{
		// The parent document comes in EXTRA_URI; method and arg are never read, so every call is
		// taken as a document create.
		Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI);
		File created = new File(file(parent), extras.getString(Document.COLUMN_DISPLAY_NAME));
		try
		{
			// A folder MIME type makes a directory and any other type an empty file; a name that
			// already exists, or an IOException, answers null.
			if (Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? !created.mkdir() : !created.createNewFile())
				return null;
		} catch (IOException e)
		{
			return null;
		}
		Bundle out = new Bundle();
		// The new uri is built on the parent's tree, so file() resolves it like the parent.
		out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, id(created)));
		return out;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		// The mode, such as "r" or "rw", becomes open flags; a missing file throws
		// FileNotFoundException unless the mode creates it.
		return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public boolean onCreate() { return true; }

	/**
	 * getType, insert, delete and update do no work here and answer null or 0.
	 */
	@Override
	public String getType(Uri uri) { return null; }

	@Override
	public Uri insert(Uri uri, ContentValues values) { return null; }

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
