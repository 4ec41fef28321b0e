package it.medieval.castle.music.items;

import it.medieval.castle.media.keys.MediaKey;

/**
 * A media key with the "miid" prefix, used for the secondary music locations; it provides a factory to build the key back from its signature.
 */
final class MiidMusicId extends MediaKey
    {
        /**
         * No id is special here, unlike MbidMusicId. parse passes the "miid" prefix to parseParts
         * and needs back an Integer kind and a Long id, or its casts throw ClassCastException.
         */
        public MiidMusicId(final int kind, final long id)
            { super(kind, id); }
            
        /*-------------------------------------------------------------------------------------------------------------------------------------*/
        
        /**
         * Parses a signature with the "miid" prefix. If the signature is correct, it builds the corresponding object, otherwise null.
         * @param signature it is the signature (key) expressed as a simple String.
         * @return          the new object or null.
         */
        public static final MiidMusicId parse(final String signature)
            { final Object[] args; return ((args = parseParts(signature, "miid")) == null) ? null : new MiidMusicId(((Integer)args[0]).intValue(), ((Long)args[1]).longValue()); }

        /*-------------------------------------------------------------------------------------------------------------------------------------*/
        
        @Override
        protected final String prefix()
            { return "miid"; }
    }
