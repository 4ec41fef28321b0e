package it.medieval.castle.cache;

/**
 * Maps a source name to a name for the sink item, given a maximum length.
 */
public interface NameMapper {
	String resolveName(FileItem sink, String sourceName, int maxLength);
}
