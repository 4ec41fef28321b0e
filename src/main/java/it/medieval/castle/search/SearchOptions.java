/*
 * Holds one search's filter settings, serializes them to and from JSON, and decides whether a file
 * item passes them. Setters that change a value call invalidate(), so a name Pattern and the
 * effective file-type set are rebuilt lazily by prepareMatchers() the next time matches() runs.
 * matches() then applies these checks in order: link state, item and file type (skipped for
 * qualifying link files), size, date and name. toJson writes only the values that differ from the
 * defaults in resetToDefaults, and fromJson starts from those defaults, so the two round-trip.
 * Every public method except hasSelected locks the instance.
 */
package it.medieval.castle.search;

import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemLink;
import it.medieval.castle.cache.ItemType;
import it.medieval.castle.category.store.Category;
import it.medieval.castle.category.store.HotCategory;
import it.medieval.castle.category.store.ResourceCache;
import it.medieval.castle.category.store.TreePath;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SearchOptions {

	private boolean uniquifyItems;
	private boolean hiddenItems;
	private boolean followSymlinks;
	private boolean insideArchive;
	private int insideArchiveLevel;
	private boolean limitRecursion;
	private int limitRecursionLevel;
	private String nameText;
	private NameMatchType nameType;
	private Boolean linkType;
	private boolean fileTypeAdv;
	private long sizeMin;
	private long sizeMax;
	private long dateMin;
	private long dateMax;
	
	/**
	 * Cache derived from the settings below; valid only while patternReady is true, and rebuilt by
	 * prepareMatchers.
	 */
	private boolean patternReady;
	private boolean hasLinkFileType;
	private Pattern namePattern;
	private LinkedHashSet effectiveFileTypes;
	
	/**
	 * These three sets are owned by this object; setters copy into them and getters return copies.
	 */
	private final LinkedHashSet itemTypes=new LinkedHashSet();
	private final LinkedHashSet fileTypes=new LinkedHashSet();
	private final LinkedHashSet selectedNames=new LinkedHashSet();
	
	/**
	 * Defaults applied by resetToDefaults; toJson omits any field still equal to one of them.
	 */
	private static final String defaultNameText=null;
	private static final NameMatchType defaultNameType=NameMatchType.SNT_IGNORECASE;
	private static final Boolean defaultLinkType=null;
	private static final LinkedHashSet defaultItemTypes=new LinkedHashSet();
	/**
	 * Builds a new set on each call from the shared category root, holding the image, audio and
	 * video categories; toJson compares fileTypes against it.
	 */
	public static final LinkedHashSet defaultFileTypes() {
		final LinkedHashSet result=new LinkedHashSet();
		final Category root=ResourceCache.getInstance().root;
		result.add(root.findByHot(HotCategory.HOT_IMAGE));
		result.add(root.findByHot(HotCategory.HOT_AUDIO));
		result.add(root.findByHot(HotCategory.HOT_VIDEO));
		return result;
	}
	static {
		defaultItemTypes.add( ItemType.IT_FILE );
	}

	// -1 and -2 are relative date limits resolved through the item's database
	private static final long resolveLimit(final long res, final FileItem startFrom, final String uuid, final long alt) {
		long bi=-1;
		if (res==-1) {
			bi=startFrom.getDatabase().storage.getFreeSpace();
		}
		else if (res==-2) {
			bi=startFrom.getDatabase().storage.sizeOf(uuid);
		}
		return ((bi>0)? bi : alt);
	}
	
	/**
	 * Records the item's URI hash as selected. Returns true only when the hash is non-empty and
	 * was not already in the set.
	 */
	public final synchronized boolean selectItem(final FileItem itm) {
		return (itm==null)? false : selectName(itm.getUriHash());
	}
	
	/**
	 * An empty selection accepts every non-null item. Otherwise an item whose hash is null or
	 * empty is rejected.
	 */
	public final synchronized boolean matchesSelected(FileItem itm) {
		boolean result=false;
		if (itm!=null) {
			final String uhash=itm.getUriHash();
			if (selectedNames.isEmpty()) result=true;
			else if ((uhash!=null) && !uhash.isEmpty()) result=selectedNames.contains(uhash);
		}
		return result;
	}

	private static int[] matchTypeOrdinals;
	/**
	 * Lazily maps each NameMatchType ordinal to case number 1, 2 or 3, which prepareMatchers and
	 * matches switch on. An ordinal left unmapped stays 0 and reaches the default branch.
	 */
	private static int[] matchTypeSwitchMap() {
		int[] result=matchTypeOrdinals;
		if (result==null) {
			result=new int[NameMatchType.values().length];
			try { result[NameMatchType.SNT_CASESENSITIVE.ordinal()]=2; } catch (NoSuchFieldError e22) {}
			try { result[NameMatchType.SNT_IGNORECASE.ordinal()]=1; } catch (NoSuchFieldError e22) {}
			try { result[NameMatchType.SNT_REGULAREXPRESSION.ordinal()]=3; } catch (NoSuchFieldError e33) {}
			matchTypeOrdinals=result;
		}
		return result;
	}
	
	/**
	 * A null type is ignored.
	 */
	private synchronized final void applyNameType(final NameMatchType nmt) {
		if ((nmt!=null) && (nmt!=nameType)) {
			nameType=nmt;
			invalidate();
		}
	}
	
	/**
	 * Ordinals outside the enum are ignored; for example, 5 leaves the current type unchanged.
	 * Relies on nameType being non-null, which the constructor ensures through resetToDefaults.
	 */
	public final synchronized void setNameType(final int nmt) {
		if (nmt!=nameType.ordinal()) {
			final NameMatchType[] matchTypes=NameMatchType.values();
			if ((nmt>=0) && (nmt<matchTypes.length)) {
				nameType=matchTypes[nmt];
				invalidate();
			}
		}
	}
	
	/**
	 * Null or empty names are never added.
	 */
	private boolean selectName(final String pathName) {
		boolean result=false;
		if ((pathName!=null) && !pathName.isEmpty()) {
			result=selectedNames.add(pathName);
		}
		return result;
	}
	
	public final synchronized boolean isUniquifyItems() {
		return uniquifyItems;
	}

	public final synchronized boolean isHiddenItems() {
		return hiddenItems;
	}

	public final synchronized boolean isFollowSymlinks() {
		return followSymlinks;
	}

	public final synchronized boolean isInsideArchive() {
		return insideArchive;
	}

	public final synchronized int getInsideArchiveLevel() {
		return insideArchiveLevel;
	}

	/**
	 * A negative level means no limit. Zero is never stored, because the setter rejects it.
	 */
	public final synchronized boolean isInsideArchiveUnlimited() {
		return (insideArchiveLevel<0);
	}
	
	public final synchronized boolean isLimitRecursion() {
		return limitRecursion;
	}

	public final synchronized int getLimitRecursionLevel() {
		return limitRecursionLevel;
	}

	public final synchronized boolean isLimitRecursionUnlimited() {
		return (limitRecursionLevel<0);
	}
	
	/**
	 * Reverses the slash encoding that setNameText applied before storing the text.
	 */
	public final synchronized String getNameRegex() {
		return FileItem.decodeSlashes(nameText);
	}

	public final synchronized NameMatchType getNameType() {
		return nameType;
	}

	public final synchronized int getNameTypeOrdinal() {
		return nameType.ordinal();
	}
	
	public final synchronized Boolean getLinkType() {
		return linkType;
	}

	public final synchronized LinkedHashSet getItemTypes() {
		return new LinkedHashSet(itemTypes);
	}

	public final synchronized LinkedHashSet getFileTypes() {
		return new LinkedHashSet(fileTypes);
	}

	/**
	 * Gives the paths in insertion order.
	 */
	public final synchronized TreePath[] getFileTypesArray() {
		return (TreePath[])fileTypes.toArray( new TreePath[ ]{ } );
	}

	public final synchronized boolean isFileTypeAdv() {
		return fileTypeAdv;
	}

	public final synchronized long getSizeMin() {
		return sizeMin;
	}

	public final synchronized long getSizeMax() {
		return sizeMax;
	}

	public final synchronized long getDateMin() {
		return dateMin;
	}

	public final synchronized long getDateMax() {
		return dateMax;
	}

	public final boolean hasSelected() {
		return !selectedNames.isEmpty();
	}
	
	/**
	 * Zero is ignored, so the level is either positive or negative, and negative means unlimited.
	 */
	public final synchronized void setInsideArchiveLevel(final int inszibi) {
		if ((inszibi!=0) && (inszibi!=insideArchiveLevel)) {
			invalidate();
			insideArchiveLevel=inszibi;
		}
	}
	
	public final synchronized void setUniquifyItems(final boolean upis) {
		if (upis!=uniquifyItems) {
			invalidate();
			uniquifyItems=upis;
		}
	}
	
	public final synchronized void setHiddenItems(final boolean hi) {
		if (hi!=hiddenItems) {
			invalidate();
			hiddenItems=hi;
		}
	}
	
	public final synchronized void setFollowSymlinks(final boolean fs) {
		if (fs!=followSymlinks) {
			invalidate();
			followSymlinks=fs;
		}
	}
	
	public final synchronized void setInsideArchive(final boolean ia) {
		if (ia!=insideArchive) {
			invalidate();
			insideArchive=ia;
		}
	}
	
	public final synchronized void setLimitRecursion(final boolean lr) {
		if (lr!=limitRecursion) {
			invalidate();
			limitRecursion=lr;
		}
	}
	
	public final synchronized void setLimitRecursionLevel(final int lrlev) {
		if ((lrlev!=0) && (lrlev!=limitRecursionLevel)) {
			invalidate();
			limitRecursionLevel=lrlev;
		}
	}
	
	/**
	 * The text is trimmed and slash-encoded before it is stored. The comparison is by reference,
	 * so passing the same string object again does not trigger a rebuild.
	 */
	public final synchronized void setNameText(final String set_name_dec) {
		if (set_name_dec!=nameText) {
			invalidate();
			nameText=(set_name_dec!=null)? FileItem.encodeSlashes(set_name_dec.trim()) : null;
		}
	}
	
	public final synchronized void setLinkType(final Boolean lt) {
		if (lt!=linkType) {
			invalidate();
			linkType=lt;
		}
	}
	
	/**
	 * Any negative value collapses to -1, which matches() reads as no lower bound; for example, -7
	 * is stored as -1. setSizeMax below works the same way.
	 */
	public final synchronized void setSizeMin(long mi) {
		if (mi<0) mi=-1;
		if (mi!=sizeMin) {
			invalidate();
			sizeMin=mi;
		}
	}

	public final synchronized void setSizeMax(long ma) {
		if (ma<0) ma=-1;
		if (ma!=sizeMax) {
			invalidate();
			sizeMax=ma;
		}
	}

	/**
	 * A value of 0 means no bound, -1 or -2 selects a relative limit through resolveLimit, and
	 * other values are compared directly against the item's content date.
	 */
	public final synchronized void setDateMin(final long ms) {
		if (ms!=dateMin) {
			invalidate();
			dateMin=ms;
		}
	}

	public final synchronized void setDateMax(final long ms) {
		if (ms!=dateMax) {
			invalidate();
			dateMax=ms;
		}
	}

	public final synchronized void setFileTypeAdv(final boolean fta) {
		if (fta!=fileTypeAdv) {
			invalidate();
			fileTypeAdv=fta;
		}
	}
	
	/**
	 * A null argument is ignored. The contents are copied, so later changes to the caller's set
	 * have no effect here.
	 */
	public final synchronized void setFileTypes(final LinkedHashSet fty) {
		if ((fty!=null) && !fty.equals(fileTypes)) {
			invalidate();
			fileTypes.clear();
			fileTypes.addAll(fty);
		}
	}
	
	public final synchronized void setItemTypes(final LinkedHashSet ity) {
		if ((ity!=null) && !ity.equals(itemTypes)) {
			invalidate();
			itemTypes.clear();
			itemTypes.addAll(ity);
		}
	}

	/**
	 * Only marks the derived state as stale. The work of rebuilding is deferred to
	 * prepareMatchers.
	 */
	private synchronized final void invalidate() {
		patternReady=false;
	}
	
	/**
	 * Literal modes wrap the text in Pattern.quote, so characters such as '.' or '*' match only
	 * themselves. In regex mode an invalid expression makes Pattern.compile throw
	 * PatternSyntaxException out of matches(), and patternReady stays false.
	 */
	private synchronized final void prepareMatchers() {
		if (!patternReady) {
			namePattern=null;
			if ((nameText!=null) && !nameText.isEmpty()) {
				switch( matchTypeSwitchMap()[nameType.ordinal()]) {
					case 1: // NameMatchType.SNT_IGNORECASE
						namePattern=Pattern.compile( Pattern.quote(nameText), Pattern.CASE_INSENSITIVE );
						break;
					case 2: // NameMatchType.SNT_CASESENSITIVE
						namePattern=Pattern.compile( Pattern.quote(nameText) );
						break;
					case 3: // NameMatchType.SNT_REGULAREXPRESSION
						namePattern=Pattern.compile(getNameRegex());
						break;
					default: break;
				}
			}
			// In simple mode only depth-1 paths take part in matching. In advanced mode the stored
			// set is used as it is, so every path is compared.
			if (!isFileTypeAdv()) {
				effectiveFileTypes=new LinkedHashSet();
				final Iterator it0=fileTypes.iterator();
				while (it0.hasNext()) {
					final TreePath tp=(TreePath)it0.next();
					if (tp.depth()==1) effectiveFileTypes.add(tp);
				}
			}
			else effectiveFileTypes=fileTypes;
			// Only when the link-file category is among the effective types does matches() look at
			// the item's link.
			hasLinkFileType=(effectiveFileTypes!=null) && effectiveFileTypes.contains( ResourceCache.getInstance().root.findByHot(HotCategory.HOT_LINKFILE) );
			patternReady=true;
		}
	}

	/**
	 * Starts from zeroed fields. resetToDefaults then moves each field to its default through the
	 * setters; the name type goes through applyNameType, so nameType is never null afterwards.
	 */
	public SearchOptions() {
		resetToDefaults();
	}
	
	/**
	 * Each field is set through its setter, so any field that changes also invalidates the cached
	 * matchers.
	 */
	public synchronized final void resetToDefaults() {
		setUniquifyItems(true);
		setHiddenItems(false);
		setFollowSymlinks(true);
		setInsideArchive(false);
		setInsideArchiveLevel(1);
		setLimitRecursion(false);
		setLimitRecursionLevel(3);
		setNameText(defaultNameText);
		applyNameType(defaultNameType);
		setItemTypes(defaultItemTypes);
		setLinkType(defaultLinkType);
		setFileTypes(defaultFileTypes());
		setFileTypeAdv(false);
		setSizeMin(-1);
		setSizeMax(-1);
		setDateMin(0);
		setDateMax(0);
	}

	/**
	 * Returns false as soon as any check fails. uuid is used only when a date bound is -2.
	 */
	public final synchronized boolean matches(final FileItem itm, final String uuid) {
		if (itm==null) return false;
		prepareMatchers();
		// A null linkType accepts linked and unlinked items alike.
		if ((linkType!=null) && (itm.isLinked()!=linkType.booleanValue())) return false;
		// links whose target matches the link-file category skip
		// the item-type and file-type checks
		ItemLink itmlink=null;
		// stb is true only for an item whose link is its base, whose link target is a leaf, and
		// whose target source type is a link file. Such items skip the type checks but still face
		// the size, date and name checks.
		boolean stb=false;
		if (hasLinkFileType) {
			itmlink=itm.getLink();
			if (itmlink!=null) {
				stb=itmlink.isBaseOf(itm) && itmlink.target.getType().isLeaf();
				stb=stb && ResourceCache.getInstance().matchesHotType( itmlink.target.getSourceType(), HotCategory.HOT_LINKFILE );
			}
		}
		if (!stb) {
			// check for the item-type
			final ItemType ity=itm.getType();
			if ((ity==null) || !itemTypes.contains(ity)) return false;
			// Only plain files are filtered by file type; other accepted item types pass straight
			// on.
			if (ity==ItemType.IT_FILE) {
				// check for the file-type
				final TreePath itp=itm.getSourceType();
				if (itp==null) return false;
				boolean flt=false;
				// Advanced mode requires the item's source type to equal one of the selected paths
				// exactly. Simple mode accepts the item when its path contains one of the depth-1
				// categories.
				if (fileTypeAdv) {
					// advanced-query case
					final Iterator it0=effectiveFileTypes.iterator(); 
					while ((it0.hasNext()) && !flt) {
						flt=itp.equals( ((TreePath)it0.next()) );
					}
				}
				else {
					// simple-query case
					final Iterator it0=effectiveFileTypes.iterator(); 
					while ((it0.hasNext()) && !flt) {
						flt=itp.contains( ((TreePath)it0.next()) );
					}
				}
				if (!flt) return false;
			}
		}
		// check for the file size
		if ((sizeMin!=-1) || (sizeMax!=-1)) {
			final long si=itm.getContentLength();
			if (si>=0) {
				if ((sizeMin>=0) && (si<sizeMin)) return false;
				if ((sizeMax>=0) && (si>sizeMax)) return false;
			}
		}
		// check for the file date
		if ((dateMin!=0) || (dateMax!=0)) {
			final long si=itm.getContentDate();
			if (si>=0) {
				if ((dateMin>0) && (si<dateMin)) return false;
				if ((dateMax>0) && (si>dateMax)) return false;
				if ((dateMin<0) && (si<resolveLimit(dateMin, itm, uuid, Long.MIN_VALUE))) return false;
				if ((dateMax<0) && (si>resolveLimit(dateMax, itm, uuid, Long.MAX_VALUE))) return false;
			}
		}
		// check for the name filter
		if (namePattern!=null) {
			final Matcher mver=namePattern.matcher(itm.getFullName());
			switch( matchTypeSwitchMap()[nameType.ordinal()]) {
				case 1: // NameMatchType.SNT_IGNORECASE
				case 2: // NameMatchType.SNT_CASESENSITIVE
					if (!mver.find()) return false;
					break;
				case 3: // NameMatchType.SNT_REGULAREXPRESSION
					if (!mver.matches()) return false;
					break;
				default: break;
			}
		}
		// everything passed
		return true;
	}
	
	/**
	 * Keys that are absent or JSON null keep their defaults. Any exception, such as a wrong value
	 * type, makes the whole result null.
	 */
	public static final SearchOptions fromJson(final JSONObject jo) {
		if (jo==null) return null;
		try {
			final SearchOptions so=new SearchOptions();
			if (!jo.isNull("uniquify_items")) so.setUniquifyItems(jo.getBoolean("uniquify_items"));
			if (!jo.isNull("hidden_items")) so.setHiddenItems(jo.getBoolean("hidden_items"));
			if (!jo.isNull("followsymlinks")) so.setFollowSymlinks(jo.getBoolean("followsymlinks"));
			if (!jo.isNull("inside_archive")) so.setInsideArchive(jo.getBoolean("inside_archive"));
			if (!jo.isNull("inside_archive_lvl")) so.setInsideArchiveLevel(jo.getInt("inside_archive_lvl"));
			if (!jo.isNull("limit_recursion")) so.setLimitRecursion(jo.getBoolean("limit_recursion"));
			if (!jo.isNull("limit_recursion_lvl")) so.setLimitRecursionLevel(jo.getInt("limit_recursion_lvl"));
			if (!jo.isNull("name_text")) so.setNameText(jo.getString("name_text"));
			if (!jo.isNull("name_type")) so.setNameType(jo.getInt("name_type"));
			if (!jo.isNull("link_type")) so.setLinkType(jo.getBoolean("link_type"));
			if (!jo.isNull("size_min")) so.setSizeMin(jo.getLong("size_min"));
			if (!jo.isNull("size_max")) so.setSizeMax(jo.getLong("size_max"));
			if (!jo.isNull("date_min")) so.setDateMin(jo.getLong("date_min"));
			if (!jo.isNull("date_max")) so.setDateMax(jo.getLong("date_max"));
			if (!jo.isNull("file_type_adv")) so.setFileTypeAdv(jo.getBoolean("file_type_adv"));
			// The arrays replace the default sets and are written directly without invalidate; a
			// fresh object has not built its matchers yet. Ordinals outside ItemType are dropped,
			// so an empty array leaves only link files able to pass.
			if (!jo.isNull("item_type")) {
				so.itemTypes.clear();
				int tyor=0;
				final ItemType[ ] allowedTypes=ItemType.values();
				final JSONArray ites=jo.getJSONArray("item_type");
				for (tyor=0; tyor<ites.length(); tyor++) {
					final int bi=ites.getInt(tyor); 
					if ((bi>=0) && (bi<allowedTypes.length)) {
						so.itemTypes.add(allowedTypes[bi]);	
					}
				}
			}
			if (!jo.isNull("file_type")) {
				so.fileTypes.clear();
				final JSONArray ftes=jo.getJSONArray("file_type");
				for (int tyor1=0; tyor1<ftes.length(); tyor1++) {
					// Strings that TreePath.parse cannot read are skipped.
					final TreePath tptk=TreePath.parse( ftes.getString(tyor1) );
					if (tptk!=null) so.fileTypes.add(tptk);
				}
			}
			if (!jo.isNull("selected")) {
				so.selectedNames.clear();
				final JSONArray selArr=jo.getJSONArray("selected");
				for (int tyor2=0; tyor2<selArr.length(); tyor2++) {
					final String selNam=selArr.getString(tyor2);
					so.selectName(selNam);
				}
			}
			return so;
		}
		catch (Throwable e) { }
		return null;
	}
	
	/**
	 * Only non-default values are written, so an object left at its defaults serializes to an
	 * empty object. Any exception produces null.
	 */
	public synchronized final JSONObject toJson() {
		try {
			final JSONObject jo=new JSONObject();
			if (!uniquifyItems) jo.put("uniquify_items",uniquifyItems);
			if (hiddenItems) jo.put("hidden_items",hiddenItems);
			if (!followSymlinks) jo.put("followsymlinks",followSymlinks);
			if (insideArchive) jo.put("inside_archive",insideArchive);
			if (insideArchiveLevel!=1) jo.put("inside_archive_lvl",insideArchiveLevel);
			if (limitRecursion) jo.put("limit_recursion",limitRecursion);
			if (limitRecursionLevel!=3) jo.put("limit_recursion_lvl",limitRecursionLevel);
			if (nameText!=defaultNameText) jo.put("name_text",nameText);
			if (nameType!=defaultNameType) jo.put("name_type",nameType.ordinal());
			if (linkType!=defaultLinkType) jo.put("link_type",linkType);
			if (sizeMin!=-1) jo.put("size_min",sizeMin);
			if (sizeMax!=-1) jo.put("size_max",sizeMax);
			if (dateMin!=0) jo.put("date_min",dateMin);
			if (dateMax!=0) jo.put("date_max",dateMax);
			if (fileTypeAdv) jo.put("file_type_adv",fileTypeAdv);
			if (!itemTypes.equals(defaultItemTypes)) {
				final JSONArray ites=new JSONArray();
				final Iterator it0=itemTypes.iterator();
				while (it0.hasNext()) {
					final ItemType ity=(ItemType)it0.next(); 
					ites.put(ity.ordinal());
				}
				jo.put("item_type",ites);
			}
			// The comparison uses a freshly built default set, which follows the current category
			// root.
			if (!fileTypes.equals(defaultFileTypes())) {
				final JSONArray ftes=new JSONArray();
				final Iterator it0=fileTypes.iterator();
				while (it0.hasNext()) {
					final TreePath tpi=(TreePath)it0.next();
					ftes.put( tpi.toString() );
				}
				jo.put("file_type",ftes);
			}
			if (hasSelected()) {
				final JSONArray selArr=new JSONArray();
				final Iterator itSel=selectedNames.iterator();
				while (itSel.hasNext()) {
					selArr.put( (String)itSel.next() );
				}
				jo.put("selected", selArr);
			}
			return jo;
		}
		catch (Throwable e) { }
		return null;
	}
	
	/**
	 * Returns null when serialization fails.
	 */
	public final String toString() {
		final JSONObject jo=toJson();
		return ((jo!=null)? jo.toString() : null);
	}
	
}
