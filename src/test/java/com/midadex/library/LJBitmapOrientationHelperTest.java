/*
 * Checks the helpers' fallbacks: a file that doesn't exist reads as rotation 0, and a null bitmap
 * comes back null even for a nonzero rotation.
 */
package com.midadex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LJBitmapOrientationHelperTest
{
	@Test
	public void unreadableFileAndMissingThumbnailPassThrough()
	{
		assertEquals(0, LJBitmapOrientationHelper.GetOrientation("/no/such/file.jpg"));
		assertNull(LJBitmapOrientationHelper.ApplyOrientation(null, 90));
	}
}
