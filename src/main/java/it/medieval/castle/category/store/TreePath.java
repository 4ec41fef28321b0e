package it.medieval.castle.category.store;

import java.util.Arrays;

//
// Tree-path class, representing a path in a tree as a sequence of integer indexes.
//
// This class can be directly used as map key or something equivalent.
//
public class TreePath implements Comparable {
	//
	// Path indexes, never null.
	//
	private final int[] path;	
	
	// Returns the special root path: a single level set to Integer.MAX_VALUE.
	public final static TreePath createRoot () {
		// The byte argument only selects the private constructor; the result is
		// [Integer.MAX_VALUE].
		return (new TreePath((byte) 0));
	}
	
	// Empty tree path.
	TreePath () {
		this.path = new int[0];
	}
	
	// Special case, builds the root path.
	private TreePath (byte nextOrdinal) {
		this(null, Integer.MAX_VALUE);
	}
	
	//
	// Copy constructor, a null argument gives an empty path.
	//
	TreePath (TreePath parent) {		
		this.path = (parent != null) ? parent.path.clone() : (new int[0]);
	}
	
	//
	// Builds the path of the given child index below the given parent.
	//
	// Passing no "parent" argument gives a single-level path.
	//
	TreePath (TreePath parent, int childIndex) {
		// Makes a copy of the original TreePath's array
		if (parent != null) {
			int[] next = new int[parent.path.length + 1];
			
			for (int i = 0; i < parent.path.length; i++) {
				next[i] = parent.path[i];
			}
			
			// Set the final element to be a valid index of an item belonging
			// to parent level.
			next[parent.path.length] = (childIndex);
			this.path = next;
			
		} else {
			// Without a parent the path is [childIndex]; createRoot relies on this.
			this.path = new int[] {childIndex};
		}		
	}
	
	//
	// Constructor meant to be used to create a copy of the given path.
	// Used with null arguments falls into the initialize-empty-array processor.
	//
	private TreePath (int[] path) {
		this.path = (path != null) ? path.clone() : (new int[0]);
	}
	
	//
	// Null-safe short-hand for parent.contains(child).
	//
	public final static boolean containsPath (TreePath parent, TreePath child) {
		return ((parent != null) && parent.contains(child));
	}
	
	//
	// Parse given String, if non-null, into a TreePath instance,
	// provided means to turn the TreePath.toString() manifestation
	// into a real TreePath object.
	//
	// In case of any runtime exception underlying, null is returned.
	// Empty form is still valid and meaningful ([])
	//
	public final static TreePath parse (String source) {
		TreePath ret = null;
		
		if (source != null) {
			if (source.equals("[]"))
				ret = new TreePath();
			else {
				int len = source.length();
				
				// Needs at least one character between the brackets; "[]" was handled above.
				if ((len > 2) && (source.charAt(0) == '[') &&
					(source.charAt(len - 1) == ']')) {
					
					// Try and do it
					try {
						// Cut and fill items of the integer path
						String[] items = source.substring(1, len - 1)
							.split(",");
						
						int[] buffer = new int[items.length];
						
						int i = 0;
						// Items are trimmed, so toString's "[0, 1]" parses back to the same path.
						for (String item: items)
							buffer[i++] = Integer.parseInt(item.trim());
						
						// Fill in tree path
						ret = new TreePath(buffer);
						
					} catch (Throwable th) {
						// NOP, just survive to return null
					}
				}
			}
		}
		
		// Malformed input such as "[a]" or "[ ]" gives null.
		return (ret);
	}
	
	//
	// Instance checks.
	//
	
	//
	// Indicates if the given TreePath instance is a prefix of (or equal to)
	// the current object TreePath.
	//
	// If the argument is null, this method returns always false.
	//
	// This method is NOT SYMMETRIC.
	//
	public final boolean contains (TreePath that) {
		boolean ret = false;
		
		// A longer argument can never be a prefix; an empty argument is a prefix of every path.
		if ((that != null) && (that.path.length <= this.path.length)) {
			int i	= 0;
			ret		= true;
			
			for (i = 0; i < that.path.length; i++) {
				if (that.path[i] != this.path[i]) {
					ret = false;
					break;
				}
			}
		}
		
		return (ret);
	}
	
	//
	// Lexicographic comparison of the paths, a shorter path sorts before
	// a longer one having it as prefix.
	//
	public int compareTo (Object that) {
		TreePath other = (TreePath)that;
		
		if (other == null)
			return (1);
		else {
			int[] lhs 	= this.path;
			int[] rhs 	= other.path;
			int	lqb		= lhs.length;
			int rqb		= rhs.length;
			int stp		= Math.min(lqb, rqb);
			
			if (stp != 0) {
				int	i = 0;
				
				for (; (i < stp) && (lhs[i] == rhs[i]); i++);
				
				// First differing element decides.
				if (i < stp)
					return (lhs[i] - rhs[i]);
			}
			
			// Common prefix, the length decides.
			return (lqb - rqb);
		}
	}
	
	//
	// Returns whether the given object is a TreePath having the same path, 
	// or a String equal to the textual form of this path.
	//
	// If the given Object argument is null, this method
	// returns always false.
	//
	public final boolean equals(Object that) {
		boolean ret = false;
		
		if (that == this)
			ret = true;
		else if (that != null)
		{
			// String form
			if (that instanceof String)
				ret = that.equals(toString());
			
			// Other TreePath
			else if (that instanceof TreePath)
				ret = Arrays.equals(this.path, ((TreePath)that).path);
		}
		
		return (ret);
	}
	
	//
	// HashCode is calculated over the path content.
	//
	public final int hashCode () {
		return (Arrays.hashCode(this.path));
	}
	
	// Indicates if this is the special root path.
	public final boolean isRoot () {
		// True for any path equal to [Integer.MAX_VALUE], wherever it sits in the tree.
		return (equals(TreePath.createRoot()));
	}
	
	// This method returns whether the current object has
	// at least one level.
	public final boolean hasParent () {
		// Also true for a single-level path, whose parent is the empty path.
		return (this.path.length > 0);
	}
	
	//
	// Returns the path one level above the current one, or null
	// if the current path is empty.
	//
	public final TreePath parent () {
		TreePath parent = null;
		
		// Construct a duplicate path array...
		if (hasParent()) {
			int[] dub = new int[this.path.length - 1];
			
			for (int i = 0; i < dub.length; i++)
				dub[i] = this.path[i];
			
			// Fill a new TreePath with the path array above
			// (the path returned to the caller is a new one)
			parent = new TreePath(dub);
		}
		
		return (parent);
	}
	
	// Return the current depth level (i.e. the number of members of the TreePath).
	public final int depth () {
		return (this.path.length);
	}
	
	// Return a path array containing all levels above (and including) the current one,
	// ordered from the shortest path to this instance (the last element).
	public final TreePath[] prefixes () {
		int i = 0;
		TreePath elem = this;
		TreePath[] out = new TreePath[this.depth()];
				
		// Filled from the end by walking parents, e.g. [0, 1] gives {[0], [0, 1]}. The empty path
		// is not included.
		for (i = out.length; --i >= 0;) {			
			out[i] = elem;
			elem = elem.parent();
		}
		
		return (out);
	}
	
	//
	// Returns the Arrays.toString format, e.g. "[0, 1]".
	//
	public final String toString () {
		return (Arrays.toString(this.path));			
	}
	
	// Adds "1" to the last level.
	//
	// Returns false if the path is empty or the last level is at its limit.
	final boolean incrementLast() {
		boolean ret = false;		
		int last = this.path.length - 1;
		
		// Stops at Integer.MAX_VALUE - 1, so an incremented index never reaches the root path's
		// value.
		if ((last >= 0) && (this.path[last] < (Integer.MAX_VALUE - 1))) {
			// Mutates in place and changes hashCode, so this must not run on a path while it is
			// used as a map key.
			this.path[last]++;
			ret = true;
		}
		
		return (ret);
	}
	
	// Sets the given level to the index that "from" has there, so a subtree follows its moved
	// ancestor. Like incrementLast, this must not run on a path while it is used as a map key.
	final void copyLevel(TreePath from, int level) {
		this.path[level] = from.path[level];
	}
	
	// Subtracts "1" from the last level.
	//
	// Returns false if the path is empty or the last level is already 0.
	final boolean decrementLast() {
		boolean ret = false;
		int last = this.path.length - 1;
		
		// Never goes below 0.
		if ((last >= 0) && (this.path[last] > 0)) {
			this.path[last]--;
			ret = true;
		}
		
		return (ret);
	}
}
