/*
 * Parses a single "bytes=start-end" Range header into start and end offsets, using -1 for a
 * missing side. It then resolves those offsets against a file length into absolute inclusive
 * offsets. toString renders the result in Content-Range form "start-end/total".
 */
package it.medieval.castle.gui.httpd;

// =======================================================================
//   ByteRange - class handling the http "Range" directive
// =======================================================================

final class ByteRange {
	private long start;
	private long end;
	private long total;
	
	private ByteRange(final long start, final long end) {
		this.start = (start >= 0) ? start : -1;
		this.end = (end >= 0) ? end : -1;
		this.total = -1;
	}

	/**
	 * Returns null without the "bytes=" prefix or when both sides are missing. "bytes=500-" gives
	 * start 500 and end -1; "bytes=-200" gives start -1 and end 200.
	 */
	public static final ByteRange parse(final String header) {
		ByteRange br = null;
		String[] parts;
		long start, end;
		
		if ((header != null) && header.startsWith("bytes=")) {
			parts = header.substring(6).split("-");
			
			if (parts != null) {
				for (int i = 0; i < parts.length; i++) {
					parts[i] = (parts[i] != null) ? parts[i].trim() : "";
				}
				
				// Missing or empty parts count as -1
				
				start = (((parts.length > 0) && (parts[0].isEmpty() == false)) ? parseNumber(parts[0]) : -1);
				end = (((parts.length > 1) && (parts[1].isEmpty() == false)) ? parseNumber(parts[1]) : -1);
				
				if ((start != -1) || (end != -1)) {
					br = new ByteRange(start, end);
				}
			}
		}
		
		return br;
	}
	
	/**
	 * Any parse failure returns -1, so a malformed number is treated like a missing one, and
	 * "bytes=abc-" parses to null.
	 */
	private static final long parseNumber(final String numberStr) {
		long r = -1;
		
		try {
			r = Long.parseLong(numberStr);
		} catch (Throwable th) {
			// Nothing to do
		}

		return r;
	}

	public final long getStart() {
		return this.start;
	}
	
	/**
	 * With maxLength 1000, "-200" becomes 800-999, and a suffix larger than the file is clamped to
	 * the whole file. "500-" becomes 500-999, while "1000-" fails because start is not below
	 * maxLength. The fields change only on success, so a false result leaves the parsed values as
	 * they were.
	 */
	public final boolean resolve(final long maxLength) {
		boolean ret;
		long start, end;
		
		start = this.start;
		end = this.end;
		
		if (start == -1) {
			// -(end)
			
			start = maxLength - ((end > maxLength) ? maxLength : end);
			end = maxLength - 1;
		} else if (end == -1) {
			// start-
			
			end = maxLength - 1;
		}
		
		if ((maxLength < 0) || (start > end) || (start >= maxLength) || (end >= maxLength)) {
			ret = false;
		} else {
			this.start = start;
			this.end = end;
			this.total = maxLength;
			ret = true;
		}
		
		return ret;
	}
	
	public final boolean hasStart() {
		return this.start != -1;
	}

	/**
	 * Inclusive length: for example 800-999 gives 200. It is meaningful only after a successful
	 * resolve.
	 */
	public final long getLength() {
		return this.end - this.start + 1;
	}

	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder();
		
		if (hasStart()) {
			sb.append(this.start);
		}
		
		sb.append('-');

		if (this.end != -1) {
			sb.append(this.end);
		}

		sb.append('/');

		if (this.total != -1) {
			sb.append(this.total);
		} else {
			sb.append('*');
		}
		
		return sb.toString();
	}
}
