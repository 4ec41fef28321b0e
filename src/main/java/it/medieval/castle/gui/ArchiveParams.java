package it.medieval.castle.gui;

import it.medieval.castle.archive2.ArchiveType;

/**
 * Options of a new archive chosen in the compress dialog. The writers take the encryption mode as
 * their first option (ZipWriter: 0 = ZIP 2.0, 1..3 = AES strength) and the compression level as
 * the second, which ArchiveTask passes as level and solid.
 */
public final class ArchiveParams {

	public final ArchiveType type;
	public final String name;
	public final String password;
	public final int level;
	public final int solid;

	public ArchiveParams(final ArchiveType type, final String name, final String password, final int mode, final int level) {
		this.type = type;
		this.name = name;
		this.password = password;
		this.level = mode;
		this.solid = level;
	}
}
