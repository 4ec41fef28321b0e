package it.medieval.castle.util2;

import java.io.UnsupportedEncodingException;

public final class Latin1Codec
{
	/**
	 * Decodes bytes one for one into chars, so the result always has length chars.
	 */
	public static String decodeLatin1(byte[] buffer,int offset,int length)
	{ 
		try //Java vm should support 8859_1 by default
		{
			return new String(buffer,offset,length,"ISO8859_1"); 
		}
		catch (UnsupportedEncodingException e) //if not, we replace unknown chars by '?'...
		{
			char[] ab = new char[length]; char ch;
			// Casting a negative byte to char gives a value above 127, so every non-ASCII byte
			// becomes '?'.
			for (int i = 0;i < length;i++) { ch = (char)buffer[offset + i]; ab[i] = ch > 127 ? '?' : ch; }
			return new String(ab);
		}
	}
	
	public static byte[] encodeLatin1(String value)
	{ 
		byte[] ab; 
		
		try { ab = value.getBytes("ISO8859_1"); return ab; } //Java vm should support 8859_1
		catch (UnsupportedEncodingException e1) //by default, if not, we replace unknown chars by '?'...
		{
			// The fallback writes one byte per char, so non-ASCII chars become a single '?'.
			ab = new byte[value.length()]; char ch;
			for (int i = 0;i < value.length();i++)
			{
				ch = value.charAt(i);
				if (ch <= 127) { ab[i] = (byte)ch; }
				else { ab[i] = '?'; }
			}
			return ab;
		}
	}
}
