/*
 * Remote page for a network server. Until a session is loaded, it shows the network list;
 * afterwards it shows the file browser. The NetServer stored with setSambaInfo drives the first
 * sort flag, the title, the icon and the URL scheme, so it should be set before createResult. Each
 * attach or release pushes the current title and icon to the PageHost.
 */
package it.medieval.castle.gui.ambient;

import it.medieval.castle.gui.A_Ambient;
import it.medieval.castle.gui.BasePageFragment;
import it.medieval.castle.gui.FileBrowserFragment;
import it.medieval.castle.gui.NetworkListFragment;
import it.medieval.castle.gui.filename.FileNameResolver;
import it.medieval.castle.gui.filename.IconMapper;
import it.medieval.castle.gui.servers.NetServer;
import it.medieval.castle.gui.servers.ServerType;
import it.medieval.castle.gui.viewsettings.SortPreferences;
import it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Pagina di navigazione su un server di rete.
 */
public final class NetworkPage extends LoadablePage
        {
        private final AtomicReference sambaInfo;

        NetworkPage(final Page d)
        {
        super(d);

        // Being remote, the page starts not ready until a session is attached.
        this.remote.set(true);
        this.sambaInfo = new AtomicReference();
        }

        public final AggregatorFileSystem createResult(final A_Ambient ad, final UUID oid)
        {
        final NetServer nt;
        final AggregatorFileSystem fs;

        // The first sort flag is true only when a server is stored and its type is NST_SAMBA; with
        // no server it is false. The file system is returned, not attached.
        fs = new AggregatorFileSystem(oid, new SortPreferences(ad, oid, ((nt = (NetServer) this.sambaInfo.get()) != null) && (nt.getType() == ServerType.NST_SAMBA), true, false), new FileNameResolver(ad, oid), ad.getDelegate());
        fs.addSource(ad, "\ufdd0abs-book");

        return fs;
        }

        public final void setSambaInfo(final NetServer nt)
        {
        this.sambaInfo.set(nt);
        }

        @Override
        protected final void onResultChanged(final boolean done)
        {
        super.onResultChanged(done);

        final PageHost ph;

        // After each session change, this refreshes the host's title and icon, which fall back to
        // page defaults once released.
        if ((ph = getResult()) != null)
          ph.onValueChanged(getData(), getExtra());
        }

        @Override
        public final Object getData()
        {
        final NetServer server;

        // Uses the page name when there is no session or no server.
        return (((isReady() == false) || ((server = (NetServer) this.sambaInfo.get()) == null)) ? super.getData() : server.getName());
        }

        @Override
        public final Object getExtra()
        {
        final NetServer server;

        // Uses the fixed page icon when there is no session or no server.
        return (((isReady() == false) || ((server = (NetServer) this.sambaInfo.get()) == null)) ? super.getExtra() : IconMapper.iconFor(server));
        }

        @Override
        public final int getIconResId()
        {
        return 2130837741;
        }

        @Override
        public final BasePageFragment createView()
        {
        // The view depends on readiness, so recreating it after connecting switches from the list
        // to the browser.
        return ((isReady()) ? FileBrowserFragment.newInstance(getDescriptor()) : NetworkListFragment.newInstance(getDescriptor()));
        }

        @Override
        public final String getUrlScheme()
        {
        final NetServer server;
        // Returns an empty string, not null, when not ready or with no server.
        return (((!isReady()) || ((server = (NetServer) this.sambaInfo.get()) == null)) ? "" : server.mapString(null));
        }
        }
