/*
 * Stand-in for the device's media store and media scanner, for the tests that run under Robolectric.
 * The tests register it under the authority "media" with Robolectric.setupContentProvider. A file gets
 * into it only by being scanned: MediaScannerConnection.scanFile calls its method "scan_file". It keeps
 * images and videos in SQLite tables, answers queries of external images and videos, and makes an image's
 * thumbnail when one is asked for.
 */
package com.midadex.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider
{
	private static final String[] TABLES = {"images", "video"};
	private static final Uri[] CONTENT_URIS = {MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI};
	private static final String[][] MIME_TYPES = {
		{"jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif", "bmp", "image/bmp", "webp", "image/webp"},
		{"mp4", "video/mp4", "3gp", "video/3gpp", "mkv", "video/x-matroska", "webm", "video/webm", "avi", "video/avi", "mov", "video/quicktime"}};

	private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	private SQLiteDatabase db;

	@Override
	public boolean onCreate()
	{
		db = SQLiteDatabase.create(null);
		for (int t = 0; t < TABLES.length; t++)
		{
			db.execSQL("CREATE TABLE " + TABLES[t] + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, bucket_id INTEGER, bucket_display_name TEXT, mime_type TEXT)");
			matcher.addURI(MediaStore.AUTHORITY, "external/" + TABLES[t] + "/media", 2 * t);
			matcher.addURI(MediaStore.AUTHORITY, "external/" + TABLES[t] + "/media/#", 2 * t + 1);
		}
		return true;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras)
	{
		Bundle out = new Bundle();
		if (!MediaStore.SCAN_FILE_CALL.equals(method))
			return out;

		File file = new File(arg);
		String name = file.getName();
		String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		for (int t = 0; t < TABLES.length; t++)
			for (int m = 0; m < MIME_TYPES[t].length; m += 2)
				if (MIME_TYPES[t][m].equals(extension))
				{
					long id = insertOrFind(TABLES[t], file, MIME_TYPES[t][m + 1]);
					out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(CONTENT_URIS[t], id));
					return out;
				}
		return out;
	}

	private synchronized long insertOrFind(String table, File file, String mimeType)
	{
		try (Cursor c = db.query(table, new String[] {"_id"}, "_data = ?", new String[] {file.getAbsolutePath()}, null, null, null))
		{
			if (c.moveToFirst())
				return c.getLong(0);
		}
		File parent = file.getParentFile();
		ContentValues values = new ContentValues();
		values.put("_data", file.getAbsolutePath());
		values.put("bucket_id", parent.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
		values.put("bucket_display_name", parent.getName());
		values.put("mime_type", mimeType);
		return db.insert(table, null, values);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		int match = matcher.match(uri);
		if (match < 0)
			return null;
		if (match % 2 == 1)
		{
			selection = "_id = ?";
			selectionArgs = new String[] {uri.getLastPathSegment()};
		}
		return db.query(TABLES[match / 2], projection, selection, selectionArgs, null, null, sortOrder);
	}

	private String column(Uri uri, String name)
	{
		try (Cursor c = query(uri, new String[] {name}, null, null, null))
		{
			return c != null && c.moveToFirst() ? c.getString(0) : null;
		}
	}

	@Override
	public String getType(Uri uri)
	{
		return column(uri, "mime_type");
	}

	/**
	 * Serves an item's thumbnail, as Images and Video.Thumbnails.getThumbnail ask for it. Like the thumbnails a
	 * device's store keeps, it holds the picture's pixels as they are stored, with no EXIF orientation. A file
	 * that doesn't decode as a picture, such as a video, has none.
	 */
	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException
	{
		// This stub serves the picture at full size and has none for videos. The device's store
		// scales thumbnails down and makes video thumbnails from a frame.
		Bitmap bmp = BitmapFactory.decodeFile(column(uri, "_data"));
		if (bmp == null)
			throw new FileNotFoundException("no thumbnail for " + uri);
		File thumbnail = new File(getContext().getCacheDir(), uri.getPathSegments().get(1) + uri.getLastPathSegment() + ".png");
		try (FileOutputStream out = new FileOutputStream(thumbnail))
		{
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		catch (IOException e)
		{
			throw new FileNotFoundException(e.toString());
		}
		return new AssetFileDescriptor(ParcelFileDescriptor.open(thumbnail, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		// This stub always throws here, while the device's store accepts new image and video rows.
		throw new UnsupportedOperationException("files get in only by being scanned");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		// This stub always throws, unlike the device's store, which updates rows.
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		// This stub always throws, unlike the device's store, which deletes rows.
		throw new UnsupportedOperationException();
	}
}
