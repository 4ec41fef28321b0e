/*
 * Presents the device contacts provider as a browsable tree of entries. The root holds an "all"
 * entry, one entry per distinct (type, name) account pair and the user profile; an account holds
 * its groups and contacts, and a group holds its members. listChildren and loadEntry turn
 * ContactsContract cursors into ContactFileItem entries, while the create, rename, star and delete
 * methods write through the ContentResolver. Each place is addressed by an account key, a group id
 * and a contact id, where -1 means unset and Long.MAX_VALUE marks the aggregate entry. Child
 * counts are stored per (account, group) key in the inherited counters, and the creation methods
 * bump them. A static cache of account authenticators supplies labels and icons.
 */
package it.medieval.castle.contacts;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.Profile;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.Settings;

import it.medieval.castle.R;
import it.medieval.castle.util.CancelToken;
import it.medieval.castle.util.MediaUtils;
import it.medieval.castle.cache.ContentQuery;
import it.medieval.castle.cache.CountingItemAccess;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.cache.VfsPath;
import it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public final class ContactsSource extends CountingItemAccess {
    /**
     * Tables scanned in this order by queryAccountRows; each one is asked only for accounts not
     * already found in an earlier one.
     */
    private static final Uri[] contentUris = { Settings.CONTENT_URI, Groups.CONTENT_URI,
            RawContacts.CONTENT_URI, Data.CONTENT_URI };

    /**
     * Index 0 is the account type and index 1 the account name; buildExclusionClause and the
     * cursor readers rely on this order.
     */
    private static final String[] accountColumns = { RawContacts.ACCOUNT_TYPE,
            RawContacts.ACCOUNT_NAME, };

    /**
     * Full projection for group rows; queryGroups keeps only _ID when it only needs a count.
     */
    private static final String[] groupColumns = { Groups._ID, Groups.TITLE, Groups.AUTO_ADD,
            Groups.FAVORITES, };

    /**
     * Laid out so that each position matches dataColumns (id at 0, lookup key at 6), which lets
     * ContactFileItem read a profile row and a data row in the same way.
     */
    private static final String[] contactColumns = { BaseColumns._ID, Contacts.DISPLAY_NAME_PRIMARY,
            Contacts.LAST_TIME_CONTACTED, Contacts.TIMES_CONTACTED, Contacts.HAS_PHONE_NUMBER,
            Contacts.STARRED, Contacts.LOOKUP_KEY, Contacts.IS_USER_PROFILE, };

    /**
     * Position 0 holds the aggregated contact id, so a data row reads like a contact row;
     * openVCardStream reads the lookup key from position 6.
     */
    private static final String[] dataColumns = { Data.CONTACT_ID,
            Contacts.DISPLAY_NAME_PRIMARY,
            Contacts.LAST_TIME_CONTACTED, Contacts.TIMES_CONTACTED, Contacts.HAS_PHONE_NUMBER,
            Contacts.STARRED, Contacts.LOOKUP_KEY, Data.RAW_CONTACT_IS_USER_PROFILE, };

    /**
     * Maps account type to its AuthenticatorDescription and is shared by all instances; every
     * access synchronizes on the map itself.
     */
    private static final HashMap<String, AuthenticatorDescription> authenticatorCache = new HashMap<String, AuthenticatorDescription>();

    private final Context context2;

    private final ContentResolver resolver;

    public ContactsSource(final AggregatorFileSystem aAggregator, final Context aContext) {
        super(aAggregator);
        synchronized (authenticatorCache) {
            // The map is filled from AccountManager only while it is empty, so it is built once
            // and later constructions reuse it.
            if (authenticatorCache.isEmpty()) {
                for (final AuthenticatorDescription authenticator : AccountManager.get(aContext)
                        .getAuthenticatorTypes()) {
                    authenticatorCache.put(authenticator.type, authenticator);
                }
            }
        }
        context2 = aContext;
        resolver = aContext.getContentResolver();
    }

    /**
     * Counts the entries of one level using the same branching as listChildren: the root counts
     * account rows plus profile rows, an account counts its non-deleted groups plus its name rows,
     * and anything else counts the rows of queryDataForGroup. For example, 2 accounts and 1
     * profile row give 3. Any throwable, including a null cursor from queryDataForGroup, makes the
     * result -1.
     */
    private final int countChildren(final String aAccountKey, final long aGroupId,
            final CancelToken aCancelToken) {
        Cursor cursor = null;
        try {
            int total = 0;
            if (aAccountKey == null && aGroupId == -1L) {
                cursor = queryAccountRows(aCancelToken);
                total += cursor.getCount();
                // The first cursor is closed here because the variable is reused; the finally
                // block closes only the last cursor assigned.
                MediaUtils.closeCursor(cursor);

                cursor = queryProfile(true, aCancelToken);
                total += cursor.getCount();
            } else if (isAccountKey(aAccountKey) && aGroupId == -1L) {
                cursor = queryGroups(true, aAccountKey, aCancelToken);
                total += cursor.getCount();
                MediaUtils.closeCursor(cursor);

                cursor = queryDataForGroup(true, aAccountKey, -1L, aCancelToken);
                total += cursor.getCount();
            } else {
                cursor = queryDataForGroup(true, aAccountKey, aGroupId, aCancelToken);
                total += cursor.getCount();
            }

            return total;
        } catch (final Throwable e) {
            // -1 reaches setCounter through refreshCount and marks the count as unknown.
            return -1;
        } finally {
            MediaUtils.closeCursor(cursor);
        }
    }

    // Collects the distinct (type, name) account pairs found in the contact tables; every
    // further query excludes the pairs already collected.
    private final Cursor queryAccountRows(final CancelToken aCancelToken) {
        boolean added = false;
        final HashSet<String> accountKeys = new HashSet<String>();
        final MatrixCursor matrixCursor = new MatrixCursor(accountColumns);
        final ContentQuery contentQuery = new ContentQuery(resolver);
        try {
            // Registering the query with the token lets a cancel abort a running provider query;
            // it is removed in finally only if it was added.
            added = CancelToken.addListenerSafely(aCancelToken, contentQuery);

            String selection = null;
            // The exclusion clause grows as keys are collected. An account found in the Settings
            // table is therefore filtered out of the later Groups, RawContacts and Data queries,
            // so fewer rows come back.
            for (final Uri uri : contentUris) {
                Cursor cursor = null;
                try {
                    if (CancelToken.isCancelledSafely(aCancelToken)) {
                        break;
                    }

                    // On the first pass the set is empty and the clause is null, so every row of
                    // the first table is read.
                    selection = buildExclusionClause(accountKeys);
                    cursor = contentQuery.query(uri, accountColumns, selection, null);
                    if (cursor != null && !CancelToken.isCancelledSafely(aCancelToken)) {
                        if (cursor.moveToFirst()) {
                            do {
                                // Rows with only one of type and name set are skipped.
                                if (cursor.isNull(0) ^ cursor.isNull(1)) {
                                    continue;
                                }

                                final String accountType = cursor.getString(0);
                                final String accountName = cursor.getString(1);
                                final String accountKey = joinKey(accountType, accountName);
                                // Duplicates within one table are dropped by the set; rows with
                                // both columns null collapse to the single local key and add one
                                // row with two nulls.
                                if (accountKeys.add(accountKey)) {
                                    matrixCursor.addRow(new Object[] { accountType, accountName });
                                }
                            } while (!CancelToken.isCancelledSafely(aCancelToken)
                                    && cursor.moveToNext());
                        }
                    }
                } finally {
                    MediaUtils.closeCursor(cursor);
                }
            }
        } finally {
            if (added) {
                aCancelToken.removeListener(contentQuery);
            }
        }

        // The in-memory cursor is returned even after a cancel, holding the rows gathered so far;
        // the caller closes it.
        return matrixCursor;
    }

    /**
     * Returns the provider cursor for the user's profile contact; in count-only mode only _ID is
     * projected. The listener is removed once the query returns, so a cancel can stop only the
     * query itself. The caller must close the cursor.
     */
    private final Cursor queryProfile(final boolean aCountOnly, final CancelToken aCancelToken) {
        boolean added = false;
        String[] projection;
        final ContentQuery contentQuery = new ContentQuery(resolver);
        try {
            added = CancelToken.addListenerSafely(aCancelToken, contentQuery);
            projection = aCountOnly ? new String[] { contactColumns[0] } : contactColumns;
            return contentQuery.query(Profile.CONTENT_URI, projection, null, null);
        } finally {
            if (added) {
                aCancelToken.removeListener(contentQuery);
            }
        }
    }

    /**
     * Chooses among three results: membership rows of one group for a real account key and a
     * positive group id; name rows of an account, or of every account for the all key, when the
     * group id is -1; and null for anything else. For example, the all key with group 5, or any
     * key with group 0, gives null.
     */
    private final Cursor queryDataForGroup(final boolean aCountOnly, final String aAccountKey,
            final long aGroupId, final CancelToken aCancelToken) {
        boolean added = false;
        String selection;
        String[] projection;
        final ContentQuery contentQuery = new ContentQuery(resolver);
        try {
            added = CancelToken.addListenerSafely(aCancelToken, contentQuery);

            // Account values are embedded as escaped literals, while the mimetype and group id go
            // in as selection arguments.
            if (isAccountKey(aAccountKey) && aGroupId > 0) {
                final StringBuilder builder = new StringBuilder();
                builder.append(accountTypeClause(aAccountKey));
                builder.append(" AND ");
                builder.append(accountNameClause(aAccountKey));
                builder.append(" AND ");

                final ArrayList<String> selectionArgs = new ArrayList<String>();
                appendMembershipFilter(builder, selectionArgs, aGroupId);

                selection = builder.toString();
                projection = aCountOnly ? new String[] { dataColumns[0] } : dataColumns;
                return contentQuery.query(Data.CONTENT_URI, projection, selection,
                        toStringArray(selectionArgs));
            }

            // A null key, or a group id that is neither positive (handled above) nor -1, yields no
            // cursor.
            if (aAccountKey == null || aGroupId != -1) {
                return null;
            }

            // The "all" key lists every data row with no account filter and adds the profile
            // through a MergeCursor.
            // Each contact has several data rows; its name row stands for it, as the membership
            // row does in a group.
            final boolean all = "\ufdd0phone-book_aall".equals(aAccountKey);
            // For key "t|n" this gives "(account_type = 't') AND (account_name = 'n') AND
            // mimetype=?". For the local key both parts become IS NULL, and for the all key only
            // "mimetype=?" is left.
            selection = (all ? "" : accountTypeClause(aAccountKey) + " AND "
                    + accountNameClause(aAccountKey) + " AND ") + Data.MIMETYPE + "=?";
            projection = aCountOnly ? new String[] { dataColumns[0] } : dataColumns;
            Cursor cursor = null;
            try {
                cursor = contentQuery.query(Data.CONTENT_URI, projection, selection,
                        new String[] { StructuredName.CONTENT_ITEM_TYPE });
                if (CancelToken.isCancelledSafely(aCancelToken)) {
                    return null;
                } else if (!all) {
                    return cursor;
                }
                // The "all" account also lists the user's own profile.
                final Cursor[] cursors = { cursor, queryProfile(aCountOnly, aCancelToken), };
                return new MergeCursor(cursors);
            } catch (final Exception e) {
                MediaUtils.closeCursor(cursor);
                throw e;
            }
        } finally {
            if (added) {
                aCancelToken.removeListener(contentQuery);
            }
        }
    }

    /**
     * Selects the groups of one account that are not flagged deleted. For the local key the
     * selection is "(account_type IS NULL) AND (account_name IS NULL) AND deleted != 1".
     */
    private final Cursor queryGroups(final boolean aCountOnly, final String aAccountKey,
            final CancelToken aCancelToken) {
        boolean added = false;
        String selection;
        String[] projection;
        final ContentQuery contentQuery = new ContentQuery(resolver);
        try {
            added = CancelToken.addListenerSafely(aCancelToken, contentQuery);

            selection = accountTypeClause(aAccountKey) + " AND " + accountNameClause(aAccountKey)
                    + " AND " + Groups.DELETED + " != " + 1;
            projection = aCountOnly ? new String[] { groupColumns[0] } : groupColumns;
            return contentQuery.query(Groups.CONTENT_URI, projection, selection, null);
        } finally {
            if (added) {
                aCancelToken.removeListener(contentQuery);
            }
        }
    }

    /**
     * Builds the root's account entries. The all entry comes first, followed by one entry per
     * account row whose key is rebuilt by joinKey. The cursor is closed in every case, including
     * on cancel or when it is empty.
     */
    private final ItemList makeAccountEntries(final Cursor aAccountRows,
            final CancelToken aCancelToken) {
        int count = 0;
        try {
            if (aAccountRows != null) {
                count = aAccountRows.getCount();
            }
            // One extra slot is reserved for the all entry, so a null cursor still gives a list of
            // size 1.
            ++count;

            final ItemList list = new ItemList(count);
            list.add(new ContactFileItem(this, "\ufdd0phone-book_aall"));

            if (aAccountRows != null && !CancelToken.isCancelledSafely(aCancelToken)
                    && aAccountRows.moveToFirst()) {
                do {
                    final String accountKey = joinKey(aAccountRows.getString(0),
                            aAccountRows.getString(1));
                    list.add(new ContactFileItem(this, accountKey));
                } while (!CancelToken.isCancelledSafely(aCancelToken) && aAccountRows.moveToNext());
            }

            return list;
        } finally {
            MediaUtils.closeCursor(aAccountRows);
        }
    }

    /**
     * Wraps each cursor row as a contact entry, reading the cursor at its current position. The
     * capacity includes one slot for the optional aggregate entry. The cursor is always closed
     * before returning.
     */
    private final ItemList makeContactEntries(final Cursor aContactRows, final String aAccountKey,
            final long aGroupId, final boolean aIncludeGroupRow, final CancelToken aCancelToken) {
        final ItemList list = aContactRows != null ? new ItemList(aContactRows.getCount() + 1)
                : new ItemList();

        try {
            if (aContactRows != null && !CancelToken.isCancelledSafely(aCancelToken)
                    && aContactRows.moveToFirst()) {
                do {
                    final ContactFileItem contactEntry = new ContactFileItem(this, aAccountKey,
                            aGroupId, aContactRows, 0);
                    list.add(contactEntry);
                } while (!CancelToken.isCancelledSafely(aCancelToken) && aContactRows.moveToNext());
            }

            // Extra entry that stands for all contacts of the listing together.
            if (aIncludeGroupRow && aContactRows != null) {
                final int total = aContactRows.getCount();
                // The aggregate entry needs at least two rows: 3 contacts add an entry carrying
                // count 3, while 1 contact adds none. getCount gives all rows, even if a cancel
                // stopped the loop early.
                if (total > 1) {
                    list.add(new ContactFileItem(this, aAccountKey, aGroupId, null, total));
                }
            }

            return list;
        } finally {
            MediaUtils.closeCursor(aContactRows);
        }
    }

    /**
     * Wraps each group row as a group entry of the given account and closes the cursor.
     */
    private final ItemList makeRawEntries(final Cursor aRawRows, final String aAccountKey,
            final CancelToken aCancelToken) {
        final ItemList list = aRawRows != null ? new ItemList(aRawRows.getCount()) : new ItemList();

        try {
            if (aRawRows != null && !CancelToken.isCancelledSafely(aCancelToken)
                    && aRawRows.moveToFirst()) {
                do {
                    final ContactFileItem rawEntry = new ContactFileItem(this, aAccountKey,
                            aRawRows);
                    list.add(rawEntry);
                } while (!CancelToken.isCancelledSafely(aCancelToken) && aRawRows.moveToNext());
            }

            return list;
        } finally {
            MediaUtils.closeCursor(aRawRows);
        }
    }

    /**
     * Group key "gid" followed by the decimal id, for example 42 gives "gid42"; parseGroupId
     * reverses it.
     */
    protected static final String groupKey(final long aGroupId) {
        final StringBuilder builder = new StringBuilder();
        builder.append("gid");
        builder.append(Long.toString(aGroupId));
        return builder.toString();
    }

    // Account keys have the form "type|name"; accounts lacking type or name map to the local key.
    private static String joinKey(final String aAccountType, final String aAccountName) {
        if (aAccountType == null || aAccountName == null) {
            return "\ufdd0phone-book_axxx";
        }

        final StringBuilder builder = new StringBuilder();
        builder.append(aAccountType);
        builder.append('|');
        builder.append(aAccountName);
        return builder.toString();
    }

    /**
     * Builds a selection that drops the accounts already seen. With {local, "t|n"} it gives
     * "((account_type IS NOT NULL) AND (account_name IS NOT NULL)) AND ((account_type || '|' ||
     * account_name) NOT IN ('t|n'))". With only {"t|n"}, the first part becomes "IS NULL ... OR",
     * because concatenating NULL yields NULL and NOT IN would otherwise drop the null-account
     * rows.
     */
    private static final String buildExclusionClause(final HashSet<String> aExcludedKeys) {
        if (aExcludedKeys == null || aExcludedKeys.isEmpty()) {
            return null;
        }

        final StringBuilder builder = new StringBuilder();
        if (aExcludedKeys.contains("\ufdd0phone-book_axxx")) {
            builder.append("((");
            builder.append(accountColumns[0]);
            builder.append(" IS NOT NULL) AND (");
            builder.append(accountColumns[1]);
            builder.append(" IS NOT NULL)) AND ");
        } else {
            builder.append("((");
            builder.append(accountColumns[0]);
            builder.append(" IS NULL) AND (");
            builder.append(accountColumns[1]);
            builder.append(" IS NULL)) OR ");
        }

        builder.append("((");
        builder.append(accountColumns[0]);
        builder.append(" || '|' || ");
        builder.append(accountColumns[1]);
        builder.append(") NOT IN (");

        // index counts only the keys actually written, so the comma placement stays right when the
        // local key, which has no SQL form, is skipped.
        int index = -1;
        for (final String accountKey : aExcludedKeys) {
            if ("\ufdd0phone-book_axxx".equals(accountKey)) {
                continue;
            }
            ++index;

            if (index > 0) {
                builder.append(", ");
            }
            // sqlEscapeString wraps the key in single quotes and doubles any quote inside it.
            builder.append(DatabaseUtils.sqlEscapeString(accountKey));
        }

        builder.append("))");
        return builder.toString();
    }

    /**
     * Always filters on the group-membership mimetype and adds the group id only when it is
     * positive; both values go into aSelectionArgs in the same order as their placeholders.
     */
    private static final void appendMembershipFilter(final StringBuilder aBuilder,
            final ArrayList<String> aSelectionArgs, final long aGroupId) {
        aBuilder.append(Data.MIMETYPE);
        aBuilder.append("=?");
        aSelectionArgs.add(GroupMembership.CONTENT_ITEM_TYPE);

        if (aGroupId > 0) {
            aBuilder.append(" AND ");
            aBuilder.append(GroupMembership.GROUP_ROW_ID);
            aBuilder.append("=?");
            aSelectionArgs.add(Long.toString(aGroupId));
        }
    }

    private static final String[] toStringArray(final ArrayList<String> aSelectionArgs) {
        return aSelectionArgs == null ? null : aSelectionArgs.toArray(new String[0]);
    }

    /**
     * Parses the digits after the prefix and accepts only positive ids. "gid12" gives 12, while
     * "gid0", "gid-3", "gidx" or a key without the prefix give -1; parse errors are swallowed.
     */
    private static final long parseIdAfterPrefix(final String aKey, final String aPrefix) {
        if (aKey != null && aKey.startsWith(aPrefix)) {
            try {
                final long id = Long.parseLong(aKey.substring(aPrefix.length()));
                if (id > 0) {
                    return id;
                }
            } catch (final Throwable e) {
            }
        }
        return -1;
    }

    /**
     * Long.MAX_VALUE, the aggregate entry's id, maps to a fixed key; any other id maps to "cid"
     * plus the id, for example 7 gives "cid7". parseContactId reverses both forms.
     */
    protected static final String contactKey(final long aContactId) {
        if (aContactId == Long.MAX_VALUE) {
            return "\ufdd0phone-book_full";
        }

        final StringBuilder builder = new StringBuilder();
        builder.append("cid");
        builder.append(Long.toString(aContactId));
        return builder.toString();
    }

    /**
     * Unset and aggregate ids have no content URI; any other id becomes the Contacts.CONTENT_URI
     * with the id appended.
     */
    protected static final String contactUri(final long aContactId) {
        if (aContactId == -1 || aContactId == Long.MAX_VALUE) {
            return null;
        }
        return ContentUris.withAppendedId(Contacts.CONTENT_URI, aContactId).toString();
    }

    /**
     * Bumps the counter stored under the (account, group) key.
     */
    private void invalidateKey(final String aAccountKey, final long aGroupId) {
        increment(buildKey(aAccountKey, aGroupId));
    }

    /**
     * Forms the counter key from the account key as a VfsPath with the group id appended as one
     * segment, so each (account, group) pair gets its own counter.
     */
    private static final String buildKey(final String aAccountKey, final long aGroupId) {
        final VfsPath key = new VfsPath(aAccountKey);
        key.appendSegment(Long.toString(aGroupId));
        return key.getPath();
    }

    /**
     * Splits at the first '|': "t|n|x" gives type "t". The local key, null, or a key with no '|'
     * or a leading '|' gives null.
     */
    protected static final String accountTypeOf(final String aAccountKey) {
        if (aAccountKey == null || "\ufdd0phone-book_axxx".equals(aAccountKey)) {
            return null;
        }

        final int separatorIndex = aAccountKey.indexOf('|');
        if (separatorIndex > 0) {
            return aAccountKey.substring(0, separatorIndex);
        }

        return null;
    }

    protected static FileItem defaultLoader() {
        return null;
    }

    /**
     * The name is everything after the first '|', so "t|n|x" gives "n|x" and names may contain
     * '|'.
     */
    protected static final String accountNameOf(final String aAccountKey) {
        if (aAccountKey == null || "\ufdd0phone-book_axxx".equals(aAccountKey)) {
            return null;
        }

        final int separatorIndex = aAccountKey.indexOf('|');
        if (separatorIndex > 0) {
            return aAccountKey.substring(separatorIndex + 1);
        }

        return null;
    }

    /**
     * True for the local key and for any key with a '|' after position 0; false for null and for
     * the all key.
     */
    protected static final boolean isAccountKey(final String aAccountKey) {
        if (aAccountKey == null || "\ufdd0phone-book_aall".equals(aAccountKey)) {
            return false;
        } else if ("\ufdd0phone-book_axxx".equals(aAccountKey)) {
            return true;
        }
        return aAccountKey.indexOf('|') > 0;
    }

    /**
     * Returns the key unchanged when it is null, the all key, the local key or a "type|name" key;
     * any other string, such as "abc" or "|x", becomes null.
     */
    protected static final String normalizeAccountKey(final String aAccountKey) {
        if (aAccountKey == null || "\ufdd0phone-book_aall".equals(aAccountKey)) {
            return aAccountKey;
        } else if ("\ufdd0phone-book_axxx".equals(aAccountKey)) {
            return aAccountKey;
        } else if (aAccountKey.indexOf('|') > 0) {
            return aAccountKey;
        }
        return null;
    }

    protected static final long parseGroupId(final String aKey) {
        return parseIdAfterPrefix(aKey, "gid");
    }

    /**
     * The fixed aggregate key maps back to Long.MAX_VALUE; other keys go through the "cid" prefix
     * parse.
     */
    protected static final long parseContactId(final String aKey) {
        if ("\ufdd0phone-book_full".equals(aKey)) {
            return Long.MAX_VALUE;
        }
        return parseIdAfterPrefix(aKey, "cid");
    }

    /**
     * Gives "(account_type IS NULL)" when the key has no type, because SQL "= NULL" never matches;
     * otherwise it gives the equality with an escaped literal.
     */
    private static String accountTypeClause(final String aAccountKey) {
        final String type = accountTypeOf(aAccountKey);
        final StringBuilder builder = new StringBuilder();
        builder.append('(');
        builder.append(RawContacts.ACCOUNT_TYPE);
        builder.append(type == null ? " IS NULL" : " = " + DatabaseUtils.sqlEscapeString(type));
        builder.append(')');
        return builder.toString();
    }

    private static String accountNameClause(final String aAccountKey) {
        final String name = accountNameOf(aAccountKey);
        final StringBuilder builder = new StringBuilder();
        builder.append('(');
        builder.append(RawContacts.ACCOUNT_NAME);
        builder.append(name == null ? " IS NULL" : " = " + DatabaseUtils.sqlEscapeString(name));
        builder.append(')');
        return builder.toString();
    }

    /**
     * Reads the shared cache under its lock; a null type is answered without touching the map.
     */
    private static final AuthenticatorDescription lookupAuthenticator(final String aAccountType) {
        if (aAccountType == null) {
            return null;
        }

        synchronized (authenticatorCache) {
            return authenticatorCache.get(aAccountType);
        }
    }

    /**
     * Resolves one entry from its coordinates in this order: aggregate contact, single contact,
     * group, account, and root when nothing is set. A contact is looked up in the profile table or
     * the data table, a group in the groups table, and a named account is checked against the live
     * account list. Returns null when no row is found, on cancel, or on any throwable.
     */
    protected final ContactFileItem loadEntry(final String aAccountKey, final long aGroupId,
            final long aContactId, final CancelToken aCancelToken) {
        Cursor cursor = null;
        ContactFileItem item = null;
        final ContentQuery contentQuery = new ContentQuery(resolver);
        final boolean added = CancelToken.addListenerSafely(aCancelToken, contentQuery);
        try {
            if (aContactId == Long.MAX_VALUE) {
                // The aggregate entry carries the child count of its (account, group) level, which
                // is -1 if counting failed.
                final int count = countChildren(aAccountKey, aGroupId, aCancelToken);
                item = new ContactFileItem(this, aAccountKey, aGroupId, null, count);
            } else if (aContactId != -1) {
                // Profile contacts are read through the Profile URI and become entries with no
                // account and group -1.
                if (ContactsContract.isProfileId(aContactId)) {
                    final StringBuilder queryBuilder = new StringBuilder();
                    final ArrayList<String> queryArgs = new ArrayList<String>();
                    queryBuilder.append(BaseColumns._ID);
                    queryBuilder.append("=?");
                    queryArgs.add(Long.toString(aContactId));

                    cursor = contentQuery.query(Profile.CONTENT_URI, contactColumns,
                            queryBuilder.toString(), toStringArray(queryArgs));
                    if (cursor == null || CancelToken.isCancelledSafely(aCancelToken)
                            || !cursor.moveToFirst()) {
                        return null;
                    }
                    item = new ContactFileItem(this, null, -1, cursor, 0);
                } else {
                    final StringBuilder queryBuilder = new StringBuilder();
                    final ArrayList<String> queryArgs = new ArrayList<String>();
                    queryBuilder.append(Data.CONTACT_ID);
                    queryBuilder.append("=?");
                    queryArgs.add(Long.toString(aContactId));

                    // With a group set, the matched row must be that contact's membership row in
                    // the group, so a contact outside the group yields null.
                    if (aGroupId > 0) {
                        queryBuilder.append(" AND ");
                        appendMembershipFilter(queryBuilder, queryArgs, aGroupId);
                    }

                    if (isAccountKey(aAccountKey)) {
                        queryBuilder.append(" AND ");
                        queryBuilder.append(accountTypeClause(aAccountKey));
                        queryBuilder.append(" AND ");
                        queryBuilder.append(accountNameClause(aAccountKey));
                    }

                    cursor = contentQuery.query(Data.CONTENT_URI, dataColumns,
                            queryBuilder.toString(), toStringArray(queryArgs));
                    if (cursor == null || CancelToken.isCancelledSafely(aCancelToken)
                            || !cursor.moveToFirst()) {
                        return null;
                    }
                    item = new ContactFileItem(this, aAccountKey, aGroupId, cursor, 0);
                }
            } else if (aGroupId != -1) {
                final StringBuilder queryBuilder = new StringBuilder();
                final ArrayList<String> queryArgs = new ArrayList<String>();
                queryBuilder.append(Groups._ID);
                queryBuilder.append("=?");
                queryArgs.add(Long.toString(aGroupId));

                if (isAccountKey(aAccountKey)) {
                    queryBuilder.append(" AND ");
                    queryBuilder.append(accountTypeClause(aAccountKey));
                    queryBuilder.append(" AND ");
                    queryBuilder.append(accountNameClause(aAccountKey));
                }

                // Groups flagged deleted are treated as missing.
                queryBuilder.append(" AND ");
                queryBuilder.append(Groups.DELETED);
                queryBuilder.append(" != ");
                queryBuilder.append(1);

                cursor = contentQuery.query(Groups.CONTENT_URI, groupColumns,
                        queryBuilder.toString(), toStringArray(queryArgs));
                if (cursor == null || CancelToken.isCancelledSafely(aCancelToken)
                        || !cursor.moveToFirst()) {
                    return null;
                }
                item = new ContactFileItem(this, aAccountKey, cursor);
            } else if (aAccountKey != null) {
                if ("\ufdd0phone-book_aall".equals(aAccountKey)) {
                    item = new ContactFileItem(this, "\ufdd0phone-book_aall");
                } else if ("\ufdd0phone-book_axxx".equals(aAccountKey)) {
                    item = new ContactFileItem(this, "\ufdd0phone-book_axxx");
                } else {
                    // The account must still exist on the device.
                    String accountKey = null;
                    cursor = queryAccountRows(aCancelToken);
                    if (cursor != null && !CancelToken.isCancelledSafely(aCancelToken)
                            && cursor.moveToFirst()) {
                        do {
                            // Unlike queryAccountRows, rows with either column null are skipped
                            // here; the local key has already been handled above.
                            if (cursor.isNull(0) || cursor.isNull(1)) {
                                continue;
                            }

                            final String key2 = joinKey(cursor.getString(0), cursor.getString(1));
                            if (aAccountKey.equals(key2)) {
                                accountKey = key2;
                                break;
                            }
                        } while (!CancelToken.isCancelledSafely(aCancelToken)
                                && cursor.moveToNext());
                    }

                    if (accountKey == null) {
                        return null;
                    }
                    item = new ContactFileItem(this, accountKey);
                }
            } else {
                // No coordinates at all resolve to the root entry.
                item = new ContactFileItem(this);
            }
        } catch (final Throwable e) {
            return null;
        } finally {
            if (added) {
                aCancelToken.removeListener(contentQuery);
            }
            MediaUtils.closeCursor(cursor);
        }

        return item;
    }

    /**
     * Renames a contact by setting display_name on its raw contacts (using the profile
     * raw-contacts URI for profile ids), or renames a group by setting its title. Both are limited
     * to the account when the key is a real account. An account entry is returned unchanged only
     * if layout.isSame accepts the name; otherwise the result is null.
     */
    protected final FileItem renameEntry(final ContactFileItem aEntry, final String aAccountKey,
            final long aGroupId, final long aContactId, final String aBaseName) {
        int updated = 0;
        final StringBuilder whereBuilder = new StringBuilder();
        final ArrayList<String> whereArgs = new ArrayList<String>();

        // The aggregate entry cannot be renamed.
        if (aContactId == Long.MAX_VALUE) {
            return null;
        } else if (aContactId != -1) {
            if (aBaseName == null) {
                return null;
            }

            whereBuilder.append(RawContacts.CONTACT_ID);
            whereBuilder.append("=?");
            whereArgs.add(Long.toString(aContactId));

            if (isAccountKey(aAccountKey)) {
                whereBuilder.append(" AND ");
                whereBuilder.append(accountTypeClause(aAccountKey));
                whereBuilder.append(" AND ");
                whereBuilder.append(accountNameClause(aAccountKey));
            }

            final ContentValues values = new ContentValues();
            values.put("display_name", aBaseName);

            final Uri rawContactsUri = ContactsContract.isProfileId(aContactId) ? Profile.CONTENT_RAW_CONTACTS_URI
                    : RawContacts.CONTENT_URI;
            updated += resolver.update(rawContactsUri, values, whereBuilder.toString(),
                    toStringArray(whereArgs));
        } else if (aGroupId != -1) {
            if (aBaseName == null) {
                return null;
            }

            whereBuilder.append(Groups._ID);
            whereBuilder.append("=?");
            whereArgs.add(Long.toString(aGroupId));

            if (isAccountKey(aAccountKey)) {
                whereBuilder.append(" AND ");
                whereBuilder.append(accountTypeClause(aAccountKey));
                whereBuilder.append(" AND ");
                whereBuilder.append(accountNameClause(aAccountKey));
            }

            final ContentValues values = new ContentValues();
            values.put(Groups.TITLE, aBaseName);

            updated += resolver
                    .update(Groups.CONTENT_URI, values, whereBuilder.toString(),
                            toStringArray(whereArgs));
        } else if (isAccountKey(aAccountKey)) {
            // Accounts are not renamed in the provider; only a custom name is stored.
            if (!getContext().layout.isSame("\ufdd0phone-book_aone", aBaseName)) {
                return null;
            }
            return aEntry;
        }

        // The root and the all key fall through with nothing updated and get null; otherwise a
        // copy of the entry with the new name is returned.
        return updated > 0 ? new ContactFileItem(aEntry, aBaseName) : null;
    }

    /**
     * Sets the starred flag of a contact, or of every member of a group, and returns the entry
     * reloaded, or null when no row changed.
     */
    protected final FileItem updateStarred(final String aAccountKey, final long aGroupId,
            final long aContactId, final boolean aStarred) {
        final ContentValues values = new ContentValues();
        values.put(Contacts.STARRED, aStarred ? 1 : 0);
        int updated = 0;

        // The aggregate entry cannot be starred as a whole; an account alone (contact and group
        // both -1) also updates nothing and returns null.
        if (aContactId == Long.MAX_VALUE) {
            return null;
        } else if (aContactId != -1) {
            updated = resolver.update(ContentUris.withAppendedId(Contacts.CONTENT_URI, aContactId),
                    values, null, null);
        } else if (aGroupId != -1) {
            // Each group membership row yields one contact id that is starred separately; this
            // selection has no account filter.
            final StringBuilder selection = new StringBuilder();
            final ArrayList<String> selectionArgs = new ArrayList<String>();
            appendMembershipFilter(selection, selectionArgs, aGroupId);
            Cursor cursor = null;
            try {
                cursor = resolver.query(Data.CONTENT_URI, new String[] { Data.CONTACT_ID },
                        selection.toString(), toStringArray(selectionArgs), null);
                while (cursor != null && cursor.moveToNext()) {
                    updated += resolver.update(ContentUris.withAppendedId(Contacts.CONTENT_URI,
                            cursor.getLong(0)), values, null, null);
                }
            } finally {
                MediaUtils.closeCursor(cursor);
            }
        }
        // The reload passes no cancel token, so it cannot be cancelled.
        return updated > 0 ? loadEntry(aAccountKey, aGroupId, aContactId, null) : null;
    }

    /**
     * Creates a contact in one batch: a raw contact in the key's account, a structured-name row, a
     * mobile phone row with number "0", and a membership row when the group id is positive. The
     * new raw contact's aggregated id is then read back. Counters are bumped before the entry is
     * reloaded through loadEntry.
     */
    protected final FileItem createContact(final String aAccountKey, final long aGroupId,
            String aDisplayName, final CancelToken aCancelToken)
            throws OperationApplicationException, RemoteException {
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // index is 0, the raw-contact insert, so every later back reference resolves to the new
        // raw contact id.
        int index = ops.size();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, accountTypeOf(aAccountKey))
                .withValue(RawContacts.ACCOUNT_NAME, accountNameOf(aAccountKey)).build());

        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(StructuredName.RAW_CONTACT_ID, index)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, aDisplayName).build());

        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Phone.RAW_CONTACT_ID, index)
                .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.TYPE, Phone.TYPE_MOBILE).withValue(Phone.NUMBER, "0").build());

        if (aGroupId > 0) {
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(GroupMembership.RAW_CONTACT_ID, index)
                    .withValue(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE)
                    .withValue(GroupMembership.GROUP_ROW_ID, aGroupId).build());
        }

        final ContentProviderResult[] results = resolver.applyBatch(ContactsContract.AUTHORITY,
                ops);

        long contactId = -1;
        Cursor cursor = null;
        try {
            // results[0] belongs to the raw-contact insert; its URI is queried to find which
            // aggregated contact the provider assigned.
            cursor = resolver.query(results[0].uri, new String[] { RawContacts.CONTACT_ID }, null,
                    null, null);
            if (cursor.moveToFirst()) {
                contactId = cursor.getLong(0);
            }
        } finally {
            MediaUtils.closeCursor(cursor);
        }

        invalidateKey(aAccountKey, aGroupId);
        // A new contact also appears in the account-level listing, so that counter is bumped too.
        if (aGroupId != -1) {
            invalidateKey(aAccountKey, -1);
        }

        return contactId == -1 ? null : loadEntry(aAccountKey, aGroupId, contactId, aCancelToken);
    }

    /**
     * Inserts a visible group in the key's account and rejects a null URI or an id of 0 or less.
     * It then bumps the account-level counter, since the account listing shows groups, and returns
     * the new group entry.
     */
    protected final FileItem createGroup(final String aAccountKey, final String aBaseName,
            final CancelToken aCancelToken) {
        try {
            final ContentValues values = new ContentValues();
            values.put(Groups.TITLE, aBaseName);
            values.put(Groups.GROUP_VISIBLE, 1);
            values.put(RawContacts.ACCOUNT_TYPE, accountTypeOf(aAccountKey));
            values.put(RawContacts.ACCOUNT_NAME, accountNameOf(aAccountKey));

            final Uri newUri = resolver.insert(Groups.CONTENT_URI, values);
            if (newUri == null) {
                throw new Exception("ContactFileSystem::createPath> Can't correctly create the new group: Uri returned null.");
            }

            final long groupId = ContentUris.parseId(newUri);
            if (groupId <= 0) {
                throw new Exception("ContactFileSystem::createPath> Can't correctly create the new group: group id is wrong.");
            }

            invalidateKey(aAccountKey, -1);
            return loadEntry(aAccountKey, groupId, -1, aCancelToken);
        } catch (final Throwable e) {
            // rethrow always throws; writing "throw" here only satisfies the compiler's flow
            // analysis, and the original throwable propagates unwrapped.
            throw rethrow(e);
        }
    }

    /**
     * Recomputes this level's stored count before building the list. The root lists the all entry,
     * the accounts and the profile. An account lists its groups and then its contacts with an
     * aggregate entry when aCountChildren is set, or only its contacts otherwise. A group, or the
     * all key with group -1, lists its contacts through queryDataForGroup.
     */
    protected final ItemList listChildren(final String aAccountKey, final long aGroupId,
            final boolean aCountChildren, final CancelToken aCancelToken) {
        refreshCount(aAccountKey, aGroupId);

        ItemList list;
        if (aAccountKey == null && aGroupId == -1) {
            final Cursor accountRows = queryAccountRows(aCancelToken);
            list = makeAccountEntries(accountRows, aCancelToken);

            final Cursor profile = queryProfile(false, aCancelToken);
            list.addAll(makeContactEntries(profile, null, -1, false, aCancelToken));
        } else if (isAccountKey(aAccountKey) && aGroupId == -1) {
            if (aCountChildren) {
                final Cursor groupRows = queryGroups(false, aAccountKey, aCancelToken);
                list = makeRawEntries(groupRows, aAccountKey, aCancelToken);

                final Cursor localContacts = queryDataForGroup(false, aAccountKey, -1, aCancelToken);
                list.addAll(makeContactEntries(localContacts, aAccountKey, -1, true, aCancelToken));
            } else {
                final Cursor localContacts = queryDataForGroup(false, aAccountKey, -1, aCancelToken);
                list = makeContactEntries(localContacts, aAccountKey, -1, false, aCancelToken);
            }
        } else {
            final Cursor contacts = queryDataForGroup(false, aAccountKey, aGroupId,
                    aCancelToken);
            list = makeContactEntries(contacts, aAccountKey, aGroupId, aCountChildren,
                    aCancelToken);
        }

        return list;
    }

    /**
     * A lookup key opens that single contact's vCard from the provider. Without one, the lookup
     * keys of the listing at (account, group) are gathered from column 6 and streamed together by
     * VcardInputStream. Returns null when no keys are found; the query takes no cancel token.
     */
    protected final InputStream openVCardStream(final String aAccountKey, final long aGroupId,
            final String aLookupKey) throws IOException {
        if (aLookupKey != null) {
            final Uri vcardUri = Uri.withAppendedPath(Contacts.CONTENT_VCARD_URI, aLookupKey);
            final AssetFileDescriptor afd = resolver.openAssetFileDescriptor(vcardUri, "r");
            return new AssetFileDescriptor.AutoCloseInputStream(afd);
        } else {
            Cursor cursor = null;
            final ArrayList<String> lookupKeys = new ArrayList<String>();
            cursor = queryDataForGroup(false, aAccountKey, aGroupId, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        final String key = cursor.getString(6);
                        if (key != null && !key.isEmpty()) {
                            lookupKeys.add(key);
                        }
                    } while (cursor.moveToNext());
                }

                if (!lookupKeys.isEmpty()) {
                    return new VcardInputStream(resolver, lookupKeys.toArray(new String[0]));
                }
            } finally {
                MediaUtils.closeCursor(cursor);
            }
        }

        return null;
    }

    /**
     * Returns the counter stored under the same (account, group) key that refreshCount writes.
     */
    protected final Integer deleteEntry(final String aAccountKey, final long aGroupId) {
        final String key = buildKey(aAccountKey, aGroupId);
        return getCounter(key);
    }

    /**
     * Deletes by coordinates and reports whether any row went away. A contact outside a group with
     * a lookup key is deleted through its lookup URI. A profile contact is removed through its raw
     * profile rows. Otherwise the data rows are filtered by contact, membership and account, so
     * inside a group only the membership row matches. A group id deletes the group, and an account
     * key deletes its raw contacts and groups.
     */
    protected final boolean deleteContact(final String aAccountKey, final long aGroupId,
            final long aContactId, final String aLookupKey) {
        int deleteCount = 0;

        try {
            // The aggregate entry is never deleted here.
            if (aContactId == Long.MAX_VALUE) {
                return false;
            } else if (aContactId != -1) {
                if (aLookupKey != null && aContactId != -1 && aGroupId <= 0) {
                    final Uri lookupUri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI,
                            aLookupKey);
                    deleteCount = resolver.delete(lookupUri, null, null);
                    return deleteCount > 0;
                }

                final ArrayList<String> selectionArgs = new ArrayList<String>();
                final StringBuilder selectionBuilder = new StringBuilder();

                if (ContactsContract.isProfileId(aContactId)) {
                    selectionBuilder.append(RawContacts.CONTACT_ID);
                    selectionBuilder.append("=?");
                    selectionArgs.add(Long.toString(aContactId));

                    final String selection = selectionBuilder.toString();
                    deleteCount = resolver.delete(Profile.CONTENT_RAW_CONTACTS_URI, selection,
                            toStringArray(selectionArgs));
                } else {
                    selectionBuilder.append(RawContacts.CONTACT_ID);
                    selectionBuilder.append("=?");
                    selectionArgs.add(Long.toString(aContactId));

                    if (aGroupId > 0) {
                        if (selectionBuilder.length() > 0) {
                            selectionBuilder.append(" AND ");
                        }
                        appendMembershipFilter(selectionBuilder, selectionArgs, aGroupId);
                    }

                    if (isAccountKey(aAccountKey)) {
                        if (selectionBuilder.length() > 0) {
                            selectionBuilder.append(" AND ");
                        }
                        selectionBuilder.append(accountTypeClause(aAccountKey));
                        selectionBuilder.append(" AND ");
                        selectionBuilder.append(accountNameClause(aAccountKey));
                    }

                    final String selection = selectionBuilder.toString();
                    deleteCount = resolver.delete(Data.CONTENT_URI, selection,
                            toStringArray(selectionArgs));
                }
            } else if (aGroupId != -1) {
                final ArrayList<String> selectionArgs = new ArrayList<String>();
                final StringBuilder selectionBuilder = new StringBuilder();
                selectionBuilder.append(Groups._ID);
                selectionBuilder.append("=?");
                selectionArgs.add(Long.toString(aGroupId));

                if (isAccountKey(aAccountKey)) {
                    selectionBuilder.append(" AND ");
                    selectionBuilder.append(accountTypeClause(aAccountKey));
                    selectionBuilder.append(" AND ");
                    selectionBuilder.append(accountNameClause(aAccountKey));
                }

                final String selection = selectionBuilder.toString();
                deleteCount = resolver.delete(Groups.CONTENT_URI, selection,
                        toStringArray(selectionArgs));
            } else if (isAccountKey(aAccountKey)) {
                final StringBuilder groupSelectionBuilder = new StringBuilder();
                final String accountTypeClause = accountTypeClause(aAccountKey);
                final String accountNameClause = accountNameClause(aAccountKey);
                groupSelectionBuilder.append(accountTypeClause(aAccountKey));
                groupSelectionBuilder.append(" AND ");
                groupSelectionBuilder.append(accountNameClause(aAccountKey));
                final String groupSelection = groupSelectionBuilder.toString();

                final String rawContactSelection = accountTypeClause + " AND "
                        + accountNameClause;
                final Uri rawContactsUri = RawContacts.CONTENT_URI;
                // Raw contacts and groups are deleted with the same account filter, and their
                // counts are summed.
                deleteCount += resolver.delete(rawContactsUri, rawContactSelection, null);

                final Uri groupsUri = Groups.CONTENT_URI;
                deleteCount += resolver.delete(groupsUri, groupSelection, null);
            } else {
                // No specific account: every contact is removed, groups too unless "all" was given.
                final Uri profileRawContacts = Profile.CONTENT_RAW_CONTACTS_URI;
                final Uri rawContactsUri = RawContacts.CONTENT_URI;
                resolver.delete(profileRawContacts, null, null);
                resolver.delete(rawContactsUri, null, null);

                if (!"\ufdd0phone-book_aall".equals(aAccountKey)) {
                    final Uri groupsUri = Groups.CONTENT_URI;
                    resolver.delete(groupsUri, null, null);
                }

                // Reports success without checking how many rows were deleted.
                return true;
            }
        } catch (final Throwable e) {
            // Any failure is reported as false, even if some earlier delete in the branch already
            // removed rows.
            deleteCount = 0;
        }

        return deleteCount > 0;
    }

    /**
     * Counts synchronously with no cancel token and stores the result, which is -1 when counting
     * failed, under the (account, group) key.
     */
    protected final void refreshCount(final String aAccountKey, final long aGroupId) {
        final String key = buildKey(aAccountKey, aGroupId);
        setCounter(key, Integer.valueOf(countChildren(aAccountKey, aGroupId, null)));
    }

    /**
     * Checks in order: no type gives the layout's label for the local key; two fixed type strings
     * map to app string resources; a cached authenticator gives its label from its own package.
     * Otherwise, or if loading that resource fails, the raw type string is returned.
     */
    protected final String displayNameFor(final String aAccountType) {
        if (aAccountType == null) {
            return getContext().layout.lookup("\ufdd0phone-book_axxx");
        } else if ("vnd.sec.contact.sim".equals(aAccountType)) {
            return context2.getResources().getString(R.string.account_sim);
        } else if ("vnd.sec.contact.phone".equals(aAccountType)) {
            return context2.getResources().getString(R.string.account_phone);
        }

        final AuthenticatorDescription authenticator = lookupAuthenticator(aAccountType);
        if (authenticator != null) {
            // Creating the package context or loading the label can throw; any failure falls back
            // to the raw type.
            try {
                final Context packageContext = context2.createPackageContext(
                        authenticator.packageName, 0);
                return packageContext.getResources().getString(authenticator.labelId);
            } catch (final Throwable e) {
            }
        }

        return aAccountType;
    }

    @Override
    public final String getLabel() {
        return "\ufdd0phone-book";
    }

    /**
     * A null key becomes the layout's display label for the local key; any other key is returned
     * as it is.
     */
    protected final String resolveAccountKey(final String aAccountKey) {
        if (aAccountKey == null) {
            return getContext().layout.lookup("\ufdd0phone-book_axxx");
        }
        return aAccountKey;
    }

    /**
     * Same lookup order as displayNameFor, but for drawables, and it returns null instead of a
     * text fallback when no icon is found.
     */
    protected final Drawable getIcon(final String aAccountType) {
        if ("vnd.sec.contact.sim".equals(aAccountType)) {
            return context2.getResources().getDrawable(R.drawable.ic_sim_minus);
        } else if ("vnd.sec.contact.phone".equals(aAccountType)) {
            return context2.getResources().getDrawable(R.drawable.ic_phone);
        }

        final AuthenticatorDescription authenticator = lookupAuthenticator(aAccountType);
        if (authenticator != null) {
            try {
                final Context packageContext = context2.createPackageContext(
                        authenticator.packageName, 0);
                return packageContext.getResources().getDrawable(authenticator.iconId);
            } catch (final Throwable e) {
            }
        }

        return null;
    }

    @Override
    protected final FileItem getRoot() {
        return new ContactFileItem(this);
    }

    // Rethrows any throwable without wrapping it or declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable aThrown) throws T {
        // The cast to the type parameter is erased and never checked, so the original throwable,
        // checked or not, is thrown as it is.
        throw (T) aThrown;
    }
}
