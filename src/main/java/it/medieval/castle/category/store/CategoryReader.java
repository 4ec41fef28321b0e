package it.medieval.castle.category.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import it.medieval.castle.jni.Hex;
import it.medieval.castle.util.MediaUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

//
// Reader for the MEF category store.
//
final class CategoryReader {	
	
	//
	// Read category section.
	// 
	// The given RandomAccessFile argument must be positioned after the end of the string and
	// icon sections, to synchronize correctly. Data read is added to the given ResourceCache
	// object.
	// 
	// Returns the total number of bytes read.
	//
	private static final int readCategorySection (RandomAccessFile file, int sectionLen, ResourceCache cache) throws IOException {
		// count tracks bytes consumed inside categLen, that is everything after the length field,
		// and must end exactly equal to it.
		int count = 0;
		
		// Too little, the minimum is 12...
		if (sectionLen < 12)
			throw new IOException ("Maximum size of category section is too low (<12): " + Integer.toString(sectionLen));
				
		// We start here, reading the section total size and the number of categories...
		int categLen = file.readInt();
		// The returned size adds the 4-byte length field, which categLen itself does not count.
		int totalLen = (categLen + 4);
		
		// categLen covers at least the item count and the end marker (4 + 4 = 8), and together
		// with its own field it must fit in the bytes left.
		if ((categLen < 8) || (categLen > (sectionLen - 4)))
			throw new IOException ("Category section exceeed min (8) or max size (" + Integer.toString(sectionLen) + "): " + Integer.toString(categLen));
		
		int numCategors = file.readInt();
		
		if (numCategors < 0)
			throw new IOException ("Category section count is negative: " + Integer.toString(numCategors));
		
		// Counts the item count field; the length field is outside categLen.
		count += 4;
		
		// Now read the number of items specified above.
		for (int i = 0; i < numCategors; i++) {					
			count += 4;
			
			// Must stay below categLen so the 4-byte end marker still fits.
			if (count >= categLen)
				throw new IOException("[LEN] Category section size exceed its limit (" + Integer.toString(categLen) + "): " + Integer.toString(count));
			
			// Every single category item has a size.
			int elemLen = file.readInt();
			
			// elemLen spans the 16 fixed bytes plus the keyword string section. It must be
			// strictly below what is left, so the end marker still fits. Its exact value is not
			// matched per item; any mismatch shows up in the final total check.
			if ((elemLen < 21) || (elemLen >= (categLen - count)))
				throw new IOException ("Category section exceeed min (8) or max size (" + Integer.toString(categLen - count) + "): " + Integer.toString(elemLen));
			
			// The four fixed ints: level, hot code, text index and icon index.
			count += 16;
			
			if (count >= categLen)
				throw new IOException("[DAT] Category section size exceed its limit (" + Integer.toString(categLen) + "): " + Integer.toString(count));
			
			//
			// Now read the actual data for this category.
			//
			
			// Level (-1 == root path, otherwise depth level)
			int level = file.readInt();
			
			// Category for this level
			Category c = findLevel(cache.root, level);
			
			// Null means the level is below -1 or deeper than the tree built so far.
			if (c == null)
				throw new IOException("Category section wrong level number: " + Integer.toString(level));
			
			// Hot category (some type hint, -1 for none)
			int hotVal = file.readInt();
			// No HotCategory code is -1, so -1 maps to null, which is what CategoryWriter writes
			// for a category without a hot type.
			HotCategory hot = HotCategory.fromCode(hotVal);
			
			// Any other code without a matching constant fails the load instead of being dropped.
			if ((hot == null) && (hotVal != -1))
				throw new IOException("Category section wrong hot category value: 0x" + Hex.toHex(hotVal));
			
			c.setHot(hot);
			
			// Text index
			int textIndex = file.readInt();
			
			if (!cache.setStringIndex(c, textIndex))
				throw new IOException("Category section wrong text index value: " + Integer.toString(textIndex));
			
			// Icon index
			int iconIndex = file.readInt();
			
			if (!cache.setDrawableIndex(c, iconIndex))
				throw new IOException("Category section wrong icon index value: " + Integer.toString(iconIndex));
			
			//
			// ... and the extension section (string set containing the category keywords)
			//
			try {
				// NOTE: the remaining item size bounds the nested string section, and the
				//       bytes it reads are added to the running count.
				List<String> ext = new ArrayList<String>();			
				// The 16 fixed bytes are already consumed, so the rest of the item bounds the
				// nested string section.
				int toRead = (elemLen - 16);
				int readS = readStringSection(file, toRead, ext);
				
				// readS includes the string section's own length field. For the single keyword
				// "ab" it is 12, so the item totals 4 + 16 + 12 = 32 bytes.
				count += readS;			
				c.addKeywords(ext);
				
			} catch (Throwable th) {
				// Runtime exceptions from the nested read are wrapped too, so the message always
				// carries the category index.
				throw new IOException("Error when loading extension section on category " +
					Integer.toString(i) + ", reason:\n\n" + th.toString());												
			}
		}
		
		// Final end marker.
		count += 4;
		
		// Example: one category with keyword "ab" gives 4 (count) + 4 + 16 + 12 (item) + 4 (end) =
		// 40, the same categLen CategoryWriter writes.
		if (count != categLen)
			throw new IOException ("[END] Category section wrong total size (" + Integer.toString(categLen) + "): " + Integer.toString(count));
		
		int end = file.readInt();
		if (end != 0)
			throw new IOException("Category section terminated incorrectly (0): 0x" + Hex.toHex(end));
		
		return (totalLen);
	}
	
	//
	// Read string section.
	// 
	// The given RandomAccessFile argument must be positioned on the beginning of the section
	// to synchronize correctly. Data read is added to the given List object.
	// 
	// Returns the total number of bytes read.
	//
	private static final int readStringSection (RandomAccessFile file, int sectionLen, List<String> results) throws IOException {
		// The smallest section is 9 bytes: length field, item count and the 0xFF marker.
		if (sectionLen < 9)
			throw new IOException ("Maximum size of string section is too low (<9): " + Integer.toString(sectionLen));
		
		// The size excludes its own field: 4 count bytes, the string bytes and 1 marker byte, so
		// it is at least 5.
		int sectionRead = file.readInt(); // section size (without field)			
		if ((sectionRead < 5) || (sectionRead > (sectionLen - 4)))
			throw new IOException ("String section exceeed min (5) or max size (" + Integer.toString(sectionLen) + "): " + Integer.toString(sectionRead));
		
		// String bytes, i.e. the section without the item count and the end marker.
		long toSkip = (sectionRead - 5);
		
		// Read first field, this is the total items count
		int totItems = file.readInt();
		
		if (totItems < 0)
			throw new IOException ("String section count is negative: " + Integer.toString(totItems));
		
		// If at least a single byte left ...
		if (toSkip > 0) {
			// ... the item count cannot be 0
			if (totItems == 0)
				throw new IOException ("String section item count must be greater than 0: " + Integer.toString(totItems));
			
			// We fetch ALL the string bytes at once.
			// We divide the gathered bytes in tokens, and ensure the number of items found is the
			// same as the one we read at the beginning of this method. These will be string items.
			byte[] buf = new byte[(int)toSkip];
			// A short read is treated as an error, not retried.
			int bytes = file.read(buf);
			
			if (bytes != toSkip)
				throw new IOException ("String section read byte count (" + Integer.toString((int)toSkip) + ") is invalid: " + Integer.toString(bytes));
			
			// Decoded with the platform default charset, as String.getBytes encodes in
			// CategoryWriter.
			String buff = new String(buf);				
			// split drops trailing empty strings, so the terminator after the last item adds no
			// chunk. For example "ab\0c\0" gives two items.
			String[] itemChunks = buff.split("\0");
			
			if (itemChunks.length != totItems)
				throw new IOException ("String section wrong number of strings found (" + Integer.toString(totItems) + "): " + Integer.toString(itemChunks.length));

			// Fill the list with the string items.				
			results.addAll(Arrays.asList(itemChunks));
			
		} else if (totItems != 0)	// Empty section, item count MUST be 0.
			throw new IOException ("String section item count must be 0: " + Integer.toString(totItems));
		
		// One byte to read, the end marker of a string sequence.
		byte end = file.readByte();
		
		if (end != (byte)0xFF)
			throw new IOException("String section terminated incorrectly (0xFF)): 0x" + Hex.toHex(end));
		
		// Adds the 4-byte length field; an empty section reads 5 and returns 9.
		return (sectionRead + 4);
	}
	
	//
	// Read data and parse categories and text caches from persistent storage.
	// This method will return a populated ResourceCache instance, ready to be used.
	//
	// The whole MEF standard files is {Header}[{String Section}][{Bitmap Section}][{Category Section}]
	// If the given Context is null or has no category store, null is returned.
	//
	public static final ResourceCache load (Context appContext) throws IOException {
		// Stays null when there is no context or no store file.
		ResourceCache cache = null;
		
		if (appContext != null) {
			File fh = new File(appContext.getFilesDir(), "Categories.mef");
			
			if (fh.exists()) {
				RandomAccessFile file = new RandomAccessFile(fh, "r");
				
				// Category cache to be filled.					
				cache = new ResourceCache(appContext);
				
				// Sections must be read in file order, because each reader leaves the pointer
				// right after its end marker and the next one starts there.
				try {
					// Check on MEF header.
					int mefHeaderLen = CategoryWriter.HEADER_LENGTH;
					byte mefHeaderBuf[] = new byte[mefHeaderLen];
					int headerRead = file.read(mefHeaderBuf);
					
					if (headerRead != mefHeaderLen)
						throw new IOException ("MEF header length is wrong: " + Integer.toString(headerRead));
					
					String mefHeader = "MEF\n";
					// The 4 header bytes are decoded with the default charset and compared to
					// "MEF\n".
					if (!mefHeader.equals(new String(mefHeaderBuf)))
						throw new IOException ("Invalid MEF header found: 0x" + Hex.toHex(mefHeaderBuf));
					
					// STEP 0 : fill in string collection.
					try {
						// The bound is the number of bytes left in the file, so a length field
						// pointing past the end fails the section.
						readStringSection(file, (int)(file.length() - file.getFilePointer()), cache.strings);
						
					} catch (Throwable th) {
						throw new IOException("Error when loading text section, reason:\n\n" + th.toString());
					}
					
					// STEP 1 : add the icons/drawables.
					try {
						readIconSection(file, (int)(file.length() - file.getFilePointer()), cache.bitmaps);

					} catch (Throwable th) {
						throw new IOException("Error when loading icon section, reason:\n\n" + th.toString());
					}
					
					// STEP 2 : actually parse and fill category trees.
					try {
						readCategorySection(file, (int)(file.length() - file.getFilePointer()), cache);

					} catch (Throwable th) {
						throw new IOException("Error when loading category section, reason:\n\n" + th.toString());
					}
					
				} finally {
					// Closed on both success and failure; on failure the exception propagates and
					// the partly filled cache is never returned.
					MediaUtils.closeStream(file);
				}
				
				// Index the loaded tree.
				cache.root.rebuildIndexes();
				
				// Make sure the root path is valid, if not, make a default one.
				if (cache.root.findByPath(TreePath.createRoot()) == null) {
					// insertChild gives the new child the special root path [Integer.MAX_VALUE].
					cache.root.insertChild();
					// Rebuilt again so the inserted child becomes findable by path.
					cache.root.rebuildIndexes();
				}
			}
		}
		
		return (cache);
	}
	
	//
	// Returns the category to fill for the given level below the given tree root:
	// -1 adds a child with the special root path, 0 is the given root itself, and
	// a higher level adds a new child to the last category at the level above.
	// Returns null if level is out of bounds.
	//
	private static final Category findLevel (Category root, int level) {
		if ((root == null) || (level < -1))
			return (null);
		else if (level == -1)
			return (root.insertChild());
		else if (level == 0)
			return (root);
		
		// Navigate below root.
		Category next = root;
		
		// Navigate downwards to find given level.
		for (int i = 0; i < (level - 1); i++) {
			// Walks level - 1 steps down through last children; level 2, for instance, adds a
			// child to root's last child. This is only correct if each subtree directly follows
			// its parent, the order collectCategories writes.
			next = next.lastChild();
			
			if (next == null)
				return (null);
		}
		
		// Level 1 skips the loop and adds a direct child of root.
		return (next.addChild());
	}	
	
	//
	// Read icons section.
	// 
	// The given RandomAccessFile argument must be positioned on the beginning of the section
	// to synchronize correctly. Data read is added to the given List object.
	// 
	// Returns the total number of bytes read.
	//
	private static final int readIconSection (RandomAccessFile file, int sectionLen, List<Bitmap> results) throws IOException {
		int count = 0;
		
		// Too little, the minimum is 12...
		if (sectionLen < 12)
			throw new IOException ("Maximum size of icon section is too low (<12): " + Integer.toString(sectionLen));
				
		// We start here, reading the section total size and the number of bitmaps...
		int iconLen = file.readInt();
		// Includes the 4-byte length field, which iconLen does not count.
		int totalLen = (iconLen + 4);
		
		// iconLen covers at least the count and the end marker, and must fit in the bytes left.
		if ((iconLen < 8) || (iconLen > (sectionLen - 4)))
			throw new IOException ("Icon section exceeed min (8) or max size (" + Integer.toString(sectionLen) + "): " + Integer.toString(iconLen));
		
		int numBitmaps = file.readInt();
		
		if (numBitmaps < 0)
			throw new IOException ("Icon section count is negative: " + Integer.toString(numBitmaps));
		
		count += 4;

		// Now read the number of items specified above.
		for (int i = 0; i < numBitmaps; i++) {					
			count += 4;
			
			if (count >= iconLen)
				throw new IOException("[LEN] Icon section wrong total size (" + Integer.toString(iconLen) + "): " + Integer.toString(count));
			
			// Every single bitmap item has a size, used to skip over its data.
			int imgLen = file.readInt();
			
			if (imgLen < 0)
				throw new IOException ("Icon section bitmap size is negative: " + Integer.toString(imgLen));
			
			// A zero-size item uses only its length field and adds no bitmap, so results can hold
			// fewer entries than numBitmaps.
			if (imgLen != 0) {
				count += imgLen;
				
				// Must leave room for the end marker.
				if (count >= iconLen)
					throw new IOException("[BMP] Icon section wrong total size (" + Integer.toString(iconLen) + "): " + Integer.toString(count));			
				
				// Stream sharing the file descriptor, only used by the following Bitmap decoder.
				FileInputStream in = new FileInputStream (file.getFD());
				
				try {
					// Remember the position, as the decoder may read ahead
					// on the shared file descriptor.
					long fileSeek = file.getFilePointer();				
					
					// Decoding starts at the file descriptor's current position, the first byte of
					// this bitmap.
					Bitmap bmp = BitmapFactory.decodeStream(in);
					
					// Nothing has been added for this item yet when decoding fails.
					if (bmp == null)
						throw new IOException ("Icon section cannot decode bitmap data.");
					
					// Skip over
					file.seek(fileSeek + imgLen);
					results.add(bmp);
				
				} finally {
					// Not closed: closing it would close the shared descriptor.
				}
			}
		}
		
		// End marker, paranoia check.
		count += 4;		
		// Example: bitmaps of 100 and 50 bytes give 4 + (4 + 100) + (4 + 50) + 4 = 166.
		if (count != iconLen)
			throw new IOException ("[END] Icon section wrong total size (" + Integer.toString(iconLen) + "): " + Integer.toString(count));

		// The end marker must be 0.			
		int end = file.readInt();
		if (end != 0)
			throw new IOException("Icon section terminated incorrectly (0): 0x" + Hex.toHex(end));	

		return (totalLen);
	}	
}
