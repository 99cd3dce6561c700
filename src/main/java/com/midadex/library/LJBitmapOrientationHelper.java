/*
 * Maps an image file's EXIF orientation tag to a clockwise angle and rotates a bitmap by such an
 * angle. The value GetOrientation returns is the value ApplyOrientation takes, and 0 in both means
 * the image is left alone.
 */
package com.midadex.library;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * Reads the EXIF orientation of image files and turns bitmaps by it.
 */
public final class LJBitmapOrientationHelper
{
	/**
	 * Returns the clockwise rotation in degrees that the image needs to be shown the right way up.
	 * 
	 * @param path absolute path of the image file
	 * @return 90, 180 or 270; 0 when the orientation is normal, missing or the file can't be read
	 */
	public static int GetOrientation(String path)
	{
		try
		{
			ExifInterface exif = new ExifInterface(path);
			// A missing tag defaults to normal. Normal, flipped and transposed values all fall out
			// of the switch to 0.
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL))
			{
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
			}
		}
		catch (IOException e)
		{
		}
		
		return 0;
	}
	
	/**
	 * Returns the bitmap turned clockwise by the given rotation; the bitmap itself for rotation 0 or a null bitmap.
	 */
	public static Bitmap ApplyOrientation(Bitmap bmp, int rotation)
	{
		if (bmp == null || rotation == 0)
			return bmp;
		
		Matrix matrix = new Matrix();
		matrix.postRotate(rotation);
		
		// createBitmap sizes the result to the rotated bounds, so a 40x20 bitmap turned by 90
		// comes back 20x40.
		return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
	}
}
