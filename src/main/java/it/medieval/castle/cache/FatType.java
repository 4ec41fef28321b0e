/*
 * Lists the FatType kinds and maps a stored ordinal back to its constant.
 */
package it.medieval.castle.cache;

public enum FatType
{
    FAT_NONE,
    FAT_JAVA,
    FAT_LINUX,
    FAT_WINDOWS,
    FAT_BLUETOOTH;
    
    /**
     * An ordinal matching no constant, such as -1 or 5, yields FAT_NONE instead of throwing as
     * values()[ord] would.
     */
    public final static FatType fromOrdinal(int ord)
    {
        FatType result = FAT_NONE;
        
        for(FatType value : values())
        {
            if (ord == value.ordinal())
            {
                result = value;
                break;
            }
        }
        
        return result;
    }
}
