/*
 * Holds a virtual path as one slash-separated string, trimmed on entry so it has no leading or
 * trailing slash and the root is the empty string. String input to the constructors, setPath and
 * appendSegment passes through normalize, which lets equals and hashCode compare the raw text.
 * Static helpers build paths from arrays, join raw strings, and resolve '.' and '..' by replaying
 * segments through appendSegment and removeLastSegment. The to*String methods put slashes back in
 * whatever form the caller needs.
 */
package it.medieval.castle.cache;

public final class VfsPath
{

    /**
     * Path text without outer slashes, with the empty string standing for the root. It is never
     * null, since every constructor and setter stores a String.
     */
    private String path;

// ********************************************************************************************************************************

    public VfsPath()
    {
        this.path = "";
    }

    public VfsPath(String path)
    {
        // Goes through setPath, so null becomes the root and "/a/b/" is stored as "a/b".
        this.setPath(path);
    }

    public VfsPath(VfsPath vsp)
    {
        this.path = vsp != null ? vsp.path : "";
    }

    // ********************************************************************************************************************************

    public static final VfsPath copyOf(VfsPath vsp)
    {
        return vsp != null ? vsp.copy() : new VfsPath();
    }

    public static final VfsPath join(String[] parts)
    {
        return parts != null ? joinRange(parts, 0, parts.length) : new VfsPath();
    }

    /**
     * Joins count entries starting at off, skipping null and empty ones, and stops at the array
     * end when count reaches past it. Example: {"a", null, "b"} with off 0 and count 3 builds
     * "/a/b", which the constructor trims to "a/b". A null or empty array, a negative or
     * out-of-range off, or a count below 1 gives the root.
     */
    public static final VfsPath joinRange(String[] parts, int off, int count)
    {
        VfsPath vp;

        if (parts != null && parts.length > 0 && off >= 0 && count > 0 && off < parts.length)
        {
            final StringBuilder sb = new StringBuilder();

            for (final int end = off + count; off < end; off += 1)
            {
                if (off >= parts.length)
                {
                    break;
                }
                if (parts[off] == null || parts[off].isEmpty())
                {
                    continue;
                }

                // Every kept part gets a separator in front, and normalize removes the extra slash
                // at the start.
                sb.append('/');
                sb.append(parts[off]);
            }

            vp = new VfsPath(sb.toString());
        }
        else
        {
            vp = new VfsPath();
        }

        return vp;
    }

    /**
     * Returns raw text, not a VfsPath, and does not normalize the string argument, so joining "a"
     * with "/b" gives "a//b".
     */
    public static final String joinPaths(VfsPath vsp, String path)
    {
        /* both can be null */
        if (vsp == null)
        {
            vsp = new VfsPath();
        }
        if (path == null)
        {
            path = "";
        }

        /* no separator when either side is empty */
        if (vsp.path.isEmpty() || path.isEmpty())
        {
            return vsp.path + path;
        }
        else
        {
            return vsp.path + "/" + path;
        }
    }

    /**
     * A null or relative path starts from a copy of vsp, or from the root if vsp is null; an
     * absolute one starts from the root. Segments are then replayed in order, with '..' dropping
     * the last one and doing nothing at the root. Example: vsp "a/b" with "../c/./d" gives
     * "a/c/d", and any vsp with "/x/../y" gives "y".
     */
    public static final VfsPath resolve(VfsPath vsp, String path)
    {
        final VfsPath tmp = new VfsPath(path == null || !path.startsWith("/") ? vsp : null);
        final String[] sa = new VfsPath(path).getSegments();
        final int sl = sa.length;

        for (int i = 0; i < sl; i += 1)
        {
            if (sa[i].equals("."))
            {
                continue;
            }
            else if (sa[i].equals(".."))
            {
                tmp.removeLastSegment();
            }
            else
            {
                tmp.appendSegment(sa[i]);
            }
        }

        return tmp;
    }

    public static final boolean isNullOrEmpty(VfsPath vsp)
    {
        return vsp == null || vsp.path.isEmpty();
    }

    public static final boolean isBlank(String path)
    {
        return path == null || normalize(path).isEmpty();
    }

    /**
     * Strips leading and trailing slashes only, leaving inner doubled slashes in place. Example:
     * "//a/b/" gives "a/b", while "///" gives "" because the forward scan runs past every slash
     * and the backward scan never starts. The instanceof test fails only for null.
     */
    public static final String normalize(String sp)
    {
        if (!(sp instanceof String))
        {
            return "";
        }
        else
        {
            int beg, end, len;

            beg = 0;
            len = sp.length();

            while (beg < len)
            {
                if (sp.charAt(beg) != '/')
                {
                    break;
                }

                beg += 1;
            }

            end = len -1;

            while (end > beg)
            {
                if (sp.charAt(end) != '/')
                {
                    break;
                }

                end -= 1;
            }

            return sp.substring(beg, end + 1);
        }
    }

    /**
     * Works on raw strings: null stays null, empty becomes "/", and a slash is added only when
     * missing, so "a" gives "a/".
     */
    public static final String withTrailingSlash(String sp)
    {
        if (sp == null)
        {
            sp = null;
        }
        else if (sp.isEmpty())
        {
            sp = "/";
        }
        else if (sp.charAt(sp.length() -1) != '/')
        {
            sp += '/';
        }

        return sp;
    }

    // ********************************************************************************************************************************

    public final void setPath(String path)
    {
        this.path = normalize(path);
    }

    /**
     * The segment is normalized first, so "/c/" appends as "c"; an empty or slash-only segment
     * leaves the path unchanged and returns false. Inner slashes are kept, so one call may add
     * several levels.
     */
    public final boolean appendSegment(String segment)
    {
        segment = normalize(segment);

        if (!segment.isEmpty())
        {
            if (this.path.isEmpty())
            {
                this.path = segment;
            }
            else
            {
                this.path = this.path + "/" + segment;
            }

            return true;
        }

        return false;
    }

    public final boolean removeLastSegment()
    {
        return this.removeSegments(1) == 1;
    }

    /**
     * Scans back one slash per requested segment, then cuts at the last slash found, or clears the
     * path if the scan ran out of slashes. Returns how many segments were removed: on "a/b/c", a
     * count of 2 leaves "a" and returns 2, while 5 clears it and returns 3. A count below 1, or a
     * root path, returns 0.
     */
    public final int removeSegments(int count)
    {
        int rem = 0;

        if (count > 0 && !this.path.isEmpty())
        {
            int chr = this.path.length();

            do
            {
                chr = this.path.lastIndexOf('/', chr -1);

                rem += 1;
            }
            while (rem < count && chr != -1);

            this.path = chr != -1 ? this.path.substring(0, chr) : "";
        }

        return rem;
    }

    public final VfsPath copy()
    {
        return new VfsPath(this.path);
    }

    @Override
    public final Object clone()
    {
        return this.copy();
    }

    /**
     * A String argument is normalized before comparing, so the path "a/b" equals "/a/b/" as well
     * as another VfsPath with that text.
     */
    @Override
    public final boolean equals(Object obj)
    {
        boolean ret;

        /* optimization: same reference */
        if (obj == this)
        {
            ret = true;
        }
        /* VfsPath are never null */
        else if (obj == null)
        {
            ret = false;
        }
        /* check for compatible type */
        else if (obj instanceof VfsPath)
        {
            ret = this.path.equals(((VfsPath)obj).path);
        }
        /* or string ones */
        else if (obj instanceof String)
        {
            ret = this.path.equals(normalize((String)obj));
        }
        else
        {
            ret = false;
        }

        return ret;
    }

    @Override
    public final int hashCode()
    {
        return this.path.hashCode();
    }

    @Override
    public final String toString()
    {
        return this.toDirString();
    }

    // ********************************************************************************************************************************

    public final boolean isEmpty2()
    {
        return this.path.isEmpty();
    }

    /**
     * Counts separators plus one, so "a/b/c" gives 3 and the root gives 0; an inner doubled slash
     * counts as an extra, empty segment.
     */
    public final int countSegments()
    {
        final int len = this.path.length();
        int cnt = 0;

        if (!this.path.isEmpty())
        {
            cnt = 1;

            for (int idx = 0; idx < len; idx += 1)
            {
                if (this.path.charAt(idx) == '/')
                {
                    cnt += 1;
                }
            }
        }

        return cnt;
    }

    public final String[] getSegments()
    {
        /* never 'null' */
        return this.path.isEmpty() ? new String[0] : this.path.split("/");
    }

    public final String toLeadingSlashString()
    {
        return this.toSlashedString(true, false);
    }

    public final String toTrailingSlashString()
    {
        return this.toSlashedString(false, true);
    }

    public final String toDirString()
    {
        return this.path.isEmpty() ? "/" : "/" + this.path + "/";
    }

    /**
     * The root has no text to wrap, so it becomes a lone "/" when either flag is set and "" when
     * neither is. "a/b" with only the leading flag gives "/a/b".
     */
    private String toSlashedString(boolean leading, boolean trailing)
    {
        final StringBuilder sb = new StringBuilder();

        if (this.path.isEmpty())
        {
            if (leading || trailing)
            {
                sb.append('/');
            }
        }
        else
        {
            if (leading)
            {
                sb.append('/');
            }

            sb.append(this.path);

            if (trailing)
            {
                sb.append('/');
            }
        }

        return sb.toString();
    }

    /**
     * Return the last segment in path
     *
     * @return the last segment in path, or null if the path is empty
     */
    public final String getName()
    {
        String ret;

        if (this.path.isEmpty())
        {
            ret = null;
        }
        else
        {
            final int p = this.path.lastIndexOf('/');

            if (p == -1)
            {
                ret = this.path;
            }
            else
            {
                ret = this.path.substring(p + 1);
            }
        }

        return ret;
    }

    // ********************************************************************************************************************************

    public final String getPath()
    {
        return this.path;
    }

}
