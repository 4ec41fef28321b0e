/*
 * Local-storage page whose constructor builds an aggregated file system and attaches it at once,
 * so a session exists before any view is created. The view is always the file browser and the URL
 * scheme is fixed.
 */
package it.medieval.castle.gui.ambient;

import it.medieval.castle.gui.A_Ambient;
import it.medieval.castle.gui.BasePageFragment;
import it.medieval.castle.gui.FileBrowserFragment;
import it.medieval.castle.gui.cache.BrowserSession;
import it.medieval.castle.gui.filename.FileNameResolver;
import it.medieval.castle.gui.viewsettings.SortPreferences;
import it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem;

import java.util.UUID;

import org.json.JSONObject;

public final class LocalFilePage extends LoadablePage
        {
        /**
         * remote is false, so the page counts as ready from the start and never shows a chooser.
         */
        LocalFilePage(final Page d)
        {
        super(d);

        final A_Ambient ad;
        final UUID      oid;
        final AggregatorFileSystem fs;
        final JSONObject       juggle;

        remote.set(false);

        ad = getAmbient();
        // The owner is the static BrowserSession.sessionId, so every local page uses the same
        // owner UUID.
        oid = BrowserSession.sessionId;
        // All three sort flags are true here, unlike the remote pages.
        fs = new AggregatorFileSystem(oid, new SortPreferences(ad, oid, true, true, true), new FileNameResolver(ad, oid), ad.getDelegate());
        juggle = getDescriptor().getParmsJson();

        fs.addSource(ad, "\ufdd0abs-book");

        // Media sources are skipped only when the parameters explicitly set opt_file_local_media
        // to false. A missing JSON object or missing key keeps them, giving 12 sources in all
        // instead of 7.
        if ((juggle == null) || (juggle.optBoolean("opt_file_local_media", true)))
          {
          fs.addSource(ad, "\ufdd0os-apk");
          fs.addSource(ad, "\ufdd0phone-book");
          fs.addSource(ad, "\ufdd0os-image");
          fs.addSource(ad, "\ufdd0os-music");
          fs.addSource(ad, "\ufdd0os-video");
          }

        fs.addSource(ad, "\ufdd0shd-ext");
        fs.addSource(ad, "\ufdd0shd-int");
        fs.addSource(ad, "\ufdd0shd-sys");
        fs.addSource(ad, "\ufdd0rem-usb");
        fs.addSource(ad, "\ufdd0rem-msd");
        fs.addSource(ad, "\ufdd0rem-sd");

        // Attaching here also fires onResultChanged and kickTimer during construction.
        attachFileSystem(fs);
        }

        @Override
        public final int getIconResId()
        {
        return 2130837739;
        }

        @Override
        public final BasePageFragment createView()
        {
        return FileBrowserFragment.newInstance(getDescriptor());
        }

        @Override
        public final String getUrlScheme()
        {
        return "file://";
        }
        }
