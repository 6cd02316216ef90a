/*
 * Tests LayeredConfigController, which reads each path from a user ConfigController, then from an
 * administrator file, then from a default, and writes only to the user layer. Locks come from
 * $policy.locked in the administrator file or are set in code; a locked path reads only the
 * administrator value or the default and refuses writes. A refused administrator file raises
 * AdminConfigException naming the file and leaves the earlier values and locks in force. The tests
 * also cover admin values of the wrong type, purging user overrides under locks, and listeners on
 * the controller or its elements.
 */
package net.ralsania.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class LayeredConfigControllerTest
{
	@TempDir
	Path dir;

	private Path userFile;
	private Path adminFile;

	/** A controller over a user file and an administrator file holding the given JSON. */
	private LayeredConfigController layered(String aUserJson, String aAdminJson) throws IOException
	{
		// The paths are kept in fields so a test can rewrite the admin file later.
		userFile  = Files.writeString(dir.resolve("user.json"), aUserJson);
		adminFile = Files.writeString(dir.resolve("admin.json"), aAdminJson);
		return new LayeredConfigController(new ConfigController(userFile), adminFile);
	}

	@Test
	void userValueWinsOverAdminValueOverDefaultAndWritesGoToTheUserFile() throws IOException
	{
		String admin = "{\"net\": {\"port\": 8080}}";
		LayeredConfigController config = layered("{\"net\": {\"host\": \"user\"}}", admin);
		StringConfigElement host = config.stringElement("net.host", "def");
		IntConfigElement port = config.intElement("net.port", 1);
		IntConfigElement timeout = config.intElement("net.timeout", 7);
		// The elements are registered before load; a later test shows load checking admin values
		// against the types of registered elements.
		config.load();

		assertEquals("user", host.value());
		assertEquals(ConfigSource.USER, host.getSource());
		assertEquals(8080, port.value());
		assertEquals(ConfigSource.GLOBAL, port.getSource());
		assertEquals(7, timeout.value());
		assertEquals(ConfigSource.DEFAULT, timeout.getSource());

		port.set(9090);
		assertEquals(9090, config.getUserNode("net.port").asInt());
		assertEquals(8080, config.getGlobalNode("net.port").asInt());
		// 8080 equals the admin value, so the user entry is cleared.
		port.set(8080);
		assertNull(config.getUserNode("net.port"));
		// 1 is the default, but the admin value 8080 would win, so it must be kept as a user
		// value; the reload below reads it with source USER.
		port.set(1);
		assertEquals(1, port.value());
		// 7 equals the default and there is no admin value, so nothing is stored.
		timeout.set(7);
		assertNull(config.getUserNode("net.timeout"));
		timeout.set(8);
		config.save();
		// save writes only the user file; the admin file is unchanged.
		assertEquals(admin, Files.readString(adminFile));

		// Here the admin layer is given as a ConfigController instead of a path.
		LayeredConfigController reloaded = new LayeredConfigController(new ConfigController(userFile), new ConfigController(adminFile));
		IntConfigElement reloadedPort = reloaded.intElement("net.port", 1);
		reloaded.load();
		assertEquals(8, reloaded.getInt("net.timeout").getAsInt());
		assertEquals(1, reloadedPort.value());
		assertEquals(ConfigSource.USER, reloadedPort.getSource());
	}

	@Test
	void lockedPathsReadTheAdminValueOnlyAndRefuseWrites() throws IOException
	{
		LayeredConfigController config = layered(
			"{\"net\": {\"port\": 1, \"host\": \"u\"}, \"ui\": {\"x\": 1}, \"$policy\": {\"locked\": [\"ui\"]}}",
			"{\"$policy\": {\"locked\": [\"net.port\"]}, \"net\": {\"port\": 8080}}");
		IntConfigElement port = config.intElement("net.port", 2);
		StringConfigElement host = config.stringElement("net.host", "h");
		// Locks set in code join those from the admin $policy; the user file's $policy is ignored,
		// since ui stays unlocked.
		config.setLockedPaths("net.host");
		config.addLockedPaths("ui.theme");
		// Lock prefixes are checked when set: an empty segment or an empty string throws.
		assertThrows(IllegalArgumentException.class, () -> config.setLockedPaths("net..bad"));
		assertThrows(IllegalArgumentException.class, () -> config.addLockedPaths("ok", ""));
		config.load();

		assertEquals(Set.of("net.host", "net.port", "ui.theme"), config.lockedPaths());
		assertFalse(config.isLocked("ui.x"));
		assertEquals(8080, port.value());
		assertEquals(ConfigSource.LOCKED, port.getSource());
		assertFalse(port.isWritable());
		// net.host is locked with no admin value, so the default h is read and the user's u is
		// hidden.
		assertEquals("h", host.value());
		assertEquals(ConfigSource.LOCKED, host.getSource());

		// Writes and removals under locks are dropped without error, leaving the user file's
		// values in place.
		port.set(3);
		port.remove();
		config.set("net.host", "v");
		config.remove("net.host");
		assertEquals(1, config.getUserNode("net.port").asInt());
		assertEquals("u", config.getUserNode("net.host").asText());
		// getNode gives the layered node without defaults, so it is null here although the user
		// layer holds u.
		assertNull(config.getNode("net.host"));
	}

	@Test
	void lockPrefixesAreDottedSegmentsWithAtMostOneIndexEach()
	{
		// Underscores and digits are allowed in a key, and one index per segment.
		assertTrue(LayeredConfigController.grammarRefusal("net.proxy[2].port_1").isEmpty());
		// Refused: null, an empty leading or trailing segment, two indexes, a ten-digit index, a
		// hyphen, and a bare index.
		for (String bad : new String[] { null, "net.", ".net", "a[1][2]", "a[1234567890]", "a-b", "[1]" })
		{
			assertTrue(LayeredConfigController.grammarRefusal(bad).isPresent(), bad);
		}
	}

	/**
	 * Each text is refused: broken or duplicate-key JSON, trailing content, an empty file, a
	 * non-object root, a malformed $policy, an unknown policy key, a non-array or non-string lock
	 * list, a bad lock grammar, or a prefix the validator rejects.
	 */
	@ParameterizedTest
	@ValueSource(strings = {
		"{\"ui\": ",
		"{\"ui\": 1, \"ui\": 2}",
		"{} {}",
		"",
		"[1]",
		"{\"$policy\": []}",
		"{\"$policy\": {\"locked\": [], \"unlocked\": []}}",
		"{\"$policy\": {\"locked\": \"ui\"}}",
		"{\"$policy\": {\"locked\": [1]}}",
		"{\"$policy\": {\"locked\": [\"ui[1][2]\"]}}",
		"{\"$policy\": {\"locked\": [\"refused\"]}}" })
	void aRefusedAdminFileKeepsTheValuesAndLocksInForceBefore(String aAdminJson) throws IOException
	{
		LayeredConfigController config = layered("{}", "{\"$policy\": {\"locked\": [\"net\"]}, \"net\": 1, \"ui\": 2}");
		// The validator returns a message for a prefix it refuses and an empty Optional for one it
		// accepts.
		config.setLockPrefixValidator(p -> p.equals("refused") ? Optional.of("no such setting") : Optional.empty());
		config.load();

		Files.writeString(adminFile, aAdminJson);
		AdminConfigException ex = assertThrows(AdminConfigException.class, config::load);
		// The message must name the admin file, and the earlier lock on net and the value ui = 2
		// must survive.
		assertTrue(ex.getMessage().contains(adminFile.toString()), ex.getMessage());
		assertEquals(Set.of("net"), config.lockedPaths());
		assertEquals(2, config.getInt("ui").getAsInt());
	}

	@Test
	void adminValuesOfTheWrongTypeFailALockedLoadAndAreDroppedElsewhere() throws IOException
	{
		LayeredConfigController config = layered("{}",
			"{\"$policy\": {\"locked\": [\"a\"]}, \"a\": {\"x\": \"one\", \"y\": 2.5}, \"b\": \"two\", \"c\": 3}");
		IntConfigElement ax = config.intElement("a.x", 1);
		config.intElement("a.y", 1);
		IntConfigElement b = config.intElement("b", 2);
		config.intElement("c", 3);
		config.addLockedPaths("b");
		// Under locks, a.x is a string, a.y a fraction and b a string where ints are expected; all
		// three paths appear in one exception, while the unlocked c = 3 is fine.
		AdminConfigException ex = assertThrows(AdminConfigException.class, config::load);
		assertTrue(ex.getMessage().contains("\"a.x\"") && ex.getMessage().contains("\"a.y\"")
			&& ex.getMessage().contains("\"b\""), ex.getMessage());

		// With no locks, the same wrong-typed values are dropped: ax and b fall to their defaults,
		// while the valid c is kept.
		config.setLockedPaths();
		Files.writeString(adminFile, "{\"a\": {\"x\": \"one\", \"y\": 2.5}, \"b\": \"two\", \"c\": 3}");
		config.load();
		assertEquals(1, ax.value());
		assertEquals(ConfigSource.DEFAULT, b.getSource());
		assertEquals(3, config.getInt("c").getAsInt());

		config.getGlobalConfig().set("c", "three");
		// A check rerun after a direct admin write drops the bad value and returns its path, but
		// throws once the path is locked.
		assertEquals(List.of("c"), config.checkAdminValueTypes());
		assertNull(config.getGlobalNode("c"));
		config.getGlobalConfig().set("c", "three");
		config.addLockedPaths("c");
		assertThrows(AdminConfigException.class, config::checkAdminValueTypes);
	}

	@Test
	void purgeRemovesUserValuesUnderLocksThatNameAKnownSetting() throws IOException
	{
		LayeredConfigController config = layered(
			"{\"net\": {\"port\": 1, \"proxy\": {\"host\": \"h\", \"ports\": [1, 2]}}, \"legacy\": 5, \"ui\": {\"size\": 3}}",
			"{\"$policy\": {\"locked\": [\"net\", \"legacy\", \"ui\", \"ui.size\"]}, \"ui\": {\"size\": 4}}");
		config.intElement("net.port", 0);
		// declarePaths names a setting without an element; registeredPaths lists only element
		// paths.
		config.declarePaths(List.of("ui.size"));
		config.load();

		// legacy is locked but matches no known setting.
		assertEquals(Set.of("legacy"), config.unmatchedLockedPaths());
		assertEquals(Set.of("net.port"), config.registeredPaths());
		// net.port is under lock net with no admin value; ui.size has an admin value; ui.size.w
		// has none and is reported with lock ui; other is under no lock.
		assertEquals(Map.of("net.port", "net", "ui.size.w", "ui"),
			Map.copyOf(config.lockedWithoutAdminValue(List.of("net.port", "ui.size", "ui.size.w", "other"))));
		// User values under net and ui are removed because those locks name known settings, while
		// legacy's value stays.
		assertEquals(5, config.purgeLockedOverrides());
		assertNull(config.getUserNode("net"));
		assertNull(config.getUserNode("ui.size"));
		assertEquals(5, config.getUserNode("legacy").asInt());

		config.getUserConfig().set("ui.size", 9);
		// The call returns the lock whose user values it removed; a second call finds none.
		assertEquals(List.of("ui"), config.purgeLockedOverridePaths());
		assertEquals(List.of(), config.purgeLockedOverridePaths());
	}

	@Test
	void listenersOnTheControllerOrAnElementHearUserLayerChanges() throws IOException
	{
		LayeredConfigController config = layered("{}", "{\"net\": {\"port\": 8080}}");
		IntConfigElement port = config.intElement("net.port", 1);
		config.load();
		List<ConfigChangeEvent> onController = new ArrayList<>();
		List<ConfigChangeEvent> onElement = new ArrayList<>();
		config.addListener("net", onController::add);
		port.addListener(onElement::add);

		port.set(9090);
		config.set("net", Map.of("port", 9191));
		port.set(8080);

		// Both listeners hear all three user-layer changes, including the whole-object set of net.
		assertEquals(3, onController.size());
		assertEquals(3, onElement.size());
		assertEquals("net.port", onElement.get(1).path());
		// The set of net reaches the element at its own path, net.port.
		assertEquals(9191, onElement.get(1).newValue().asInt());
		// 8080 equals the admin value, so the user entry is cleared and the new value is null.
		assertNull(onElement.get(2).newValue());
	}
}
