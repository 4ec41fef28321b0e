package it.medieval.castle.gui;

import android.database.Cursor;

/**
 * This class is used to extract data from a MediaStore cursor.
 */

public final class MediaColumns
{
/*- Public members. --------------------------------------------------------*/
	
	public static final String[] displayNameKeys = new String[] { "_display_name", "display_name", "title", "name" };
	/**
	 * Each group lists alternative names for one field. The cursor's own column order decides
	 * which name is found first, not the order of these arrays.
	 */
	public static final String[] pathKeys        = new String[] { "relative_path", "folder", "path" };
	public static final String[] mimeKeys        = new String[] { "mime_type" };
	public static final String[] sizeKeys        = new String[] { "_size", "size" };
	public static final String[] dateKeys        = new String[] { "date_modified", "last_time_contacted" };
	
	/**
	 * Holds the first name of each group, one per field.
	 */
	public static final String[] allKeys = new String[] 
	{		
		MediaColumns.displayNameKeys[0], 	
		MediaColumns.pathKeys       [0], 	
		MediaColumns.mimeKeys       [0], 	
		MediaColumns.sizeKeys       [0],  	
		MediaColumns.dateKeys       [0]
	};
	
/*- Private static methods. ------------------------------------------------*/

	/**
	 * Find column index from cursor and a list of supported names.
	 * 
	 * @param cursor:Cursor An instance of Cursor class.
	 * @param cols:String[] List of supported names.
	 * @return Column index, -1 if not found.
	 */
	
	private static final int findColumnIndex(final Cursor cursor, final String[] cols)
	{
		// Picks the first matching column whose value in the current row is not null, so a null
		// column falls through to another alias. isNull reads the current row, so the cursor must
		// already be on a row.
		if(cursor != null)
		{
			final String[] cnames = cursor.getColumnNames();
			if(cnames != null)
				for(int c = 0; c < cnames.length; c++)
					if(MediaColumns.containsName(cnames[c], cols) == true && cursor.isNull(c) == false)
						return(c);
		}
		
		// -1 covers a null cursor, no matching name, and matching columns that are all null.
		return(-1);
	}
	
	/**
	 * Check if string is contained in list of strings.
	 * 
	 * @param str:String String to check.
	 * @param cols:String[] List of supported names.
	 * @return true if string is contained in list.
	 */
	
	private static final boolean containsName(final String str, final String[] cols)
	{
		// Names match exactly and case-sensitively. A null name or null list never matches.
		if(str != null && cols != null)
		{
			for(final String cur : cols)
				if(str.equals(cur) == true)
					return(true);
		}
		
		return(false);
	}
	
	/**
	 * Get String value from column.
	 * 
	 * @param cursor:Cursor An instance of Cursor class.
	 * @param cols:String[] List of supported names.
	 * @return Column value, or null on failure/not found.
	 */
	
	private static final String getStringColumn(final Cursor cursor, final String[] cols)
	{
		try {
			final int idx = MediaColumns.findColumnIndex(cursor, cols);
			// Errors from reading the cursor, such as no current row, end up as null.
			if(idx >= 0)
				return(cursor.getString(idx));
		}
		catch(final Throwable th) {
			// Do nothing.
		}
		
		return(null);
	}
	
	/**
	 * Get long value from column.
	 * 
	 * @param cursor:Cursor An instance of Cursor class.
	 * @param cols:String[] List of supported names.
	 * @return Column value, or -1 on failure/not found.
	 */
	
	private static final long getLongColumn(final Cursor cursor, final String[] cols)
	{
		try {
			final int idx = MediaColumns.findColumnIndex(cursor, cols);
			if(idx >= 0)
				return(cursor.getLong(idx));
		}
		catch(final Throwable th) {
			// Do nothing.
		}
		
		// -1 is also a possible stored value, so callers cannot tell it apart from a missing
		// column.
		return(-1);
	}

/*- Public static methods. -------------------------------------------------*/
	/**
	 * Get display name from MediaStore cursor.
	 * 
	 * @param cursor:Cursor Cursor of a query to MediaStore.
	 * @return The display name.
	 */
	
	public static final String getDisplayName(final Cursor cursor)
	{
		return(MediaColumns.getStringColumn(cursor, MediaColumns.displayNameKeys));
	}
	
	/**
	 * Check for display name column.
	 * 
	 * @param column:MediaStore column name.
	 * @return true if the column is a display name column, false otherwise.
	 */
	
	public static final boolean isDisplayName(final String column)
	{
		return(MediaColumns.containsName(column, MediaColumns.displayNameKeys));
	}
	
	/**
	 * Get path from MediaStore cursor.
	 * 
	 * @param cursor:Cursor Cursor of a query to MediaStore.
	 * @return The path.
	 */
	
	public static final String getPath(final Cursor cursor)
	{
		return(MediaColumns.getStringColumn(cursor, MediaColumns.pathKeys));
	}
	
	/**
	 * Check for path column.
	 * 
	 * @param column:MediaStore column name.
	 * @return true if the column is a path column, false otherwise.
	 */
	
	public static final boolean isPath(final String column)
	{
		return(MediaColumns.containsName(column, MediaColumns.pathKeys));
	}
	
	/**
	 * Get the mime type from MediaStore cursor.
	 * 
	 * @param cursor:Cursor Cursor of a query to MediaStore.
	 * @return The mime type.
	 */
	
	public static final String getMimeType(final Cursor cursor)
	{
		return(MediaColumns.getStringColumn(cursor, MediaColumns.mimeKeys));
	}
	
	/**
	 * Check for mime-type column.
	 * 
	 * @param column:MediaStore column name.
	 * @return true if the column is a mime-type column, false otherwise.
	 */
	
	public static final boolean isMimeType(final String column)
	{
		return(MediaColumns.containsName(column, MediaColumns.mimeKeys));
	}
	
	/**
	 * Get the size of the item from MediaStore cursor.
	 * 
	 * @param cursor:Cursor Cursor of a query to MediaStore.
	 * @return The item size, or -1 on failure/not found.
	 */
	
	public static final long getSize(final Cursor cursor)
	{
		return(MediaColumns.getLongColumn(cursor, MediaColumns.sizeKeys));
	}
	
	
	/**
	 * Check for size column.
	 * 
	 * @param column:MediaStore column name.
	 * @return true if the column is a size column, false otherwise.
	 */
	
	public static final boolean isSize(final String column)
	{
		return(MediaColumns.containsName(column, MediaColumns.sizeKeys));
	}
	
	/**
	 * Get item last modify date from MediaStore cursor.
	 * 
	 * @param cursor:Cursor Cursor of a query to MediaStore.
	 * @return The item last modify date.
	 */
	
	public static final long getDateModified(final Cursor cursor)
	{
		return(MediaColumns.getLongColumn(cursor, MediaColumns.dateKeys));
	}
	
	/**
	 * Check for date column.
	 * 
	 * @param column:MediaStore column name.
	 * @return true if the column is a date column, false otherwise.
	 */
	
	public static final boolean isDateKey(final String column)
	{
		return(MediaColumns.containsName(column, MediaColumns.dateKeys));
	}	
}
