/*
 * Reduces an entry's three OBEX permission strings to fixed R, W and D flags. It exposes them as
 * file attributes with a fixed type and compression level.
 */
package it.medieval.castle.bluetooth.obex.ftp;

import it.medieval.castle.cache.FatType;
import it.medieval.castle.cache.FileAttributes;

/**
 * File system information for Bluetooth OBEX FTP.<br>
 */

final class FtpPermissions extends FileAttributes
 {
  //-------------------------------------------------------------------------

  private final String userPerm;
  private final String groupPerm;
  private final String otherPerm;

  //-------------------------------------------------------------------------

  public FtpPermissions(String user,String group,String other)
   {
    super();

    // toString joins the three results into nine characters, such as RW-R--R--.
    userPerm  = toPermissions(user);
    groupPerm = toPermissions(group);
    otherPerm = toPermissions(other);
   }

  //-------------------------------------------------------------------------

  private static final String toPermissions(String perm)
   {
    // Each letter is matched case-insensitively and kept in the fixed order R, W, D, with '-' for
    // absent ones. Null gives ---, and rd gives R-D.
    StringBuilder txt = new StringBuilder(3);

    txt.append(((perm != null   &&  (perm.indexOf('R') != -1  ||  perm.indexOf('r') != -1)) ? 'R' : '-'));
    txt.append((hasWriteBit(perm) ? 'W' : '-'));
    txt.append(((perm != null   &&  (perm.indexOf('D') != -1  ||  perm.indexOf('d') != -1)) ? 'D' : '-'));

    return txt.toString();
   }

  private static final boolean hasWriteBit(String perm)
   {return (perm != null  &&  (perm.indexOf('W') != -1  ||  perm.indexOf('w') != -1));}

  //-------------------------------------------------------------------------

  // Overrides of FileAttributes

  @Override
  public final FatType getFatType()
   {return FatType.FAT_BLUETOOTH;}

  //-------------------------------------------------------------------------

  @Override
  public final int getCompressionLevel()
   {return 9;}

  /**
   * Writable if user, group or other has W. This works on the normalised strings because they keep
   * the W.
   */
  @Override
  public final boolean isWritable()
   {return (hasWriteBit(userPerm)  ||  hasWriteBit(groupPerm)  ||  hasWriteBit(otherPerm));}

  //-------------------------------------------------------------------------

  @Override
  public final String toString()
   {return userPerm+groupPerm+otherPerm;}

  //-------------------------------------------------------------------------

 }
