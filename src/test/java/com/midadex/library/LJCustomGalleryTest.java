/*
 * Robolectric tests of LJCustomGallery that write real files under the external storage, add them
 * to the MediaStoreProvider stub by scanning, start the gallery, and then inspect its grid,
 * thumbnails, started intents and result. The helpers stand in for the device and the user: scan
 * waits on a latch for every file, the touch helpers make single or double taps by their timing,
 * and idle and waitFor pump the main looper while background work completes. setUp registers a
 * fresh provider for each test, so store ids restart at 1 and the expected content URIs can name
 * them.
 */
package com.midadex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.midadex.R;
import com.midadex.stubs.MediaStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LJCustomGalleryTest
{
	/**
	 * Extra choosing the media kind. The tests pass 1 for images only and 2 for videos only, and
	 * leave it out for both.
	 */
	private static final String TYPE = "com.midadex.library.LJCustomGallery.Type";

	/** The folder that holds the public folders, made Robolectric's external storage as on a device. */
	private File storage;
	private ActivityController<LJCustomGallery> controller;
	private LJCustomGallery gallery;

	@Before
	public void setUp()
	{
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		// The Movies folder's parent is the storage root. LJMediaScannerActivity walks
		// getExternalStorageDirectory, so that directory is pointed at the same root and the walk
		// finds files written under the public folders.
		storage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getParentFile();
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
	}

	private File write(String path, byte[] data) throws Exception
	{
		File file = new File(storage, path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(data);
		}
		return file;
	}

	private File jpeg(String path, int width, int height) throws Exception
	{
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG keeps the pixel size, so the stored picture is width by height, which the thumbnail
		// size assertions rely on.
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return write(path, out.toByteArray());
	}

	/**
	 * Has the media scanner add the files to the store, as the device does. Robolectric shadows the static
	 * MediaScannerConnection.scanFile, so a connection of the test's own scans them.
	 */
	private void scan(File... files) throws Exception
	{
		// One count per file. The await below fails the test if any scan hasn't completed within
		// 10 seconds.
		CountDownLatch done = new CountDownLatch(files.length);
		MediaScannerConnection connection = new MediaScannerConnection(RuntimeEnvironment.getApplication(), new MediaScannerConnection.MediaScannerConnectionClient()
		{
			public void onMediaScannerConnected()
			{
			}

			public void onScanCompleted(String path, android.net.Uri uri)
			{
				done.countDown();
			}
		});
		connection.connect();
		for (File file: files)
			connection.scanFile(file.getAbsolutePath(), null);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		connection.disconnect();
	}

	private File scanned(String path) throws Exception
	{
		// Names ending in .jpg get a real 40x30 picture. Anything else gets three bytes, which is
		// enough because the stub picks the table by extension and never reads the file when
		// scanning.
		File file = path.endsWith(".jpg") ? jpeg(path, 40, 30) : write(path, new byte[] {1, 2, 3});
		scan(file);
		return file;
	}

	private void start(Integer type)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LJCustomGallery.class);
		if (type != null)
			intent.putExtra(TYPE, type);
		// setup takes the activity through create, start and resume, and the idle call then runs
		// whatever those steps posted to the main looper.
		controller = Robolectric.buildActivity(LJCustomGallery.class, intent).setup();
		gallery = controller.get();
		idle();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(BooleanSupplier condition) throws Exception
	{
		// Polls up to 500 times at 10 ms, about 5 seconds, idling the main looper each time so
		// that work posted from other threads gets applied. It then fails if the condition still
		// doesn't hold.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(10);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private GridView grid()
	{
		return gallery.findViewById(R.id.galleryImageGrid);
	}

	/**
	 * A cell's children are the thumbnail at 0, the selection control clicked as a checkbox at 1,
	 * and the label at 2.
	 */
	private ViewGroup cell(int position)
	{
		return (ViewGroup) grid().getChildAt(position);
	}

	private List<String> labels()
	{
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < grid().getChildCount(); i++)
			labels.add(((TextView) cell(i).getChildAt(2)).getText().toString());
		return labels;
	}

	private ImageView thumb(int position)
	{
		return (ImageView) cell(position).getChildAt(0);
	}

	private Bitmap thumbBitmap(int position)
	{
		return ((BitmapDrawable) thumb(position).getDrawable()).getBitmap();
	}

	/** Waits until the loader thread has replaced every cell's placeholder. */
	private void waitForThumbnails() throws Exception
	{
		// sameAs compares pixels, so a cell still showing the placeholder resource is detected
		// although its bitmap is a different object.
		Bitmap placeholder = drawable(R.drawable.gallery_placeholder);
		waitFor(() ->
		{
			for (int i = 0; i < grid().getChildCount(); i++)
				if (thumbBitmap(i).sameAs(placeholder))
					return false;
			return true;
		});
	}

	private static Bitmap drawable(int res)
	{
		return ((BitmapDrawable) RuntimeEnvironment.getApplication().getResources().getDrawable(res)).getBitmap();
	}

	private void touch(int position, long time)
	{
		View view = thumb(position);
		// Down and up at the same instant and point make one tap. Taking the time as a parameter
		// lets doubleTap place two taps 100 ms apart.
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	private void tap(int position)
	{
		touch(position, SystemClock.uptimeMillis());
		// Moving the clock past the double-tap timeout means no second tap can follow, so the
		// touch settles as a single tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
	}

	private void doubleTap(int position)
	{
		long time = SystemClock.uptimeMillis();
		touch(position, time);
		// 100 ms later is within the double-tap timeout, so the two touches count as one double
		// tap.
		touch(position, time + 100);
		idle();
	}

	private void press(int button)
	{
		gallery.findViewById(button).performClick();
		idle();
	}

	private String paths()
	{
		// The result code is checked first, so a cancelled result fails here instead of yielding a
		// null string.
		assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
		return shadowOf(gallery).getResultIntent().getStringExtra("paths");
	}

	@Test
	public void opensOneBucketPerFolderSortedByName() throws Exception
	{
		scan(jpeg("Pictures/apples/a.jpg", 40, 30), jpeg("Pictures/Beach/b.jpg", 40, 30), jpeg("Pictures/apples/c.jpg", 40, 30));

		start(null);

		// Names sort ignoring case: "apples" comes before "Beach" although 'B' sorts before 'a' by
		// character code.
		assertEquals(List.of("apples (2)", "Beach (1)"), labels());
	}

	@Test
	public void typeLimitsBucketsAndOtherVideosShowOnlyForVideos() throws Exception
	{
		scanned("DCIM/Camera/a.jpg");
		scanned("DCIM/Clips/b.mp4");
		// Written but never scanned, so it is not in the store. Only a look at the files on
		// storage can show it as "Other videos".
		write("Movies/own.mp4", new byte[] {1});

		start(1);
		assertEquals(List.of("Camera (1)"), labels());

		start(2);
		assertEquals(List.of("Clips (1)", "Other videos (1)"), labels());

		start(null);
		assertEquals(List.of("Camera (1)", "Clips (1)", "Other videos (1)"), labels());
	}

	@Test
	public void browsesBucketImagesFirstWithThumbnailsAndBackReturns() throws Exception
	{
		scanned("DCIM/Mixed/v1.mp4");
		scanned("DCIM/Mixed/b.jpg");
		scanned("DCIM/Mixed/a.jpg");
		start(null);

		tap(0);

		// Images come before the video, and b.jpg comes before a.jpg, so the order inside a bucket
		// is not by name.
		assertEquals(List.of("b.jpg", "a.jpg", "v1.mp4"), labels());
		waitForThumbnails();
		// The image's own picture, and for the video, which has no thumbnail in the store, the no-thumbnail
		// picture with the play mark in its middle.
		assertEquals(40, thumbBitmap(0).getWidth());
		// The corner pixel comes from the no-thumbnail picture. The pixel at (48,48) matches the
		// play mark's own (16,16), so the mark is drawn from offset 32.
		assertEquals(drawable(R.drawable.gallery_no_thumbnail).getPixel(2, 2), thumbBitmap(2).getPixel(2, 2));
		assertEquals(drawable(R.drawable.gallery_video_thumb).getPixel(16, 16), thumbBitmap(2).getPixel(48, 48));

		gallery.onBackPressed();
		idle();
		assertEquals(List.of("Mixed (3)"), labels());
	}

	@Test
	public void imageThumbnailIsTurnedByItsExifOrientation() throws Exception
	{
		File turned = jpeg("DCIM/Exif/turned.jpg", 40, 20);
		ExifInterface exif = new ExifInterface(turned.getAbsolutePath());
		// EXIF orientation 6 means the picture is turned 90 degrees clockwise, which
		// GetOrientation reports as 90.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
		exif.saveAttributes();
		scan(turned, jpeg("DCIM/Exif/plain.jpg", 40, 20));
		start(null);

		tap(0);
		waitForThumbnails();

		// The stub's thumbnail keeps the stored 40x20 pixels, so the 20x40 result is the gallery's
		// own turn. The plain picture keeps its height of 20.
		assertEquals(20, thumbBitmap(0).getWidth());
		assertEquals(40, thumbBitmap(0).getHeight());
		assertEquals(20, thumbBitmap(1).getHeight());
	}

	@Test
	public void selectsItemsByTapAndCheckboxAndReturnsTheirUris() throws Exception
	{
		scanned("DCIM/Camera/a.jpg");
		scanned("DCIM/Camera/b.jpg");
		scanned("DCIM/Camera/c.jpg");
		start(null);
		tap(0);

		// Tapping a selects it and c's checkbox selects c. Tapping b twice selects it and then
		// clears it, which leaves ids 1 and 3, each URI followed by '|'.
		tap(0);
		cell(2).getChildAt(1).performClick();
		tap(1);
		tap(1);
		press(R.id.gallerySelectBtn);

		assertEquals("content://media/external/images/media/1|content://media/external/images/media/3|", paths());
		assertTrue(gallery.isFinishing());
	}

	@Test
	public void selectedBucketReturnsAllItsUrisThenOneMoreSeparator() throws Exception
	{
		scanned("DCIM/Camera/a.jpg");
		scanned("DCIM/Camera/b.mp4");
		scanned("DCIM/Other/c.jpg");
		start(null);

		// Checking a bucket selects all of its items. Images and videos number separately, so both
		// are id 1, and one more '|' after the bucket's items doubles the final separator.
		cell(0).getChildAt(1).performClick();
		press(R.id.gallerySelectBtn);

		assertEquals("content://media/external/images/media/1|content://media/external/video/media/1||", paths());
	}

	@Test
	public void selectWithNothingChosenWarnsAndStaysOpen() throws Exception
	{
		scanned("DCIM/Camera/a.jpg");
		start(null);

		press(R.id.gallerySelectBtn);

		assertEquals(gallery.getString(R.string.L_LJCUSTOMGALLERYWarning), ShadowToast.getTextOfLatestToast());
		assertFalse(gallery.isFinishing());
		assertNull(shadowOf(gallery).getResultIntent());
	}

	@Test
	public void doubleTapPreviewsTheItemWithItsType() throws Exception
	{
		scanned("DCIM/Camera/a.jpg");
		scanned("DCIM/Camera/b.mp4");
		write("Movies/own.mp4", new byte[] {1});
		start(null);
		tap(0);
		waitForThumbnails();

		doubleTap(0);
		// getNextStartedActivity takes the intent off the queue, so each one is read right after
		// its own double tap.
		Intent image = shadowOf(gallery).getNextStartedActivity();
		doubleTap(1);
		Intent video = shadowOf(gallery).getNextStartedActivity();
		// Back in the bucket list, tap(1) opens "Other videos". Its file is not in the store, so
		// it is previewed through a file URI.
		gallery.onBackPressed();
		idle();
		tap(1);
		doubleTap(0);
		Intent own = shadowOf(gallery).getNextStartedActivity();

		assertEquals(Intent.ACTION_VIEW, image.getAction());
		assertEquals("content://media/external/images/media/1", image.getDataString());
		assertEquals("image/*", image.getType());
		assertEquals("content://media/external/video/media/1", video.getDataString());
		assertEquals("video/*", video.getType());
		assertEquals("file://" + new File(storage, "Movies/own.mp4").getAbsolutePath(), own.getDataString());
		assertEquals("video/*", own.getType());
	}

	@Test
	public void cancelClosesTheGalleryInFileMode() throws Exception
	{
		scanned("DCIM/Camera/a.jpg");
		start(null);
		tap(0);

		press(R.id.galleryCancelBtn);

		assertTrue(gallery.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(gallery).getResultCode());
	}

	@Test
	public void rescanMovesOtherVideosIntoTheirFolderBucket() throws Exception
	{
		scanned("DCIM/Camera/a.jpg");
		write("Movies/own.mp4", new byte[] {1});
		start(null);
		assertEquals(List.of("Camera (1)", "Other videos (1)"), labels());

		press(R.id.galleryRescanBtn);
		// Robolectric doesn't run activities started by another, so the test runs the scanner it
		// asked for and hands its result back.
		Intent request = shadowOf(gallery).getNextStartedActivityForResult().intent;
		LJMediaScannerActivity scanner = Robolectric.buildActivity(LJMediaScannerActivity.class, request).setup().get();
		waitFor(scanner::isFinishing);
		shadowOf(gallery).receiveResult(request, shadowOf(scanner).getResultCode(), null);
		idle();

		// The rescan adds own.mp4 to the store, so it moves to its folder's bucket "Movies" and
		// "Other videos" is gone.
		assertEquals(List.of("Camera (1)", "Movies (1)"), labels());
	}

	@Test
	public void scannerWithNoFilesFinishesAtOnce()
	{
		// Nothing is written to storage in this test, so the walk finds no files.
		LJMediaScannerActivity scanner = Robolectric.buildActivity(LJMediaScannerActivity.class).setup().get();

		assertTrue(scanner.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
	}

	@Test
	public void resumingLoadsFilesScannedWhilePaused() throws Exception
	{
		scanned("DCIM/Camera/a.jpg");
		start(null);

		controller.pause();
		// Pausing empties the adapter, so resuming must load the store again and picks up b.jpg,
		// which was scanned while the gallery was paused.
		assertEquals(0, grid().getAdapter().getCount());
		scanned("DCIM/New/b.jpg");
		controller.resume();
		idle();

		assertEquals(List.of("Camera (1)", "New (1)"), labels());
	}
}
