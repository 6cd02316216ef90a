package net.ralsania.config;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Internal configuration path-parsing utility.
 * <p>
 * Configuration paths are dotted:<br>
 * {@code app.window.title}<br>
 * Array node elements are addressed via bracket-index notation:<br>
 * {@code list[2]} or {@code users[0].name}
 * </p>
 */
final class ConfigPath
{
    /**
     * The reluctant group captures only the last index. "a[1][2]" gives key "a[1]" and index 2. A
     * bare "[3]" does not match, because at least one key character is required.
     */
    private static final Pattern INDEX_PATTERN = Pattern.compile("^(.+?)\\[(\\d+)]$");

    /**
     * Internal representation of a single path segment, either key-based or index-based.
     */
    sealed interface Segment permits KeySegment, IndexSegment
    {
    }

    /**
     * Key segment representing a dotted key.
     *
     * @param key the key string
     */
    record KeySegment(String key) implements Segment
    {
        @Override
        public String toString()
        {
            return key;
        }
    }

    /**
     * Index segment representing an array position.
     *
     * @param index the array index
     */
    record IndexSegment(int index) implements Segment
    {
        @Override
        public String toString()
        {
            return "[" + index + "]";
        }
    }

    private ConfigPath()
    {
    }

    /**
     * Parses a dotted configuration path string into a list of {@link Segment} instances.
     *
     * @param aPath the dotted path string
     * @return the parsed segments list
     */
    static List<Segment> parse(final String aPath)
    {
        if (aPath == null || aPath.isEmpty())
        {
            return List.of();
        }
        // Limit 0 drops trailing empty parts. "a." gives ["a"], while "a..b" keeps an empty middle
        // key.
        String[] parts = aPath.split("\\.", 0);
        List<Segment> segments = new ArrayList<>();
        for (String part : parts)
        {
            Matcher m = INDEX_PATTERN.matcher(part);
            if (m.matches())
            {
                try
                {
                    // An index too large for int, such as "list[99999999999]", throws here. The
                    // whole part is then kept as a single key.
                    int index = Integer.parseInt(m.group(2));
                    segments.add(new KeySegment(m.group(1)));
                    segments.add(new IndexSegment(index));
                }
                catch (NumberFormatException e)
                {
                    segments.add(new KeySegment(part));
                }
            }
            else
            {
                segments.add(new KeySegment(part));
            }
        }
        return segments;
    }

    /**
     * Resolves the parent path prefix of the given configuration path.
     *
     * @param aPath the configuration path
     * @return the parent path prefix (empty string if no parent exists)
     */
    static String parentPath(final String aPath)
    {
        int lastDot = aPath.lastIndexOf('.');
        if (lastDot < 0)
        {
            return "";
        }
        // Brackets are not treated as separators. "users[0].name" gives "users[0]", and "list[2]"
        // gives "".
        return aPath.substring(0, lastDot);
    }

    /**
     * Checks if {@code aChildPath} equals {@code aParentPath} or is nested beneath it
     * using dotted path boundaries.
     *
     * @param aChildPath the full child path
     * @param aParentPath the parent path boundary (can be empty for root)
     * @return {@code true} if nested or identical
     */
    static boolean isDescendantOrSelf(final String aChildPath, final String aParentPath)
    {
        if (aParentPath.isEmpty())
        {
            return true;
        }
        // The boundary characters keep "usersX" from counting as beneath "users", while "users.a"
        // and "users[0]" do.
        return aChildPath.equals(aParentPath)
                || aChildPath.startsWith(aParentPath + ".")
                || aChildPath.startsWith(aParentPath + "[");
    }
}
