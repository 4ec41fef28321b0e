/*
 * Implements a byte stream cipher keyed by a password. Three 32-bit keys start from fixed
 * constants and are stirred with every password byte. After that, each plaintext byte is masked
 * with a key-derived byte and also fed back into the keys. Because the key state moves with every
 * byte, encryption and decryption must handle the same bytes in the same order, starting right
 * after construction. The first constructor builds and encrypts a 12-byte header. The second
 * decrypts a given header in place, which brings the keys to the matching state.
 */
package it.medieval.castle.archive.zip;

import it.medieval.castle.archive.Crc32Digest;
import java.security.SecureRandom;

final class ZipCipher
{
    public ZipCipher(byte[] password, short check)
    {
        SecureRandom random;
        int index;

        initKeys();

        random = new SecureRandom();
        
        // 12-byte encryption header: 10 random bytes followed by the check value
        header = new byte[12];
        // The check value goes in little-endian order. Check 0x1234 puts 0x34 in header[10] and
        // 0x12 in header[11].
        header[11] = (byte) (check >>> 8);
        header[10] = (byte) (check & 0xFF);

        for(index=0;index<10;index++) header[index] = (byte) random.nextInt();

        // The password must be absorbed before any header byte, or the key states on both sides
        // diverge.
        for(index = 0; index < password.length; index++) updateKeys(password[index]);
        
        // The header is the first ciphertext produced, and getHeader returns it encrypted.
        encryptArray(header);
    }
    
    public ZipCipher(byte[] password, byte[] header)
    {
        int index;
        
        initKeys();
        
        this.header = header;
        
        for(index = 0; index < password.length; index++) updateKeys(password[index]);
        
        // Decrypts the caller's array in place. Afterwards header[10] and header[11] hold the
        // check bytes and can be read through getHeader.
        decryptBytes(this.header, 0, this.header.length);
    }

    public final byte encryptByte(byte b)
    {
        byte keyByte = nextKeyByte();
        // The keys absorb the plaintext byte, which is why decryption updates with its own output.
        updateKeys(b);
        return (byte) (keyByte ^ b);        
    }

    public final void decryptBytes(byte[] buffer, int offset, int size)
    {
        int count, b;

        for(count = 0; count < size; count++)
        {
            b = (buffer[offset] ^ nextKeyByte());
            updateKeys((byte) b);
            buffer[offset] = (byte) b;
            offset++;
        }        
    }

    public final void encryptArray(byte[] buffer)
    {
        encryptBytes(buffer, 0, buffer.length);
    }

    /**
     * Takes one byte held in an int and returns the decrypted value in the range 0 to 255.
     */
    public final int decryptInt(int i)
    {
        i ^= nextKeyByte();
        updateKeys((byte) i);
        return (i & 0xFF);        
    }

    public final void encryptBytes(byte[] buffer, int offset, int size)
    {
        int count, b, kb;

        for(count = 0; count < size; count++)
        {
            b  = buffer[offset];
            kb = nextKeyByte();
            updateKeys((byte) b);
            buffer[offset] = (byte) (b ^ kb);
            offset++;
        }        
    }

    public final byte[] getHeader()
    {
        return this.header;
    }

    private final void initKeys()
    {
        key0 = 0x12345678;
        key1 = 0x23456789;
        key2 = 0x34567890;
    }

    private final byte nextKeyByte()
    {
        short temp = (short) ((key2 | 2) & 0xffff);
        // Only the low 16 bits of key2 are used, with bit 1 forced on. The byte cast keeps bits 8
        // to 15 of the product.
        return (byte) ((temp * (temp ^ 1)) >>> 8);
    }

    private final void updateKeys(byte b)
    {
        key0 = Crc32Digest.updateCrc(key0, b);
        // The int arithmetic wraps modulo 2^32. The low byte of key0 is mixed into key1.
        key1 = (key1 + (key0 & 0xFF)) * 134775813 + 1;
        // The top byte of key1 feeds key2.
        key2 = Crc32Digest.updateCrc(key2, (byte) (key1 >>> 24));
    }
    
    private int key0;
    private int key1;
    private int key2;
    
    /**
     * Holds the encrypted header after the first constructor, and the caller's array decrypted in
     * place after the second.
     */
    private byte[] header;
}
