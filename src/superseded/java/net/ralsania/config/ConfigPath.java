package net.ralsania.config;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Path parser for config element paths.
 *
 * <p>Dot-separated segments map to JSON object keys. Segments matching the
 * pattern {@code name[n]} additionally address array elements, where {@code n}
 * is a non-negative integer (e.g. {@code "menu.items[0].label"}).
 *
 * <p>An empty path parses to no segments.
 * Segments whose key contains {@code .} or {@code [}/{@code ]} cannot be
 * represented in a dot path and are not matched.
 *
 * <p>Stateless utility; cannot be instantiated.
 */
final class ConfigPath
{
	// Matches "key[n]" where n is a non-negative integer index.
	// ^(.+?)  — non-greedy key group (rejects bare "[0]" where key would be empty)
	// \[(\d+)]$ — literal bracket with digit index anchored to end of segment
	private static final Pattern INDEX_PATTERN = Pattern.compile("^(.+?)\\[(\\d+)]$");

	/**
	 * A navigable step in a parsed config path.
	 * Sealed — only {@link KeySegment} and {@link IndexSegment} exist.
	 */
	sealed interface Segment permits KeySegment, IndexSegment
	{
	}

	/** Named child field, e.g. {@code "menu"} or {@code "label"}. */
	record KeySegment(String key) implements Segment
	{
		@Override public String toString() { return key; }
	}

	/** Array index extracted from a segment of the form {@code key[n]}. */
	record IndexSegment(int index) implements Segment
	{
		@Override public String toString() { return "[" + index + "]"; }
	}

	private ConfigPath()
	{
	}

	/**
	 * Splits a dot-separated config path into typed segments once.
	 *
	 * <p>Each segment matching {@code name[n]} expands into two entries:
	 * a {@link KeySegment} for the field name and an {@link IndexSegment} for
	 * the array index. Callers can switch exhaustively on the result.
	 *
	 * @param aPath dot-separated path, may be null/empty (returns empty list)
	 * @return ordered list of segments, never null
	 */
	static List<Segment> parse(String aPath)
	{
		if (aPath == null || aPath.isEmpty()) return List.of();

		// split drops trailing empty strings, so "a." gives only "a", while "a..b" keeps an empty
		// middle key.
		var parts = aPath.split("\\.", 0);
		var segments = new ArrayList<Segment>();

		for (var part : parts)
		{
			// Only a trailing index is split off: "items[0][1]" gives key "items[0]" and index 1.
			var m = INDEX_PATTERN.matcher(part);
			if (m.matches())
			{
				segments.add(new KeySegment(m.group(1)));
				// An index beyond int range throws NumberFormatException.
				segments.add(new IndexSegment(Integer.parseInt(m.group(2))));
			}
			else
			{
				segments.add(new KeySegment(part));
			}
		}

		return segments;
	}

	/**
	 * Returns the parent portion of a dot path, or empty string if the path
	 * is top-level (no dot).
	 *
	 * @param aPath dot-separated path
	 * @return parent portion or empty string for top-level paths
	 */
	static String parentPath(String aPath)
	{
		int lastDot = aPath.lastIndexOf('.');
		// "a.b.c" gives "a.b", and "a" gives "". Indices are not split, so "a[0]" gives "".
		if (lastDot < 0) return "";
		return aPath.substring(0, lastDot);
	}

	/**
	 * Tests whether {@code aChildPath} is {@code aParentPath} or a descendant
	 * of it, with segment-boundary respect.
	 * An empty parent matches every path.
	 *
	 * @param aChildPath  the candidate descendant path
	 * @param aParentPath the ancestor path to test against
	 * @return true if aChildPath is aParentPath or one of its descendants
	 */
	static boolean isDescendantOrSelf(String aChildPath, String aParentPath)
	{
		if (aParentPath.isEmpty()) return true;
		return aChildPath.equals(aParentPath)
			|| aChildPath.startsWith(aParentPath + ".")
			|| aChildPath.startsWith(aParentPath + "[");
	}
}
