/*
 * Exercises ConfigController, a JSON tree addressed by dotted paths with bracketed array indexes,
 * which save writes to a file and load reads back. The tests cover the typed getters after a disk
 * round trip, how load treats missing, non-object and broken files, gzip output, a file-less
 * controller, removal, change listeners filtered by path prefix, and how set builds or keeps
 * intermediate containers. Listeners receive ConfigChangeEvent records carrying a path, an old
 * value and a new value.
 */
package net.ralsania.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigControllerTest
{
	@TempDir
	Path dir;

	@Test
	void savesAndLoadsAFileReadBackByEveryTypedGetter() throws IOException
	{
		// The directories a and b don't exist yet, so save has to create them.
		Path file = dir.resolve("a/b/config.json");
		ConfigController config = new ConfigController(file);
		config.set("server.port", 8080);
		config.set("server.host", "localhost");
		config.set("server.ratio", 0.5);
		config.set("server.enabled", true);
		// Five billion exceeds Integer.MAX_VALUE, so it must survive the round trip as a long.
		config.set("big", 5_000_000_000L);
		// Writing index 2 of an absent list pads indexes 0 and 1 with JSON null, as the isNull
		// check below confirms.
		config.set("list[2].name", "third");
		config.set("tags", List.of("x", "y"));
		config.save();

		ConfigController loaded = new ConfigController(file);
		loaded.load();
		assertEquals(8080, loaded.getInt("server.port").getAsInt());
		assertEquals("localhost", loaded.getString("server.host").orElseThrow());
		assertEquals(0.5, loaded.getDouble("server.ratio").getAsDouble());
		assertTrue(loaded.getBoolean("server.enabled").orElseThrow());
		assertEquals(5_000_000_000L, loaded.getLong("big").getAsLong());
		assertTrue(loaded.getNode("list[1]").isNull());
		assertEquals(Map.of("name", "third"), loaded.getObject("list[2]", Map.class).orElseThrow());
		assertEquals(List.of("x", "y"), loaded.getList("tags", String.class));

		config.remove("server");
		config.save();
		loaded.load();
		assertNull(loaded.getNode("server"));
		// After the save the directory holds only the config file, so save leaves no temporary or
		// backup file beside it.
		assertEquals(List.of(file), Files.list(file.getParent()).toList());
	}

	@Test
	void loadTakesMissingAndNonObjectFilesAsEmptyAndKeepsTheTreeOnBrokenJson() throws IOException
	{
		Path file = dir.resolve("config.json");
		ConfigController config = new ConfigController(file);
		config.set("kept", 1);
		// No file exists yet, so load replaces the tree with an empty one and the earlier set is
		// lost.
		config.load();
		assertNull(config.getNode("kept"));

		// A top-level array isn't an object, so it loads as an empty root.
		Files.writeString(file, "[1, 2]");
		config.load();
		assertEquals(0, config.getRoot().size());

		Files.writeString(file, "{\"kept\": 1}");
		config.load();
		// Truncated JSON makes load throw, and the tree from the last successful load stays in
		// place.
		Files.writeString(file, "{\"kept\": ");
		assertThrows(IOException.class, config::load);
		assertEquals(1, config.getInt("kept").getAsInt());
	}

	@Test
	void compressedSaveWritesGzipAndLoadDetectsEitherFormat() throws IOException
	{
		Path file = dir.resolve("config.json.gz");
		ConfigController config = new ConfigController(file).setCompressed(true);
		config.set("a", "zipped");
		config.save();
		byte[] bytes = Files.readAllBytes(file);
		// 0x1f and 0x8b are the gzip magic bytes, so the file really was compressed.
		assertEquals(0x1f, bytes[0] & 0xff);
		assertEquals(0x8b, bytes[1] & 0xff);

		// A controller without setCompressed still reads the gzip file, and the compressed
		// controller reads the plain save back, so load accepts either format regardless of the
		// flag.
		ConfigController plain = new ConfigController(file);
		plain.load();
		assertEquals("zipped", plain.getString("a").orElseThrow());
		plain.save();
		config.load();
		assertEquals("zipped", config.getString("a").orElseThrow());
	}

	@Test
	void memoryOnlyControllerWorksAndSavesNothing() throws IOException
	{
		ConfigController config = new ConfigController(null, new ObjectMapper());
		config.set("a.b[0]", 3);
		// With no file, save does nothing and doesn't throw.
		config.save();
		assertEquals(3, config.getInt("a.b[0]").getAsInt());
	}

	@Test
	void removeDropsAKeyOrShiftsAnArrayAndIgnoresAnAbsentPath()
	{
		ConfigController config = new ConfigController(null, new ObjectMapper());
		config.set("a.b", 1);
		config.set("a.c", 2);
		config.set("list", List.of(10, 20, 30));
		List<ConfigChangeEvent> events = new ArrayList<>();
		// The empty prefix matches every path, so this listener counts every change.
		config.addListener("", events::add);

		config.remove("a.b");
		// Removing list[0] shifts the later elements down instead of leaving a null hole.
		config.remove("list[0]");
		assertNull(config.getNode("a.b"));
		assertEquals(2, config.getInt("a.c").getAsInt());
		assertEquals(List.of(20, 30), config.getList("list", Integer.class));
		assertEquals(2, events.size());

		// Each of these paths is absent or runs through a number, so remove changes nothing and
		// fires no event.
		config.remove("a.x.y");
		config.remove("list[5]");
		config.remove("list[0].x");
		assertEquals(2, events.size());
		assertEquals(List.of(20, 30), config.getList("list", Integer.class));
	}

	@Test
	void listenersHearChangesAtAndUnderTheirPrefix()
	{
		ConfigController config = new ConfigController(null, new ObjectMapper());
		List<ConfigChangeEvent> onMods = new ArrayList<>();
		List<ConfigChangeEvent> onEnabled = new ArrayList<>();
		List<ConfigChangeEvent> onName = new ArrayList<>();
		List<ConfigChangeEvent> onOther = new ArrayList<>();
		config.addListener("mods", onMods::add);
		config.addListener("mods.m.enabled", onEnabled::add);
		config.addListener("mods.m.name", onName::add);
		// modsX shares the text mods but not a segment boundary, so it must hear nothing.
		config.addListener("modsX", onOther::add);

		config.set("mods.m", Map.of("enabled", true, "name", "n"));
		config.set("mods.m", Map.of("enabled", false, "name", "n"));
		// The third set repeats the second, so no listener hears it; onName hears only the first
		// because the name stays n.
		config.set("mods.m", Map.of("enabled", false, "name", "n"));

		assertEquals(2, onMods.size());
		assertEquals("mods.m", onMods.get(1).path());
		assertEquals(2, onEnabled.size());
		assertEquals("mods.m.enabled", onEnabled.get(1).path());
		assertTrue(onEnabled.get(1).oldValue().asBoolean());
		assertFalse(onEnabled.get(1).newValue().asBoolean());
		// The first event creates the value, so its old value is null; the removal below gives a
		// null new value.
		assertNull(onEnabled.get(0).oldValue());
		assertEquals(1, onName.size());
		assertTrue(onOther.isEmpty());

		config.remove("mods.m");
		assertNull(onEnabled.get(2).newValue());
	}

	@Test
	void listenersCanBeRemovedHeldWeaklyAndOneThatThrowsDoesNotStopTheOthers()
	{
		ConfigController config = new ConfigController(null, new ObjectMapper());
		List<ConfigChangeEvent> heard = new ArrayList<>();
		List<ConfigChangeEvent> weak = new ArrayList<>();
		ConfigChangeListener removed = heard::add;
		ConfigChangeListener weakListener = weak::add;
		// This listener throws, and delivery to the other listeners still goes ahead.
		config.addListener("a", ev -> { throw new IllegalStateException("listener fault"); });
		config.addListener("a", heard::add);
		config.addListener("a", removed);
		// weakListener stays strongly reachable through the local variable, so the weak
		// registration still fires.
		config.addWeakListener("a", weakListener);
		// Only this exact instance is dropped; the heard::add above is a separate object, which is
		// why heard gets exactly one event.
		config.removeListener("a", removed);

		config.set("a", 1);
		assertEquals(1, heard.size());
		assertEquals(1, weak.size());
	}

	@Test
	void setMakesContainersByTheNextSegmentAndKeepsAContainerOfTheOtherKind()
	{
		ConfigController config = new ConfigController(null, new ObjectMapper());
		config.set("a", 5);
		// a holds a number, so the key segment b replaces it with an object.
		config.set("a.b", 1);
		assertEquals(1, config.getInt("a.b").getAsInt());

		// a is now an object, so the index segment leaves it as it is and nothing is stored at
		// a[0].
		config.set("a[0]", 2);
		assertTrue(config.getNode("a").isObject());
		assertNull(config.getNode("a[0]"));

		config.set("list", List.of(7));
		// list[0] holds the number 7, which the key segment x replaces with an object.
		config.set("list[0].x", 1);
		assertEquals(1, config.getInt("list[0].x").getAsInt());
	}
}
