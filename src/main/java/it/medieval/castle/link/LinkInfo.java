/*
 * Parses a link information record whose parts sit at offsets measured from the record's own
 * start. load reads the fixed header and checks the offsets against the two flags and the minimum
 * header size. It then moves the shared buffer to each part in turn: the volume record and its
 * label, the local base path, the network record through NetworkRelativeLink.load, and the path
 * suffix. A null string result is reported as exceeding its byte cap. On success the buffer ends
 * just past the whole record.
 */
package it.medieval.castle.link;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;

public final class LinkInfo
{
	public final LinkInfoFlags flags;
	/**
	 * Set by load only when the VolumeIDAndLocalBasePath flag is set, and the same holds for
	 * localBasePath.
	 */
	public LinkTargetInfo volumeId;
	public String localBasePath;
	/**
	 * Set by load only when the CommonNetworkRelativeLinkAndPathSuffix flag is set, while load
	 * always sets commonPathSuffix.
	 */
	public NetworkRelativeLink commonNetworkLink;
	public String commonPathSuffix;

	/**
	 * Leaves every part null and the flag set empty; load uses the private constructor so that it
	 * keeps the parsed flags.
	 */
	public LinkInfo()
	{
		flags = new LinkInfoFlags();
	}

	private LinkInfo(final LinkInfoFlags flags)
	{
		this.flags = flags;
	}

	public static final LinkInfo load(final ByteBuffer buffer) throws UnsupportedEncodingException, DataFormatException
	{
		// All offsets in the record are measured from this position.
		final int start = buffer.position();
		final long linkInfoSize = ByteBufferUtils.readUnsignedInt(buffer);
		final long linkInfoHeaderSize = ByteBufferUtils.readUnsignedInt(buffer);

		// This test runs before the minimum sizes, so sizes that are both 20 fail here rather than
		// below.
		if (linkInfoHeaderSize >= linkInfoSize)
		{
			throw new DataFormatException("LinkInfo::load> LinkInfoHeaderSize is greater or equal to LinkInfoSize: found " + Long.toString(linkInfoHeaderSize));
		}
		else if (linkInfoSize < 28L)
		{
			// 28 bytes holds the two sizes, the flags and four offsets, at four bytes each.
			throw new DataFormatException("LinkInfo::load> LinkInfoSize is lower than " + Long.toString(28L) + " (minimum structure size) found: " + Long.toString(linkInfoSize));
		}
		else if (linkInfoHeaderSize < 28L)
		{
			throw new DataFormatException("LinkInfo::load> LinkInfoHeaderSize is lower than " + Long.toString(28L) + " (minimum structure size) found: " + Long.toString(linkInfoHeaderSize));
		}

		// Bits beyond masks 1 and 2 are dropped when the flag set is built.
		final LinkInfoFlags flags = new LinkInfoFlags(buffer.getInt());
		long volumeIdOffset = ByteBufferUtils.readUnsignedInt(buffer);
		long localPathOffset = ByteBufferUtils.readUnsignedInt(buffer);
		long commonLinkOffset = ByteBufferUtils.readUnsignedInt(buffer);
		long commonSuffixOffset = ByteBufferUtils.readUnsignedInt(buffer);
		boolean unicode = false;

		// An extended header carries the Unicode offsets
		if (linkInfoHeaderSize >= 36L)
		{
			unicode = true;
			// These replace the ANSI local path and suffix offsets, and both strings are then read
			// with unicode set; the volume label keeps its own choice.
			localPathOffset = ByteBufferUtils.readUnsignedInt(buffer);
			commonSuffixOffset = ByteBufferUtils.readUnsignedInt(buffer);
		}

		// Each flag must agree with its offsets: a clear flag needs zero offsets, and a set flag
		// needs offsets of at least 28, past the fixed header.
		if (flags.contains(LinkInfoFlag.VolumeIDAndLocalBasePath) == false && volumeIdOffset != 0L)
		{
			throw new DataFormatException("LinkInfo::load> VolumeIDAndLocalBasePath flag is clear while VolumeIDOffset is not 0: found " + Long.toString(volumeIdOffset));
		}
		else if (flags.contains(LinkInfoFlag.VolumeIDAndLocalBasePath) == true && volumeIdOffset < 28L)
		{
			throw new DataFormatException("LinkInfo::load> VolumeIDAndLocalBasePath flag is set while VolumeIDOffset is less than " + Long.toString(28L) + " (minimum structure size) found: " + Long.toString(volumeIdOffset));
		}
		else if (flags.contains(LinkInfoFlag.VolumeIDAndLocalBasePath) == false && localPathOffset != 0L)
		{
			throw new DataFormatException("LinkInfo::load> VolumeIDAndLocalBasePath flag is clear while LocalBasePathOffset is not 0: found " + Long.toString(localPathOffset));
		}
		else if (flags.contains(LinkInfoFlag.VolumeIDAndLocalBasePath) == true && localPathOffset < 28L)
		{
			throw new DataFormatException("LinkInfo::load> VolumeIDAndLocalBasePath flag is set while LocalBasePathOffset is less than " + Long.toString(28L) + " (minimum structure size) found: " + Long.toString(localPathOffset));
		}
		else if (flags.contains(LinkInfoFlag.CommonNetworkRelativeLinkAndPathSuffix) == false && commonLinkOffset != 0L)
		{
			throw new DataFormatException("LinkInfo::load> CommonNetworkRelativeLinkAndPathSuffix flag is clear while CommonNetworkRelativeLinkOffset is not 0: found " + Long.toString(commonLinkOffset));
		}
		else if (flags.contains(LinkInfoFlag.CommonNetworkRelativeLinkAndPathSuffix) == true && commonLinkOffset < 28L)
		{
			throw new DataFormatException("LinkInfo::load> CommonNetworkRelativeLinkAndPathSuffix flag is set while CommonNetworkRelativeLinkOffset is less than " + Long.toString(28L) + " (minimum structure size) found: " + Long.toString(commonLinkOffset));
		}
		else if (commonSuffixOffset < 28L)
		{
			// The suffix offset is checked whatever the flags say, because the suffix is always
			// read.
			throw new DataFormatException("LinkInfo::load> CommonPathSuffixOffset is less than " + Long.toString(28L) + " (minimum structure size) found: " + Long.toString(commonSuffixOffset));
		}

		final LinkInfo linkInfo = new LinkInfo(flags);
		// The byte cap for each part comes from distanceToNextThreshold on these bounds, which
		// hold all four offsets and the record size.
		final ThresholdList bounds = new ThresholdList(volumeIdOffset, localPathOffset, commonLinkOffset, commonSuffixOffset, linkInfoSize);
		int maxBytes;
		
		if (flags.contains(LinkInfoFlag.VolumeIDAndLocalBasePath) == true)
		{
			// Checked before seeking so that the jump stays inside the declared record.
			if (volumeIdOffset >= linkInfoSize)
			{
				throw new DataFormatException("LinkInfo::load> VolumeIDOffset is greater than or equal to LinkInfoSize: found " + Long.toString(volumeIdOffset));
			}
			
			((Buffer) buffer).position((int) volumeIdOffset + start);
			maxBytes = bounds.distanceToNextThreshold(volumeIdOffset);

			// The label offset inside the volume record is relative to this position.
			final int volStart = buffer.position();
			final long volumeIdSize = ByteBufferUtils.readUnsignedInt(buffer);

			// Sizes of 16 or less are rejected, since the four 4-byte fields read here already
			// take 16 bytes.
			if (volumeIdSize <= 16L)
			{
				throw new DataFormatException("VolumeID::load> VolumeIDSize is lower than or equal to " + Long.toString(16L) + " (minimum structure size) found: " + Long.toString(volumeIdSize));
			}
			else if (volumeIdSize > maxBytes)
			{
				throw new DataFormatException("VolumeID::load> VolumeIDSize is greater than its maximum allowed size of " + Integer.toString(maxBytes) + " bytes, found: " + Long.toString(volumeIdSize));
			}

			final LinkTargetInfo volId = new LinkTargetInfo();
			final long driveTypeValue = ByteBufferUtils.readUnsignedInt(buffer);
			// A null result for an unknown drive type is rejected below, after the label offset
			// has been read.
			volId.idList = DriveType.fromValue(driveTypeValue);
			volId.size = ByteBufferUtils.readUnsignedInt(buffer);
			boolean labelUnicode = false;
			long labelOffset = ByteBufferUtils.readUnsignedInt(buffer);

			// An offset of 20 means the Unicode label offset follows
			if (labelOffset == 20L)
			{
				// The Unicode label offset replaces the first one and is still relative to
				// volStart.
				labelOffset = ByteBufferUtils.readUnsignedInt(buffer);
				labelUnicode = true;
			}

			if (volId.idList == null)
			{
				throw new DataFormatException("VolumeID::load> Invalid DriveType found: 0x" + Long.toHexString(driveTypeValue));
			}
			else if (labelOffset >= volumeIdSize)
			{
				throw new DataFormatException("VolumeID::load> VolumeLabelOffset is greater than or equal to VolumeIDSize: found " + Long.toString(labelOffset));
			}

			// The label is capped by bounds holding only its own offset and the volume record
			// size, not the outer bounds.
			final ThresholdList vbounds = new ThresholdList(labelOffset, volumeIdSize);

			((Buffer) buffer).position((int) labelOffset + volStart);
			maxBytes = vbounds.distanceToNextThreshold(labelOffset);
			volId.displayName = ByteBufferUtils.readStringMax(buffer, labelUnicode, maxBytes);

			if (volId.displayName == null)
			{
				throw new DataFormatException("VolumeID::load> VolumeLabel(Unicode) exceed its maximum allowed bytes (" + Integer.toString(maxBytes) + ").");
			}

			((Buffer) buffer).position((int) volumeIdSize + volStart);
			// The buffer now sits at the end of the volume record, past the label.
			linkInfo.volumeId = volId;
		}
		
		if (flags.contains(LinkInfoFlag.VolumeIDAndLocalBasePath) == true)
		{
			if (localPathOffset >= linkInfoSize)
			{
				throw new DataFormatException("LinkInfo::load> LocalBasePathOffset(Unicode) is greater than or equal to LinkInfoSize: found " + Long.toString(localPathOffset));
			}

			((Buffer) buffer).position((int) localPathOffset + start);
			maxBytes = bounds.distanceToNextThreshold(localPathOffset);
			linkInfo.localBasePath = ByteBufferUtils.readStringMax(buffer, unicode, maxBytes);

			if (linkInfo.localBasePath == null)
			{
				throw new DataFormatException("LinkInfo::load> LocalBasePath(Unicode) exceed its maximum allowed bytes (" + Integer.toString(maxBytes) + ").");
			}
		}


		// NetworkRelativeLink.load checks its own size against maxBytes and leaves the buffer
		// after its record.
		if (flags.contains(LinkInfoFlag.CommonNetworkRelativeLinkAndPathSuffix) == true)
		{
			if (commonLinkOffset >= linkInfoSize)
			{
				throw new DataFormatException("LinkInfo::load> CommonNetworkRelativeLinkOffset is greater than or equal to LinkInfoSize: found " + Long.toString(commonLinkOffset));
			}

			((Buffer) buffer).position((int) commonLinkOffset + start);
			maxBytes = bounds.distanceToNextThreshold(commonLinkOffset);
			linkInfo.commonNetworkLink = NetworkRelativeLink.load(buffer, maxBytes);
		}

		// The suffix is always present, with either part or with none.
		if (commonSuffixOffset >= linkInfoSize)
		{
			throw new DataFormatException("LinkInfo::load> CommonPathSuffixOffset(Unicode) is greater than or equal to LinkInfoSize: found " + Long.toString(commonSuffixOffset));
		}

		((Buffer) buffer).position((int) commonSuffixOffset + start);
		maxBytes = bounds.distanceToNextThreshold(commonSuffixOffset);
		// With an extended header this reads the Unicode suffix, because its offset replaced the
		// ANSI one.
		linkInfo.commonPathSuffix = ByteBufferUtils.readStringMax(buffer, unicode, maxBytes);

		if (linkInfo.commonPathSuffix == null)
		{
			throw new DataFormatException("LinkInfo::load> CommonPathSuffixOffset(Unicode) exceed its maximum allowed bytes (" + Integer.toString(maxBytes) + ").");
		}


		((Buffer) buffer).position(start + (int) linkInfoSize);

		// The buffer was set to start plus linkInfoSize, which is where MSLink.load reads the
		// string data next.
		return linkInfo;
	}
}
