package it.medieval.castle.category.store;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

//
// Tree-structured category.
//
public final class Category extends TreePath {
	// A category has an AtomicReference to an HotCategory enum
	// (specifies "object type").
	private final AtomicReference<HotCategory> hot = new AtomicReference<HotCategory>();
	
	// Contains the keywords of this category. Initially, a category has no keywords,
	// i.e. the returned collection is empty.
	private final HashSet<String> keywords = new HashSet<String>();
	
	// Category tree children (if any).
	protected final Vector<Category> children = new Vector<Category>();
	
	// Lookup indexes
	private final HashMap<HotCategory, Category> hotIndex = new HashMap<HotCategory, Category>();
	/**
	 * These maps are filled only by the rebuild methods. Adding or removing children or keywords
	 * does not update them.
	 */
	private final HashMap<String, Category> keywordIndex = new HashMap<String, Category>();
	private final HashMap<TreePath, Category> pathIndex = new HashMap<TreePath, Category>();
	
	// Hash over the path, the children, the keywords and the hot category.
	public final static int contentHash (Category cat) {
		int ret = 0;
		
		if (cat != null) {
			// TreePath.hashCode covers only the path. Children are folded in list order, so
			// reordering them changes the result.
			ret = cat.hashCode();
			
			for (Category child: cat.children.toArray(new Category[0]))
				ret = (ret * 31) + contentHash(child);
			
			// Rest of hashable members
			ret = (ret * 31) + ((cat.keywords == null) ? 0 : (cat.keywords.hashCode()));
			ret *= 31;
			// Enum hashCode is identity based, so with a hot type set the value is only comparable
			// within one process.
			ret += ((cat.hot.get() == null) ? 0 : (cat.hot.get().hashCode()));
		}
		
		return (ret);
	}	
	
	// Constructor, package-scoped, copies the given path.
	Category (TreePath root) {
		super(root);
	}
	
	//
	// Append given Category instance to children list.
	//
	private final Category createChild (TreePath newPath) {		
		Category ch = new Category(newPath);
		
		// Not locked here; callers hold the children lock so the path from nextChildPath is still
		// free when added.
		children.add(ch);
		return (ch);
	}
	
	// Adds the given non-null keywords, lower-cased.
	private void putKeywords (String[] keywords) {
		if ((keywords != null) && (keywords.length > 0)) {
			synchronized (this.keywords) {
				for (String word: keywords) {
					// Stored lower-cased, so findByKeyword only matches lower-case queries.
					if (word != null)
						this.keywords.add(word.toLowerCase());
				}
			}
		}
	}
	
	// Prepare a unique TreePath to be used for a new (automatic) child addition to this
	// Category.
	private final TreePath nextChildPath () {
		// Takes the first free index from 0, so indexes freed by removeChild are reused. contains
		// matches by path, because equals compares path arrays.
		TreePath id = new TreePath(this, 0);
		
		while (children.contains(id))
			id.incrementLast();
		
		return (id);
	}
	
	//
	// Find a cached child by given HotCategory.
	//
	// O(1) in most of the cases.
	//
	public final Category findByHot (HotCategory cat) {
		Category ret = null;
		
		synchronized (hotIndex) {
			// Covers this node and its subtree as of the last rebuildHotIndex.
			ret = hotIndex.get(cat);
		}
		
		return (ret);
	}	
	
	//
	// Find a cached child (or itself) with the given TreePath as lookup key.
	//
	// O(1) in most of the cases.
	//
	public final Category findByPath (TreePath path) {
		Category ret = null;
		
		synchronized (pathIndex) {
			ret = pathIndex.get(path);
		}
		
		return (ret);
	}
	
	//
	// Find a cached child using the given keyword as a lookup key. Accepts null
	// String instances as input (it just returns null in that case).
	//
	// O(1) in most of the cases.
	//
	public final Category findByKeyword (String query) {
		Category ret = null;
		
		synchronized (keywordIndex) {
			// Keys are lower-case and never null, so a null query gives null.
			ret = keywordIndex.get(query);
		}
		
		return (ret);		
	}
	
	public final Category findByKeywordOr (String query, Category or) {
		Category ret = findByKeyword(query);
		return (ret != null) ? ret : or;
	}
	
	// Takes a collection of strings, each is a keyword, and add them to the
	// local set.
	public final void addKeywords (Collection<String> search) {
		if ((search != null) && (!search.isEmpty()))
			putKeywords(search.toArray(new String[0]));
	}
	
	//
	// Removes the given keywords, if such keywords are present.
	// 
	public final void removeKeywords (String[] keywords) {
		if ((keywords != null) && (keywords.length > 0)) {
			synchronized (this.keywords) {
				for (String word: keywords) {
					if (word != null)
						this.keywords.remove(word.toLowerCase());
				}
			}
		}				
	}
		
	//
	// Indicates if a HotCategory is set.
	//
	public final boolean hasHot () {
		return (getHot() != null);
	}
	
	//
	// Create a new Category as next available child of this Category.
	//
	// Additionally, the newly-created child node gets the given keywords attached. Both child creation
	// and keyword addition are one atomic operation.
	//
	public final Category addChildWithKeywords (String[] keywords) {
		Category out = null;
		
		// Perform both inside an atomic block, these two must be consistent!
		synchronized (children) {
			out = createChild(nextChildPath());
			out.putKeywords(keywords);
		}
		
		return (out);		
	}
	
	//
	// Retrieve category type under the current category (HotCategory). Might return null if unset.
	//
	public final HotCategory getHot () {
		return (hot.get());
	}	
	
	//
	// Removes the given child instance, if such child is 
	// actually added to this Category.
	//	
	public final boolean removeChild (Category child) {
		// Collection already provides consistency here.
		return (children.remove(child));
	}
	
	//
	// (Re)Set this category type (HotCategory).
	//
	// Each category can be only of a single type.
	//
	public final boolean setHot (HotCategory hot) {
		// True only if the type actually changed.
		return (this.hot.getAndSet(hot) != hot);
	}
	
	//
	// Retrieve this category keywords.
	//
	public final String[] getKeywords () {
		synchronized (keywords) {
			return (keywords.toArray(new String[0]));
		}
	}
	
	//
	// Removes all the keywords present on this cateogory instance.
	//
	public final void clearKeywords () {
		synchronized (keywords) {
			keywords.clear();
		}
	}
	
	//
	// Indicates if this category has at least one child associated.
	//
	public final boolean hasChildren () {
		return !children.isEmpty();
	}
	
	//
	// Returns a copy of the children of this instance in index
	// order.
	// 
	public final Vector<Category> getChildren() {
		// Cheap snapshot
		return ((Vector<Category>)children.clone());
	}
	
	//
	// Short-hand to fetch the first child in the children
	// array, null if there are no children.
	// 
	public final Category firstChild() {
		return (!children.isEmpty() ? children.firstElement() : null);
	}
	
	//
	// Short-hand to fetch the last child added, null if there are no children.
	// 
	public final Category lastChild() {
		return (!children.isEmpty() ? children.lastElement() : null);
	}	
	
	//
	// Rebuild all indexes (unoptimal, use for specific changes only).
	//
	public final void rebuildIndexes () {
		rebuildKeywordIndex();
		rebuildPathIndex();
		rebuildHotIndex();
	}
	
	//
	// Re-build the keyword index to contain all the children keywords of the 
	// current instance (this level included).
	//
	public final void rebuildKeywordIndex () {
		synchronized (keywordIndex) {
			keywordIndex.clear();		
			
			// Own keywords go in first and children's entries are merged after, so a keyword
			// shared with a descendant maps to the descendant, the last child winning.
			for (String word: getKeywords()) {
				if (word != null)
					keywordIndex.put(word, this);
			}
			
			// Populate with children
			if (hasChildren()) {
				for (Category child: children.toArray(new Category[0])) {
					// Child locks are taken while the parent's is held, always top down.
					child.rebuildKeywordIndex();
					keywordIndex.putAll(child.keywordIndex);
				}
			}
		}
	}
	
	//
	// Re-build the path index to contain all the children paths of the 
	// current instance (this level included).
	//
	public final void rebuildPathIndex () {
		synchronized (pathIndex) {
			pathIndex.clear();		
			// Category equals any TreePath with the same path, so a plain TreePath works as lookup
			// key.
			pathIndex.put(this, this);
			
			// Populate with children
			if (hasChildren()) {
				for (Category child: children.toArray(new Category[0])) {
					child.rebuildPathIndex();
					// Children with equal paths, such as several root-path children, overwrite
					// each other; the last one wins.
					pathIndex.putAll(child.pathIndex);
				}
			}
		}
	}
	
	//
	// Re-build the hot category index to contain all the children hot categories 
	// of the current instance (this level included).
	//
	public final void rebuildHotIndex () {
		synchronized (hotIndex) {
			hotIndex.clear();		
			
			HotCategory cat = getHot();
			// Same override order as the keyword index: descendants replace this node, later
			// children replace earlier ones.
			if (cat != null)
				hotIndex.put(cat, this);
			
			// Populate with children
			if (hasChildren()) {
				for (Category child: children.toArray(new Category[0])) {
					child.rebuildHotIndex();
					hotIndex.putAll(child.hotIndex);
				}
			}
		}
	}
	
	//
	// Create a new Category as next available child of the 
	// current Category.
	//
	// The newly-created child node is empty.
	//
	public final Category addChild() {
		// Perform both inside an atomic block, these two must be consistent!
		synchronized (children) {
			return (createChild(nextChildPath()));
		}
	}
	
	//
	// Create a new Category child having the special root path.
	//
	protected final Category insertChild() {
		// Perform both inside an atomic block, these two must be consistent)
		synchronized (children) {
			// The path is [Integer.MAX_VALUE] at any depth of this category, so the child is one
			// level deep.
			return (createChild(TreePath.createRoot()));
		}
	}
}
