/*
 * Holds one parsed checksum-list line: a file name and its hex checksum.
 */
package it.medieval.castle.gui.worker;

public final class ChecksumEntry {

	public final String fileName, checksum;

	public ChecksumEntry(String fileName, String checksum) {
		this.fileName = fileName;
		this.checksum = checksum;
	}

}
