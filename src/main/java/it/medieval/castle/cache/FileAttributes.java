/*
 * Abstract file attributes whose equality compares compression level, writability, FatType and
 * toString. A String also counts as equal when it matches toString.
 */
package it.medieval.castle.cache;

public abstract class FileAttributes
{
    public abstract FatType getFatType();
    
    public abstract int getCompressionLevel();
    
    public abstract boolean isWritable();

    @Override
    public final boolean equals(Object other)
    {
        boolean result = true;

        // Every check runs, so any single mismatch makes the result false.
        if      (other == this)               result = true;
        else if (other == null)               result = false;
        else if (other instanceof FileAttributes)
        {
            FileAttributes a1, a2;
            
            a1 = this;
            a2 = (FileAttributes) other;
            
            if (a1.getCompressionLevel() != a2.getCompressionLevel()) result = false;
            if (a1.isWritable()         != a2.isWritable()        ) result = false;
            if (a1.getFatType()          != a2.getFatType()         ) result = false;

            if (a1.toString().equals(a2.toString()) == false) result = false;
        }
        else if (other instanceof String)
        {
            // A String matches when it equals this object's toString.
            result = other.equals(this.toString());
        }
        else result = false;
        
        return result;
    }    
}
