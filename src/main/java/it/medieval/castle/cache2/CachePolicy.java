/*
 * Freezes a FileAttributes into constant values and round-trips them as
 * label|writable|limit|ordinal, so a writable policy labelled x with limit 5 and format ordinal 2
 * serializes as x|true|5|2. fromString returns null unless the split yields exactly four fields
 * that parse, so a label containing '|' does not survive. A null label becomes "" and a null
 * format becomes FAT_NONE.
 */
package it.medieval.castle.cache2;

import it.medieval.castle.cache.FatType;
import it.medieval.castle.cache.FileAttributes;

import java.util.regex.Pattern;

/**
 * Snapshot of FileAttributes. The writable field holds isWritable and limit holds the compression
 * level.
 */
final class CachePolicy extends 
	FileAttributes {

	private final boolean writable;
	private final String label;
	private final FatType format;
	private final int limit;
	
	public CachePolicy (FileAttributes attr) {
		this (attr.isWritable (), attr.toString (), attr.getCompressionLevel (), attr.getFatType ());
	}	

	private CachePolicy (boolean writable, String label, int limit, FatType format) {
		this.writable = writable;
		this.label = label == null ? "" : label;
		this.limit = limit;
		this.format = format == null ? FatType.FAT_NONE : format;
	}	
	
	@Override
	public final FatType getFatType () {
		return this.format;
	}

	@Override
	public final int getCompressionLevel () {
		return this.limit;
	}

	@Override
	public final boolean isWritable () {
		return this.writable;
	}

	public final String serialize () {
		return this.label + "|" + Boolean.toString (this.writable) + "|" + Integer.toString (this.limit) + "|" + Integer.toString (this.format.ordinal ());
	}
	
	public static final CachePolicy fromString (String txt) {
		// Quoted because a bare '|' is regex alternation and would split between every character.
		final String[] data = (txt == null ? null : txt.split (Pattern.quote ("|")));
		if (data != null && data.length == 4) {
			try {
				return new CachePolicy (Boolean.parseBoolean (data[1]), data[0], Integer.parseInt (data[2]), FatType.fromOrdinal (Integer.parseInt (data[3])));
			} catch (Throwable ex) {
			}
		}
		return null;
	}
	
	@Override
	public final String toString () {
		// The label comes from the source attributes' toString, so that text survives the round
		// trip.
		return this.label;
	}
}
