package it.medieval.castle.obex.bluetooth;

/**
 * OBEX connection without a target service.
 */
public final class GenericConnection extends ObexConnection {

    @Override
    public byte[] getTargetUuid() {
        // The null UUID is passed unchanged to the client's connect call.
        return null;
    }
}
