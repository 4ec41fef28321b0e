/*
 * Checks that MimeTypeCache.reload takes its mappings from the built-in defaults until a saved map
 * exists. A saved map must replace the defaults rather than extend them, and deleting the saved
 * file must restore them.
 */
package it.medieval.castle.mime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MimeTypeCacheTest {

	@Test
	public void defaultsComeFromTheRawMapUntilASavedMapReplacesThem() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		MimeTypeCache.reload(context);
		assertEquals("application/pdf", MimeTypeCache.getMimeType("pdf"));
		assertEquals("image/jpeg", MimeTypeCache.getMimeType("jpg"));
		// An extension with no mapping yields the wildcard type.
		assertEquals("*/*", MimeTypeCache.getMimeTypeOrWildcard("nosuchext"));

		final Map<String, String> edited = new HashMap<String, String>();
		edited.put("abc", "text/x-abc");
		MimeTypeCache.saveToFile(context, edited);
		MimeTypeCache.reload(context);
		assertEquals("text/x-abc", MimeTypeCache.getMimeType("abc"));
		// pdf is no longer mapped, which shows the saved map replaced the defaults instead of
		// adding to them.
		assertNull(MimeTypeCache.getMimeType("pdf"));

		MimeTypeCache.deleteFile(context);
		MimeTypeCache.reload(context);
		assertEquals("application/pdf", MimeTypeCache.getMimeType("pdf"));
	}
}
