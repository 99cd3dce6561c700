package com.midadex.library;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.midadex.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Implements the custom gallery activity. It enables browsing of device media items. In bucket mode, buckets (folders)
 * are shown. By clicking a bucket, current mode gets to file mode, where media items inside selected bucket are shown.
 * Multiple item selection is supported.
 */
public final class LJCustomGallery extends Activity
{
    /**
     * ID of the data set currently shown in adapter
     */
	private int iDataSetId = DATA_SET_ID_INVALID;
	/**
     * State flag whether activity is active, i.e. whether its data is populated.
     */
    private boolean bActive = false;
    /**
     * Flag whether media scanner is running. At the moment of performing media scan, user is redirected to another media scanning activity.
     */
    private boolean bMediaScannerRunning = false;
    
    /**
     * Flags determining what type of content to load into gallery browser. Value is taken from the intent the activity is started with;
     * without explicit type specified, TYPE_DEFAULT is used.
     */
	private int iContentType = TYPE_IMAGE_AND_VIDEO;
	
	/**
	 * Bit flags: TYPE_IMAGE_AND_VIDEO equals TYPE_IMAGE | TYPE_VIDEO, and the code tests each bit
	 * with &.
	 */
	private static final int TYPE_IMAGE = 1;
	private static final int TYPE_VIDEO = 2;
	private static final int TYPE_IMAGE_AND_VIDEO = 3;
	private static final int TYPE_DEFAULT = TYPE_IMAGE_AND_VIDEO;
	
	/**
     * Data set ID in which no data exists.
     */
	private final static int DATA_SET_ID_INVALID = -1;
	
	/**
     * Cursor for fetching image data
     */
	private Cursor cursorImages;
    /**
     * Cursor for fetching video data
     */
	private Cursor cursorVideo;
	
	/**
     * Constant for user video bucket
     */
	private static final String bucketIDUserVideo = "NCHGalleryUserVideo";

	/**
     * Queries all external images with their path, ID, bucket name and bucket ID, ordered by ID.
     * 
     * @return cursor iterating through each image
     */
	private static Cursor QueryCursorImage(ContentResolver cr) {
		String[] proj = {Images.Media.DATA, Images.Media._ID, Images.Media.BUCKET_DISPLAY_NAME, Images.Media.BUCKET_ID};
	    return cr.query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, null, null,  android.provider.MediaStore.Images.Media._ID);
	}
	
	/**
     * Queries all external videos with their path, ID, bucket name and bucket ID, ordered by ID.
     * 
     * @return cursor iterating through each video
     */
	private static Cursor QueryCursorVideo(ContentResolver cr) {
		String[] proj = {Video.Media.DATA, Video.Media._ID, Video.Media.BUCKET_DISPLAY_NAME, Video.Media.BUCKET_ID};
	    return cr.query(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, null, null,  android.provider.MediaStore.Video.Media._ID);
	}
	
	/**
	 * Returns Uri of an item on the given position in the given bucket. Item index position starts from 0.
	 * Items of the user video bucket get file Uris, other items get content Uris of the media store.
	 * 
     * @param index position of an item inside bucket
     * @param bucketID ID of the bucket containing media element
     * @return Uri reference to an item
	 */
	private synchronized Uri getUri(int index, String bucketID)
	{
		if (bucketID.isEmpty())
			return null;
		
		if (index < 0)
			return null;
		
		// Items are numbered across both cursors: a bucket's images come first in ID order, then
		// its videos in ID order. With 3 images and 2 videos in a bucket, index 4 is the second
		// video. getThumbnail, getBucketUriList and LoadBucketFilenames use the same order, which
		// keeps names, thumbnails and Uris of a grid position together.
		int i = 0;
		
		// Index beyond the total item count can't be valid
		if (index >= nCountImages + nCountVideos + nCountUserVideo)
			return null;
		
    	if (userVideo != null && bucketID.compareTo(bucketIDUserVideo) == 0)
    	{
    		for (String filename: userVideo)
    		{
    			if (i == index)
    				return Uri.fromFile(new File(filename));
    			i++;
    		}
    		return null;
    	}
    	
    	if (cursorImages != null)
    	{
    		// Rewinding to before the first row makes the scan start at row 0, whatever position
    		// an earlier scan left the cursor at.
    		cursorImages.moveToPosition(-1);
    		int colId = cursorImages.getColumnIndex(Images.Media._ID);
    		int colBucketId = cursorImages.getColumnIndex(Images.Media.BUCKET_ID);

    		while (cursorImages.moveToNext())
    		{
    			if (cursorImages.getString(colBucketId).compareTo(bucketID) == 0)
    			{
    				if (i == index)
    		    	{
    		    		int idImage = cursorImages.getInt(colId);
    		    		return Uri.withAppendedPath(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(idImage));
    		    	}
    				i++;
    			}
    		}
    	}

	    if (cursorVideo != null)
    	{
    		cursorVideo.moveToPosition(-1);
    		int colId = cursorVideo.getColumnIndex(Video.Media._ID);
    		int colBucketId = cursorVideo.getColumnIndex(Video.Media.BUCKET_ID);

    		while (cursorVideo.moveToNext())
    		{
    			if (cursorVideo.getString(colBucketId).compareTo(bucketID) == 0)
    			{
    				if (i == index)
    		    	{
    					int idVideo = cursorVideo.getInt(colId);
    		    		return Uri.withAppendedPath(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Integer.toString(idVideo));
    		    	}
    				i++;
    			}
    		}
    	}
	    
		return null;
	}	
	
	/**
	 * Encapsulates file bucket information, that means ID, display name and number of included files
	 */
	private static class FileBucket
	{
		/** ID of the bucket */
		String id;
		/** Display name of the bucket */
		String name;
		/** Number of files located inside bucket */
		int iFilesNum;
	}
	
	/** Bucket information for each item in grid view. */
	private FileBucket[] buckets;
	
	/** 
     * If bucket ID is empty, current mode is bucket browsing mode. Otherwise, it is file browsing mode. 
     */
	private String currentBucketID;
	
	/** Position inside grid view of bucket selected by user when making transition from bucket mode to file mode. */
	private int currentBucketPosition;
	
	/** Filenames for all the items inside active bucket in browsing mode. Used for displaying that info on each thumbnail. */
	private ArrayList<String> currentBucketFilenames;
	
	// Absolute paths of files inside the public Movies folder that are not in the media store.
	private ArrayList<String> userVideo;

	// Selected flags per each item displayed.
	private boolean[] bSelected;
	
	// Number of items in the image table of the media store.
	private int nCountImages;
	// Number of items in the video table of the media store.
	private int nCountVideos;
	// Number of items taken from the public Movies folder.
	private int nCountUserVideo;
	
	/**
     * Queue loading thumbnails for the grid items in the background and caching the loaded ones.
     */
	private ThumbnailQueue thumbnailQueue;
	
	/**
     * Encapsulates the logic of thumbnail loading and caching. At most MAX_THUMBNAILS_IN_MEMORY loaded thumbnails are kept in memory
     * and at most that many load requests are kept queued.
     */
	private class ThumbnailQueue
	{
		private class ThumbnailToLoad
		{
			public int index;
			public String bucketID;
			
			public ThumbnailToLoad(int i, String b)
			{
				index = i;
				bucketID = b;
			}
			
			public boolean isEqual(ThumbnailToLoad t) 
			{
				if (index != t.index)
					return false;
				if (t.bucketID.compareTo(bucketID) != 0)
					return false;
				return true;
			}
		}
		
		private class ThumbnailData
		{
			public Bitmap bitmap;
			public ThumbnailToLoad data;
			public boolean bVideo;
			public boolean bNoPreviewImage;
			public String fileName;
			
			public ThumbnailData(Bitmap b, ThumbnailToLoad d, boolean v, String f)
			{
				bitmap = b;
				data = d;
				bVideo = v;
				fileName = f;
			}
		}

		private final int MAX_THUMBNAILS_IN_MEMORY = 30;
		
		private LinkedList<ThumbnailToLoad> thumbnailsToLoad;
		private LinkedList<Integer> thumbnailsLoaded;
		private ThumbnailData[] thumbnails;
		private ThumbnailLoader thumbnailLoaderThread;
		
		public ThumbnailQueue()
		{
			thumbnailsToLoad = new LinkedList<ThumbnailToLoad>();
			thumbnailsLoaded = new LinkedList<Integer>();
			
			// One slot per grid position. Every bucket holds at least one item, so the total item
			// count bounds bucket positions as well as item positions.
			thumbnails = new ThumbnailData[nCountImages + nCountVideos + nCountUserVideo];
		}
		
		public void requestThumbnail(ViewHolder viewholder, int index, String bucketID)
		{
			ThumbnailToLoad tc;
			ThumbnailData td;
			
			// Files outside the media store have no stored thumbnail. They get the no-thumbnail
			// drawable and their file name, and are never queued.
			if (bucketID.compareTo(bucketIDUserVideo) == 0)
			{
		    	int res = R.drawable.gallery_no_thumbnail;
				viewholder.viewImage.setImageResource(res);
				viewholder.textView.setText(getUri(index, bucketID).getLastPathSegment());
				viewholder.bmpThumbnail = ((BitmapDrawable) getResources().getDrawable(res)).getBitmap();
				viewholder.bVideo = true;
				return;
			}
	
			synchronized (thumbnails)
			{
				td = thumbnails[index];
			}
	
			tc = new ThumbnailToLoad(index, bucketID);
			
			// A cached entry counts only when both position and bucket match, since the same
			// position means a different item in another bucket or in bucket mode.
			if (td != null && td.data.isEqual(tc))
			{
	    		// Video thumbnails are cached without the play icon, which is drawn on a copy each
	    		// time.
	    		viewholder.bmpThumbnail = td.bVideo ? createVideoThumbnail(td.bitmap) : td.bitmap;
	    		viewholder.bVideo = td.bVideo;
	    		viewholder.iDataSetId = iDataSetId;
				// The image view's ID is the grid position, set in getView just before this call.
				int idSelected = viewholder.viewImage.getId();
	        	if (bSelected[idSelected])
	        		viewholder.viewImage.setImageBitmap(createSelectedThumbnail(viewholder.bmpThumbnail));
	        	else
	        		viewholder.viewImage.setImageBitmap(viewholder.bmpThumbnail);
			}
			else
			{
				// With no cached entry, the holder is refilled only when it shows another item,
				// another bucket or older data. A holder already waiting for this item keeps its
				// placeholder instead of queueing again on every notifyDataSetChanged.
				// viewholder.id still holds the previous binding here, because getView sets it
				// after this call.
				if (viewholder.viewImage.getDrawable() == null || viewholder.id != index || viewholder.iDataSetId != iDataSetId || viewholder.bucketID == null || viewholder.bucketID.compareTo(bucketID) != 0)
				{
					// Request thumbnail
					viewholder.viewImage.setImageResource(R.drawable.gallery_placeholder);
					viewholder.bmpThumbnail = null;
					addToQueue(index, bucketID);
				}
			}
		}
		
		public void clearData()
		{
			synchronized(thumbnailsToLoad)
			{ 
				thumbnailsToLoad.clear();
			}
		}
		
		public void startThread()
    	{
			// A new thread is made only if none exists or the last one has ended, since a Thread
			// object cannot be started twice.
			if (thumbnailLoaderThread == null || thumbnailLoaderThread.getState() == Thread.State.TERMINATED)
			{
				thumbnailLoaderThread = new ThumbnailLoader();
				// One below normal priority keeps thumbnail decoding from competing with the UI
				// thread.
				thumbnailLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
				thumbnailLoaderThread.start();
			}
    	}

    	public void stopThread()
    	{
    		// The interrupt either breaks the wait() with an InterruptedException or fails the
    		// loop check, so run() returns and join() can complete.
    		thumbnailLoaderThread.interrupt();
			try {
				thumbnailLoaderThread.join();
			} catch (InterruptedException e) {}
    		thumbnailLoaderThread = null;
    	}
    	
    	/**
    	 * Must be called while holding the thumbnailsToLoad lock.
    	 */
    	private void removeFromQueue(ThumbnailToLoad t)
    	{
    		for (int i = 0; i < thumbnailsToLoad.size(); i++)
    			if (thumbnailsToLoad.get(i).index == t.index)
    			{
    				thumbnailsToLoad.remove(i);
    				break;
    			}
    	}
    	
    	private void addToQueue(int index, String bucketID)
    	{
    		ThumbnailToLoad t = new ThumbnailToLoad(index, bucketID);

    		synchronized(thumbnailsToLoad)
    		{ 
    			// Requests are matched by position only, so a repeated position moves to the front
    			// instead of appearing twice.
    			removeFromQueue(t);
    			// Newest first: items last scrolled into view load before older requests.
    			thumbnailsToLoad.addFirst(t);
    			// Drop the oldest request when the queue gets too long
			    if (thumbnailsToLoad.size() > MAX_THUMBNAILS_IN_MEMORY)
				    thumbnailsToLoad.removeLast();
			    
			    // Wakes the loader if it is waiting on an empty queue.
			    thumbnailsToLoad.notifyAll();
    		}
    	}
		
    	private class ThumbnailLoader extends Thread
		{
			private ThumbnailData getThumbnail(ThumbnailToLoad request)
	    	{
	    		int i = 0;
	    		int index = request.index;
	    		String bucketID = request.bucketID;
	    		
	    		// In bucket mode the first item of the bucket is used as its thumbnail
	    		if (bucketID.isEmpty())
	    		{
	    			// request keeps the bucket position, so the result is cached under that position
	    			// while the search looks for the bucket's first item. The user video bucket is
	    			// in neither cursor, so its search ends with null.
	    			bucketID = buckets[index].id;
	    			index = 0;
	    		}

	    		if (index < 0)
	    			return null;
	    		
	    		// Index beyond the total item count is invalid.
	    		if (index >= nCountImages + nCountVideos + nCountUserVideo)
	    			return null;
	    		
		    	Bitmap bmp;

		    	if (cursorImages != null)
		    	{
		    		cursorImages.moveToPosition(-1);
		    		int colId = cursorImages.getColumnIndex(Images.Media._ID);
		    		int colBucketId = cursorImages.getColumnIndex(Images.Media.BUCKET_ID);

		    		while (cursorImages.moveToNext())
		    		{
		    			if (cursorImages.getString(colBucketId).compareTo(bucketID) == 0)
		    			{
		    				if (i == index)
		    		    	{
		    		    		int idImage = cursorImages.getInt(colId);
		    		    		Uri uri = getFileUri(cursorImages, Images.Media.DATA);
		    		    		
		    		    		// Image thumbnails are rotated by the orientation read from the
		    		    		// file; video thumbnails are not.
		    		    		int rotation = LJBitmapOrientationHelper.GetOrientation(uri.getPath());
		    		    		bmp = LJBitmapOrientationHelper.ApplyOrientation(Images.Thumbnails.getThumbnail(getApplicationContext().getContentResolver(), idImage, Images.Thumbnails.MINI_KIND, null), rotation);
		    		    		
		    		    		return new ThumbnailData(bmp, request, false, uri.getLastPathSegment());
		    		    	}
		    				i++;
		    			}
		    		}
		    	}
		    	
		    	if (cursorVideo != null)
		    	{
		    		cursorVideo.moveToPosition(-1);
		    		int colId = cursorVideo.getColumnIndex(Video.Media._ID);
		    		int colBucketId = cursorVideo.getColumnIndex(Video.Media.BUCKET_ID);

		    		while (cursorVideo.moveToNext())
		    		{
		    			if (cursorVideo.getString(colBucketId).compareTo(bucketID) == 0)
		    			{
		    				if (i == index)
		    		    	{
		    		    		int idVideo = cursorVideo.getInt(colId);
		    		    		String sFilename = getFileName(cursorVideo, Video.Media.DATA);

		    		    		bmp = Video.Thumbnails.getThumbnail(getApplicationContext().getContentResolver(), idVideo, Video.Thumbnails.MINI_KIND, null);
		    		    		
		    		    		return new ThumbnailData(bmp, request, true, sFilename);
		    		    	}
		    				i++;
		    			}
		    		}
		    	}

		    	return null;
	    	}
			
	    	public void run()
			{
	    		try
	    		{
					while (!Thread.interrupted())
					{
						ThumbnailToLoad request;
						ThumbnailData thumb;
		
						synchronized(thumbnailsToLoad)
						{
							if (thumbnailsToLoad.isEmpty())
								thumbnailsToLoad.wait();
							
							// wait() can return after clearData or without a new request, so the
							// queue is checked again before taking one.
							if (thumbnailsToLoad.isEmpty())
								continue;
							
							request = thumbnailsToLoad.removeFirst();	
						}
						
						// getUri and getBucketUriList move the same cursors on the UI thread, so
						// each walk holds the activity's lock.
						synchronized (LJCustomGallery.this)
						{
							thumb = getThumbnail(request);
						}
			            
						// A missing item or a failed thumbnail gets the no-thumbnail drawable,
						// flagged by bNoPreviewImage. It is cached like any other, so it is not
						// requested again while it stays in the cache.
						if (thumb == null || thumb.bitmap == null)
			    		{
				    		Bitmap bmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.gallery_no_thumbnail)).getBitmap();
				    		if (thumb != null)
				    			thumb = new ThumbnailData(bmp, request, thumb.bVideo, thumb.fileName);
				    		else
				    			thumb = new ThumbnailData(bmp, request, false, null);
				    		thumb.bNoPreviewImage = true;
				    	}
			        	
						// Control if number of thumbnails in memory is within default limits.
			    		// Add current thumbnail in thumbnails list.
						if (thumbnailsLoaded.isEmpty() || !thumbnailsLoaded.contains(request.index))
							thumbnailsLoaded.add(request.index);
						
						// thumbnailsLoaded is used only by the loader thread, so it needs no lock.
						// Positions are evicted in the order they were first added: when the 31st
						// distinct position arrives, the first one's cache slot is cleared.
						int iEvictedIndex = -1;
					    if (thumbnailsLoaded.size() > MAX_THUMBNAILS_IN_MEMORY)
					    	iEvictedIndex = thumbnailsLoaded.removeFirst();
				        
					    synchronized(thumbnails)
						{ 
				            thumbnails[request.index] = thumb;
					    	if (iEvictedIndex >= 0)
					    		thumbnails[iEvictedIndex] = null;
						}
						
			            // The adapter must be notified on the UI thread; the refresh makes getView
			            // pick up the new cached bitmap.
			            runOnUiThread(new Runnable()
			            {
			                public void run()
			                {
			                	imageAdapter.notifyDataSetChanged();
			                }
			            });
					}
	    		}
	    		catch (Exception e)
	    		{
	    		}
			}
		}
	}
	
	/**
	 * Clears pending thumbnail requests and selection flags of displayed items.
	 */
	private void resetData()
    {
    	thumbnailQueue.clearData();

    	for (int i = 0; i < bSelected.length; i++)
    		bSelected[i] = false;    	
    }
	
	/**
	 * Returns Uris of the selected items, each followed by '|'. In bucket mode all items of each selected bucket are included.
	 * @param folderID - ID of the bucket which images/videos are gathered from. If empty string is passed, selected buckets are referred instead.
     * @return '|' separated string of selected items
	 */
	private String getSelectedUriList(String folderID)
	{
		String sUriList = "";

		// bSelected is indexed by grid position: in bucket mode it refers to buckets, in file mode
		// to the items of folderID.
		for (int i = 0; i < bSelected.length; i++)
			if (bSelected[i])
			{
				if (folderID.isEmpty())
					sUriList += getBucketUriList(buckets[i].id);
				else
					sUriList += getUri(i, folderID).toString();
				sUriList += "|";
			}
		
		return sUriList;
	}
	
	/**
	 * Returns Uris of all items inside single bucket, each followed by '|'.
     * @return '|' separated string of bucket items, or null for an empty bucket ID
	 */
	private synchronized String getBucketUriList(String bucketID)
	{
		if (bucketID.isEmpty())
			return null;
		
		String sUriList = "";
		
    	if (userVideo != null && bucketID.compareTo(bucketIDUserVideo) == 0)
    	{
    		for (String filename: userVideo)
    			sUriList += Uri.fromFile(new File(filename)).toString() + "|";
    		
    		return sUriList;
    	}

    	if (cursorImages != null)
    	{
    		cursorImages.moveToPosition(-1);
    		int colId = cursorImages.getColumnIndex(Images.Media._ID);
    		int colBucketId = cursorImages.getColumnIndex(Images.Media.BUCKET_ID);

    		while (cursorImages.moveToNext())
    			if (cursorImages.getString(colBucketId).compareTo(bucketID) == 0)
    			{
    				int idImage = cursorImages.getInt(colId);
    				sUriList += Uri.withAppendedPath(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(idImage)).toString() + "|";
    			}
    	}
    	
    	if (cursorVideo != null)
    	{
    		cursorVideo.moveToPosition(-1);
    		int colId = cursorVideo.getColumnIndex(Video.Media._ID);
    		int colBucketId = cursorVideo.getColumnIndex(Video.Media.BUCKET_ID);

    		while (cursorVideo.moveToNext())
    			if (cursorVideo.getString(colBucketId).compareTo(bucketID) == 0)
    			{
    				int idVideo = cursorVideo.getInt(colId);
    				sUriList += Uri.withAppendedPath(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Integer.toString(idVideo)).toString() + "|";
    			}
    	}

		return sUriList;
	}
	
	/**
	 * 
	 * Queries media data, initializes buckets and selection flags, starts the thumbnail loader thread etc.
	 * 
	 */
    private void Activate()
    {
    	if (!bActive)
    	{
    		// Create all necessary data
        	if ((iContentType & TYPE_IMAGE) != 0)
    			cursorImages = QueryCursorImage(getContentResolver());

        	if ((iContentType & TYPE_VIDEO) != 0)
    			cursorVideo = QueryCursorVideo(getContentResolver());
        	
            // Raising the ID marks every view holder filled from earlier data as stale, so
            // requestThumbnail loads it again. The first activation turns -1 into 0, which differs
            // from a fresh holder's DATA_SET_ID_INVALID.
            iDataSetId++;
            
            // initBuckets fills userVideo, so the counts below have to be taken after it.
            initBuckets();
            
	    	nCountImages = cursorImages != null ? cursorImages.getCount() : 0;
	    	nCountVideos = cursorVideo != null ?  cursorVideo.getCount() : 0;
	    	nCountUserVideo = userVideo != null ? userVideo.size() : 0;
	    	
		    // Clear selected array and initialize bitmap holder structure
	        bSelected = new boolean[nCountImages + nCountVideos + nCountUserVideo];
	        
	        // Set as bucket mode for first time
	        currentBucketID = "";
	        
	        // The queue sizes its cache from the three counts, so it has to be created after them.
	        thumbnailQueue = new ThumbnailQueue();
	        
	        thumbnailQueue.startThread();

    		bActive = true;
    	}
    	
    	// Called even when already active, so the grid redraws from current data.
    	imageAdapter.notifyDataSetChanged();
    }
    
    /**
     * Tidies up all opened resources inside gallery browser. Stops thread for loading thumbnails. Closes all data cursors. Those cursors are in the field of this class.
     */
	private void Deactivate()
	{
		if (bActive)
		{
			// The loader thread reads both cursors; stopping and joining it first keeps it from
			// touching them once they are closed below.
			thumbnailQueue.stopThread();

			thumbnailQueue.clearData();

			buckets = null;
			
			if (cursorImages != null)
			{
				cursorImages.close();
				cursorImages = null;
			}
			
			if (cursorVideo != null)
			{
				cursorVideo.close();
				cursorVideo = null;
			}
			
			bActive = false;
		}
	}
	
	// Launches LJMediaScannerActivity.
	private void StartMediaScannerActivity()
	{
		// The flag keeps a second tap from launching the scanner twice. Cursors are released while
		// it runs, and Activate queries them again in onActivityResult.
		if (!bMediaScannerRunning)
		{
			startActivityForResult(new Intent(this, LJMediaScannerActivity.class), 0);
			bMediaScannerRunning = true;
			Deactivate();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Runs before onResume, so onResume's Activate finds bActive set and does nothing.
		Activate();
		bMediaScannerRunning = false;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        iContentType = getIntent().getIntExtra("com.midadex.library.LJCustomGallery.Type", TYPE_DEFAULT);

        setContentView(R.layout.gallery);
        
        // bmpVideo is static, so the play icon is decoded once and shared by all activity
        // instances.
        if (bmpVideo == null)
        	bmpVideo = ((BitmapDrawable) getResources().getDrawable(R.drawable.gallery_video_thumb)).getBitmap();
         
        GridView gridview = findViewById(R.id.galleryImageGrid);
        gridview.setAdapter(imageAdapter = new ImageAdapter());
   
        Button btn = findViewById(R.id.galleryRescanBtn);
        btn.setOnClickListener(new OnClickListener()
        {
			public void onClick(View view)
			{
				StartMediaScannerActivity();
			}
		});
        
        btn = findViewById(R.id.gallerySelectBtn);
        btn.setOnClickListener(new OnClickListener()
        {
			public void onClick(View view)
			{
				String sUriList = getSelectedUriList(currentBucketID);
				
				// Each chosen entry ends with '|', so any real Uri gives at least 2 characters. ""
				// (nothing selected) and "|" (one selected bucket yielding no Uris) both count as
				// nothing chosen.
				if (sUriList.length() < 2)
				{
					Toast.makeText(getApplicationContext(), R.string.L_LJCUSTOMGALLERYWarning, Toast.LENGTH_SHORT).show();
					return;
				}
						
				Intent data = new Intent();
				data.putExtra("paths", sUriList);
				setResult(RESULT_OK, data);

				finish();
			}
		});

        btn = findViewById(R.id.galleryCancelBtn);
        btn.setOnClickListener(new OnClickListener()
        {
			public void onClick(View view)
			{
				// Calls the base implementation directly, so Cancel closes the gallery even in
				// file mode instead of returning to bucket mode.
				LJCustomGallery.super.onBackPressed();
			}
		});        
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        Activate();
    }
    
    @Override
    protected void onPause()
    {
    	Deactivate();
		super.onPause();
    }
    
    @Override
    public void onBackPressed()
    {
    	if (isBucketMode())
    		super.onBackPressed();
    	else
    	{
    		// Transition from file browsing mode to bucket browsing mode
            currentBucketID = new String();
            currentBucketFilenames = null;
            // Selections referred to items of the bucket being left, while in bucket mode the same
            // indexes mean buckets.
            resetData();
    		imageAdapter.notifyDataSetChanged();
    	}
    }
    
    private boolean isBucketMode()
    {
    	return currentBucketID.isEmpty();
    }
    
    /**
	 * Adds the items of the given cursor to the bucket map, counting files per bucket, and records each item's path
	 * in the files map.
	 */
    private static void initBucketsMap(HashMap<String, FileBucket>buckets, Cursor c, String idName, String name, HashMap<String, Boolean> files, String column)
    {
    	if (c == null)
    		return;
    	
    	String id, fileName;
		int col, colId, colName;
		FileBucket bucket;

    	colId = c.getColumnIndex(idName);
    	colName = c.getColumnIndex(name);
    	col = c.getColumnIndex(column);
    	
    	// Reads on from the cursor's current position. Activate passes freshly queried cursors, so
    	// every row is covered.
    	while (c.moveToNext()) 
    	{
    		fileName = c.getString(col);
    		// Store paths are recorded so initUserVideo can skip files the store already lists.
    		files.put(fileName, Boolean.TRUE);

    		id = c.getString(colId);
    		// The first item of a bucket supplies its display name; later ones only raise the
    		// count.
    		if (buckets.containsKey(id)) 
    		{
    			bucket = buckets.get(id);
	            bucket.iFilesNum++;
    		}
    		else 
    		{
    	        bucket = new FileBucket();
    	        bucket.id = id;
    	        bucket.name = c.getString(colName);
    	        bucket.iFilesNum = 1;
    	        buckets.put(id, bucket);
    	    }
    	}        
    }
    
    /**
     *  Collects files from the public Movies folder that are not found in the media store.
     *  Together they are treated as a separate bucket.
     */
    private void initUserVideo(HashMap<String, FileBucket>buckets, HashMap<String, Boolean> files)
    {
    	FileBucket bucket;
    	// Prepare additional video data
    	userVideo = new ArrayList<String>();

    	File videoPath = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_MOVIES);
    	if (videoPath == null)
    		return;
    	
    	File[] directory = videoPath.listFiles();
    	if (directory == null)
    		return;
    	
    	for (int i = 0 ; i < directory.length; i++)
    	{
    		String sFilename = directory[i].getAbsolutePath(); 
    		// Add file to video array if it was not found earlier in the media store. 
    		if (!files.containsKey(sFilename))
    			userVideo.add(sFilename);
    	}

    	// Add video bucket if video content exists.
    	if (userVideo.size() > 0)
    	{
    		bucket = new FileBucket();
	        bucket.id = bucketIDUserVideo;
	        bucket.name = getResources().getString(R.string.L_LJCUSTOMGALLERYOtherVideos);
	        bucket.iFilesNum = userVideo.size();
	        buckets.put(bucket.id, bucket);
    	}    	
    }

	private void initBuckets()
    {
		HashMap<String, Boolean> files = new HashMap<String, Boolean>();
		HashMap<String, FileBucket> mapBuckets = new HashMap<String, FileBucket>();
		
        if ((iContentType & TYPE_IMAGE) != 0)
        	initBucketsMap(mapBuckets, cursorImages, Images.Media.BUCKET_ID, Images.Media.BUCKET_DISPLAY_NAME, files, Images.Media.DATA);

        if ((iContentType & TYPE_VIDEO) != 0)
        	initBucketsMap(mapBuckets, cursorVideo, Video.Media.BUCKET_ID, Video.Media.BUCKET_DISPLAY_NAME, files, Video.Media.DATA);
        
        // Runs after both cursors are scanned, so files holds every store path.
        if ((iContentType & TYPE_VIDEO) != 0)
        	initUserVideo(mapBuckets, files);

    	buckets = new FileBucket[mapBuckets.size()];
        int y=0;
        for (FileBucket bucket:mapBuckets.values())
        	buckets[y++] = bucket;
        
        // Sort buckets alphabetically by name, unnamed ones last
        Arrays.sort(buckets, new Comparator<FileBucket>()
    	{
			public int compare(FileBucket object1, FileBucket object2)
			{
				if (object1.name == null)
				{
					if (object2.name == null)
						return 0;
					
					return 1;
				}
				
				if (object2.name == null)
					return -1;
				
				return object1.name.compareToIgnoreCase(object2.name);
			}
		});
    }
	
	public static Bitmap createSelectedThumbnail(Bitmap bmp)
	{
		// Draws on an ARGB_8888 copy so the cached thumbnail stays unmarked.
		Bitmap mutableBitmap = bmp.copy(Bitmap.Config.ARGB_8888, true);

		Canvas c = new Canvas(mutableBitmap);
		// Alpha 125 of 255 lays about 49% white over the picture.
		c.drawARGB(125, 255, 255, 255);

		return mutableBitmap;
	}
	
	public static Bitmap createVideoThumbnail(Bitmap bmp)
	{
		Bitmap mutableBitmap = bmp.copy(Bitmap.Config.ARGB_8888, true);

		Canvas c = new Canvas(mutableBitmap);
		
		// Centres the icon: a 96x96 thumbnail with a 32x32 icon gives left = top = 32. A larger
		// icon gives negative offsets and is clipped.
		int left = (c.getWidth() - bmpVideo.getWidth()) / 2;
		int top = (c.getHeight() - bmpVideo.getHeight()) / 2;
		
		c.drawBitmap(bmpVideo, null, new Rect(left, top, left + bmpVideo.getWidth(), top + bmpVideo.getHeight()), null);

		return mutableBitmap;
	}
	
	/**
	 * Container of the views of a single grid item and the data of the item shown in it.
	 */
	private class ViewHolder
	{
		int id;
		String bucketID;
		ImageView viewImage;
		TextView textView;
		CheckBox check;
		Bitmap bmpThumbnail;
		boolean bVideo;
		ThumbGestureListener gestureListener;
		int iDataSetId = DATA_SET_ID_INVALID; 
		
		public void toggleSelection()
		{
			bSelected[id] = !bSelected[id];
        	check.setChecked(bSelected[id]);
        	if (bmpThumbnail != null)
        	{
        		if (bSelected[id])
        			viewImage.setImageBitmap(createSelectedThumbnail(bmpThumbnail));
        		else
        			viewImage.setImageBitmap(bmpThumbnail);
        	}
		}
		
		public void openPreview()
		{
			Intent i = new Intent();
            i.setAction(android.content.Intent.ACTION_VIEW);
            // The wildcard MIME types let any image or video viewer take the Uri.
            i.setDataAndType(getUri(id, bucketID), bVideo ? "video/*" : "image/*");
            startActivity(i);
		}
	}

	/**
     * Adapter for the grid items. It requests thumbnails from the ThumbnailQueue; once requested thumbnails are loaded,
     * adapter is notified and gets all elements from GridView updated.
     */
	private class ImageAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater; 
        private ThumbGestureListener gestureListener;

        public ImageAdapter()
        {
        	gestureListener = new ThumbGestureListener();
        	mInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        }
        
        public int getCount()
        {
			// While inactive, buckets is null; reporting no items keeps getView from reaching it.
			if (!bActive)
				return 0;
			
			return isBucketMode() ? buckets.length : buckets[currentBucketPosition].iFilesNum;
        }

        public Object getItem(int position)
        {
            return position;
        }

        public long getItemId(int position)
        {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
        	View v = null;
        	
            ViewHolder viewholder;
            if (convertView == null)
            {
            	viewholder = new ViewHolder();
            	v = mInflater.inflate(R.layout.gallery_item, null);
            	
            	viewholder.viewImage = v.findViewById(R.id.galleryThumbImage);
            	viewholder.check = v.findViewById(R.id.galleryItemCheckBox);
            	viewholder.textView = v.findViewById(R.id.galleryItemTextView);
            	viewholder.gestureListener = gestureListener; 

            	v.setTag(viewholder);
            }
            else
            {
            	viewholder = (ViewHolder) convertView.getTag();
            	v = convertView;
            }
            
            // The IDs carry the grid position. requestThumbnail reads the image view's ID to look
            // up the selection, so they are set before the request.
            viewholder.check.setId(position);
            viewholder.viewImage.setId(position);
            viewholder.textView.setId(position);

            viewholder.check.setOnClickListener(new OnClickListener()
            {
    			public void onClick(View view)
    			{
    				// The holder is taken from the parent's tag at click time, because a recycled
    				// view may since show another position.
    				ViewHolder vh = (ViewHolder) ((View)view.getParent()).getTag();
    				vh.toggleSelection();
    			}
    		});
            
            viewholder.viewImage.setOnTouchListener(new OnTouchListener() 
            {
                public boolean onTouch(View view, MotionEvent event)
				{
					ViewHolder vh = (ViewHolder) ((View)view.getParent()).getTag();
                	return vh.gestureListener.onTouch(view, event);
				}
            });

        	// Cleared first because requestThumbnail sets the file name for the user video bucket.
        	// File mode overwrites it only when currentBucketFilenames has an entry for this
        	// position, and that bucket has none.
        	viewholder.textView.setText(null);
	    	thumbnailQueue.requestThumbnail(viewholder, position, currentBucketID);
        	
			if (isBucketMode())
			{
				viewholder.textView.setText(buckets[position].name + " (" + buckets[position].iFilesNum + ")");
			}
			else
			{
				if (currentBucketFilenames != null && position < currentBucketFilenames.size())
					viewholder.textView.setText(currentBucketFilenames.get(position));
			}

			adjustTextViewVisibility(viewholder.textView);

			viewholder.check.setChecked(bSelected[position]);

			viewholder.id = position;
			viewholder.bucketID = currentBucketID;

            return v;
        }

        private void adjustTextViewVisibility(TextView textView)
        {
            final boolean visible = textView.getText() != null && textView
                .getText()
                .length() > 0;

            // INVISIBLE rather than GONE keeps the label's space, so cells keep the same layout
            // with or without text.
            textView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }
	
	private class ThumbGestureListener extends SimpleOnGestureListener
	{
		private GestureDetector gestureDetector;
		private ViewHolder activeItem;
		
		public ThumbGestureListener()
		{
			gestureDetector = new GestureDetector(getApplicationContext(), this); 
        	gestureDetector.setOnDoubleTapListener(this);
		}
		
		/**
		 * One listener serves all grid items; activeItem records which item the current gesture
		 * belongs to.
		 */
		public boolean onTouch(View v, MotionEvent event) 
    	{
			activeItem = (ViewHolder) ((View)v.getParent()).getTag();
			return gestureDetector.onTouchEvent(event);
    	}
		
		@Override
		public boolean onDown(MotionEvent e)
		{
			// Returning true from onDown lets GestureDetector go on to report taps for this touch.
			return true;
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			if (activeItem == null)
				return true;
			
			// Report double tap in file mode only, not in bucket mode
			if (!isBucketMode())
				activeItem.openPreview();
			activeItem = null;
			
			return true;
		}

		/**
		 * Called only once a double tap is ruled out, so a double tap never also toggles
		 * selection.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			if (activeItem == null)
				return true;

			if (isBucketMode())
			{
				// Transition from bucket browsing mode to file browsing mode
				resetData();
				// Selections were cleared just before because their indexes meant buckets.
				// getCount reads the file count through currentBucketPosition, so it is set before
				// the adapter is notified.
				currentBucketPosition = activeItem.id;
	            currentBucketID = buckets[currentBucketPosition].id;
	            currentBucketFilenames = LoadBucketFilenames(getContentResolver(), currentBucketID, iContentType);
				imageAdapter.notifyDataSetChanged();
			}
			else
				activeItem.toggleSelection();

			activeItem = null;
			
			return true;
		}
	}
	
	private ImageAdapter imageAdapter;
	private static Bitmap bmpVideo;
	
	private static ArrayList<String> LoadBucketFilenames(ContentResolver cr, String bucketID, int iContentType)
	{
		ArrayList<String> filenames = new ArrayList<String>(0);
		
		// Images first, then videos, the same order getUri counts in.
		if ((iContentType & TYPE_IMAGE) != 0)
			filenames.addAll(QueryBucketFilenamesImage(cr, bucketID));

		if ((iContentType & TYPE_VIDEO) != 0)
			filenames.addAll(QueryBucketFilenamesVideo(cr, bucketID));
		
		return filenames;
	}
	
	private static ArrayList<String> QueryBucketFilenamesImage(ContentResolver cr, String bucketID)
	{
		// Sorting by _ID keeps each name at the position getUri and the thumbnails use.
		return QueryBucketFilenames(cr, Images.Media.EXTERNAL_CONTENT_URI, new String[] {Images.Media.DATA, Images.Media._ID, Images.Media.BUCKET_DISPLAY_NAME, Images.Media.BUCKET_ID}, Images.Media.BUCKET_ID+" = ?", new String[] {bucketID}, Images.Media._ID, Images.Media.DATA);
	}
	
	private static ArrayList<String> QueryBucketFilenamesVideo(ContentResolver cr, String bucketID)
	{
		return QueryBucketFilenames(cr, Video.Media.EXTERNAL_CONTENT_URI, new String[] {Video.Media.DATA, Video.Media._ID, Video.Media.BUCKET_DISPLAY_NAME, Video.Media.BUCKET_ID}, Video.Media.BUCKET_ID+" = ?", new String[] {bucketID}, Video.Media._ID, Video.Media.DATA);
	}

	private static ArrayList<String> QueryBucketFilenames(ContentResolver cr, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, String dataColumn)
	{
		ArrayList<String> filenames = new ArrayList<String>(0);
		
		Cursor c = cr.query(uri, projection, selection, selectionArgs, sortOrder);
		if (c != null)
		{
			// A null or empty result gives an empty list; an existing cursor is always closed.
			if (c.getCount() > 0)
			{
				filenames.ensureCapacity(c.getCount());
				
				int colIndex = c.getColumnIndex(dataColumn);
				while (c.moveToNext())
					filenames.add(getFileName(c, colIndex));
			}
			
			c.close();
		}
		
		return filenames;
	}
	
	private static String getFileName(Cursor cursor, String columnName)
	{
		return getFileName(cursor, cursor.getColumnIndex(columnName));
	}

	private static String getFileName(Cursor cursor, int columnIndex)
	{
		// Keeps only the last path segment of the DATA path, the bare file name.
		return Uri.parse(cursor.getString(columnIndex)).getLastPathSegment();
	}
	
	private static Uri getFileUri(Cursor cursor, String columnName)
	{
		return Uri.parse(cursor.getString(cursor.getColumnIndex(columnName)));
	}
    
	private void setActionBar(int type)
    {
    
    }
}
