/*
 * Base for pages that browse an aggregated file system through a BrowserSession held in an atomic
 * reference. The remote flag decides readiness: a non-remote page is always ready, while a remote
 * page is ready only while a session is loaded. attachFileSystem and setResult open a session,
 * fire the onResultChanged hook and start the connection timer. releaseResult drops the session
 * for remote pages only, clears the clipboard if it belongs to that session, optionally closes it,
 * and fires the hook again.
 */
package it.medieval.castle.gui.ambient;

import it.medieval.castle.gui.ClipboardStore;
import it.medieval.castle.gui.cache.BrowserSession;
import it.medieval.castle.gui.viewsettings.SortPreferences;
import it.medieval.castle.cache.BaseItemAccess;
import it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Classe base per le pagine che navigano un file system aggregato.
 */
public abstract class LoadablePage extends BasePage
        {
        public final AtomicInteger counter;
        public final HashSet selectedItems;

        protected final PageType type;
        protected final AtomicBoolean remote;

        private final AtomicReference loaded;

        LoadablePage(Page descriptor)
        {
        super(descriptor);

        this.type = descriptor.getType();
        this.counter = new AtomicInteger();

        this.remote = new AtomicBoolean();
        this.selectedItems = new HashSet();
        this.loaded = new AtomicReference();
        }

        /**
         * Sets the connection time to 0 only when none is recorded, so an existing time is kept.
         * It does nothing without a session or explorer preferences.
         */
        private final void kickTimer()
        {
        final BrowserSession  session;
        final SortPreferences prefs;
        if ((session = (BrowserSession) this.loaded.get()) != null)
          if ((prefs = session.getExplorer()) != null)
            {
            if (!prefs.hasConnectionTime())
              prefs.setConnectionTime(0L);
            }
        }

        private boolean hasResult()
        {
        return (getCurrentResult() != null);
        }

        /**
         * Rilascia il risultato corrente; restituisce l'eventuale errore.
         */
        public final Throwable releaseResult(final boolean mark)
        {
        final BrowserSession session;

        // For a non-remote page this does nothing, returns null and does not fire the hook, so the
        // local session stays loaded.
        if (this.remote.get())
          try
            {
            // getAndSet gives the session to one caller only, so concurrent releases cannot close
            // it twice.
            if ((session = (BrowserSession) this.loaded.getAndSet(null)) != null)
              {
              // The clipboard is emptied when its connection is this session's key.
              if (session.key.equals(ClipboardStore.getInstance().getConnection()))
                ClipboardStore.getInstance().clear();

              if (mark)
                session.close();
              }

            return null;
            }
          catch (final Throwable t)
            {
            // A failure in clearing or closing is returned to the caller rather than thrown.
            return t;
            }
          finally
            {
            // Runs on both success and failure. It normally reports false, because the reference
            // was just emptied.
            onResultChanged(hasResult());
            }

        return null;
        }

        public final void attachFileSystem(final AggregatorFileSystem fs)
        {
        if (fs != null)
          {
          // The same file system serves as both source and item access.
          this.loaded.set(BrowserSession.openSession(fs, fs));
          onResultChanged(hasResult());
          kickTimer();
          }
        }

        public final void setResult(final AggregatorFileSystem fs, final BaseItemAccess access)
        {
        // If either argument is null, nothing happens and no hook fires.
        if ((fs != null) && (access != null))
          {
          this.loaded.set(BrowserSession.openSession(fs, access));
          onResultChanged(hasResult());
          kickTimer();
          }
        }

        protected void onResultChanged(final boolean done)
        {
        // metodo vuoto che le sottoclassi sovrascrivono...
        }

        public String getUrlScheme()
        {
        return null;
        }

        public final BrowserSession getCurrentResult()
        {
        return (BrowserSession) this.loaded.get();
        }

        public final boolean isRemote()
        {
        return this.remote.get();
        }

        public final boolean isReady()
        {
        // Local pages are always ready; remote ones are ready only with a session.
        return ((this.remote.get() == false) || hasResult());
        }
        }
