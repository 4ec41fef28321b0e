package it.medieval.castle.bluetooth.model;

import java.io.Serializable;
import java.util.UUID;

/**
 * Holds a service channel descriptor, which is the service
 * UUID and the channel number to which a service is bound.
 */
public final class ServiceChannel implements Serializable
{
	private final UUID uuid;
	private final int channel;
	
	public ServiceChannel()
	{
		this(null, 0);
	}
	
	/**
	 * uuid is never null: null becomes a random UUID, so two no-argument instances are not equal.
	 * A negative channel is clamped to 0.
	 */
	public ServiceChannel(final UUID uuid, final int channel)
	{
		// Update the members.
		this.uuid = uuid == null? UUID.randomUUID() : uuid;
		this.channel = channel < 0? 0 : channel;
	}
	
	/**
	 * Reads the toString form "uuid:channel", such as a UUID followed by ":5". Returns null for
	 * null input, a part count other than two, or an unparsable part. A negative channel becomes
	 * 0.
	 */
	private static ServiceChannel parse(final String text)
	{
		ServiceChannel channel = null;
		
		if (text != null) {
			final String[] components = text.split(":");
			if (components == null || components.length != 2) {
				return channel;
			}
			
			try {
				channel = new ServiceChannel(
					UUID.fromString(components[0]),
					Integer.parseInt(components[1])
				);
			} catch (Throwable t) {
			}
		}
		
		return channel;
	}
	
	public final UUID getUuid() {
		return uuid;
	}

	/**
	 * Compares the UUID of the service channel
	 * with the provided service channel, if compatible,
	 * UUID descriptor or string descriptor instances.
	 * 
	 * @param object The object to compare with.
	 * @return True if the UUIDs match.
	 */
	public final boolean matches(final Object object)
	{
		if (object == null)
			return false;
		if (object == this)
			return true;
		
		// Test if the object is a string, and in such case extract
		// the UUID and channel from it; then do a UUID comparison.
		if (object instanceof String) {
			try {
				final ServiceChannel channel = parse((String)object);
				// A string without a channel part is read as a bare UUID. If that fails too, the
				// exception is swallowed, and since a String matches neither later type, the
				// result is false.
				final UUID uuid = channel == null?
					UUID.fromString((String)object) :
					channel.uuid;
				
				// Test for the result.
				return this.uuid.equals(uuid);
			} catch (Throwable t) {
			}
		}
		
		// Check that the object is of the correct type.
		if (object instanceof ServiceChannel)
			return this.uuid.equals(((ServiceChannel)object).uuid);
		// matches compares UUIDs only and ignores the channel; equals compares both.
		if (object instanceof UUID)
			return this.uuid.equals((UUID)object);
		
		return false;
	}
	
    @Override
	public final boolean equals(final Object object)
	{
    	if(object == this)
    		return true;
    	if (object == null)
    		return false;
    	
    	Object actual = object;
    	// A String in toString form compares equal to the channel it describes. An unparsable
    	// string gives null, which fails the check below.
    	if (actual instanceof String) {
    		actual = ServiceChannel.parse((String) actual);
    	}
    	if (!(actual instanceof ServiceChannel)) {
    		return false;
    	}
		final ServiceChannel channel = (ServiceChannel)actual;
		return (
			this.channel == channel.channel &&
			this.uuid.equals(channel.uuid)
		);
	}

	@Override
	public final int hashCode()
	{
		final int prime = 31;
		int result = 1;
		
		result = prime * result + channel;
		// Hashes the same two fields that equals compares.
		result = prime * result + ((uuid == null) ? 0 : uuid.hashCode());
		
		return result;
	}
	
	@Override
	public final String toString()
	{
		// This is the format parse reads back.
		return uuid.toString() + ":" + Integer.toString(channel);
	}
}
