package it.medieval.castle.archive;

import java.util.HashMap;

/**
 * Property bag for one archive stream, keyed by plain string names; a missing key reads as null or
 * false.
 */
public final class FileProperties extends HashMap
{	   
	/* returns if stream is a path */
	public final boolean isPath()
	{
		// Compared by identity, so only the shared Boolean.TRUE instance counts as true.
		return (get("is_path") == Boolean.TRUE);
	}
	
	/* returns if stream is a file */
	public final boolean isFile()
	{
		return (get("is_file") == Boolean.TRUE);
	}
	
	/* returns the stream full path */
	public final String getFullName()
	{
		return (String)get("fullname");
	}
	
	/* returns the stream parent path */
	public final String getParentPath()
	{
		String fullname = getFullName();
		
		if (fullname == null)
			return null;
		
		// Starting at length-2 skips a trailing slash: "a/b/" gives "a/", "b" gives "" and ""
		// gives "".
		int idx = fullname.lastIndexOf('/', fullname.length() - 2);
		
		return (idx != -1 ? fullname.substring(0, idx + 1) : "");
	}
	
	/* returns the stream name */
	public final String getName()
	{
		String fullname = getFullName();
		
		if (fullname == null)
			return null;
					
		final int len = fullname.length();
		final int idx = fullname.lastIndexOf('/', len - 2);
		// A trailing slash is dropped from the name: "a/b/" gives "b", "a/b.txt" gives "b.txt".
		final int end = ((len > 0) && (fullname.charAt(len - 1) == '/') ? len - 1 : len);

		return fullname.substring(idx + 1, end);
	}

	/* returns if the stream is obtained */
	public final boolean isObtained()
	{
		return (get("obtained") == Boolean.TRUE);
	}

	/* returns if the stream is crypted */
	public final boolean isPasswordRequired()
	{
		return (get("require_password") == Boolean.TRUE);
	}
	
	/* returns the stream name */
	public final String toString()
	{
		// Null when no "fullname" is set.
		return getName();
	}
}
