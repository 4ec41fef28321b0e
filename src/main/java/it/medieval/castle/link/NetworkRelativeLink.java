/*
 * Parses the network part of a link information record, which starts at the current buffer
 * position and is bounded by maxSize. load reads a fixed 20-byte header and switches to Unicode
 * offsets when the net name offset points past that header. It checks the offsets against the
 * flags, then seeks to the net name and, when ValidDevice is set, to the device name. Offsets are
 * relative to the record start, and the buffer is left at start plus the record size.
 */
package it.medieval.castle.link;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;

public final class NetworkRelativeLink
{
	public final NetworkLinkFlags flags;
	public String deviceName;
	public String netName;
	public NetworkProviderType netType;

	public NetworkRelativeLink()
	{
		flags = new NetworkLinkFlags();
	}

	/**
	 * Used by load so that the parsed flags and provider type are kept; netType may be null when
	 * ValidNetType is clear.
	 */
	private NetworkRelativeLink(final NetworkLinkFlags flags, final NetworkProviderType type)
	{
		this.flags = flags;
		this.netType = type;
	}

	public static final NetworkRelativeLink load(final ByteBuffer buffer, int maxSize) throws UnsupportedEncodingException, DataFormatException
	{
		final int start = buffer.position();
		final long linkSize = ByteBufferUtils.readUnsignedInt(buffer);

		if (linkSize < 20L)
		{
			// 20 bytes covers the five 4-byte fields read next: size, flags, two offsets and the
			// provider type.
			throw new DataFormatException("CommonNetworkRelativeLink::load> CommonNetworkRelativeLinkSize is lower than " + Long.toString(20L) + " (minimum structure size) found: " + Long.toString(linkSize));
		}
		else if (linkSize > maxSize)
		{
			// maxSize is the cap that LinkInfo.load computed for this record.
			throw new DataFormatException("CommonNetworkRelativeLink::load> CommonNetworkRelativeLinkSize is greater than its maximum allowed size of " + Integer.toString(maxSize) + " bytes, found: " + Long.toString(linkSize));
		}

		final NetworkLinkFlags flags = new NetworkLinkFlags(buffer.getInt());
		boolean unicode = false;
		long netNameOffset = ByteBufferUtils.readUnsignedInt(buffer);
		long deviceNameOffset = ByteBufferUtils.readUnsignedInt(buffer);
		final long netTypeValue = ByteBufferUtils.readUnsignedInt(buffer);
		// An unknown value gives null, which is accepted unless ValidNetType is set.
		final NetworkProviderType netType = NetworkProviderType.fromValue(netTypeValue);

		// A name offset past the minimal header means Unicode offsets follow
		if (netNameOffset > 20L)
		{
			// A net name offset of 28, for example, leaves room for two extra 4-byte offsets; the
			// device offset is read only when ValidDevice is set.
			unicode = true;
			netNameOffset = ByteBufferUtils.readUnsignedInt(buffer);

			if (flags.contains(NetworkLinkFlag.ValidDevice) == true)
			{
				deviceNameOffset = ByteBufferUtils.readUnsignedInt(buffer);
			}
		}

		// The Unicode offset read above goes through the same minimum check.
		if (netNameOffset < 20L)
		{
			throw new DataFormatException("CommonNetworkRelativeLink::load> NetNameOffset is less than " + Long.toString(20L) + " (minimum structure size) found: " + Long.toString(netNameOffset));
		}
		else if (flags.contains(NetworkLinkFlag.ValidDevice) == false && deviceNameOffset != 0L)
		{
			throw new DataFormatException("CommonNetworkRelativeLink::load> ValidDevice flag is set while DeviceNameOffset is not 0: found " + Long.toString(deviceNameOffset));
		}
		else if (flags.contains(NetworkLinkFlag.ValidDevice) == true && deviceNameOffset < 20L)
		{
			throw new DataFormatException("CommonNetworkRelativeLink::load> DeviceNameOffset is less than " + Long.toString(20L) + " (minimum structure size) found: " + Long.toString(deviceNameOffset));
		}
		else if (flags.contains(NetworkLinkFlag.ValidNetType) == true && netType == null)
		{
			throw new DataFormatException("CommonNetworkRelativeLink::load> ValidNetType flag is set while NetworkProviderType is unknown: found 0x" + Long.toHexString(netTypeValue));
		}

		final NetworkRelativeLink nwLink = new NetworkRelativeLink(flags, netType);
		// The bounds hold both name offsets and the record size, including a zero device offset
		// when ValidDevice is clear.
		final ThresholdList bounds = new ThresholdList(netNameOffset, deviceNameOffset, linkSize);
		int maxBytes;

		// Checked before seeking so that the jump stays inside the declared record.
		if (netNameOffset >= linkSize)
		{
			throw new DataFormatException("CommonNetworkRelativeLink::load> NetNameOffset(Unicode) is greater than or equal to CommonNetworkRelativeLinkSize: found " + Long.toString(netNameOffset));
		}

		((Buffer) buffer).position((int) netNameOffset + start);
		maxBytes = bounds.distanceToNextThreshold(netNameOffset);
		// Both names use the unicode choice made from the net name offset, and a null result is
		// reported as exceeding maxBytes.
		nwLink.netName = ByteBufferUtils.readStringMax(buffer, unicode, maxBytes);

		if (nwLink.netName == null)
		{
			throw new DataFormatException("CommonNetworkRelativeLink::load> NetName(Unicode) exceed its maximum allowed bytes (" + Integer.toString(maxBytes) + ").");
		}

		if (flags.contains(NetworkLinkFlag.ValidDevice) == true)
		{
			if (deviceNameOffset >= linkSize)
			{
				throw new DataFormatException("CommonNetworkRelativeLink::load> DeviceNameOffset(Unicode) is greater than or equal to CommonNetworkRelativeLinkSize: found " + Long.toString(deviceNameOffset));
			}

			((Buffer) buffer).position((int) deviceNameOffset + start);
			maxBytes = bounds.distanceToNextThreshold(deviceNameOffset);
			nwLink.deviceName = ByteBufferUtils.readStringMax(buffer, unicode, maxBytes);

			if (nwLink.deviceName == null)
			{
				throw new DataFormatException("CommonNetworkRelativeLink::load> DeviceName(Unicode) exceed its maximum allowed bytes (" + Integer.toString(maxBytes) + ").");
			}
		}

		((Buffer) buffer).position(start + (int) linkSize);

		// The buffer was moved to start plus linkSize, so the caller continues after the whole
		// record wherever the names ended.
		return nwLink;
	}
}
