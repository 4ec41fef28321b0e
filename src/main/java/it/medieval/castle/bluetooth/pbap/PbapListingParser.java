package it.medieval.castle.bluetooth.pbap;

import it.medieval.castle.util.CancelToken;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.cache.VfsPath;
import it.medieval.castle.bluetooth.obex.ObexHelper;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * Builds PBAP items from an x-bt/vcard-listing XML body.
 */
final class PbapListingParser
{
	/**
	 * Parse a PBAP vCard listing.
	 * 
	 * @param device PBAP device.
	 * @param parent Listing container.
	 * @param data Listing data.
	 * @param cancelToken Optional parsing cancellation token.
	 * 
	 * @return The list built from the specified data.
	 * 
	 * @throws Exception if an I/O error occurs or XML parsing fails.
	 */
	static final ItemList parseListing(final PbapDevice device, final VfsPath parent, final InputStream data, final CancelToken cancelToken)
	{
		try
		{
			// Obtain a parser
	
			final XmlPullParser parser = ObexHelper.createParser(data);
			
			// Initialize the listing
	
			final ItemList listing = new ItemList();

			// Parse the vCard list from the stream
	
			try
			{
				// Skip everything until we get to the actual listing
		
				parser.nextTag();
				// The first tag must be vcard-listing, otherwise parsing fails with the line
				// number.
				parser.require(XmlPullParser.START_TAG, null, "vcard-listing");
		
				while(parser.nextTag() != XmlPullParser.END_TAG)
				{
					if(CancelToken.isCancelledSafely(cancelToken))
					{
						// Cancellation returns the entries read so far, not null.
						return listing;
					}
					
					// Check if this element is a file entry
					
					if("card".equals(parser.getName()))
					{
						// Scan for the fields we actually need to process the item

						String name = null;
						String handle = null;
						for(int k = 0, count = parser.getAttributeCount(); k < count; k ++)
						{
							final String key = parser.getAttributeName(k);
							if("name".equals(key))
							{
								name = parser.getAttributeValue(k);
							}
							else if("handle".equals(key))
							{
								handle = parser.getAttributeValue(k);
							}
						}
						
						// handle is required. name falls back to the handle, so every entry has a
						// display name.
						if(handle == null)
						{
							throw new Exception("Can't find 'handle' attribute (required).");
						}
						
						if(name == null)
						{
							name = handle;
						}

						listing.add(new PbapFileItem(device, parent, name, handle));
					}
					
					// Moves to the end tag of the current element. A child element with nested
					// tags fails here.
					parser.nextTag();
				}
		
				parser.require(XmlPullParser.END_TAG, null, "vcard-listing");
			}
			catch(final Exception e)
			{
				// Every parse error is rethrown with the parser's current line number, keeping
				// only the cause's message.
				throw new Exception("Can't parse vcard-listing XML data at line " + Integer.toString(parser.getLineNumber()) + ".\n\nReason:\n" + e.getMessage());
			}
			
			return listing;
		}
		catch(final Throwable e)
		{
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Rethrow any throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown)
		throws T
	{
		throw (T) thrown;
	}
}
