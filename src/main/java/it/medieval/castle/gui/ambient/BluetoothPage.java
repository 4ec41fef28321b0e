/*
 * Remote page for browsing a Bluetooth device. It keeps three pieces of state: whether device
 * discovery is pending, the chosen profile code and the connected device. Until a result is
 * loaded, the page is not ready, so it shows the profile chooser and forwards discovery start and
 * finish to the PageHost. Once LoadablePage holds a session, the page shows the file browser, uses
 * the device's name and class icon as its title and icon, and builds a URL scheme from the profile
 * code and the device address.
 */
package it.medieval.castle.gui.ambient;

import it.medieval.castle.bluetooth.AdapterListener;
import it.medieval.castle.bluetooth.BluetoothManager;
import it.medieval.castle.bluetooth.RemoteDevice;
import it.medieval.castle.gui.A_Ambient;
import it.medieval.castle.gui.BasePageFragment;
import it.medieval.castle.gui.BluetoothProfileFragment;
import it.medieval.castle.gui.FileBrowserFragment;
import it.medieval.castle.gui.filename.FileNameResolver;
import it.medieval.castle.gui.filename.ItemDescriptions;
import it.medieval.castle.gui.viewsettings.SortPreferences;
import it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Pagina di navigazione su un dispositivo Bluetooth remoto.
 */
public final class BluetoothPage extends LoadablePage implements AdapterListener
        {
        private final AtomicInteger protocol;
        private final AtomicBoolean pending;
        private final AtomicReference connection;

        BluetoothPage(Page descriptor)
        {
        super(descriptor);

        // Any failure to register is swallowed so the page is still built; it then simply never
        // gets discovery callbacks.
        try
          {
          BluetoothManager.getDriver().addAdapterListener(this);
          }
        catch (final Throwable t)
          {}

        // Marking the page remote makes isReady depend on a loaded session, so a new Bluetooth
        // page starts not ready.
        remote.set(true);

        this.protocol = new AtomicInteger();

        this.pending = new AtomicBoolean(false);
        this.connection = new AtomicReference();
        }

        /**
         * Static factory that does not attach anything to a page. It builds a file system owned by
         * the given UUID, with all three sort flags false and a single source.
         */
        public static AggregatorFileSystem createBookResult(final A_Ambient ad, final UUID owner)
        {
        final AggregatorFileSystem fs;
        fs = new AggregatorFileSystem(owner, new SortPreferences(ad, owner, false, false, false), new FileNameResolver(ad, owner), ad.getDelegate());
        fs.addSource(ad, "\ufdd0abs-book");

        return fs;
        }

        /**
         * Aggiorna lo stato di attesa e lo notifica se la pagina non è
         * pronta e non ha operazioni in corso.
         */
        private final void setPending(final boolean p)
        {
        pending.set(p);
        // The pending flag is always stored, but the host is told only while no session is loaded
        // and no cancelable worker is set. After connecting, discovery events no longer reach the
        // UI.
        if ((!isReady()) && (!isRunningNow()))
          {
          PageHost ph;

          // The second argument is always false from this page.
          if ((ph = getResult()) != null)
            ph.onStateChanged(p, false);
          }
        }

        /**
         * Il dispositivo collegato, solo se la pagina è pronta.
         */
        public final RemoteDevice getConnection()
        {
        return (!isReady()) ? null : (RemoteDevice) connection.get();
        }

        public final void setProtocol(final int p)
        {
        this.protocol.set(p);
        }

        @Override
        public final void onDeviceDiscovered(final RemoteDevice device)
        {
        }

        public final void setConnection(final RemoteDevice device)
        {
        this.connection.set(device);
        }

        @Override
        protected final void onResultChanged(final boolean done)
        {
        // Runs after every attach or release. It pushes the current title and icon, so after a
        // release the host gets the page name and the default icon again.
        super.onResultChanged(done);

        final PageHost ph;

        if ((ph = getResult()) != null)
          ph.onValueChanged(getData(), getExtra());
        }

        @Override
        public final void onDiscoveryFinished(final boolean cancelled)
        {
        setPending(false);
        }

        /**
         * Nome del dispositivo, o in mancanza il suo indirizzo.
         */
        @Override
        public final Object getData()
        {
        final RemoteDevice device;
        Object         value;
        String         name;

        // Fallback chain: device name, then address, then the page name. For example, if readName
        // throws and getAddress throws too, value ends up null and super.getData is used.
        if (isReady() && ((device = (RemoteDevice) connection.get()) != null))
          {
          name = null;
          try
            {
            name = device.readName(true);
            }
          catch (final Throwable t)
            {}

          if (name == null)
            try
              {
              value = device.getAddress();
              }
            catch (final Throwable t)
              {
              // name is null on this branch, so this leads to the page-name fallback.
              value = name;
              }
          else
            value = name;

          if (value != null)
            return value;
          }

        return super.getData();
        }

        @Override
        public final Object getExtra()
        {
        final RemoteDevice device;

        if (isReady() && ((device = (RemoteDevice) connection.get()) != null))
          try
            {
            // If the device class lookup throws, the code falls through to the fixed icon from
            // getIconResId.
            return ItemDescriptions.iconResourceFor(device.getDeviceClass());
            }
          catch (final Throwable t)
            {}

        return super.getExtra();
        }

        @Override
        public final int getIconResId()
        {
        return 2130837738;
        }

        @Override
        public final BasePageFragment createView()
        {
        // Before a session is loaded, the user picks a profile; after that, the same page opens
        // the file browser.
        return ((isReady()) ? FileBrowserFragment.newInstance(getDescriptor()) : BluetoothProfileFragment.newInstance(getDescriptor()));
        }

        @Override
        public final void onDiscoveryStarted()
        {
        // A started scan marks the page pending, so shouldReload can request a refresh.
        setPending(true);
        }

        @Override
        public final boolean shouldReload()
        {
        // A reload is requested only while a scan is pending and no session is loaded.
        return ((this.pending.get()) && (!isReady()));
        }

        @Override
        public final String getUrlScheme()
        {
        final StringBuilder s;

        s = new StringBuilder();

        // When not ready, the result is an empty string, not null.
        if (isReady())
          {
          // UUID brevi dei profili OPP, FTP e PBAP
          switch (this.protocol.get())
            {
            default:
              s.append("rfcomm://");
            break;

            case 0x1105:
              s.append("btopp://");
            break;

            case 0x1106:
              s.append("btftp://");
            break;

            case 0x112f:
              s.append("btpbap://");
            break;
            }

          // If no device is stored or getAddress throws, the returned string is just the scheme
          // prefix.
          try
            {
            s.append(((RemoteDevice) this.connection.get()).getAddress());
            }
          catch (final Throwable t)
            {}
          }

        return s.toString();
        }
        }
