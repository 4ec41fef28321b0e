/*
 * Holds one category tree, the label and icon shown for each node, and a process-wide instance.
 * Each node maps, through two maps keyed by node, to a signed index. A negative value picks a
 * built-in resource id from the fixed arrays, a positive one picks an entry the cache added to its
 * strings or bitmaps vectors, and zero means none. init loads a saved tree or falls back to
 * FileTypes.build. The add, set and get methods fill and read the maps, moveItem reorders siblings
 * while keeping their entries, and reindex drops unused added entries and renumbers the rest.
 */
package it.medieval.castle.category.store;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import java.io.IOException;
import java.nio.IntBuffer;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public final class ResourceCache {
	
	/**
	 * Resource ids for built-in labels, read by getString at position -index-1; its 39 entries
	 * match the 39 nodes that FileTypes numbers.
	 */
	private static final int [] stringResIds  = {
		2131296444, 2131296445, 2131296446, 2131296447, 2131296448, 2131296449,
		2131296450, 2131296451, 2131296452, 2131296453, 2131296454, 2131296455,
		2131296456, 2131296457, 2131296458, 2131296459, 2131296460, 2131296461,
		2131296462, 2131296463, 2131296464, 2131296465, 2131296466, 2131296467,
		2131296468, 2131296469, 2131296470, 2131296471, 2131296472, 2131296473,
		2131296474, 2131296475, 2131296476, 2131296477, 2131296478, 2131296479,
		2131296480, 2131296481, 2131296482
	};
	
	/**
	 * Resource ids for built-in icons, indexed like stringResIds and of the same length, so one
	 * negative index serves both arrays.
	 */
	private static final int [] drawableResIds = {
		2130837616, 2130837618, 2130837617, 2130837614, 2130837641, 2130837631,
		2130837632, 2130837635, 2130837634, 2130837633, 2130837636, 2130837638,
		2130837637, 2130837639, 2130837606, 2130837612, 2130837613, 2130837611,
		2130837609, 2130837607, 2130837608, 2130837610, 2130837624, 2130837626,
		2130837627, 2130837629, 2130837628, 2130837625, 2130837630, 2130837615,
		2130837615, 2130837615, 2130837615, 2130837619, 2130837622, 2130837623,
		2130837620, 2130837621, 2130837640
	};
	
	/**
	 * Read and written only under the class lock, since reset, init, isInitialized and getInstance
	 * are all static synchronized.
	 */
	private static ResourceCache instance = null;
	private final Resources resources;
	
	/**
	 * Items added at runtime; a positive map value n refers to element n-1, and each vector is
	 * also the lock that addString or addBitmap synchronizes on.
	 */
	protected final Vector strings, bitmaps;
	public final Category root;
	
	/**
	 * Keyed by node and valued by the signed Integer described above; a missing key means no label
	 * or icon.
	 */
	private final Map typeStringIds, typeBitmapIds;
	
	/**
	 * Combines, using 31 as multiplier, the tree hash, both maps and the strings vector, then
	 * folds in the pixels of each bitmap in order; a null cache gives 0, and a null bitmap adds 0
	 * at its step.
	 */
	public static final int contentHash(final ResourceCache cache) {
		int result = 0;
		if (cache != null) {
			result =
			  31 * (31 * (31 * (31 + Category.contentHash(cache.root)) +
			    (cache.typeStringIds == null ? 0 : cache.typeStringIds.hashCode())) +
			    (cache.typeBitmapIds == null ? 0 : cache.typeBitmapIds.hashCode())) +
			    (cache.strings == null ? 0 : cache.strings.hashCode());
			for (final Iterator it = cache.bitmaps.iterator(); it.hasNext();) {
				final Bitmap bitmap = (Bitmap) it.next();
				int hashCode = 0;
				if (bitmap != null) {
					final int nbytes;
					// getAllocationByteCount exists only from API 19, so older devices use
					// getByteCount instead.
					if (Build.VERSION.SDK_INT < 19) {
						nbytes = bitmap.getByteCount();
					}
					else {
						nbytes = bitmap.getAllocationByteCount();
					}
					// Rounds the byte count up to whole ints: 10 bytes gives 2 + 1 = 3 ints, while
					// 8 bytes gives exactly 2.
					final int nints = ((nbytes >> 2) + ((nbytes & 0x03) != 0 ? 1 : 0));
					final IntBuffer intBuf = IntBuffer.allocate(nints);
					bitmap.copyPixelsToBuffer(intBuf);
					// copyPixelsToBuffer advances the buffer's position, and a buffer's hash
					// covers only its remaining elements, so rewinding makes every copied pixel
					// count.
					hashCode = intBuf.rewind().hashCode();
				}
				result = (31 * result) + hashCode;
			}
		}
		return result;
	}
	
	public static final synchronized void reset() {
		instance = null;
	}
	
	/**
	 * Loads only on the first call; later calls keep the existing instance until reset clears it.
	 */
	public static final synchronized void init(final Context context) {
		if (instance == null) {
			instance = loadOrDefault(context);
		}
	}
	
	/**
	 * Drops added items that no map value refers to and renumbers the values that pointed past a
	 * dropped item. Example: objectIds [a, b, c] with values {x: 1, y: 3}: b is dropped, leaving
	 * [a, c]; y finds c in the copy, now at position 1, so y becomes 2 while x keeps 1. Negative
	 * values are skipped because they name resources.
	 */
	private static final void compactIndices(final Map typeIds, final Vector objectIds) {
		
		// The copy keeps the old positions, so the second pass can turn each old value back into
		// its item.
		final Vector cloneIds = (Vector) objectIds.clone();
		
		int max = 0;
		for (final Iterator i = objectIds.iterator(); i.hasNext();) {
			i.next();
			// max counts every element, removed or not, so needle is always the element's original
			// 1-based position.
			final Integer needle = Integer.valueOf(++max);
			if (typeIds.containsValue(needle) == false) {
				i.remove();
			}
		}
		
		for (final Iterator i = typeIds.entrySet().iterator(); i.hasNext();) {
			final Map.Entry entry = (Map.Entry) i.next();
			final Integer value = (Integer) entry.getValue();
			if (value != null) {
				final int idx = (value.intValue() - 1);
				if (idx >= 0) {
					Object needle = null;
					if (idx >= 0 && idx < cloneIds.size()) {
						needle = cloneIds.elementAt(idx);
					}
					if (needle != null) {
						final int pos = objectIds.indexOf(needle);
						// Values whose item kept its position are left unchanged.
						if (pos != -1 && pos != idx) {
							typeIds.put(entry.getKey(), Integer.valueOf(pos + 1));
						}
					}
				}
			}
		}
		
		cloneIds.clear();
	}
	
	public static final ResourceCache createDefault(final Context context) {
		return (FileTypes.build(context));
	}
	
	public static final synchronized boolean isInitialized() {
		return (instance != null);
	}
	
	public static final synchronized ResourceCache getInstance() {
		return (instance);
	}
	
	public static final ResourceCache load(final Context context) throws IOException {
		return (CategoryReader.load(context));
	}
	
	/**
	 * Any Throwable from load, not only IOException, is swallowed, and a failed or null load falls
	 * back to the built-in tree.
	 */
	private static ResourceCache loadOrDefault(final Context context) {
		ResourceCache cache = null;
		try {
			cache = load(context);
		}
		catch (final Throwable ignored) {}
		if (cache == null) {
			cache = createDefault(context);
		}
		return (cache);
	}
	
	/**
	 * Hands out a copy, so callers cannot change the arrays that negative indices resolve against.
	 */
	public static final int [] getStringResIds() {
		return ((int []) stringResIds.clone());
	}
	
	public static final int [] getDrawableResIds() {
		return ((int []) drawableResIds.clone());
	}
	
	/**
	 * If an equal bitmap (by sameAs) is already stored, returns its 1-based position instead of
	 * adding a duplicate. A new bitmap gets the new size as its index, and null gives 0, the value
	 * setDrawableIndex treats as none.
	 */
	public final int addBitmap(final Bitmap value) {
		int ret = 0;
		if (value != null) {
			synchronized (bitmaps) {
				Bitmap other;
				for (int i = 0; i < bitmaps.size(); i++) {
					other =  (Bitmap) bitmaps.get(i);
					if (value.sameAs(other)) {
						return (i + 1);
					}
				}
				bitmaps.add(value);
				ret = bitmaps.size();
			}
		}
		return (ret);
	}
	
	/**
	 * Works like addBitmap but compares with equals: adding "a" to ["a", "b"] returns 1 and leaves
	 * the vector unchanged.
	 */
	public final int addString(final String s) {
		int ret = 0;
		if (s != null) {
			synchronized (strings) {
				final int idx = strings.indexOf(s);
				if (idx != -1) {
					ret = (idx + 1);
				}
				else {
					strings.add(s);
					ret = strings.size();
				}
			}
		}
		return (ret);
	}
	
	/**
	 * The sign picks the source: -3 reads stringResIds[2] through resources, while 3 reads
	 * strings[2]. An absent or out-of-range index gives null.
	 */
	public final String getString(final TreePath path) {
		
		final Integer idxObj = getStringIndex(path);
		if (idxObj != null) {
			
			final int idx = idxObj.intValue();
			final int pos = (Math.abs(idx) - 1);
			
			if (pos >= 0) {
				if (idx < 0) {
					if (pos < stringResIds.length) {
						return (resources.getString(stringResIds[pos]));
					}
				}
				else {
					if (pos < strings.size()) {
						return ((String) strings.get(pos));
					}
				}
			}
		}
		
		return (null);
	}
	
	/**
	 * Swaps cat with its previous sibling (up) or next sibling. The last path component of both
	 * nodes changes, so their map entries and those of all their descendants are taken out first
	 * and put back afterwards, filed under the renumbered nodes. Returns false when cat is null,
	 * its parent is not found, it is the only child, or it is first and moving up or last and
	 * moving down.
	 */
	public final boolean moveItem(final Category cat, final boolean up) {
		
		boolean retVal = false;
		if (cat != null) {
			
			final Category parent = root.findByPath(cat.parent());
			
			if (parent != null && parent.children.size() >= 2) {
				
				final Vector cats = parent.children;
				final int i = cats.indexOf(cat);
				
				if (i != -1 && (i != 0 || up == false) &&
				    (i != cats.size() - 1 || up != false)) {
					
					final int j = (i + ((up == false) ? 1 : -1));
					
					if (j >= 0 && j < cats.size() && cat == cats.elementAt(i)) {
						
						final Category oldCat = (Category) cats.remove(i);
						final Integer memOldStringIndex = (Integer) typeStringIds.remove(oldCat);
						final Integer memOldDrawableIndex = (Integer) typeBitmapIds.remove(oldCat);
						
						// After the removal, the previous sibling sits at i-1 and the next one has
						// shifted into i. Example: children [A, B, C] with B moving up: i = 1, j =
						// 0, B is removed, otherCat is A, and add(0, B) gives [B, A, C].
						final Category otherCat = (Category) cats.elementAt(i - ((up != false) ? 1 : 0));
						final Integer memOtherStringIndex = (Integer) typeStringIds.remove(otherCat);
						final Integer memOtherDrawableIndex = (Integer) typeBitmapIds.remove(otherCat);
						// The descendants of both take the new index too, so theirs go out as well.
						final Map movedStringIds = new IdentityHashMap(), movedBitmapIds = new IdentityHashMap();
						takeDescendants(oldCat, movedStringIds, movedBitmapIds);
						takeDescendants(otherCat, movedStringIds, movedBitmapIds);
						
						// Update the numbering of the items in the category of which we are
						// swapping elements, inside this category's parent.
						
						if (up) {
							if (oldCat.isRoot() == false) {
								oldCat.decrementLast();
							}
							if (otherCat.isRoot() == false) {
								otherCat.incrementLast();
							}
						}
						else {
							if (oldCat.isRoot() == false) {
								oldCat.incrementLast();
							}
							if (otherCat.isRoot() == false) {
								otherCat.decrementLast();
							}
						}
						
						// Runs after the last components have changed, so descendants take the new
						// value at their ancestor's level before their entries are put back.
						followAncestor(oldCat, oldCat);
						followAncestor(otherCat, otherCat);
						typeStringIds.putAll(movedStringIds);
						typeBitmapIds.putAll(movedBitmapIds);
						
						// Restore string and drawable mapped item indices,
						// after updating the numbering of the items.
						
						if (memOldStringIndex != null) {
							typeStringIds.put(oldCat, memOldStringIndex);
						}
						if (memOldDrawableIndex != null) {
							typeBitmapIds.put(oldCat, memOldDrawableIndex);
						}
						if (memOtherStringIndex != null) {
							typeStringIds.put(otherCat, memOtherStringIndex);
						}
						if (memOtherDrawableIndex != null) {
							typeBitmapIds.put(otherCat, memOtherDrawableIndex);
						}
						
						// j is the target in the original order, and because cat was removed first
						// it lands on the correct side of otherCat either way: moving down from i,
						// the neighbour has shifted to i, and j = i + 1 places cat after it.
						cats.add(j, oldCat);
						// Runs once the list is final, so the tree's indexes match the new order.
						root.rebuildIndexes();
						retVal = true;
					}
				}
			}
		}
		
		return (retVal);
	}
	
	/**
	 * Takes the label and icon indices of every descendant of cat out of the maps, keyed by the
	 * descendant itself, while its path changes.
	 */
	private final void takeDescendants(final Category cat, final Map strings, final Map bitmaps) {
		for (final Category child : cat.children) {
			final Object s = typeStringIds.remove(child), b = typeBitmapIds.remove(child);
			if (s != null) strings.put(child, s);
			if (b != null) bitmaps.put(child, b);
			takeDescendants(child, strings, bitmaps);
		}
	}
	
	/**
	 * Gives every descendant of cat the index that top has at top's own level.
	 */
	private static final void followAncestor(final Category top, final Category cat) {
		for (final Category child : cat.children) {
			child.copyLevel(top, top.depth() - 1);
			followAncestor(top, child);
		}
	}
	
	/**
	 * An index of 0 removes any label. An index beyond its source returns false and leaves the old
	 * value in place: with 39 built-in ids, -39 is stored and -40 is refused.
	 */
	public final boolean setStringIndex(final TreePath path, int index) {
		
		boolean result = true;
		
		if (index != 0) {
			
			final int idx = (Math.abs(index) - 1);
			
			if ((index > 0 && idx < strings.size()) ||
			    (index < 0 && idx < stringResIds.length)) {
				typeStringIds.put(path, Integer.valueOf(index));
			}
			else {
				result = false;
			}
		}
		else {
			typeStringIds.remove(path);
		}
		
		return (result);
	}
	
	/**
	 * Tests the path against the node in this tree that carries hotType.
	 */
	public final boolean matchesHotType(
		final TreePath p, final HotCategory hotType) {
		return (TreePath.containsPath(p, root.findByHot(hotType)));
	}
	
	/**
	 * Returns true at the first hot type whose node p contains; a null p or a null or empty set
	 * gives false.
	 */
	public final boolean matchesAnyHotType(
		final TreePath p, final EnumSet hotTypes) {
		
		if (p != null && hotTypes != null && hotTypes.isEmpty() == false) {
			
			HotCategory hotCategory;
			Category category;
			
			for (final Iterator i = hotTypes.iterator(); i.hasNext();) {
				
				hotCategory = (HotCategory) i.next();
				category = root.findByHot(hotCategory);
				
				if (p.contains(category)) {
					return (true);
				}
			}
		}
		
		return (false);
	}
	
	/**
	 * Uses the same sign rule as getString; a positive index wraps the stored bitmap in a new
	 * BitmapDrawable on each call.
	 */
	public final Drawable getDrawable(final TreePath path) {
		
		final Integer idxObj = getDrawableIndex(path);
		
		if (idxObj != null) {
			
			final int idx = idxObj.intValue();
			final int pos = (Math.abs(idx) - 1);
			
			if (pos >= 0) {
				
				if (idx < 0) {
					if (pos < drawableResIds.length) {
						return (resources.getDrawable(drawableResIds[pos]));
					}
				}
				else {
					if (pos < bitmaps.size()) {
						return (new BitmapDrawable(resources, (Bitmap) bitmaps.get(pos)));
					}
				}
			}
		}
		
		return (null);
	}
	
	/**
	 * Mirrors setStringIndex, checking against bitmaps and drawableResIds.
	 */
	public final boolean setDrawableIndex(final TreePath path, int index) {
		
		boolean result = true;
		
		if (index != 0) {
			
			final int idx = (Math.abs(index) - 1);
			
			if ((index > 0 && idx < bitmaps.size()) ||
			    (index < 0 && idx < drawableResIds.length)) {
				typeBitmapIds.put(path, Integer.valueOf(index));
			}
			else {
				result = false;
			}
		}
		else {
			typeBitmapIds.remove(path);
		}
		
		return (result);
	}
	
	public final Integer getStringIndex(final TreePath path) {
		return ((Integer) typeStringIds.get(path));
	}
	
	public final Integer getDrawableIndex(final TreePath path) {
		return ((Integer) typeBitmapIds.get(path));
	}
	
	/**
	 * Takes a snapshot in index order, so element k matches positive index k + 1.
	 */
	public final String [] getStrings() {
		return ((String []) strings.toArray(new String [0]));
	}
	
	public final Bitmap [] getBitmaps() {
		return ((Bitmap []) bitmaps.toArray(new Bitmap [0]));
	}
	
	/**
	 * Compacts labels and icons separately; positive values that callers hold may change as a
	 * result.
	 */
	public final void reindex() {
		compactIndices(typeStringIds, strings);
		compactIndices(typeBitmapIds, bitmaps);
	}
	
	/**
	 * Package-private: starts with an empty root path and empty vectors and maps, and keeps the
	 * context's resources for resolving negative indices.
	 */
	ResourceCache(final Context ctx) {
		
		resources    = ctx.getResources();
		
		strings      = new Vector();
		bitmaps      = new Vector();
		
		root         = new Category(new TreePath());
		
		typeStringIds    = new HashMap();
		typeBitmapIds    = new HashMap();
	}
}
