/*
 * Keeps a location key with a cleaned-up display label: a null label stays null, a blank or
 * local-root label becomes a placeholder, and any other label is trimmed and has its slashes
 * encoded.
 */
package it.medieval.castle.media.keys;

import it.medieval.castle.cache.FileItem;

/*package*/ abstract class EntryBase
{
    public final MediaKey location;
    public final String label;
    
    protected EntryBase(final MediaKey location, final String value)
    {
        // Sanity check of the values.
        if (value == null)
        {
            this.label = null;
        }
        else
        {
            final String tmp = value.trim();
            
            // The check runs on the trimmed text, so a label of only spaces also gets the
            // placeholder.
            if (tmp.isEmpty() || FileItem.isLocalRoot(tmp))
            {
                this.label = "(empty)";
            }
            else
            {
                this.label = FileItem.encodeSlashes(tmp);
            }
        }
        
        // Save the values.
        this.location = location;
    }
}
