package it.medieval.castle.gui.worker;

import android.content.AsyncTaskLoader;
import android.content.Context;

import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.util.MediaUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Background loader that builds a new name for each item of the listing and puts it into the
 * shared mapping, keyed by item. It returns null on success, or the Throwable that stopped it,
 * leaving the entries already written in the mapping.
 */
final class FileRenameLoader extends AsyncTaskLoader
{
	// Builds the new names for the source file list.
	private final Throwable renameFiles( )
	{
		final DateFormat df, tf, ff;
		StringBuffer name;
		final Date fileDate;
		final Matcher matcher;
		final Iterator i;
		FileItem item;
		final Calendar calendar;
		String token;
		final String nFmt, padding;
		String value, ext;
		char caseFilter, tokenType;
		int start, end, lastEnd, startAt, count, nCounter;

		try
		{
			// Initializes the variables for date formatting.
			df = DateFormat.getDateInstance( DateFormat.SHORT );
			tf = DateFormat.getTimeInstance( DateFormat.MEDIUM );
			ff = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.MEDIUM );

			// Initializes the variables for name formatting
			count = this.listing.size( );
			startAt = 1;

			// The zero padding for %P is as wide as the digit count of the total. With 125 items,
			// log10 gives 2.09, so the format is "%03d" and index 7 becomes "007".
			padding = "%0" + Integer.toString( (int) Math.log10( count ) + 1 ) + "d";
			nFmt = Integer.toString( count );

			// Temporary storage for dates.
			calendar = Calendar.getInstance( );
			fileDate = new Date( );

			// Fetches the tokenizer mask and binds the regex.
			matcher = Pattern.compile( "%[clui]?[apPneEbBFftdmy]" ).matcher( this.mask );

			for ( i = this.listing.iterator( ); i.hasNext( ); )
			{
				// Null entries are skipped and do not take an index number.
				if ( ( item = (FileItem) i.next( ) ) != null )
				{
					// Starting position for string building.
					lastEnd = 0;
					nCounter = startAt;

					// Each item rescans the mask from its start.
					matcher.reset( );

					// Allocates a new buffer for this item.
					name = new StringBuffer( );

					// Scans the mask for all tokens.
					while ( matcher.find( ) )
					{
						// Gets start and end of token position.
						token = matcher.group( );
						start = matcher.start( );
						end = matcher.end( );

						// Checks if there's static text before the token.
						if ( start > lastEnd )
							name.append( this.mask.substring( lastEnd, start ) );

						value = null;

						// Handles the token.
						if ( ( token != null ) && !token.isEmpty( ) && ( token.charAt( 0 ) == '%' ) )
						{
							// Only a three-character token carries a case letter; "%n" has none.
							caseFilter = ( token.length( ) == 3 ? token.charAt( 1 ) : '\0' );
							tokenType = token.charAt( token.length( ) - 1 );

							switch ( tokenType )
							{
								// Total amount of files.
								case 'a':
									value = nFmt;
									break;

								// Index, unpadded.
								case 'p':
									value = Integer.toString( nCounter );
									break;

								// Index, padded with zeros at the left.
								case 'P':
									value = String.format( padding, nCounter );
									break;

								// Old file name.
								case 'n':
									value = item.formatName( Boolean.FALSE, false );
									break;

								// Old extension, if any.
								case 'e':
								case 'E':
									ext = item.getExtension( );

									if ( ( ext != null ) && !ext.isEmpty( ) )
										value = ( tokenType == 'e' ? Character.toString( '.' ) : "" ) + ext;

									break;

								// Size in bytes.
								case 'b':
									value = Long.toString( item.getContentLength( ) );
									break;

								// Human-readable size.
								case 'B':
									value = MediaUtils.formatHumanSize( item.getContentLength( ) );
									break;

								// File modification date and time.
								case 'F':
									fileDate.setTime( item.getContentDate( ) );
									value = ff.format( fileDate );
									break;

								// File modification date.
								case 'f':
									fileDate.setTime( item.getContentDate( ) );
									value = df.format( fileDate );
									break;

								// File modification time.
								case 't':
									fileDate.setTime( item.getContentDate( ) );
									value = tf.format( fileDate );
									break;

								// File modification date, day of month.
								case 'd':
									calendar.setTimeInMillis( item.getContentDate( ) );
									value = String.format( "%02d", calendar.get( Calendar.DAY_OF_MONTH ) );
									break;

								// File modification date, month.
								case 'm':
									calendar.setTimeInMillis( item.getContentDate( ) );
									// Calendar.MONTH is zero based, so January comes out as "01".
									value = String.format( "%02d", calendar.get( Calendar.MONTH ) + 1 );
									break;

								// File modification date, year.
								case 'y':
									calendar.setTimeInMillis( item.getContentDate( ) );
									value = String.format( "%d", calendar.get( Calendar.YEAR ) );
									break;
							}

							// A null or empty value still moves lastEnd past the token, so the
							// token is simply dropped from the name.
							if ( ( value != null ) && !value.isEmpty( ) )
							{
								switch ( caseFilter )
								{
									case 'u':
										value = value.toUpperCase( );
										break;

									case 'l':
										value = value.toLowerCase( );
										break;

									case 'c':
										value = MediaUtils.capitalizeWords( value );
										break;

									case 'i':
										value = MediaUtils.swapCase( value );
										break;
								}

								name.append( value );
								lastEnd = end;
							}
							else
							{
								lastEnd = end;
							}
						}
						else
						{
							name.append( token );
							lastEnd = end;
						}
					}

					// Checks if there's more static text after the last token.
					if ( this.mask.length( ) > lastEnd )
						name.append( this.mask.substring( lastEnd, this.mask.length( ) ) );

					// Stores the new name for the item.
					this.mapping.put( item, name.toString( ) );
					// Indexes run 1, 2, 3 over the non-null items in listing order.
					startAt = nCounter + 1;
				}
			}
		}
		catch ( Throwable t )
		{
			return t;
		}

		return null;
	}

	// Returns the mask for the task.
	public final String getMask( )
	{
		return this.mask;
	}

	// -------------------------------------------------------------------------
	// Interface Loader
	// -------------------------------------------------------------------------

	// @see AsyncTaskLoader.loadInBackground( )
	@Override
	public final Object loadInBackground( )
	{
		return renameFiles( );
	}

	// -------------------------------------------------------------------------
	// FileRenameLoader
	// -------------------------------------------------------------------------

	public FileRenameLoader( final Context context, final String mask, final ItemList listing, final HashMap mapping )
	{
		super( context );
		this.mask = mask;
		this.listing = listing;
		this.mapping = mapping;
	}

	// ----> PRIVATE DATA <----
	private final String mask;
	private final ItemList listing;
	private final HashMap mapping;
}
