/*
 * Keeps a process-wide map from file extension to MIME type. On first load it fills the map from a
 * cached file in the app's files directory or, if that fails, from a bundled raw resource. Both
 * sources hold extension;type lines, and saveToFile writes the same format. Every method that
 * touches the map synchronizes on the class, so lookups, copies and reload see a complete map.
 * Saving a new file leaves the map unchanged until reload runs.
 */
package it.medieval.castle.mime;

import android.content.Context;

import it.medieval.castle.R;
import it.medieval.castle.util.MediaUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class MimeTypeCache
{
	private static final HashMap<String, String> mimeTypes = new HashMap<String, String>();

	public static final synchronized String getMimeType(final String extension)
	{
		return mimeTypes.get(extension);
	}

	public static final String getMimeTypeOrWildcard(final String extension)
	{
		final String type = getMimeType(extension);

		return type != null ? type : "*/*";
	}

	private static final File getCacheFile(final Context context)
	{
		return new File(context.getFilesDir(), "MimeTypes.csv");
	}

	public static final synchronized void load(final Context context)
	{
		// Does nothing once the map holds entries, so reload must clear it first to pick up a
		// newly saved file.
		if (mimeTypes.isEmpty() == true && context != null)
		{
			boolean ok = false;

			try
			{
				// Any failure is swallowed: ok stays false, and the defaults are tried instead.
				ok = loadFromFile(context, mimeTypes);
			}
			catch (final Throwable tt)
			{
			}

			// Fall back to the bundled list when the cached file is missing or unreadable
			if (ok == false)
			{
				try
				{
					// Clears any entries a partly parsed cache file may have left before the
					// defaults are loaded.
					mimeTypes.clear();
					loadDefaults(context, mimeTypes);
				}
				catch (final Throwable tt)
				{
				}
			}
		}
	}


	public static final boolean saveToFile(final Context context, final Map<String, String> map) throws IOException
	{
		FileOutputStream output = null;

		try
		{
			final File file = getCacheFile(context);

			// createNewFile returns false for an existing file, which is then overwritten below.
			file.createNewFile();

			if (file.exists() == true && file.isFile() == true && file.canWrite() == true)
			{
				output = new FileOutputStream(file);
				// Writes the given map, not the cached one.
				writeTo(map, output);

				return true;
			}

			return false;
		}
		finally
		{
			MediaUtils.closeStream(output);
		}
	}

	public static final boolean deleteFile(final Context context)
	{
		boolean result = false;

		try
		{
			result = getCacheFile(context).delete();
		}
		catch (final Throwable tt)
		{
		}

		return result;
	}

	private static boolean loadFromFile(final Context context, final Map<String, String> map) throws IOException
	{
		FileInputStream input = null;

		try
		{
			final File file = getCacheFile(context);

			if (file.exists() == true && file.isFile() == true && file.canRead() == true)
			{
				input = new FileInputStream(file);
				parseStream(input, map);

				return true;
			}

			return false;
		}
		finally
		{
			MediaUtils.closeStream(input);
		}
	}

	public static final void loadDefaults(final Context context, final Map<String, String> map) throws IOException
	{
		InputStream input = null;

		try
		{
			input = context.getResources().openRawResource(R.raw.mimetypes);
			parseStream(input, map);
		}
		finally
		{
			MediaUtils.closeStream(input);
		}
	}

	// Each line has the form "extension;mime/type"
	private static void parseStream(final InputStream input, final Map<String, String> map) throws IOException
	{
		if (input != null && map != null)
		{
			final BufferedReader reader = new BufferedReader(new InputStreamReader(input));
			String line, types[];

			while ((line = reader.readLine()) != null)
			{
				// Splitting with a limit of 2 keeps later semicolons in the type, so "a;b;c" maps
				// a to "b;c"; a later line for the same extension replaces the earlier one.
				types = line.split(";", 2);

				if (types != null && types.length == 2)
				{
					final String ext = types[0].trim();
					final String mime = types[1].trim();

					if (ext.isEmpty() == false && mime.isEmpty() == false)
					{
						map.put(ext, mime);
					}
				}
			}
		}
	}

	public static final synchronized void copyInto(final Map<String, String> map)
	{
		if (map != null)
		{
			String value;

			for (HashMap.Entry<String, String> entry : mimeTypes.entrySet())
			{
				value = entry.getValue();
				// Existing keys in the target map are overwritten.
				map.put(entry.getKey(), value);
			}
		}
	}

	private static void writeTo(final Map<String, String> map, final OutputStream output) throws IOException
	{
		if (map != null && output != null)
		{
			String key, value;

			for (Map.Entry<String, String> entry : map.entrySet())
			{
				key = entry.getKey();
				value = entry.getValue();

				if (key != null && value != null)
				{
					key = key.trim();
					value = value.trim();

					if (key.isEmpty() == false && value.isEmpty() == false)
					{
						// Uses the platform default charset, which matches the reader in
						// parseStream.
						output.write((key + ";" + value + "\n").getBytes());
					}
				}
			}
		}
	}

	public static final synchronized void collectMajorTypes(final Set<String> types)
	{
		if (types != null)
		{
			int i;

			for (String value : mimeTypes.values())
			{
				if (value != null && value.isEmpty() == false)
				{
					i = value.indexOf('/');

					// Skips values with no slash or with a leading one; "image/png" adds "image".
					if (i > 0)
					{
						types.add(value.substring(0, i));
					}
				}
			}
		}
	}

	public static final synchronized boolean isLoaded()
	{
		return mimeTypes.isEmpty() == false;
	}

	private static synchronized void clear()
	{
		mimeTypes.clear();
	}

	public static final synchronized void reload(final Context context)
	{
		// Both calls hold the class lock, which is reentrant, so readers never see the map between
		// clear and load.
		clear();
		load(context);
	}

	public static final synchronized void collectAllTypes(final Set<String> types)
	{
		if (types != null)
		{
			types.addAll(mimeTypes.values());
		}
	}
}
