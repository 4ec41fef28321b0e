/*
 * Reads a shell link file from a stream into its parts. The stream is copied into memory and
 * wrapped as a little-endian buffer. Each part's loader advances the shared position, so the calls
 * must run in file order: header, optional ID list, optional link information, optional strings,
 * then the extra data list. The header's link flags decide which optional parts are read.
 */
package it.medieval.castle.link;

import it.medieval.castle.util.MediaUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.DataFormatException;

public final class MSLink
{
	public ShellLinkHeader linkHeader;
	public IdList idList;
	public LinkInfo linkInfo;
	public LinkStringData stringData;
	public ExtraDataList extraData;

	public static final MSLink load(final InputStream input) throws IOException, DataFormatException
	{
		if (input == null)
		{
			throw new NullPointerException("MSLink::load> Given InputStream instance is null!");
		}

		// Reads in 2 KiB chunks and stops at end of stream, at a zero-length read, or once the
		// total reaches 32768 bytes, so the last chunk can push the total past that limit.
		final byte[] buffer = new byte[1024 * 2];
		final ExposedByteArrayStream array = new ExposedByteArrayStream();
		int bytes, total = 0;

		// Reads at most about 32 KiB of the link file
		while (total < 32 * 1024 && (bytes = input.read(buffer)) > 0)
		{
			array.write(buffer, 0, bytes);
			total += bytes;
		}

		try
		{
			// The internal buffer is used without copying, and wrapping it with size keeps the
			// limit at the bytes actually written.
			final byte[] data = array.getBuffer();
			final int size = array.size();

			if (data == null)
			{
				throw new NullPointerException("MSLink::load> Given byte array instance is null!");
			}

			final ByteBuffer bb = ByteBuffer.wrap(data, 0, size);

			if (bb == null)
			{
				throw new NullPointerException("MSLink::load> Given ByteBuffer instance is null!");
			}

			bb.order(ByteOrder.LITTLE_ENDIAN);

			final MSLink link = new MSLink();

			link.linkHeader = ShellLinkHeader.load(bb);

			if (link.linkHeader.linkFlags.contains(LinkFlag.HasLinkTargetIDList) == true)
			{
				link.idList = IdList.load(bb);
			}

			if (link.linkHeader.linkFlags.contains(LinkFlag.HasLinkInfo) == true)
			{
				link.linkInfo = LinkInfo.load(bb);
			}

			final LinkFlags flags = link.linkHeader.linkFlags;
			final LinkStringData stringData = new LinkStringData();
			// One encoding choice applies to all five strings, which are read in this fixed order,
			// each only when its flag is set.
			final boolean unicode = flags.contains(LinkFlag.IsUnicode);

			if (flags.contains(LinkFlag.HasName) == true)
			{
				stringData.nameString = ByteBufferUtils.readString(bb, unicode);
			}

			if (flags.contains(LinkFlag.HasRelativePath) == true)
			{
				stringData.relativePath = ByteBufferUtils.readString(bb, unicode);
			}

			if (flags.contains(LinkFlag.HasWorkingDir) == true)
			{
				stringData.workingDir = ByteBufferUtils.readString(bb, unicode);
			}

			if (flags.contains(LinkFlag.HasArguments) == true)
			{
				stringData.commandLine = ByteBufferUtils.readString(bb, unicode);
			}

			if (flags.contains(LinkFlag.HasIconLocation) == true)
			{
				stringData.iconLocation = ByteBufferUtils.readString(bb, unicode);
			}
			
			link.stringData = stringData;
			link.extraData = ExtraDataList.parse(bb);
			
			return link;
		}
		finally
		{
			MediaUtils.closeStream(array);
		}
	}
}
