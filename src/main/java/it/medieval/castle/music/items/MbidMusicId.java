package it.medieval.castle.music.items;

import it.medieval.castle.media.keys.MediaKey;

/**
 * A media key with the "mbid" prefix, used for the music locations; it provides a factory to build the key back from its signature.
 */
final class MbidMusicId extends MediaKey
    {
        /**
         * Kind -1 and id 0. Since toString prints the "all" name for any key with id 0, and parse
         * maps that name back to this instance, a key with id 0 and some other kind comes back
         * from a signature round trip as ALL.
         */
        public static final MbidMusicId ALL = new MbidMusicId(-1, 0); // The "All" item.
        
        /**
         * Any id of 0 makes toString print the "all" name, whatever the kind. parse relies on
         * parseParts returning an Integer kind and a Long id; other types throw ClassCastException
         * in the casts.
         */
        public MbidMusicId(final int kind, final long id)
            { super(kind, id); }
            
        /*-------------------------------------------------------------------------------------------------------------------------------------*/
        
        /**
         * Parses a signature with the "mbid" prefix. The signature of the "all" root always returns the ALL key.
         * @param signature it is the signature (key) expressed as a simple String.
         * @return          the new object or null.
         */
        public static final MbidMusicId parse(final String signature)
            { final Object[] args; return "\ufdd0os-music_aall".equals(signature) ? ALL : (((args = parseParts(signature, "mbid")) == null) ? null : new MbidMusicId(((Integer)args[0]).intValue(), ((Long)args[1]).longValue())); }

        /*-------------------------------------------------------------------------------------------------------------------------------------*/
        
        /**
         * Tests if this key is the "all" key.
         * @return true if this object equals ALL.
         */
        @Override
        public final boolean isAll()
            { return ALL.equals(this); }

        /*-------------------------------------------------------------------------------------------------------------------------------------*/
        
        @Override
        protected final String prefix()
            { return "mbid"; }
            
        /*-------------------------------------------------------------------------------------------------------------------------------------*/
        
        /**
         * Prints the signature of this object; a key with a zero id prints the name of the "all" root.
         */
        @Override
        public final String toString()
            { return (this.id == 0) ? "\ufdd0os-music_aall" : super.toString(); }
    }
