/*
 * Checks ConfigPath. parse splits a path on dots into key segments and turns at most one trailing
 * bracketed index per segment into an index segment; isDescendantOrSelf matches whole segments
 * only.
 */
package net.ralsania.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ConfigPathTest
{
	private static String parsed(String aPath)
	{
		// Renders each segment as the first letter of its class's simple name plus its text, for
		// example K:users or I:[0].
		return ConfigPath.parse(aPath).stream().map(s -> s.getClass().getSimpleName().charAt(0) + ":" + s).toList().toString();
	}

	@Test
	void parseSplitsKeysAndOneTrailingIndexPerSegment()
	{
		assertEquals("[K:users, I:[0], K:name]", parsed("users[0].name"));
		// Only the last bracket is split off, so a[1] stays a key; an index too big to fit, or a
		// segment that is only an index, also stays a key.
		assertEquals("[K:a[1], I:[2]]", parsed("a[1][2]"));
		assertEquals("[K:list[99999999999]]", parsed("list[99999999999]"));
		assertEquals("[K:[3]]", parsed("[3]"));
		// An empty middle segment stays as an empty key, while a trailing dot adds nothing.
		assertEquals("[K:a, K:, K:b]", parsed("a..b"));
		assertEquals("[K:a]", parsed("a."));
		assertEquals(List.of(), ConfigPath.parse(""));
	}

	@Test
	void descendantsFollowSegmentBoundaries()
	{
		assertTrue(ConfigPath.isDescendantOrSelf("users", "users"));
		assertTrue(ConfigPath.isDescendantOrSelf("users.a", "users"));
		assertTrue(ConfigPath.isDescendantOrSelf("users[0]", "users"));
		assertTrue(ConfigPath.isDescendantOrSelf("anything", ""));
		assertFalse(ConfigPath.isDescendantOrSelf("usersX", "users"));
		assertFalse(ConfigPath.isDescendantOrSelf("users", "users.a"));
	}
}
