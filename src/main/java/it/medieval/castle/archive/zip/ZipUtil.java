/*
 * Maps compression methods to the ZIP version they need, and accepts passwords of at least five
 * characters.
 */
package it.medieval.castle.archive.zip;

final class ZipUtil
{	
	public static final short versionNeeded(int compressionMethod)
	{
		switch(compressionMethod)
		{
		case 0:
			return 10;
		case 8:
			return 20;
		case 9:
			return 21;
		}
		return 10;
	}
	
	public static final boolean isValidPassword(String password)
	{
		return (password != null) && (password.length() >= 5);
	}
}
