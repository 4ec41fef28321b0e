/*
 * Wraps the permission bits of an SFTP attribute record as cache file attributes. It reports a
 * fixed FAT type and compression level, derives writability from the write bits and renders an
 * ls-style nine-character string.
 */
package it.medieval.castle.sftp;

import it.medieval.castle.core.ssh.sftp.SftpAttributes;
import it.medieval.castle.cache.FatType;
import it.medieval.castle.cache.FileAttributes;

final class Permissions
	extends FileAttributes {
	public int mode;
		
	public Permissions(final SftpAttributes attr) {
		// Masking with 07777 keeps the permission, set-user-ID, set-group-ID and sticky bits and
		// drops the file-type bits. A null record gives mode 0, which renders as "---------" and
		// is not writable. A non-null record must carry a permissions value.
		this.mode = ((attr != null) ? (attr.permissions.intValue() & 07777) : 0);
	}
	
	@Override
	public final FatType getFatType() {
		return FatType.FAT_LINUX;
	}
	
	@Override
	public final int getCompressionLevel() {
		return 9;
	}
	
	@Override
	public final boolean isWritable() {
		return ((this.mode & 0222) != 0);		// Any write permission bit set.
	}
	
	@Override
	public final String toString() {
		final StringBuilder sb = new StringBuilder(9);
					
		sb.append(
			((this.mode & 0400) != 0) ? 'r' : '-'
		);
		
		sb.append(
			((this.mode & 0200) != 0) ? 'w' : '-'
		);
		
		// Set-user-ID puts 's' in the owner execute slot whatever the execute bit says. For
		// example, mode 04755 renders as "rwsr-xr-x", and 01777 as "rwxrwxrwt".
		if ((this.mode & 04000) == 0)
			sb.append(
				((this.mode & 0100) != 0) ? 'x' : '-'
			);
		else
			sb.append('s');
			
		sb.append(
			((this.mode & 0040) != 0) ? 'r' : '-'
		);
			
		sb.append(
			((this.mode & 0020) != 0) ? 'w' : '-'
		);
			
		if ((this.mode & 02000) == 0)
			sb.append(
				((this.mode & 0010) != 0) ? 'x' : '-'
			);
		else
			sb.append('s');
			
		sb.append(
			((this.mode & 0004) != 0) ? 'r' : '-'
		);
			
		sb.append(
			((this.mode & 0002) != 0) ? 'w' : '-'
		);
			
		if ((this.mode & 01000) == 0)
			sb.append(
				((this.mode & 0001) != 0) ? 'x' : '-'
			);
		else
			sb.append('t');
		
		return sb.toString();
	}
}
