/*
 * Reads a fixed set of bytes from an NFC tag in the background and passes them to
 * A_MasterPassword.instance as its tag key. readTag tries MIFARE Classic, MIFARE Ultralight,
 * IsoDep, NfcV and two NfcA forms in that order; the first of the first four that the tag supports
 * ends the search even if nothing was read, while the two NfcA forms are tried only when none of
 * those match and need a matching ATQA. Bytes collect in one output stream. onPostExecute rejects
 * fewer than 32 bytes and reports errors thrown during the read.
 */
package it.medieval.castle.gui;

import it.medieval.castle.R;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcV;
import android.os.AsyncTask;

import it.medieval.castle.gui.dialog.ThrowableMessages;
import it.medieval.castle.gui.dialog.Toasts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

final class TagReader extends AsyncTask
{
    /**
     * Filled only by readTag; since an AsyncTask runs once, it holds the bytes of a single tag.
     */
    private final ByteArrayOutputStream output;
    
    /*******************
     * Constructor:
     *******************/
    
    TagReader()
    {
        this.output = new ByteArrayOutputStream();
    }
    
    /*******************
     * Local methods:
     *******************/
    
    private final Throwable readTag(final Tag ... params)
    {
        final MifareClassic classic;
        final MifareUltralight ultralight;
        final IsoDep isoTech;
        final NfcV nfcTech;
        final NfcA prefixTech;
        NfcA suffixTech;
        byte[] buffer;
        
        // NfcA and NfcB data appended after an IsoDep read.
        final NfcA legacyNfcA;
        final NfcB legacyNfcB;
        
        Throwable ret = null;
        Tag tag;
        
        try
        {
            // Exactly one non-null Tag is required.
            if (params.length != 1 || params[0] == null)
            {
                throw new Exception("Wrong input parameters.");
            }
            tag = params[0];
            
            // The supported technologies are checked in turn.
            // Check if such "Tag" is of Classic type
            classic = MifareClassic.get(tag);
            if (classic != null)
            {
                classic.connect();
                // If the connection is not up, nothing is read and the method still returns, which
                // onPostExecute reports as too little data.
                if (classic.isConnected())
                {
                    try
                    {
                        // Read sector #0 (if possible)
                        if (!authenticateSector(classic, 0))
                        {
                            throw new Exception("Cannot authenticate sector #0 using well-known keys.");
                        }
                        // Block 0 is unscrambled in place before it is written; readBlock returns
                        // 16 bytes, so two blocks give the 32 bytes onPostExecute needs.
                        buffer = unscramble(classic.readBlock(0));
                        output.write(buffer);
                        
                        // Read sector #1 (if possible)
                        if (!authenticateSector(classic, 1))
                        {
                            throw new Exception("Cannot authenticate sector #1 using well-known keys.");
                        }
                        // This is the second block of sector 1: with 4 blocks in sector 0 the
                        // index is 4 + 1 = 5.
                        buffer = classic.readBlock(classic.getBlockCountInSector(0) + 1);
                        output.write(buffer);
                    }
                    
                    finally
                    {
                        // Closing in finally also runs when authentication fails, and the
                        // exception then reaches the outer catch.
                        classic.close();
                    }
                }
                
                return ret;
            }
            
            // Check if such "Tag" is of Ultralight type
            ultralight = MifareUltralight.get(tag);
            if (ultralight != null)
            {
                ultralight.connect();
                if (ultralight.isConnected())
                {
                    try
                    {
                        // readPages returns four pages of 4 bytes, so reads at pages 0 and 4 give
                        // 16 + 16 bytes; only the first read is unscrambled.
                        buffer = unscramble(ultralight.readPages(0));
                        output.write(buffer);
                        buffer = ultralight.readPages(4);
                        output.write(buffer);
                    }
                    
                    finally
                    {
                        ultralight.close();
                    }
                }
                
                return ret;
            }
            
            // Check if such "Tag" is of isoDep type
            isoTech = IsoDep.get(tag);
            if (isoTech != null)
            {
                isoTech.connect();
                if (isoTech.isConnected())
                {
                    try
                    {
                        // Read up to three response frames.
                        buffer = isoTech.transceive(new byte[]{ (byte) 0x60 });
                        // Each reply is kept without its first byte. An 8-byte reply whose first
                        // byte matches the next request's byte leads to a further request; the
                        // third reply needs first byte 0 and more than one byte. Example: replies
                        // of 8, 8 and 15 bytes add 7 + 7 + 14 = 28 bytes.
                        if (buffer != null && buffer.length == 8 && buffer[0] == (byte) 0xaf)
                        {
                            output.write(buffer, 1, buffer.length - 1);
                            buffer = isoTech.transceive(new byte[]{ (byte) 0xaf });
                            
                            if (buffer != null && buffer.length == 8 && buffer[0] == (byte) 0xaf)
                            {
                                output.write(buffer, 1, buffer.length - 1);
                                buffer = isoTech.transceive(new byte[]{ (byte) 0xaf });
                                
                                if (buffer != null && buffer.length > 1 && buffer[0] == (byte) 0x0)
                                {
                                    output.write(buffer, 1, buffer.length - 1);
                                }
                            }
                        }
                    }
                    
                    finally
                    {
                        isoTech.close();
                    }
                }
                
                // Append the NfcA/NfcB identification bytes.
                legacyNfcA = NfcA.get(tag);
                // IsoDep gives historical bytes for NfcA-based tags and the hi-layer response for
                // NfcB-based ones, so each is written next to the matching technology's data.
                // These lines run after close, and also when the connection never came up.
                if (legacyNfcA != null)
                {
                    output.write(isoTech.getHistoricalBytes());
                    output.write(legacyNfcA.getAtqa());
                    output.write(legacyNfcA.getSak());
                }
                legacyNfcB = NfcB.get(tag);
                if (legacyNfcB != null)
                {
                    output.write(isoTech.getHiLayerResponse());
                    output.write(legacyNfcB.getProtocolInfo());
                    output.write(legacyNfcB.getApplicationData());
                }
                
                return ret;
            }
            
            // Check if such "Tag" is of NfcV type
            nfcTech = NfcV.get(tag);
            if (nfcTech != null)
            {
                nfcTech.connect();
                if (nfcTech.isConnected())
                {
                    try
                    {
                        buffer = nfcTech.transceive(new byte[]{
                            0, // Flags.
                            0x23, // Read multiple blocks.
                            0, // First block.
                            5, // Number of blocks minus one.
                        });
                        
                        // Skip the first response byte, then append the tag UID.
                        if (buffer != null && buffer.length > 1)
                        {
                            output.write(buffer, 1, buffer.length - 1);
                            output.write(tag.getId());
                        }
                    }
                    
                    finally
                    {
                        nfcTech.close();
                    }
                }
                
                return ret;
            }
            
            // NfcA tag with the first known ATQA; failures here fall through
            // to the next format.
            prefixTech = NfcA.get(tag);
            if (prefixTech != null && Arrays.equals(A_MasterPassword.prefixBytes, prefixTech.getAtqa()))
            {
                try
                {
                    prefixTech.connect();
                    if (prefixTech.isConnected())
                    {
                        try
                        {
                            // The UID must have at least four bytes; a shorter one throws and is
                            // swallowed below.
                            final byte[] id = tag.getId();
                            
                            // Three zero bytes followed by the first four UID bytes.
                            buffer = prefixTech.transceive(new byte[]{
                                0x00, 0x00, 0x00,
                                id[0],
                                id[1],
                                id[2],
                                id[3],
                            });
                            // The reply must hold at least 34 bytes; bytes 2 through 33 are kept.
                            // A shorter reply leaves output unchanged and falls through to the
                            // next check.
                            if (buffer != null && buffer.length >= 32 + 2)
                            {
                                output.write(buffer, 2, 32);
                                // Returning inside the try still runs the finally, so the
                                // connection is closed.
                                return ret;
                            }
                        }
                        
                        finally
                        {
                            prefixTech.close();
                        }
                    }
                }
                
                catch (final Throwable ignored) {}
            }
            
            // NfcA tag with SAK 0 and the second known ATQA; failures here are ignored.
            suffixTech = NfcA.get(tag);
            // NfcA.get is called again on the same tag, so this branch is reached both when the
            // first NfcA check did not match and when it read too little.
            if (suffixTech != null && suffixTech.getSak() == 0 &&
                Arrays.equals(A_MasterPassword.suffixBytes, suffixTech.getAtqa()))
            {
                try
                {
                    suffixTech.connect();
                    if (suffixTech.isConnected())
                    {
                        try
                        {
                            buffer = suffixTech.transceive(new byte[]{
                                0x30,     // READ command.
                                0x00,     // Page 0.
                            });
                            
                            final byte[] secondBuffer = suffixTech.transceive(new byte[]{
                                0x30,     // READ command.
                                0x04,     // Page 4.
                            });
                            
                            // The first buffer is unscrambled before being stored.
                            if (buffer != null && secondBuffer != null &&
                                buffer.length + secondBuffer.length >= 32)
                            {
                                // unscramble changes the array in place, so its return value is
                                // not needed.
                                unscramble(buffer);
                                output.write(buffer);
                                output.write(secondBuffer);
                            }
                        }
                        
                        finally
                        {
                            suffixTech.close();
                        }
                    }
                }
                
                catch (final Throwable ignored) {}
            }
        }
        
        catch (final Throwable xp)
        {
            // Any failure outside the two NfcA branches, IOException from authentication included,
            // becomes the result and leads to the failure toast.
            ret = xp;
        }
        
        // Reached when none of the first four technologies matched; output then holds whatever the
        // NfcA branches wrote, possibly nothing.
        return ret;
    }
    
    /*******************
     * Static methods:
     *******************/
    
    private final static boolean authenticateSector(
        final MifareClassic classic,
        final int sectorIndex) throws IOException
    {
        // The six key and key-type pairs are tried in order and the first success ends the chain;
        // false means none of them opened the sector. An IOException from any attempt propagates
        // to the caller.
        return classic.authenticateSectorWithKeyA(sectorIndex, MifareClassic.KEY_DEFAULT)
            || classic.authenticateSectorWithKeyA(sectorIndex, MifareClassic.KEY_NFC_FORUM)
            || classic.authenticateSectorWithKeyB(sectorIndex, MifareClassic.KEY_DEFAULT)
            || classic.authenticateSectorWithKeyB(sectorIndex, MifareClassic.KEY_NFC_FORUM)
            || classic.authenticateSectorWithKeyA(sectorIndex, MifareClassic.KEY_MIFARE_APPLICATION_DIRECTORY)
            || classic.authenticateSectorWithKeyB(sectorIndex, MifareClassic.KEY_MIFARE_APPLICATION_DIRECTORY);
    }
    
    private final static byte[] unscramble(
        final byte[] buffer)
    {
        int rightI;
        int leftI;
        
        // Start from the last byte:
        rightI = buffer.length - 1;
        
        // Each byte of the second half is XORed with its mirrored byte plus its index.
        for (leftI = 0; leftI < buffer.length >> 1; ++leftI, --rightI)
        {
            // Example with 4 bytes b0..b3: b3 ^= b0, then b2 ^= b1 + 1. With 5 bytes only two
            // steps run and the middle byte b2 is untouched. The sum is cut to 8 bits, and since
            // the first half never changes, running it twice restores the input.
            buffer[rightI] ^= (byte) (buffer[leftI] + leftI);
        }
        
        return buffer;
    }
    
    /*******************
     * Inherited methods:
     *******************/
    
    @Override
    protected final Object doInBackground(final Object ... params)
    {
        // Every parameter must be a Tag, since they are copied into a Tag array.
        return readTag(Arrays.copyOf(params, params.length, Tag[].class));
    }
    
    @Override
    protected final void onPostExecute(final Object result)
    {
        final Throwable th;
        
        // Activity might have been destroyed.
        if (A_MasterPassword.instance != null)
        {
            // Wait mode is cleared before any outcome is shown.
            A_MasterPassword.instance.setWaitMode(false);
            
            if ((th = (Throwable) result) != null)
            {
                Toasts.showToast(A_MasterPassword.instance,
                    R.string.master_password,
                    R.string.master_password_nfc_failure,
                    ThrowableMessages.describeMessage(th),
                    R.drawable.ic_message_failure);
            }
            
            else if (output.size() < 32)
            {
                // No error but under 32 bytes, as when a technology matched but its connection was
                // not up, counts as an invalid tag.
                Toasts.showToast(A_MasterPassword.instance,
                    R.string.master_password,
                    R.string.master_password_nfc_invalid,
                    R.drawable.ic_message_locked);
            }
            
            else
            {
                if (A_MasterPassword.instance.editMode)
                {
                    // The success toast shows only in edit mode; the key is handed over in every
                    // successful case.
                    Toasts.showToast(A_MasterPassword.instance,
                        R.string.master_password,
                        R.string.master_password_nfc_success,
                        R.drawable.ic_menu_info_details);
                }
                
                A_MasterPassword.instance.setTagKey(output.toByteArray());
            }
        }
    }
    
    @Override
    protected final void onPreExecute()
    {
        // Activity might have been destroyed.
        if (A_MasterPassword.instance != null)
        {
            A_MasterPassword.instance.setWaitMode(true);
        }
    }
}
