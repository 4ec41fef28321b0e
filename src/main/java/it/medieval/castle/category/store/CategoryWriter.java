package it.medieval.castle.category.store;

import android.content.Context;
import android.graphics.Bitmap;

import it.medieval.castle.util.MediaUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

//
// Writer for the MEF category store.
//
public final class CategoryWriter {
	//
	// Innermost write methods.
	//
	
	// A [sizeMarker,data] seqence (size bytes of data) is here rewritten with an updated size.
	// Returns the total length, i.e. (size + 4 bytes of the size marker).
	//
	// No guarding or exception handling is here, the callers should perform cleanup and close
	// the used streams in any case, also on error. In case of an I/O error this method will
	// propagate the exception thrown by the RandomAccessFile component below.
	private static final int writeSizePrefix (RandomAccessFile file, int size) throws IOException {
		// Calculate the point where to actually perform the size write
		// then perform it.
		file.seek(file.getFilePointer() - (size + 4));
		// Precondition: a 4-byte placeholder is followed by exactly size bytes ending at the
		// pointer, so the placeholder sits size + 4 bytes back (14 for size 10).
		file.writeInt(size);
		
		// Re-adjust file pointer position again.
		file.seek(file.getFilePointer() + size);
		// The pointer is back at the end of the data, so writing can continue.
		return (size + 4);
	}
	
	//
	// Write a collection of strings (a collection of null terminated strings, 
	// followed by a 0xFF one-byte marker).
	//
	// No exception handling is performed, the caller must handle
	// IO failures as they happen.
	//
	private static final int writeStringSection (RandomAccessFile file, String[] keywords) throws IOException {
		// netSize counts the bytes after the length placeholder; empty input gives 4 + 1 = 5, a
		// 9-byte section, the reader's minimum.
		int netSize = 4; // 4 bytes of the number of elements
		file.writeInt(0); // will be rewritten later
		
		if ((keywords != null) && (keywords.length > 0)) {
			file.writeInt(keywords.length);

			// Now write out (null-terminated) our keywords.
			for (String keyword: keywords) {
				// Convert to bytes, null and empty keywords
				// are skipped, but a delimiter byte is added anyway.
				if ((keyword != null) && !keyword.isEmpty()) {
					// Encoded with the platform default charset, which the reader also uses to
					// decode.
					byte[] data = keyword.getBytes();
					
					netSize += data.length;
					file.write(data);
				}
				
				// The delimiter is written for every entry, so the byte stream has keywords.length
				// terminators.
				file.write(0);
				netSize += 1;
			}
			
		} else {	// Zero collection.
			file.writeInt(0);
		}
		
		netSize += 1;
		// One byte for the end marker.
		file.write(0xFF);
		
		// For {"ab", "c"}: netSize = 4 + 3 + 2 + 1 = 10, returning 14.
		return (writeSizePrefix(file, netSize));
	}
	
	// Small cleanup helper method
	private static final int unboxOrZero (Integer in) { return ((in == null) ? 0 : in);	}
	
	// Write the given ResourceCache to the category store.
	public static final boolean save (Context appContext, ResourceCache cache) throws IOException {
		boolean ok = false;
		
		if ((appContext != null) && (cache != null)) {			
			// Depth-first flattened tree
			List<Category> indexed = new ArrayList<Category>();		
			// Depth-first order is required, because the reader attaches each category to the last
			// one created one level up. The root itself is not written.
			collectCategories(cache.root, indexed);
			
			// Output file (app-internal storage).
			File fh = new File(appContext.getFilesDir(), "Categories.mef");
			
			// Random access is needed to go back and rewrite the size fields.
			RandomAccessFile file = new RandomAccessFile(fh, "rw");
			
			try {
				// MEF header
				String mefHeader = "MEF\n";
				file.write(mefHeader.getBytes());
				
				// STEP 0 : write the string collection.
				writeStringSection(file, cache.getStrings());
				
				// STEP 1 : write the icons/drawables.
				Bitmap[] bitmaps = cache.getBitmaps();
				// Starts at 4 for the count field; each item adds its bytes plus 4, and the end
				// marker's 4 is added at the rewrite.
				int bitmapSection = 4;
				file.writeInt(0);	// will be rewritten later
				file.writeInt(bitmaps.length);
				
				for (Bitmap bmp: bitmaps) {
					file.writeInt(0);	// will be rewritten later
					// Measured after the placeholder, so the recorded size counts only bitmap
					// bytes.
					long startMark = file.getFilePointer();
					
					// The bitmap is written through a stream sharing the file descriptor.
					FileOutputStream outstream = new FileOutputStream(file.getFD());
					
					try {
						MediaUtils.saveBitmap(bmp, outstream);
						
					} finally {
						// Flushed, not closed: closing it would close the shared descriptor.
						outstream.flush();
					}
					
					// Go back and rewrite size
					bitmapSection += writeSizePrefix(file, (int)(file.getFilePointer() - startMark));					
				}
				
				// End marker
				file.writeInt(0);
				
				// Rewrite icon section size
				writeSizePrefix(file, (bitmapSection + 4));

				// STEP 2 : write all the collected categories, in depth-first order.
				
				int categSection = 4;
				file.writeInt(0);	// will be rewritten later
				file.writeInt(indexed.size());
				
				for (Category elem: indexed) {
					// Item size covers the 16 fixed bytes plus the keyword section, e.g. 16 + 12 =
					// 28 for one keyword "ab".
					file.writeInt(0);	// will be rewritten later					
					// Root-path categories are written as -1 so the reader recreates them with
					// insertChild. Others are written by depth, which findLevel uses to locate the
					// parent.
					file.writeInt(elem.isRoot() ? -1 : elem.depth());
					HotCategory hot = elem.getHot();
					// -1 marks no hot type; no HotCategory code is -1.
					file.writeInt((hot == null) ? -1 : hot.getCode());
					file.writeInt(unboxOrZero(cache.getStringIndex(elem)));
					// A missing index is written as 0.
					file.writeInt(unboxOrZero(cache.getDrawableIndex(elem)));
					
					// Write out hint data ("keywords" or "extension" of the category).
					int extSize = writeStringSection(file, elem.getKeywords()) + (4 * 4);
					
					// Go back and rewrite size
					categSection += writeSizePrefix(file, extSize);
				}
				
				// End marker
				file.writeInt(0);
				
				// Rewrite category section size
				writeSizePrefix(file, (categSection + 4));
				
				//
				// DONE WITH MEF.
				//				
				ok = true;
				
			} finally {
				MediaUtils.closeStream(file);
			}
		}
		
		// False only when appContext or cache is null; I/O errors propagate instead.
		return (ok);
	}
	
	// Method used to cleanup existing MEF store.
	public static final boolean deleteStore(Context appContext) {
		File fh = new File(appContext.getFilesDir(), "Categories.mef");
		// False when the file did not exist or could not be deleted.
		return (fh.delete());
	}
	
	//
	// Collect all the descendants of the given Category, depth-first,
	// into the given list.
	//
	private final static void collectCategories (Category root, List<Category> out) {
		if ((root != null) && root.hasChildren()) {
			// Each child is added, then its own subtree right after it.
			for (Category child: root.getChildren()) {
				// The given root itself is never added, only its descendants, each before its own
				// subtree.
				if (out != null)
					out.add(child);
				
				collectCategories(child, out);
			}
		}
	}
	
	// Length of the "MEF\n" header.
	static final int	HEADER_LENGTH	= 4;				
}
