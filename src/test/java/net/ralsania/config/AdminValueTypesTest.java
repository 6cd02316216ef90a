/*
 * Checks AdminValueTypes.mismatch, which compares a parsed JSON node with a Java type and returns
 * an empty Optional when the node fits, or a message when it doesn't. Each case parses a JSON
 * literal with a mapper that has AwtModule registered, so AWT types such as Point can be checked
 * too.
 */
package net.ralsania.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Point;

import org.junit.jupiter.api.Test;

class AdminValueTypesTest
{
	private final ObjectMapper mapper = new ObjectMapper().registerModule(new AwtModule());

	private boolean accepts(String aJson, Class<?> aType) throws Exception
	{
		JsonNode node = mapper.readTree(aJson);
		return AdminValueTypes.mismatch(node, aType, mapper).isEmpty();
	}

	@Test
	void numbersAreStrictAboutRangeAndIntegrality() throws Exception
	{
		assertTrue(accepts("2147483647", Integer.class));
		// 2147483648 is one past Integer.MAX_VALUE, so it is refused as an Integer but fits a
		// Long.
		assertFalse(accepts("2147483648", Integer.class));
		assertTrue(accepts("2147483648", Long.class));
		// A whole value written with a decimal point, or digits in quotes, is still refused: no
		// coercion from floats or strings.
		assertFalse(accepts("3.0", Integer.class));
		assertFalse(accepts("\"3\"", Integer.class));
		// An integer literal is accepted where a Double is expected.
		assertTrue(accepts("3", Double.class));
		assertFalse(accepts("\"true\"", Boolean.class));
	}

	@Test
	void enumsAreReadByNameAndNullIsRefusedForEveryType() throws Exception
	{
		assertTrue(accepts("\"LOCKED\"", ConfigSource.class));
		assertFalse(accepts("\"locked\"", ConfigSource.class));
		assertFalse(accepts("2", ConfigSource.class));
		assertFalse(accepts("null", String.class));
		assertEquals("expected a string, found number",
			AdminValueTypes.mismatch(mapper.readTree("1"), String.class, mapper).orElseThrow());
	}

	@Test
	void otherTypesMustBeReadableByTheMapper() throws Exception
	{
		assertTrue(accepts("{\"x\": 1, \"y\": 2}", Point.class));
		assertFalse(accepts("\"1,2\"", Point.class));
	}
}
