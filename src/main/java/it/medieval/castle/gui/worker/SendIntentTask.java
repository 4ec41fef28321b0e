/*
 * Turns an ACTION_SEND or ACTION_SEND_MULTIPLE intent, passed as the "send_intent" parameter, into
 * a list of TransferItems whose contents subclasses can then open. collectItems first gathers
 * stream URIs or text extras. It then fills each item's name, size, date, folder and MIME type
 * according to its URI scheme, checking for cancellation before each item. openItemStream later
 * reads an item from its bytes, over HTTP(S), or through the ContentResolver. Failures inside
 * collectItems leave it through rethrow as unchecked throws, so callers see the original exception
 * type.
 */
package it.medieval.castle.gui.worker;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;

import it.medieval.castle.util.CancelToken;
import it.medieval.castle.mime.MimeTypeCache;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.gui.MediaColumns;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.util.MediaUtils;
import it.medieval.castle.gui.dialog.TypedPreferences;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * Send resource intent task base class
 */
abstract class SendIntentTask
    extends StatsWorker
{
    /**
     * Resolver of the first ambient, used both for content URI queries and for opening non-HTTP
     * streams.
     */
    private final ContentResolver resolver;
    private final Intent sendIntent;

    /**
     * Construct task instance.
     *
     * @param pages Pages.
     * @param context Context.
     * @param taskId Task id.
     * @param params Parameters.
     * @param partialOnly Singe page.
     */
    SendIntentTask(Page [] pages, BatchCallback context, OperationType taskId,
            TypedPreferences params, boolean partialOnly)
    {
        super(pages, context, taskId, params, partialOnly);

        this.resolver = getFirstAmbient().getContentResolver();
        // Null when there are no params or no "send_intent" entry; collectItems then fails with an
        // exception.
        this.sendIntent = (this.params == null) ? null : (Intent) this.params.get("send_intent");
    }

    /**
     * Returns true if a given mime type is fully qualified.
     *
     * @param type Mime type.
     */
    private static final boolean isFullMimeType(String type)
    {
        return ((type != null) && (type.indexOf('*') == -1) && (type.indexOf('/') > 0));
    }

    /**
     * Open input stream safely.
     *
     * @param item Source.
     * @return Input stream or null.
     * @throws IOException Thrown on errors.
     */
    protected final InputStream openItemStream(TransferItem item)
        throws IOException
    {
        if (item != null)
        {
            // In-memory data wins over a URI. HTTP and HTTPS URIs are fetched with URL.openStream,
            // and other schemes go through the ContentResolver. A null item, or one with neither
            // data nor a URI, yields null.
            if (item.data != null)
                return new ByteArrayInputStream(item.data);
            else if (item.uri != null)
                return (("http".equals(item.uri.getScheme())) || ("https".equals(item.uri.getScheme()))) ?
                    new URL(item.uri.toString()).openStream() : resolver.openInputStream(item.uri);
        }

        return null;
    }

    /**
     * Collect and extract items from request's intent.
     *
     * @return Item array or null if cancelled.
     */
    protected final ArrayList<TransferItem> collectItems()
    {
        try
        {
            if (sendIntent == null)
                throw new Exception("Send intent is null (parameter).");

            ArrayList<TransferItem> ret = new ArrayList<>();
            // The intent's type is given to every collected item as its starting MIME type.
            String type = sendIntent.getType();

            if (Intent.ACTION_SEND.equals(sendIntent.getAction()))
            {
                // EXTRA_STREAM is preferred over EXTRA_TEXT. A stream extra holding null adds
                // nothing and raises no error.
                if (sendIntent.hasExtra(Intent.EXTRA_STREAM))
                {
                    Uri uri = (Uri) sendIntent.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (uri != null)
                        ret.add(new TransferItem(uri, type));
                }
                else if (sendIntent.hasExtra(Intent.EXTRA_TEXT))
                {
                    String text = sendIntent.getStringExtra(Intent.EXTRA_TEXT);
                    // getBytes() encodes the text with the platform default charset.
                    if (text != null)
                        ret.add(new TransferItem(text.getBytes(), type));
                }
                else
                    throw new Exception(
                        "You must supply EXTRA_STREAM or EXTRA_TEXT intent extra to proceed.");
            }
            else if (Intent.ACTION_SEND_MULTIPLE.equals(sendIntent.getAction()))
            {
                if (sendIntent.hasExtra(Intent.EXTRA_STREAM))
                {
                    // The array form of the extra is tried first, then the ArrayList form; entries
                    // that are not a Uri are dropped.
                    Parcelable [] uris = sendIntent.getParcelableArrayExtra(Intent.EXTRA_STREAM);
                    if (uris == null)
                    {
                        ArrayList<Parcelable> tmpUris = sendIntent.getParcelableArrayListExtra(
                            Intent.EXTRA_STREAM);
                        if (tmpUris != null)
                            uris = tmpUris.toArray(new Parcelable[0]);
                    }

                    if (uris != null)
                        for (Parcelable uri : uris)
                            if (uri instanceof Uri)
                                ret.add(new TransferItem((Uri) uri, type));
                }
                else if (sendIntent.hasExtra(Intent.EXTRA_TEXT))
                {
                    // Texts use the same array-then-list lookup, and null strings are dropped.
                    String [] texts = sendIntent.getStringArrayExtra(Intent.EXTRA_TEXT);
                    if (texts == null)
                    {
                        ArrayList<String> tmpTexts = sendIntent.getStringArrayListExtra(
                            Intent.EXTRA_TEXT);
                        if (tmpTexts != null)
                            texts = tmpTexts.toArray(new String[0]);
                    }

                    if (texts != null)
                        for (String text : texts)
                            if (text != null)
                                ret.add(new TransferItem(text.getBytes(), type));
                }
                else
                    throw new Exception(
                        "You must supply EXTRA_STREAM or EXTRA_TEXT intent extra to proceed.");
            }
            else
                throw new Exception("You must supply ACTION_SEND or ACTION_SEND_MULTIPLE intent action to proceed.");

            //
            // Parse items
            //
            Cursor c = null;
            // Numbers unnamed text items only, giving File_1.txt, File_2.txt and so on.
            int counter = 0;

            String mime = null;
            String name = null;
            String path = null;
            long size = -1;
            long date = -1;

            for (TransferItem item : ret)
                if (item.uri != null)
                {
                    // Cancellation is checked before each item, and a cancelled run returns null
                    // rather than a partial list.
                    if (CancelToken.isCancelledSafely(lifecycle))
                        return null;
                    else
                    {
                        Uri uri = item.uri;
                        String scheme = uri.getScheme();

                        if ("file".equals(scheme))
                        {
                            // A missing local file aborts the whole collection. Size, date and
                            // name come from the file itself.
                            File f = new File(uri.getPath());
                            if (!f.exists())
                                throw new Exception(new StringBuilder()
                                    .append("File does not exists ")
                                    .append(uri.toString())
                                .toString());

                            item.size = f.length();
                            item.lastModified = f.lastModified();
                            item.sourceName = f.getName();

                            // Non-positive sizes and dates are turned into -1, which marks an
                            // unknown value.
                            if (item.size <= 0)
                                item.size = -1;

                            if (item.lastModified <= 0)
                                item.lastModified = -1;

                            // A fully qualified intent type is kept; otherwise
                            // MimeTypeCache.getMimeTypeOrWildcard derives the type from the name's
                            // extension.
                            if (!isFullMimeType(item.mimeType))
                                item.mimeType = MimeTypeCache.getMimeTypeOrWildcard(
                                    FileItem.extensionOf(item.sourceName));
                        }
                        else if ("content".equals(scheme))
                        {
                            c = null;

                            try
                            {
                                // Only the first row is read. Query failures are ignored so the
                                // fallbacks below still apply, and the cursor is closed either
                                // way.
                                c = resolver.query(uri, null, null, null, null);
                                if ((c != null) && c.moveToFirst())
                                {
                                    mime = MediaColumns.getMimeType(c);
                                    name = MediaColumns.getDisplayName(c);
                                    path = MediaColumns.getPath(c);
                                    size = MediaColumns.getSize(c);
                                    date = MediaColumns.getDateModified(c);

                                    // The provider's MIME type replaces the item's only when the
                                    // intent type was not fully qualified.
                                    if ((mime != null) && !isFullMimeType(item.mimeType))
                                        item.mimeType = mime;

                                    if (name != null)
                                        item.sourceName = name;

                                    if (path != null)
                                        item.folderPath = path;

                                    // A -1 from the column helpers leaves the item's value
                                    // unchanged.
                                    if (size != -1)
                                        item.size = size;

                                    if (date != -1)
                                        item.lastModified = date;
                                }
                            }
                            catch (Throwable ign)
                            {
                                /* !IGNORE */
                            }
                            finally
                            {
                                MediaUtils.closeCursor(c);
                            }

                            if (item.size <= 0)
                                item.size = -1;

                            if (item.lastModified <= 0)
                                item.lastModified = -1;

                            // Without a display name, the last path segment of the URI is used.
                            if (item.sourceName == null)
                                item.sourceName = uri.getLastPathSegment();

                            if (!isFullMimeType(item.mimeType))
                                item.mimeType = MimeTypeCache.getMimeTypeOrWildcard(
                                    FileItem.extensionOf(item.sourceName));
                        }
                        else if ("http".equals(scheme) || "https".equals(scheme))
                        {
                            // HTTP(S) items are not contacted here. Name and MIME type come from
                            // the URI alone, and size and date are left as they were.
                            if (item.sourceName == null)
                                item.sourceName = uri.getLastPathSegment();

                            if (!isFullMimeType(item.mimeType))
                                item.mimeType = MimeTypeCache.getMimeTypeOrWildcard(
                                    FileItem.extensionOf(item.sourceName));
                        }
                    }
                }
                else if (item.data != null)
                {
                    if (CancelToken.isCancelledSafely(lifecycle))
                        return null;
                    else
                    {
                        // Text items without a name get a generated one, and their MIME type falls
                        // back to text/plain unless the intent type was fully qualified.
                        if (item.sourceName == null)
                            item.sourceName = String.format("File_%d.txt", ++counter);

                        if (!isFullMimeType(item.mimeType))
                            item.mimeType = "text/plain";
                    }
                }

            //
            // Return
            //
            return ret;
        }
        catch (Throwable t)
        {
            // Checked exceptions are rethrown unchanged instead of being wrapped.
            throw rethrow(t);
        }
    }

    /**
     * Rethrows a throwable without declaring it.
     *
     * @param thrown Throwable to rethrow.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
        throws T
    {
        // The cast is unchecked and erased, so any Throwable is thrown as it is. The
        // RuntimeException return type only lets callers write "throw rethrow(t)"; the method
        // never returns.
        throw (T) thrown;
    }
}
