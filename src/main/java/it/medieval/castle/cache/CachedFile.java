/*
 * A read-only random-access view of an already cached file, reporting itself as a task that is
 * always finished. Its expected size is the file's current length, falling back to the size given
 * at construction if reading the length throws.
 */
package it.medieval.castle.cache;

import java.io.File;
import java.io.FileNotFoundException;
import it.medieval.castle.util.TaskStatus;

final class CachedFile extends RandomAccessZipFile implements TaskStatus
{
    public CachedFile(File target, long fileSize) throws FileNotFoundException
    {
        super(target);
        this.originalSize = fileSize;
    }

    @Override
    public final long getExpectedSize()
    {
        try
        {
            return super.length();
        }
        catch(Throwable ex)
        {
        }
        // Reached only when reading the length fails.
        return this.originalSize;
    }

    @Override
    public final boolean isFinished()
    {
        return true;
    }

    private final long originalSize;
}
