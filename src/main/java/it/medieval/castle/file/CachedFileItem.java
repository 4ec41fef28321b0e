/*
 * Extends AndroidFileItem by clearing PathResolver's cached entries and by checking the hidden
 * flag on disk. Link members clear the entry of the link target's local file rather than their
 * own.
 */
package it.medieval.castle.file;

public abstract class CachedFileItem
	extends AndroidFileItem
{
	protected CachedFileItem(final java.io.File file)
	{
		super(file);
	}
	
	/** Skips the link lookup; the byte only selects this constructor. **/
	
	protected CachedFileItem(final java.io.File file,final byte marker)
	{
		super(file,null);
	}
	
	@Override
	public final void removeCachedEntries()
	{
		super.removeCachedEntries();
		PathResolver.invalidatePath(this.isLinkMember() ? this.getLink().target.getLocalFile() : this.file);
	}

	@Override
	public boolean isHidden()
	{
		// File-system items and items without a file skip the on-disk hidden flag.
		return ( this.file == null || this.isFileSystem() ) ? super.isHidden() : ( this.file.isHidden() || super.isHidden() );
	}
}
