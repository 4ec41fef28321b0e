package it.medieval.castle.music.items;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;

import it.medieval.castle.util.CancelToken;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem;
import it.medieval.castle.media.keys.BucketEntry;
import it.medieval.castle.media.keys.FileEntry;
import it.medieval.castle.media.keys.MediaKey;
import it.medieval.castle.media.keys.MediaStoreBase;

/**
 * This provider queries the Android media store to browse the music by artist, album, genre and playlist, plus a root with all the tracks.
 */
public final class MusicProvider extends MediaStoreBase
    {
        // All the roots of this provider.
        private static final String[] ROOT_TYPES = 
        { 
            "\ufdd0os-music_artist", 
            "\ufdd0os-music_album", 
            "\ufdd0os-music_genre", 
            "\ufdd0os-music_plist",
            "\ufdd0os-music_aall" 
        };

        // The Uris of the genres.
        private static final Uri[] GENRE_URIS = new Uri[] 
        { 
            Audio.Genres.EXTERNAL_CONTENT_URI
        }; 

        // The Uris of the playlists.
        private static final Uri[] PLAYLIST_URIS = new Uri[]
        {
            Audio.Playlists.EXTERNAL_CONTENT_URI
        };
        
        // The Uris of the tracks, on the external and internal volumes.
        private static final Uri[] MEDIA_URIS = new Uri[] 
        { 
            Audio.Media.EXTERNAL_CONTENT_URI,
            Audio.Media.INTERNAL_CONTENT_URI
        };

        /*-------------------------------------------------------------------------------------------------------------------------------------*/
        
        // The projections of each type of root.
        private static final String[] ARTIST_COLUMNS = new String[] { Audio.Media._ID, Audio.Media.ARTIST_ID, Audio.Media.TITLE, Audio.Media.DATA };
        /**
         * Same order as ARTIST_COLUMNS, with the album id in the second slot instead of the artist
         * id.
         */
        private static final String[] ALBUM_COLUMNS  = new String[] { Audio.Media._ID, Audio.Media.ALBUM_ID,  Audio.Media.TITLE, Audio.Media.DATA };
        
        /**
         * The "null _temp" placeholder must stay at index 1: getProjection overwrites that slot
         * with the genre id as a literal when a key is given.
         */
        private static final String[] GENRE_COLUMNS = new String[] 
        { 
            /*1.*/MediaStore.Audio.Genres.Members.AUDIO_ID,
            /*2.*/"null _temp",
            /*3.*/MediaStore.Audio.Genres.Members.TITLE, 
            /*4.*/MediaStore.Audio.Genres.Members.DATA
        }; 
        
        /**
         * Same layout as GENRE_COLUMNS, with the id placeholder at index 1, plus a "_hide"
         * placeholder and the play order as fifth and sixth columns.
         */
        private static final String[] PLAYLIST_COLUMNS = new String[] 
        { 
            /*1.*/MediaStore.Audio.Playlists.Members.AUDIO_ID,
            /*2.*/"null _temp",
            /*3.*/MediaStore.Audio.Playlists.Members.TITLE, 
            /*4.*/MediaStore.Audio.Playlists.Members.DATA,
            /*5.*/"null _hide",
            /*6.*/MediaStore.Audio.Playlists.Members.PLAY_ORDER
        }; 

        /**
         * Six columns in the same order as PLAYLIST_COLUMNS, with the track number in place of the
         * play order. Its "_temp" slot stays null because getProjection never rewrites this array.
         */
        private static final String[] TRACK_COLUMNS = new String[] 
        { 
            /*1.*/Audio.Media._ID,
            /*2.*/"null _temp",
            /*3.*/Audio.Media.TITLE, 
            /*4.*/Audio.Media.DATA,
            /*5.*/"null _hide",
            /*6.*/Audio.Media.TRACK
        };

        /*-------------------------------------------------------------------------------------------------------------------------------------*/
        
        // The lookup columns of each type of root.
        private static final String[] ARTIST_LOOKUP_COLUMNS   = new String[] { "null _iid", Audio.Media.ARTIST_ID, Audio.Media.ARTIST };
        /**
         * Same order as ARTIST_LOOKUP_COLUMNS: a null "_iid", then the grouping id, then its
         * display name.
         */
        private static final String[] ALBUM_LOOKUP_COLUMNS    = new String[] { "null _iid", Audio.Media.ALBUM_ID,  Audio.Media.ALBUM  };
        
        /**
         * Same three-slot order as the artist and album lookups, using the genre table's own id
         * and name.
         */
        private static final String[] GENRE_LOOKUP_COLUMNS    = new String[] 
        { 
            /*1.*/"null _iid",
            /*2.*/MediaStore.Audio.Genres._ID, 
            /*3.*/MediaStore.Audio.Genres.NAME
        }; 
        
        /**
         * Same three-slot order, using the playlist table's own id and name.
         */
        private static final String[] PLAYLIST_LOOKUP_COLUMNS = new String[]
        { 
            /*1.*/"null _iid",
            /*2.*/MediaStore.Audio.Playlists._ID, 
            /*3.*/MediaStore.Audio.Playlists.NAME
        };
        
        // No lookup columns for the other types.
        private static final String[] NO_LOOKUP_COLUMNS = null;
        
        /*-------------------------------------------------------------------------------------------------------------------------------------*/
        
        /**
         * Builds a new music provider.
         * @param fs      it is the file system that owns this provider.
         * @param context the context of the file system.
         */
        public MusicProvider(final AggregatorFileSystem fs, final Context context)
            { super(fs, context); }

        /*-------------------------------------------------------------------------------------------------------------------------------------*/
        
        /**
         * Builds the location key for the given kind and id.
         * @param mediaKind it is the kind of object this location belongs to.
         * @param id        it is the id of the object.
         * @return          the new location key.
         */
        @Override
        protected final MediaKey createLocation(final int mediaKind, final long id)
            { return new MbidMusicId(mediaKind, id); }
        
        /*-------------------------------------------------------------------------------------------------------------------------------------*/
        
        /**
         * Builds an item from a cursor row.
         * @param cursor    the cursor with the result set for this item, or null.
         * @param fileName  it is the name of the item.
         * @param id        it is the id associated to this file item; if not null, the row is a file entry, otherwise a bucket.
         * @return          the correct object for the music content provider.
         */
        @Override
        protected final FileItem createItem(final Cursor cursor, final String fileName, final MediaKey id)
            {
                // Without a cursor, only the "all" root gets a bucket; otherwise build a file or a bucket item from the row.
                return (cursor == null) ?
                        (("\ufdd0os-music_aall".equals(fileName)) ? new MusicFileItem(this, fileName, BucketEntry.fromCursor(this, null)) : new MusicFileItem(this, fileName)) :
                        ((id != null) ? new MusicFileItem(this, fileName, FileEntry.fromCursor(this, cursor)) :
                                        new MusicFileItem(this, fileName, BucketEntry.fromCursor(this, cursor)));
            }
        
        /*-------------------------------------------------------------------------------------------------------------------------------------*/
        
        /**
         * Builds a child of the given item with the given name, if the store accepts that name for the given volume and locations.
         * @param item     the parent item.
         * @param type     the volume of the parent item.
         * @param oldLoc   the location of the parent item.
         * @param newLoc   the secondary location of the parent item.
         * @param fileName the name of the child.
         * @param token    it is a token that allows to interrupt the task.
         * @return         the new item, or null.
         */
        protected final FileItem createMatchingItem(final MusicFileItem item, final String type, final MediaKey oldLoc, final MediaKey newLoc, final String fileName, final CancelToken token)
            {
                // oldLoc and newLoc get the parent's location and secondary location. The child
                // exists only if updateColumn reports success for that name.
                return updateColumn(type, oldLoc, newLoc, fileName, token) ? new MusicFileItem(item, fileName) : null;
            }

        /*-------------------------------------------------------------------------------------------------------------------------------------*/
        
        /**
         * Returns the item of the given type at the given id, after clearing the cached count of that type.
         * @param type  the type of the item.
         * @param id    the id of the item. 
         * @param token it is a token that allows to interrupt the task.
         * @return      the item found, or null.
         */
        protected final FileItem createItemAt(final String type, final long id, final CancelToken token)
            {
                // The cached count of this type is dropped before the lookup, so the row that
                // createPath just inserted is not left out of a stale count.
                clearCount(type);
                // Kind 0 key; callers pass a positive id (createPath checks id > 0), because a key
                // with id 0 would print as the "all" name.
                return findItem(type, new MbidMusicId(0, id), null, token);
            }

        /*-------------------------------------------------------------------------------------------------------------------------------------*/
        
        /**
         * Builds the secondary location key for the given kind and id.
         * @param mediaKind it is the kind of object this location belongs to.
         * @param id        it is the secondary location id.
         * @return          the new secondary location key.
         */
        @Override
        protected final MediaKey createSecondaryLocation(final int mediaKind, final long id)
            { return new MiidMusicId(mediaKind, id); }

        /*-------------------------------------------------------------------------------------------------------------------------------------*/

        /**
         * This provider builds no item from a key alone.
         * @param id the key.
         * @return   always null.
         */
        @Override
        protected final FileItem createItemAt(final MediaKey id)
            { return null; }
        
        /*-------------------------------------------------------------------------------------------------------------------------------------*/
        
        /**
         * Returns the Uris to query for the given volume; for genres and playlists with an id, the Uris of their members.
         * @param volume it is the volume name.
         * @param id     it is the secondary location key, or null.
         * @return       the Uris to query.
         */
        @Override
        protected final Uri[] getUris(final String volume, final MediaKey id)
            {
                // The shared static arrays are returned as they are when no key is given, and for
                // every other volume, so callers must not modify them.
                Uri[] uris;
                // With a key, each base Uri is swapped for the member Uri of that genre on the
                // same volume. The volume name is the first path segment of the media Uri,
                // "external" for EXTERNAL_CONTENT_URI.
                if ("\ufdd0os-music_genre".equals(volume))
                    {
                        uris = GENRE_URIS;
                        if (id != null)
                            {
                                // The members of the given genre, on the volume of each Uri.
                                uris = new Uri[GENRE_URIS.length];
                                // One member Uri per base Uri, in the same order.
                                for (int i = 0; i < GENRE_URIS.length; i++)
                                    uris[i] = MediaStore.Audio.Genres.Members.getContentUri((String)GENRE_URIS[i].getPathSegments().get(0), id.id);
                            }
                    }
                else if ("\ufdd0os-music_plist".equals(volume))
                    {
                        // Same scheme as genres: the base playlist Uris without a key, otherwise
                        // the member Uris of that playlist on each volume.
                        uris = PLAYLIST_URIS;
                        if (id != null)
                            {
                                // The members of the given playlist, on the volume of each Uri.
                                uris = new Uri[PLAYLIST_URIS.length];
                                // One member Uri per base Uri, in the same order.
                                for (int i = 0; i < PLAYLIST_URIS.length; i++)
                                    uris[i] = MediaStore.Audio.Playlists.Members.getContentUri((String)PLAYLIST_URIS[i].getPathSegments().get(0), id.id);
                            }
                    }
                else
                    uris = MEDIA_URIS;
                // Any volume other than genre or playlist, including the "all" root, queries the
                // tracks on both the external and internal volumes.
                return uris;
            }

        /*-------------------------------------------------------------------------------------------------------------------------------------*/
        
        /**
         * Return the name of this provider.
         * @return the name of this provider.
         */
        @Override
        public final String getLabel()
            { return "\ufdd0os-music"; }

        /*-------------------------------------------------------------------------------------------------------------------------------------*/
        
        /**
         * Return the projection to use for the given type; for genres and playlists, the second column carries the given id.
         * @param type it is the volume name.
         * @param id   it is the secondary location key, or null.
         * @return     the projection column list for that type.
         */
        @Override
        protected final String[] getProjection(final String type, final MediaKey id)
            {
                // Artist, album and track projections are shared static arrays returned without a
                // copy, so they must not be modified.
                String[] columns;
                if ("\ufdd0os-music_artist".equals(type))
                    columns = ARTIST_COLUMNS;
                else if ("\ufdd0os-music_album".equals(type))
                    columns = ALBUM_COLUMNS;
                else if ("\ufdd0os-music_genre".equals(type))
                    {
                        // Cloned because index 1 is overwritten. Writing into the static array
                        // would make later calls see the id of an earlier one.
                        columns = GENRE_COLUMNS.clone();
                        // The id is put in as a literal column aliased "_temp", so every member
                        // row carries its genre id; for example id 42 gives "42 _temp". Without a
                        // key the column stays null.
                        if (id != null)
                            columns[1] = Long.toString(id.id) + " _temp";
                    }
                else if ("\ufdd0os-music_plist".equals(type))
                    {
                        // Cloned for the same reason as the genre projection, since index 1 is
                        // overwritten below.
                        columns = PLAYLIST_COLUMNS.clone();
                        // Each member row carries the playlist id as a literal, for example "42
                        // _temp" for id 42.
                        if (id != null)
                            columns[1] = Long.toString(id.id) + " _temp";
                    }
                else
                    columns = TRACK_COLUMNS;
                return columns;
            }

        /*-------------------------------------------------------------------------------------------------------------------------------------*/
        
        /**
         * Builds the root item of this provider.
         * @return the root item.
         */
        @Override
        protected final FileItem getRoot()
            { return new MusicFileItem(this); }

        /*-------------------------------------------------------------------------------------------------------------------------------------*/

        /**
         * Tells if the given type is a genre or playlist root.
         * @param type it is the volume name.
         * @return     true for genres and playlists, otherwise false.
         */
        @Override
        protected final boolean isRestricted(final String type)
            { return "\ufdd0os-music_genre".equals(type) || "\ufdd0os-music_plist".equals(type); }

        /*-------------------------------------------------------------------------------------------------------------------------------------*/
        
        /**
         * Returns the lookup columns for the given type of root.
         * @param type it is the volume name.
         * @return     the lookup columns, or null.
         */
        @Override
        protected final String[] getColumnNames(final String type)
            {
                // Only artist, album, genre and playlist have lookup columns; the "all" root and
                // any other type get null.
                return ("\ufdd0os-music_artist".equals(type)) ? ARTIST_LOOKUP_COLUMNS :
                         (("\ufdd0os-music_album".equals(type)) ? ALBUM_LOOKUP_COLUMNS : 
                           (("\ufdd0os-music_genre".equals(type)) ? GENRE_LOOKUP_COLUMNS : 
                             (("\ufdd0os-music_plist".equals(type)) ? PLAYLIST_LOOKUP_COLUMNS : NO_LOOKUP_COLUMNS)));
            }
        
        /*-------------------------------------------------------------------------------------------------------------------------------------*/
        
        /**
         * Parses the given name as a location key.
         * @param name it is the name to parse.
         * @return     the location key, or null.
         */
        @Override
        protected final MediaKey findLocation(final String name) 
            { return MbidMusicId.parse(name); }
        
        /*-------------------------------------------------------------------------------------------------------------------------------------*/
        
        /**
         * This provider supports roots.
         * @return always true.
         */
        @Override
        protected final boolean supportsRoots()
            { return true; }
        
        /*-------------------------------------------------------------------------------------------------------------------------------------*/
        
        /**
         * Parses the given name as a secondary location key.
         * @param name it is the name to parse.
         * @return     the secondary location key, or null.
         */
        @Override
        protected final MediaKey getLocationOf(final String name)
            { return MiidMusicId.parse(name); }

        /*-------------------------------------------------------------------------------------------------------------------------------------*/

        /**
         * Return the name of the root with all the tracks.
         * @return the name of the "all" root.
         */
        @Override
        protected final String getRootName()
            { return "\ufdd0os-music_aall"; }

        /*-------------------------------------------------------------------------------------------------------------------------------------*/
        
        /**
         * Return the list of all root volumes.
         * @return the static object that contains all roots of the music provider.
         */
        @Override
        protected final String[] getRootNames() 
            { return ROOT_TYPES; }
        
        /*-------------------------------------------------------------------------------------------------------------------------------------*/

        /**
         * Return the location of the "all" root.
         * @return the "all" key.
         */
        @Override
        protected final MediaKey getRootLocation()
            { return MbidMusicId.ALL; }
    }
