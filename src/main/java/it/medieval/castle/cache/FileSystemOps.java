/*
 * Path-level and whole-file-system queries, plus a way to set a path's time.
 */
package it.medieval.castle.cache;

public interface FileSystemOps {
	boolean exists(String path);
	boolean canRead();
	boolean canWrite();
	boolean isOpen();
	long sizeOf(String path);
	boolean setTime(String path, long time);
	boolean isDirectory(String path);
	long getFreeSpace();
}
