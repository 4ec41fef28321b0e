package it.medieval.castle.gui.file_filetype;

import java.util.List;
import java.util.Vector;

import it.medieval.castle.category.store.Category;
import it.medieval.castle.category.store.HotCategory;
import it.medieval.castle.category.store.TreePath;

final class TypeTreeUtils {
	/**
	 * Walks the prefixes of the given path, from the longest one below
	 * the full path down to the shortest, and returns the first hot entry found.
	 * 
	 * @param scriptCategoryTree The tree to search.
	 * @param typeCategoryTreePath The path whose prefixes are looked up.
	 * 
	 * @return The matching hot entry, or null.
	 */
	static final HotCategory findMatchingType(final Category scriptCategoryTree, final TreePath typeCategoryTreePath) {
		// A null tree or a null path returns null.
		if ((scriptCategoryTree != null) && (typeCategoryTreePath != null)) {
			final TreePath[] prefixes = typeCategoryTreePath.prefixes();
			
			// Starts at length - 2, so the last prefix is never looked up. With one prefix or
			// none, nothing is searched.
			for (int i = prefixes.length - 2; i >= 0; i--) {
				// A missing node, or a node without a hot entry, falls back to the next shorter
				// prefix.
				final Category bestFound = scriptCategoryTree.findByPath(prefixes[i]);
				
				if (bestFound != null) {
					final HotCategory hotCategory = bestFound.getHot();
					
					if (hotCategory != null)
						return hotCategory;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Collects all the descendant nodes of the given tree.
	 * 
	 * @param category The tree.
	 * @param tmpList The list where we collect all the descendants.
	 */
	static final void collectDescendants(final Category category, final List<Category> tmpList) {
		// Depth-first preorder; the given node itself is not added. A null list still walks the
		// tree but collects nothing.
		if ((category != null) && category.hasChildren())
			for (final Category cursor : (Vector<Category>)category.getChildren()) {
				if (tmpList != null)
					tmpList.add(cursor);
				
				collectDescendants(cursor, tmpList);
			}
	}
	
	/**
	 * Checks whether any descendant of the given node has a hot entry.
	 * 
	 * @param category The node to test.
	 */
	static final boolean hasMatchingDescendant(final Category category) {
		// Only descendants count; the node's own hot entry is ignored. Stops at the first match.
		if ((category != null) && category.hasChildren())
			for (final Category cursor : (Vector<Category>)category.getChildren())
				if (cursor.hasHot() || hasMatchingDescendant(cursor))
					return true;
		
		return false;
	}
}
