/*
 * Splits on one character and keeps empty fields; the field count is the number of delimiters plus
 * one, so "a,,b" gives "a", "" and "b", "a," gives "a" and "", and "" gives one empty field.
 */
package it.medieval.castle.util2;

public final class StringSplitter
{
	public static String[] split(String src,char delimiter)
	{
		int count = 1, pos = 0, prev = 0; 
		
		for (int i = 0;i < src.length();i++)
		{
			if (src.charAt(i) == delimiter) count++;
		}
		
		String[] output = new String[count];
		
		for (int i = 0;i < count;i++)
		{
			if (prev >= src.length()) output[i] = "";
			else 
			{
				pos = src.indexOf(delimiter,prev);
				if (pos == -1) pos = src.length();
				output[i] = src.substring(prev,pos);
				prev = pos + 1;
			}
		}
		
		return output;
	}
}
