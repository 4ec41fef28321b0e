/*
 * Runs ContentResolver queries that can be cancelled through onCancel. On API 16 and up, one
 * CancellationSignal is created per instance and passed to every query. On older APIs the plain
 * query is used and onCancel does nothing. Once cancelled, the signal stays cancelled for every
 * later query of the same instance.
 */
package it.medieval.castle.cache;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import it.medieval.castle.util.CancelListener;

public final class ContentQuery implements CancelListener
{
    public ContentQuery(ContentResolver resolver)
    {
        this.resolver     = resolver;
        // No signal exists below API 16, so cancelSignal is null exactly there.
        this.cancelSignal = (Build.VERSION.SDK_INT < 16) ? null : new CancellationSignal();
    }
    
    public final Cursor query(Uri uri, String[] columns, String where, String[] values)
    {
        if (Build.VERSION.SDK_INT < 16  ||
                cancelSignal == null    )
        {
            return resolver.query(uri, columns, where, values, null);
        }
        else return resolver.query(uri, columns, where, values, null, (CancellationSignal) cancelSignal);
    }

    @Override
    public final void onCancel()
    {
        if (Build.VERSION.SDK_INT < 16  ||
                cancelSignal == null    )
        {
        }
        else ((CancellationSignal) cancelSignal).cancel();
    }

    private final ContentResolver resolver;
    // held as Object so the class loads on API levels without CancellationSignal
    private final Object          cancelSignal;
}
