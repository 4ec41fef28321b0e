/*
 * Turns a packed integer into an EnumSet of the constants whose bits it sets. Subclasses fix the
 * enum type, and callers query membership with contains.
 */
package it.medieval.castle.link;

import java.util.EnumSet;

public abstract class FlagSet
{
	private final Class enumType;
	private final EnumSet flags;

	public FlagSet(final Class type)
	{
		enumType = type;
		flags = EnumSet.noneOf(type);
	}

	public FlagSet(final Class type, final int flagsMask)
	{
		enumType = type;
		flags = computeFlags(flagsMask);
	}

	// Collects every constant of the enum whose mask bit is set in the given value
	@SuppressWarnings("unchecked")
	private final EnumSet computeFlags(final int flagsMask)
	{
		final EnumSet value = EnumSet.noneOf(enumType);
		int i;

		for (final BitFlag obj : (EnumSet<? extends BitFlag>) EnumSet.allOf(enumType))
		{
			i = obj.getMask();

			// Bits with no matching constant are ignored: for LinkInfoFlag, with masks 1 and 2, a
			// value of 7 selects both constants.
			if ((i & flagsMask) != 0)
			{
				value.add(obj);
			}
		}

		return value;
	}

	public final boolean contains(final Enum flag)
	{
		return flags.contains(flag);
	}

	@Override
	public final String toString()
	{
		return flags.toString();
	}
}
