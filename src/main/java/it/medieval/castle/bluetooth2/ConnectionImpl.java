package it.medieval.castle.bluetooth2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import it.medieval.castle.bluetooth.BluetoothSocket;

/**
 * Wraps a platform socket object. The open flag is read and written only under this instance's
 * lock.
 */
final class ConnectionImpl implements BluetoothSocket
{
    //--------------------------------------------------------------------------------------------------
    // INSTANCE MEMBERS
    //--------------------------------------------------------------------------------------------------

    // native socket instance and its state
    private final Object  device;
    private final int     mode;
    private boolean       open;

    //--------------------------------------------------------------------------------------------------
    // CLASS CONSTRUCTOR
    //--------------------------------------------------------------------------------------------------

    public ConnectionImpl       (final Object bluetoothSocket)                  { this.device = bluetoothSocket;
                                                                                  this.mode       = -1;
                                                                                                                }

    private final synchronized void setOpen(final boolean newState) { this.open = newState; }

    // rethrows any throwable as it is, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thr) throws T
    {
        throw (T) thr;
    }

    //--------------------------------------------------------------------------------------------------
    // PUBLIC INTERFACE (BluetoothSocket)
    //--------------------------------------------------------------------------------------------------

    /**
     * Connect the socket and mark it as open.
     */
    @Override
    public final boolean connect()
    {
        // Each call performs a connect. If connect throws, the open flag is left unchanged.
        BluetoothSocketReflector.getInstance().connect(device);
        //
        setOpen(true);
        return true;
    }

    @Override
    public final synchronized boolean isOpen()
    {
        // Reports the open flag, which connect sets and close clears.
        return this.open;
    }

    @Override
    public final InputStream getInputStream()
    {
        return BluetoothSocketReflector.getInstance().getInputStream(device);
    }

    /**
     * Close the socket; any failure is thrown as an IOException.
     */
    @Override
    public final void close()
    {
        try
        {
            // The flag is cleared only when close succeeds. An IOException propagates as is, and
            // any other failure is wrapped into one carrying its text.
            BluetoothSocketReflector.getInstance().close(device);
            setOpen(false);
        }
        catch (final Throwable thr) { throw sneakyThrow(thr instanceof IOException ? thr : new IOException(thr.toString())); }
    }

    @Override
    public final OutputStream getOutputStream()
    {
        return BluetoothSocketReflector.getInstance().getOutputStream(device);
    }
}
