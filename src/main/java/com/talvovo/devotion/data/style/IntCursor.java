/*
 * A cursor over an int array with a separate position value; index starts before the first
 * element, and only moveNext advances it.
 */
package com.talvovo.devotion.data.style;

public class IntCursor
	{
	public final boolean repeating;
	public int index = -1;
	private int position;
	private final int[] values;

	public IntCursor(int position, int[] values, boolean repeating, boolean forward)
		{
		this.position = position;
		this.values = values;
		this.repeating = repeating;
		}

	public IntCursor(boolean repeating, boolean forward)
		{
		this(-1, new int[0], repeating, forward);
		}

	public int getPosition()
		{
		return position;
		}

	/**
	 * Before a successful moveNext, index is -1 and this throws.
	 */
	public int getValue()
		{
		return values[index];
		}

	public boolean moveNext()
		{
		final boolean can = values.length > index + 1;
		if (can) index++;
		return can;
		}

	public void setPosition(int position)
		{
		this.position = position;
		}
	}
