/*
 * Models one node of the contacts virtual file system: the file-system root (no account, no
 * group), an account folder, a group folder, a single contact shown as a vcf file, or the whole
 * phone-book (contactId Long.MAX_VALUE). The kind of node is set only by which of account, groupId
 * and contactId are set, with -1 meaning unset, and most methods branch on that combination.
 * Reads, listings, renames, deletions, starring and creation go to the ContactsSource provider
 * with these identifiers. getRealName, getRawName and getRootPaths build path keys from the same
 * identifiers, and getChild parses those keys back. The display name and starred flag are atomic
 * holders so that remap can refresh them in place.
 */
package it.medieval.castle.contacts;

import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import it.medieval.castle.cache.BaseItemAccess;
import it.medieval.castle.cache.FileAttributes;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.cache.ItemType;
import it.medieval.castle.cache.SeekableInputStream;
import it.medieval.castle.cache.VfsPath;
import it.medieval.castle.category.store.HotCategory;
import it.medieval.castle.category.store.TreePath;
import it.medieval.castle.file.FilePermissions;
import it.medieval.castle.util.CancelToken;
import it.medieval.castle.util.CodedException;
import it.medieval.castle.util.MediaUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * ContactFileItem class
 * 
 * Represents an entry from the local contacts database.
 */
final class ContactFileItem extends FileItem {
	/* The source provider. */
	private final ContactsSource provider;
	
	/* The account and group identifiers. */
	private final String account;
	/**
	 * A value of -1 means the item is not inside a group; getChild, getRealName and getRootPaths
	 * all treat -1 as unset.
	 */
	private final long groupId;
	private final long contactId; // Or "Long.MAX_VALUE" for the entire Phone-book.
	
	/* The display name of this contact. */
	private final AtomicReference displayName;

	/* The timestamp of this entry. */
	private final long timestamp;

	/* The toggleable flag of this entry. */
	private final AtomicBoolean starred;
	
	/* The shared flag of this entry. */
	private final boolean shared;
	
	/* The lookup key of this contact. */
	private final String lookupKey;
	
	/* The deleted flag of this entry. */
	private final boolean deleted;
	
	/* The number of items of this entry, -1 if no count available. */
	private final int memberCount;
	
	/**
	 * Copy constructor (clone like).
	 */
	private ContactFileItem(final ContactFileItem src) {
		this.provider = src.provider;
		this.account = src.account;
		this.groupId = src.groupId;
		this.contactId = src.contactId;
		// New atomic holders are created rather than shared, so a later remap that updates this
		// copy's name or starred flag leaves the source item unchanged.
		this.displayName = new AtomicReference((String) src.displayName.get());
		this.timestamp = src.timestamp;
		this.starred = new AtomicBoolean(src.starred.get());
		this.shared = src.shared;
		this.lookupKey = src.lookupKey;
		this.deleted = src.deleted;
		this.memberCount = src.memberCount;
	}
	
	/**
	 * Copy constructor (clone like) with the given display-name.
	 */
	ContactFileItem(final ContactFileItem src, final String displayName) {
		this.provider = src.provider;
		this.account = src.account;
		this.groupId = src.groupId;
		this.contactId = src.contactId;
		this.displayName = new AtomicReference(displayName);
		this.timestamp = src.timestamp;
		this.starred = new AtomicBoolean(src.starred.get());
		this.shared = src.shared;
		this.lookupKey = src.lookupKey;
		this.deleted = src.deleted;
		this.memberCount = src.memberCount;
	}
	
	/**
	 * Create a fully blank entry, the resulting item could be used for an empty result or for an entire phone-book.
	 */	
	ContactFileItem(final ContactsSource provider) {
		// Passes a null account, which gives the item with every identifier at -1; getType reports
		// that item as IT_FSYS.
		this(provider, null);
	}

	/**
	 * Create a fully blank entry with the given account name. The resulting item could be used to list all
	 * the groups and contacts that belong to an account.
	 */	
	ContactFileItem(final ContactsSource provider, final String account) {
		this.provider = provider;
		this.account = account;
		this.groupId = -1;
		this.contactId = -1;
		this.displayName = new AtomicReference();
		this.timestamp = -1;
		this.starred = new AtomicBoolean();
		this.shared = false;
		this.lookupKey = null;
		this.deleted = false;
		this.memberCount = -1;
		
		// Called only after every field is assigned, passing this account with the unset group id
		// -1.
		this.provider.refreshCount(this.account, this.groupId);
	}
	
	/**
	 * Create a contact entry from the given cursor row. Without a cursor the entry represents the
	 * entire phone-book (contactId == Long.MAX_VALUE) with the given count.
	 */	
	ContactFileItem(final ContactsSource provider, final String account, final long groupId, final Cursor cursor, final int actualCount) {
		long contactId;
		String displayName;
		long timestamp;
		int memberCount;
		boolean starred, shared;
		String lookupKey;
		boolean deleted;
		
		// The cursor must project its columns in this order: 0 id, 1 display name, 2 timestamp, 3
		// member count, 4 has phone number, 5 starred (also the shared flag), 6 lookup key, 7 deleted.
		if (cursor != null) {
			contactId = cursor.getLong(0);
			displayName = cursor.getString(1);
			timestamp = cursor.getLong(2);
			memberCount = cursor.getInt(3);
			starred = cursor.getInt(5) == 1;
			shared = cursor.getInt(5) == 1;
			lookupKey = cursor.getString(6);
			deleted = cursor.getInt(7) == 1;
		} else {
			// Without a cursor the item is the whole phone-book. getNameOf, hasFlagBit, getExtra
			// and openStream check for Long.MAX_VALUE, and the count comes from actualCount
			// instead of a column.
			contactId = Long.MAX_VALUE;
			displayName = null;
			timestamp = -1;
			memberCount = actualCount;
			starred = false;
			shared = false;
			lookupKey = null;
			deleted = false;
		}
		
		this.provider = provider;
		this.account = account;
		this.groupId = groupId;
		this.contactId = contactId;
		this.displayName = new AtomicReference(displayName);
		this.timestamp = timestamp;
		this.starred = new AtomicBoolean(starred);
		this.shared = shared;
		this.lookupKey = lookupKey;
		this.deleted = deleted;
		this.memberCount = memberCount;
	}
	
	/**
	 * Create a group entry with the given data.
	 */
	ContactFileItem(final ContactsSource provider, final String account, final Cursor cursor) {
		// The group cursor projects 0 group id, 1 name, 2 the auto flag (kept in starred), and 3
		// the shared flag. contactId stays -1, so getType treats the item as a folder.
		final long groupId = cursor.getLong(0);
		final String name = cursor.getString(1);
		final boolean auto = cursor.getInt(2) == 1;
		final boolean shared = cursor.getInt(3) == 1;

		this.provider = provider;
		this.account = account;
		this.groupId = groupId;
		this.contactId = -1;
		this.displayName = new AtomicReference(name);
		this.timestamp = -1;
		this.starred = new AtomicBoolean(auto);
		this.shared = shared;
		this.lookupKey = null;
		this.deleted = false;
		this.memberCount = -1;
		
		this.provider.refreshCount(this.account, this.groupId);
	}
	
	/**
	 * True for the file system, an account root, a group root or the entire phone-book.
	 */
	private final boolean buildCacheKey() {
		// Example: account "A", groupId 0, contactId -1 gives true; account "A", groupId 5,
		// contactId -1 gives false; a contact with a real id gives false unless it is the
		// phone-book.
		return (this.isFileSystem()) || ((this.account != null) && 
		       (((this.groupId <= 0) && (this.contactId == -1)) || (this.contactId == Long.MAX_VALUE)));
	}
	
	/**
	 * FileItem -> isLinked
	 */
	@Override public final boolean isLinked() {
		return false;
	}
	
	/**
	 * FileItem -> isContainer
	 */
	@Override public final boolean isContainer() {
		return this.deleted;
	}
	
	/**
	 * FileItem -> isRootLevel
	 */
	@Override public final boolean isRootLevel() {
		// Besides the file system, an item counts as root level whenever the provider resolves its
		// own identifiers to an entry.
		return this.isFileSystem() || (this.provider.loadEntry(this.account, this.groupId, this.contactId, null) != null);
	}
	
	/**
	 * FileItem -> getContentLength
	 */
	@Override public final long getContentLength() {
		return -1;
	}
	
	/**
	 * FileItem -> getContentDate
	 */
	@Override public final long getContentDate() {
		return this.timestamp;
	}
	
	/**
	 * FileItem -> isHidden
	 */
	@Override public final boolean isHidden() {
		// The starred flag, which holds the auto flag for groups, makes the item hidden whatever
		// the base class says.
		return this.starred.get() || super.isHidden();
	}

	/**
	 * FileItem -> getInfo
	 */
	@Override public final FileAttributes getInfo() {
		// Any item with contactId -1 and an account accepted by isAccountKey gets both flags set;
		// this includes group folders inside that account.
		final boolean accountRoot = (this.contactId == -1) && ContactsSource.isAccountKey(this.account);
		
		return new FilePermissions(accountRoot, accountRoot);
	}

	/**
	 * FileItem -> openStream
	 */
	@Override public final InputStream openStream() {
		try {
			// Folders have no vCard. The phone-book item may pass a null lookup key, but every
			// other contact needs one.
			if (this.contactId == -1) {
				throw new Exception("ContactFileItem::openFileStream> This FileItem can't be opened as stream (not a contact).");
			}
			
			if ((this.contactId != Long.MAX_VALUE) && (this.lookupKey == null)) {
				throw new Exception("ContactFileItem::openFileStream> Lookup key is null.");
			}

			// Any failure, checked or not, reaches the caller through sneakyThrow with its
			// original type and not wrapped.
			return this.provider.openVCardStream(this.account, this.groupId, this.lookupKey);
		} catch (final Throwable e) {
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * FileItem -> openSeekable
	 */
	@Override public final SeekableInputStream openSeekableStream() {
		try {
			// Always fails, and the exception is rethrown unwrapped.
			throw new Exception("ContactFileItem::openFileSeekable> Feature not supported.");
		} catch (final Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * FileItem -> mergeWith
	 */
	@Override public final FileItem remap(final FileItem other, final FileItem from, final AbstractMap mergedGuard) {
		FileItem result = null;
		
		// mergedGuard stores the result for each source item, so an item reached again in the same
		// remap pass returns the stored result instead of being remapped again.
		if ((mergedGuard != null) && mergedGuard.containsKey(this)) {
			result = (FileItem) mergedGuard.get(this);
		} else {
			result = super.remap(other, from, mergedGuard);
			
			if ((other instanceof ContactFileItem) && (from instanceof ContactFileItem)) {
				final ContactFileItem otherContact = (ContactFileItem) other;
				// Falls back to this item when the base remap did not produce a ContactFileItem.
				ContactFileItem thisContact = result instanceof ContactFileItem ? (ContactFileItem) result : this;
				
				// Two items match when they share a real contact id, or when both are folders with
				// the same valid group id and equal accounts. On a match the name and starred flag
				// from 'from' are written into the result's atomic holders.
				if (((thisContact.contactId != -1) && (thisContact.contactId == otherContact.contactId)) || 
					((thisContact.contactId == -1) && (otherContact.contactId == -1) && (thisContact.groupId != -1) && 
					(thisContact.groupId == otherContact.groupId) && MediaUtils.safeEquals(thisContact.account, otherContact.account))) {
					final ContactFileItem contactFrom = (ContactFileItem) from;
					
					thisContact.displayName.set((String) contactFrom.displayName.get());
					thisContact.starred.set(contactFrom.starred.get());
				}
				
				result = thisContact; 
			}
			
			if (mergedGuard != null) {
				mergedGuard.put(this, result);
			}
		}
		
		return result;
	}

	/**
	 * FileItem -> rename
	 */
	@Override public final FileItem rename(final String canonicalPath, final CancelToken cancelToken) throws IOException {
		// Slashes in the new name are encoded first. The provider is asked only when the base
		// rename returns null and the encoded name differs from the current one. Example: renaming
		// "Ann" to "Ann" returns null without calling renameEntry.
		final String encodedPath = encodeSlashes(canonicalPath);
		FileItem candidate = super.rename(encodedPath, cancelToken);
		
		if (candidate == null) {
			if ((this.displayName.get() == null) || !this.displayName.get().equals(encodedPath)) {
				candidate = this.provider.renameEntry(this, this.account, this.groupId, this.contactId, encodedPath);
			}
		}
		
		return candidate;
	}
	
	/**
	 * FileItem -> resolveChild
	 */
	@Override public final FileItem getChild(final String enP, final Boolean isContainer, final CancelToken cancelToken) {		
		FileItem candidate = null;
		// The provider's lookup by resolved path is tried first; only a miss leads to parsing the
		// path segments.
		final VfsPath resolved = VfsPath.resolve(new VfsPath(this.getPathKey()), enP);
		
		candidate = this.provider.findItem(resolved, isContainer);
		if (candidate != null) {
			return candidate;
		}
		
		final String[] folders = resolved.getSegments();
		String account = null;
		long groupId = -1, contactId = -1;
		
		// Paths can be at most account/group/contact, so more than three segments cannot name a
		// node.
		if (folders.length > 3) {
			return candidate;
		}
		
		if (folders.length == 3) {
			account = ContactsSource.normalizeAccountKey(folders[0]);
			groupId = ContactsSource.parseGroupId(folders[1]);
			contactId = ContactsSource.parseContactId(folders[2]);
			if ((account == null) || (groupId == -1) || (contactId == -1)) {
				return candidate;
			}
		} else if (folders.length == 2) {
			account = ContactsSource.normalizeAccountKey(folders[0]);
			groupId = ContactsSource.parseGroupId(folders[1]);
			// A second segment may be a group key or a contact key, so both parsers run on it and
			// at least one must succeed.
			contactId = ContactsSource.parseContactId(folders[1]);
			if ((account == null) || ((groupId == -1) && (contactId == -1))) {
				return candidate;
			}
		} else if (folders.length == 1) {
			// A single segment is either an account key or a contact key; the contact case leaves
			// account null.
			account = ContactsSource.normalizeAccountKey(folders[0]);
			contactId = ContactsSource.parseContactId(folders[0]);
			if ((account == null) && (contactId == -1)) {
				return candidate;
			}
		}
		
		// NO requires a contact id, YES requires an account folder with no contact, and null
		// accepts either. Example: account/contactKey asked with YES skips loadEntry and returns
		// null.
		if (((isContainer != NO) || (contactId != -1)) && ((isContainer != YES) || ((contactId == -1) && (account != null)))) {
			candidate = this.provider.loadEntry(account, groupId, contactId, cancelToken);
		}
		
		return candidate;
	}
	
	/**
	 * FileItem -> getListing
	 */
	@Override public final ItemList listChildren(final boolean isBrowsing, final boolean storeAfterLoad, final CancelToken cancelToken) {
		try {
			if (!this.getType().isContainer()) {
				throw new Exception("ContactFileItem::getBrowsingListing> Can't get listing of this FileItem (not a path).");
			}
	
			// The browsing listing passes true to the provider, while getCachedChildren passes
			// false for the same identifiers.
			return this.prepareList(this.provider.listChildren(this.account, this.groupId, true, cancelToken), isBrowsing, cancelToken);
		} catch (final Throwable e) {
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * FileItem -> getFileSystem
	 */	
	@Override public final BaseItemAccess getAccess() {
		return this.provider;
	}
	
	/**
	 * FileItem -> getNameOf
	 */
	@Override protected final String getNameOf(final boolean addExtension) {
		// The phone-book uses a fixed key, and other items use their display name; contacts get
		// ".vcf" when addExtension is set. A null name falls back to a layout string looked up by
		// key.
		String result = this.contactId == Long.MAX_VALUE ? "\ufdd0phone-book_full" : (String) this.displayName.get();

		if (result != null) {
			if (addExtension && (this.contactId != -1)) {
				result += ".vcf";
			}
		} else {
			result = this.getAccess().getContext().layout.lookup("\ufdd0phone-book_aone");
		}
		
		return result;
	}
	
	/**
	 * FileItem -> hasFlagBit
	 */
	@Override public final boolean hasFlagBit(final int theBit) {
		// Bits in the first case group report true; two bits are always false; two depend on the
		// phone-book or the name; unknown bits go to the base class.
		boolean result = true;
		
		switch (theBit) {
			case 61440:
			case 61441:
			case 61442:
			case 61444:
			case 61448:
			case 61449:
			case 61451:
			case 61454:
				break;

			case 61443:
				result = false;
				break;
				
			case 61445:
				result = false;
				break;
				
			case 61446:
				if (this.contactId == Long.MAX_VALUE) {
					result = false;
				}
				break;
				
			case 61450:
				// A named item reports false unless it is a local root for its source name.
				if ((this.displayName.get() != null) && !this.isLocalRoot(this.getSourceName())) {
					result = false;
				}
				break;
				
			case 61452:
				// Both this bit and the next one take the result of buildCacheKey.
				result = this.buildCacheKey();
				break;
				
			case 61453:
				result = this.buildCacheKey();
				break;
				
			default:	
				result = super.hasFlagBit(theBit);
				break;
		}

		return result;
	}
	
	/**
	 * FileItem -> delete
	 */
	@Override public final boolean delete(final boolean writable, final CancelToken cancelToken) {
		return this.provider.deleteContact(this.account, this.groupId, this.contactId, this.lookupKey);
	}
	
	/**
	 * FileItem -> checkParent
	 */
	@Override public final FileItem checkParent(final Boolean isLink, final CancelToken cancelToken) throws IOException {
		// A link member forwards the call to its link target.
		if (this.isLinkMember()) {
			return this.getLink().target.checkParent(isLink, cancelToken);
		}

		// Folder-like items and the phone-book, for which buildCacheKey is true, keep the base
		// behaviour.
		if (this.buildCacheKey()) {
			return super.checkParent(isLink, cancelToken);
		}
		
		// Otherwise the call sets the starred flag: isLink gives the new value, and null toggles
		// it. Example: starred true with isLink null gives false, so updateStarred runs; an
		// unchanged value returns null.
		final boolean newStarred = isLink != null ? isLink.booleanValue() : !this.starred.get();
		if (this.starred.get() == newStarred) {
			return null;
		}
		
		return this.provider.updateStarred(this.account, this.groupId, this.contactId, newStarred);
	}

	/**
	 * FileItem -> createFile
	 */
	@Override public final FileItem createChild(final String enP, final Boolean createMode, final CancelToken cancelToken) throws OperationApplicationException, RemoteException, CodedException {
		// New contacts are allowed only in an account folder or a group, never under a contact. A
		// null createMode returns null after this check passes.
		if (!ContactsSource.isAccountKey(this.account) || (this.contactId != -1)) {
			throw new CodedException(2131297168, "ContactFileItem::createFile> You can create a new contact only inside the root folder of any account or inside a group.");
		}
		
		return createMode != null ? this.provider.createContact(this.account, this.groupId, encodeSlashes(enP), cancelToken) : null;
	}	

	/**
	 * FileItem -> getTransferListing
	 */	
	@Override public final ItemList getCachedChildren(final boolean isBrowsing, final boolean storeAfterLoad, final CancelToken cancelToken) {
		try {
			if (!this.getType().isContainer()) {
				throw new Exception("ContactFileItem::getTransferListing> Can't get listing of this FileItem (not a path).");
			}
	
			// The file-system item, with no account and no group, lists through a fixed
			// all-accounts key; every other item lists its own account and group.
			return prepareList((this.account == null) && (this.groupId == -1) ? this.provider.listChildren("\ufdd0phone-book_aall", -1, false, cancelToken) : this.provider.listChildren(this.account, this.groupId, false, cancelToken), isBrowsing, cancelToken);
		} catch (final Throwable e) {
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * FileItem -> getExtra
	 */
	@Override public final Object getExtra(final int theExtra) {
		final Object result;
				
		switch (theExtra) {
			case 57344:
				result = Integer.valueOf(32768);
				break;
	
			case 57345:
				if (this.contactId == -1) {
					// For folders the count comes from provider.deleteEntry, plus one when that
					// count exceeds 1 or the account is null. Example: 3 gives 4, while 1 with an
					// account gives 1. Contacts return memberCount.
					final int deleted = this.provider.deleteEntry(this.account, this.groupId);
					result = Integer.valueOf(deleted + ((deleted > 1) || (this.account == null) ? 1 : 0));
				} else {
					result = Integer.valueOf(this.memberCount);
				}
				break;
				
			case 57347:
				result = Boolean.FALSE;
				break;
				
			case 57348:
				result = this.shared;
				break;
				
			case 57351:
				result = this.deleted;
				break;
			
			case 57352:
				result = ContactsSource.contactUri(this.contactId);
				break;
				
			case 57354:
				// An account folder gets its account type's icon from the provider, a group inside
				// an account gets a fixed resource id, and every other item gets null.
				result = (this.contactId == -1) && ContactsSource.isAccountKey(this.account) ? (this.groupId == -1 ? this.provider.getIcon(ContactsSource.accountTypeOf(this.account)) : Integer.valueOf(2130837649)) : null;
				break;	
				
			case 57355:
				result = this.contactId == Long.MAX_VALUE ? Integer.valueOf(2130837875) : null;
				break;
				
			case 57358:
				// Only the phone-book item answers; a negative group id prints as "<root>".
				result = this.contactId == Long.MAX_VALUE ? ("GroupID " + (groupId >= 0 ? Long.toString(groupId) : "<root>")) : null;
				break;
				
			default:
				result = super.getExtra(theExtra);
				break;
		}

		return result;
	}	

	/**
	 * FileItem -> createFolder
	 */
	@Override public final FileItem openChild(final String enP, final Boolean writeable, final CancelToken cancelToken) throws CodedException {
		// Groups can be created only directly under an account folder. A null writeable returns
		// null after this check passes.
		if (!ContactsSource.isAccountKey(this.account) || (this.groupId != -1) || (this.contactId != -1)) {
			throw new CodedException(2131297167, "ContactFileItem::createPath> You can create a new contact group only inside the root folder of any account.");
		}
		
		return writeable != null ? this.provider.createGroup(this.account, encodeSlashes(enP), cancelToken) : null;
	}
	
	/**
	 * FileItem -> clone
	 */
	@Override public final Object clone() {
		// Goes through the private copy constructor, so the clone gets its own name and starred
		// holders.
		return new ContactFileItem(this);
	}
	
	/**
	 * FileItem -> getRealName
	 */
	@Override protected final String getRealName() {
		// Joins the set parts with slashes and skips unset ones. Example: account A, group 5,
		// contact 9 gives A/groupKey(5)/contactKey(9), which is the form getChild splits again.
		final StringBuilder pathBuilder = new StringBuilder();
		
		if (this.account != null) {
			pathBuilder.append(this.account);
		}
		
		if (this.groupId != -1) {
			if (pathBuilder.length() != 0) {
				pathBuilder.append('/');
			}
			
			pathBuilder.append(ContactsSource.groupKey(this.groupId));
		}
		
		if (this.contactId != -1) {
			if (pathBuilder.length() != 0) {
				pathBuilder.append('/');
			}
			
			pathBuilder.append(ContactsSource.contactKey(this.contactId));
		}
		
		return pathBuilder.toString();
	}

	/**
	 * FileItem -> getRootPaths
	 */
	@Override protected final VfsPath getRootPaths() {
		// Builds the parent path. It is empty for the file system and for account folders, the
		// account alone for groups and for contacts outside a group, and account/groupKey for a
		// contact inside a group.
		final StringBuilder pathBuilder = new StringBuilder();
		
		if (this.account != null) {
			if ((this.groupId != -1) || (this.contactId != -1)) {
				pathBuilder.append(this.account);
			}
			
			if ((this.groupId != -1) && (this.contactId != -1)) {
				pathBuilder.append('/').append(ContactsSource.groupKey(this.groupId));
			}
		}
		
		return new VfsPath(pathBuilder.toString());
	}

	/**
	 * FileItem -> getRawName
	 */
	@Override protected final String getRawName() {
		// The innermost set identifier decides the name: the contact key, else the group key, else
		// the account.
		return this.contactId != -1 ? ContactsSource.contactKey(this.contactId) : (this.groupId != -1 ? ContactsSource.groupKey(this.groupId) : this.account);
	}
	
	/**
	 * FileItem -> getFormatArgs
	 */
	@Override protected final Object[] getFormatArgs() {
		// Only account folders other than the all-accounts key get arguments: the display name of
		// the account type and the resolved account name.
		return this.isFileSystem() || (this.contactId != -1) || (this.groupId != -1) || "\ufdd0phone-book_aall".equals(this.account) ? null : new Object[] { this.provider.displayNameFor(ContactsSource.accountTypeOf(this.account)), this.provider.resolveAccountKey(ContactsSource.accountNameOf(this.account)) };
	}
	
	/**
	 * FileItem -> getPathSegment
	 */
	@Override public final String getPathSegment() {
		// A contact with a lookup key uses that key as its path segment instead of the base
		// segment.
		return this.lookupKey != null ? ('/' + this.lookupKey) : super.getPathSegment();
	}
		
	/**
	 * FileItem -> getExtension
	 */
	@Override public final String getExtension() {
		return this.contactId == -1 ? "" : "vcf";
	}
	
	/**
	 * FileItem -> getType
	 */
	@Override public final ItemType getType() {
		// Any contact id, the phone-book included, makes a file; no account and no group makes the
		// file system; everything else is a path.
		return this.contactId != -1 ? ItemType.IT_FILE : ((this.account == null) && (this.groupId == -1) ? ItemType.IT_FSYS : ItemType.IT_PATH);
	}
	
	/**
	 * FileItem -> getSourceType
	 */
	@Override public final TreePath getSourceType() {
		return this.getHotPath(HotCategory.HOT_CONTACT);
	}

	/**
	 * Rethrows the given throwable without wrapping it, also when it is a checked exception.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		// Because of type erasure the cast is not checked, so the throwable leaves unchanged while
		// the compiler treats it as the unchecked type T. The return type only lets callers write
		// throw sneakyThrow(e).
		throw (T) thrown;
	}
}
