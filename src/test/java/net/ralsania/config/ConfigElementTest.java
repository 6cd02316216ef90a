/*
 * Tests ConfigElement, a typed handle on one path of a ConfigController that adds a default,
 * change listeners, and read-only overrides from a system property or an environment variable.
 * EnvElement replaces the readEnv hook with a lookup in the env map so each test can set the
 * environment, and the system property is cleared after each test. getSource reports the winning
 * source in this order: system property, environment variable, stored user value, default.
 */
package net.ralsania.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ConfigElementTest
{
	private static final String PROPERTY = "net.ralsania.config.test.override";

	private final ConfigController config = new ConfigController(null, new ObjectMapper());

	/** Environment variables as the element sees them, through the readEnv seam. */
	private final Map<String, String> env = new HashMap<>();

	/**
	 * Non-static, so the override can reach this test's env map and config.
	 */
	private class EnvElement<T> extends ConfigElement<T>
	{
		EnvElement(String aPath, Class<T> aType)
		{
			super(config, aPath, aType);
		}

		@Override
		protected @Nullable String readEnv(String aName)
		{
			return env.get(aName);
		}
	}

	/**
	 * System properties are JVM-wide, so one test's value must not leak into the next.
	 */
	@AfterEach
	void clearProperty()
	{
		System.clearProperty(PROPERTY);
	}

	@Test
	void typedElementsReadWriteAndFallBackToTheirDefault()
	{
		IntConfigElement port = config.intElement("server.port").withDefault(8080);
		assertEquals(8080, port.value());
		assertEquals(ConfigSource.DEFAULT, port.getSource());
		assertFalse(port.isPresent());
		assertTrue(port.hasValue());

		List<ConfigChangeEvent> heard = new ArrayList<>();
		port.addListener(heard::add);
		port.set(9090);
		assertEquals(Optional.of(9090), port.get());
		assertEquals(ConfigSource.USER, port.getSource());
		// Setting a value equal to the default removes it from storage, so isPresent turns false
		// while value still reads 8080.
		port.set(8080);
		assertFalse(port.isPresent());
		port.set(1);
		port.remove();
		assertFalse(port.isPresent());
		port.set(1);
		port.resetToDefault();
		assertEquals(8080, port.getOrDefault());
		// Six changes are heard: 9090, back to 8080, 1, remove, 1 again, and the reset.
		assertEquals(6, heard.size());

		StringConfigElement name = config.stringElement("name");
		assertFalse(name.hasValue());
		assertEquals("fallback", name.getOrDefault("fallback"));
		// With neither a stored value nor a default, value throws, while getOrDefault takes the
		// caller's fallback.
		assertThrows(NoSuchElementException.class, name::value);

		// A factory default is written into the controller, and a later element on the same path
		// keeps the stored T instead of writing its own default.
		assertEquals("T", config.stringElement("title", "T").value());
		assertEquals("T", config.getString("title").orElseThrow());
		assertEquals("T", config.stringElement("title", "other").value());
		assertEquals(5L, config.longElement("l", 5L).value());
		assertEquals(1.5, config.doubleElement("d", 1.5).value());
		assertTrue(config.booleanElement("b", true).value());
		assertEquals(new Point(1, 2), config.element("p", Point.class, new Point(1, 2)).getOrDefault());
		// The Point default is stored as an object, so its y member is readable by path.
		assertEquals(2, config.getInt("p.y").getAsInt());
	}

	@Test
	void overridesAreReadAsTheElementTypeSystemPropertyFirst()
	{
		config.set("port", 1);
		EnvElement<Integer> port = new EnvElement<>("port", Integer.class);
		port.withSystemProperty(PROPERTY).withEnvVar("PORT");

		// Surrounding spaces are trimmed before the property is parsed as the element's Integer
		// type.
		System.setProperty(PROPERTY, " 42 ");
		env.put("PORT", "43");
		assertEquals(Optional.of(42), port.get());
		assertEquals(ConfigSource.SYSTEM_PROPERTY, port.getSource());
		assertFalse(port.isWritable());
		// While an override wins, set is ignored and the stored 1 stays.
		port.set(7);
		assertEquals(1, config.getInt("port").getAsInt());

		// An unparsable property is skipped and the environment variable is tried next.
		System.setProperty(PROPERTY, "abc");
		assertEquals(Optional.of(43), port.get());
		assertEquals(ConfigSource.ENVIRONMENT, port.getSource());

		// A blank variable counts as absent, so the stored user value wins and writes are allowed
		// again.
		env.put("PORT", " ");
		assertEquals(Optional.of(1), port.get());
		assertEquals(ConfigSource.USER, port.getSource());
		assertTrue(port.isWritable());
	}

	@Test
	void booleanOverridesTakeOnlyTrueOrFalseAndOtherTypesAreLeftAlone()
	{
		EnvElement<Boolean> flag = new EnvElement<>("flag", Boolean.class);
		flag.withDefault(false).withEnvVar("FLAG");
		// Only true or false, ignoring case and surrounding spaces, are taken; yes is skipped and
		// the default stays.
		env.put("FLAG", "yes");
		assertEquals(Optional.of(false), flag.get());
		env.put("FLAG", " TRUE ");
		assertEquals(Optional.of(true), flag.get());

		EnvElement<String> text = new EnvElement<>("text", String.class);
		text.withEnvVar("TEXT");
		// String overrides keep their spaces.
		env.put("TEXT", " padded ");
		assertEquals(Optional.of(" padded "), text.get());

		EnvElement<Point> point = new EnvElement<>("point", Point.class);
		point.withDefault(new Point(1, 1)).withEnvVar("POINT");
		// The variable holds a valid object, yet a Point override is ignored and the default
		// stays.
		env.put("POINT", "{\"x\": 2, \"y\": 2}");
		assertEquals(Optional.of(new Point(1, 1)), point.get());
		assertEquals(ConfigSource.DEFAULT, point.getSource());
	}
}
