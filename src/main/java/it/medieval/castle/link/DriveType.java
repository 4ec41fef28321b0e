/*
 * Names the numeric drive types 0 through 6 read from a volume record.
 */
package it.medieval.castle.link;

public enum DriveType
{
	DRIVE_UNKNOWN(0L),
	DRIVE_NO_ROOT_DIR(1L),
	DRIVE_REMOVABLE(2L),
	DRIVE_FIXED(3L),
	DRIVE_REMOTE(4L),
	DRIVE_CDROM(5L),
	DRIVE_RAMDISK(6L);

	private final long value;

	private DriveType(final long value)
	{
		this.value = value;
	}

	/**
	 * Returns null for any other value, such as 7, and LinkInfo.load rejects that null.
	 */
	public static final DriveType fromValue(final long value)
	{
		for (final DriveType type : values())
		{
			if (type.value == value)
			{
				return type;
			}
		}

		return null;
	}
}
