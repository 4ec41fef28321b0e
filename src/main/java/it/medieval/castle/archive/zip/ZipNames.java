/*
 * Converts ZIP entry names and comments between text and bytes: UTF-8 when utf8 is true, else
 * IBM437. isAscii tells whether every char is at most 127, the text that encodes alike in both.
 */
package it.medieval.castle.archive.zip;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Entry names and comments: UTF-8 when the entry's flag says so, else CP437, the ZIP default.
 */
final class ZipNames
{
	private static final Charset LEGACY = Charset.forName("IBM437");
	
	public static final boolean isAscii(String text)
	{
		for (int i = 0; i < text.length(); i++)
			if (text.charAt(i) > 127)
				return false;
		return true;
	}
	
	public static final byte[] encode(boolean utf8, String text)
	{
		// A null text gives null.
		return (text == null) ? null : text.getBytes(utf8 ? StandardCharsets.UTF_8 : LEGACY);
	}
	
	public static final String decode(boolean utf8, byte[] buffer, int offset, int length)
	{
		return new String(buffer, offset, length, utf8 ? StandardCharsets.UTF_8 : LEGACY);
	}
	
	public static final String decode(boolean utf8, byte[] buffer)
	{
		return decode(utf8, buffer, 0, buffer.length);
	}
}
