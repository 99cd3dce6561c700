/*
 * Walks external storage recursively to list every file, connects to the media scanner, and
 * submits every path once connected. It then counts the completion callbacks until the count
 * reaches the list's size. The list is filled in onCreate before connect, so its size is fixed
 * while the callbacks compare against it. With no files it finishes at once and never connects.
 */
package com.midadex.library;

import android.app.Activity;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.midadex.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Has the media scanner scan every file of external storage, then finishes with RESULT_OK. LJCustomGallery starts it
 * for a result and loads its data again when it returns.
 */
public final class LJMediaScannerActivity extends Activity implements MediaScannerConnectionClient
{
	private MediaScannerConnection connection;
	
	/** Absolute paths of all the files to scan. */
	private ArrayList<String> files = new ArrayList<String>();
	
	/** Number of files whose scan has completed. */
	private int nScanned;
	
	/**
	 * Adds the files inside the given folder and its subfolders to the list.
	 */
	private static void collectFiles(File dir, ArrayList<String> files)
	{
		File[] entries = dir.listFiles();
		// listFiles gives null for a folder that can't be read. That folder is skipped rather than
		// ending the whole walk.
		if (entries == null)
			return;
		
		for (File f: entries)
		{
			if (f.isDirectory())
				collectFiles(f, files);
			else
				files.add(f.getAbsolutePath());
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		TextView text = new TextView(this);
		text.setText(R.string.L_LJMEDIASCANNERScanning);
		setContentView(text);
		
		collectFiles(android.os.Environment.getExternalStorageDirectory(), files);
		// With nothing to scan, no completion callback would ever come and the activity would stay
		// open.
		if (files.isEmpty())
		{
			setResult(RESULT_OK);
			finish();
			return;
		}
		
		connection = new MediaScannerConnection(this, this);
		connection.connect();
	}
	
	public void onMediaScannerConnected()
	{
		for (String path: files)
			connection.scanFile(path, null);
	}
	
	/**
	 * Called on a background thread once per scanned file; the last one hands finishing to the UI thread.
	 */
	public void onScanCompleted(String path, Uri uri)
	{
		synchronized (this)
		{
			// Callbacks can run on several threads, so the increment is locked. Only the call that
			// brings the count up to files.size() goes on to disconnect and finish.
			if (++nScanned < files.size())
				return;
		}
		
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				connection.disconnect();
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
