// Stand-in for the platform's foundation StringUtils class, written from this program's calls.
// The members shared with the program's own utils.StringUtils (ExpandType, isAllNumbers, Replace,
// the four-argument ExpandPlaceholders) are inherited from it; only the missing ones are added.
package com.torvevia.foundation.stringutils;

import java.util.Collection;
import java.util.Map;

public class StringUtils extends com.torvevia.smartservers.utils.StringUtils
{
	/**
	 * Joins the elements with the separator, e.g. [1, 2] and ", " give "1, 2". A null or empty
	 * collection gives "", a null element gives "&lt;null&gt;" (as Array2String does).
	 */
	public static String CollectionToString(Collection<?> c, String separator)
	{
		if (c == null)
			return "";
		return Array2String(c.toArray(), separator);
	}

	/**
	 * Same as Array2String: the elements joined with the separator.
	 */
	public static String ArrayToString(Object[] a, String separator)
	{
		return Array2String(a, separator);
	}

	/**
	 * Fills a printf-style pattern ("%s" placeholders, as in the ccm.config entry pattern) with
	 * the given values. A null pattern gives null.
	 */
	public static String format(String pattern, Object[] args)
	{
		if (pattern == null)
			return null;
		return String.format(pattern, args);
	}

	/**
	 * Replaces each %NAME% token whose NAME the map holds by its value; a token the map does not
	 * hold is kept as it is, so a later pass with another map can expand it. "%%" gives a single
	 * '%'. Tokens pair up from left to right, so a '%' left without a partner makes the text
	 * unbalanced and the result is null. Names are looked up with the map's own get, so a
	 * case-insensitive map gives case-insensitive names. Values are not expanded again.
	 *
	 * @return the expanded text, null if s is null or its '%' delimiters are unbalanced.
	 */
	public static String ExpandPlaceholders(String s, Map<String, String> placeholder_map)
	{
		if (s == null)
			return null;

		StringBuilder result = new StringBuilder(s.length());
		int curr = 0;
		while (true)
		{
			int open = s.indexOf('%', curr);
			if (open == -1)
			{
				result.append(s, curr, s.length());
				break;
			}
			int close = s.indexOf('%', open + 1);
			if (close == -1)
			{
				// A lone '%' with no closing partner.
				return null;
			}
			result.append(s, curr, open);
			if (close == open + 1)
			{
				// "%%" stands for a literal '%'.
				result.append('%');
			}
			else
			{
				String name = s.substring(open + 1, close);
				String value = (placeholder_map == null) ? null : placeholder_map.get(name);
				if (value != null)
					result.append(value);
				else
					result.append(s, open, close + 1);
			}
			curr = close + 1;
		}
		return result.toString();
	}
}
