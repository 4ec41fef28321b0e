package it.medieval.castle.link;

import java.util.Collections;
import java.util.Vector;

/**
 * A list of threshold values.
 * 
 */
final class ThresholdList {
	// -------- Instance fields --------

	/** A {@link Vector} used to implement the list. */
	private final Vector thresholds;

	/**
	 * Creates a {@link ThresholdList} initialized with the given threshold values.
	 * 
	 * @param ovect	The {@link Number} array containing a set of unordered threshold values.
	 */
	public ThresholdList( Number... ovect ) {
		// Create the internal list of threshold values:
		thresholds = new Vector();

		// Just add all positive values to it:
		if( ovect != null ) for( Number tValue : ovect ) if( tValue != null ) {
			// Obtain the "raw" Int32 value and store it if it's positive:
			int value = tValue.intValue();
			// Nulls are dropped, and so are values that are zero or negative after intValue() (2.9
			// becomes 2 and is kept, 0.5 becomes 0 and is dropped). Duplicates are kept. Values
			// are boxed as Integer, which the casts in distanceToNextThreshold rely on.
			if( value > 0 ) thresholds.add( value );
		}

		// Sort data inside the internal list before returning the instance:
		Collections.sort( thresholds );
	}

	/**
	 * Returns a computed difference between the given value and the next threshold in the list.
	 * <p>
	 * {@code -1} is returned whenever the given value is {@code null} or if there are fewer
	 * than two values in the thresholds list. If the given value is lower than the first
	 * threshold or not lower than the last one, then a value of zero is returned.
	 * <p>
	 * @param nVal	The input {@link Number} parameter.
	 * @return		A number representing the difference between the given value and the next
	 * 				threshold in the list, as described above.
	 */
	public final int distanceToNextThreshold( Number nVal ) {
		// Verify parameters and number of items in the list:
		if( ( nVal == null ) || ( thresholds.size() < 2 ) ) return -1;

		// Obtain the "raw" Int32 value to be tested:
		int value = nVal.intValue();

		// Return if it's too small or too big to contain any relevant information:
		if( ( value < (int) (Integer) thresholds.firstElement() ) ||
				( value >= (int) (Integer) thresholds.lastElement() ) ) return 0;

		// Enumerate entries that follows and look for a greater value, then return if found:
		for( int nIdx = 1; nIdx < thresholds.size(); nIdx++ ) {
			// Obtain current value and return difference if it is greater than given value:
			int eval = (int) (Integer) thresholds.get( nIdx );
			// The list is sorted ascending, so the first greater entry is the nearest one. With
			// thresholds 10, 20, 30: 15 gives 5, 20 gives 10, while 5 and 30 give 0 from the range
			// check above.
			if( eval > value ) return eval - value;
		}

		// No "next" threshold value has been found: return -1.
		return -1;
	}
}
