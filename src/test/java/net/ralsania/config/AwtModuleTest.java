/*
 * Round-trips AWT value types through a file-less ConfigController with AwtModule added, writing
 * each value under one path and reading it back as its own class. The tests also pin the stored
 * form of a colour, a hex string under the rgba member, and show that an incomplete object falls
 * back to an element's default.
 */
package net.ralsania.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AwtModuleTest
{
	private final ConfigController config = new ConfigController(null, new ObjectMapper()).addModule(new AwtModule());

	private <T> T roundTrip(T aValue)
	{
		config.set("value", aValue);
		// getClass yields Class<? extends T>, so the cast is unchecked; it holds because the
		// value's runtime class is the type that was stored.
		@SuppressWarnings("unchecked")
		Class<T> type = (Class<T>) aValue.getClass();
		return config.getObject("value", type).orElseThrow();
	}

	@Test
	void awtValuesRoundTrip()
	{
		assertEquals(new Point(3, -4), roundTrip(new Point(3, -4)));
		assertEquals(new Dimension(640, 480), roundTrip(new Dimension(640, 480)));
		assertEquals(new Rectangle(1, 2, 3, 4), roundTrip(new Rectangle(1, 2, 3, 4)));
		assertEquals(new Insets(1, 2, 3, 4), roundTrip(new Insets(1, 2, 3, 4)));
		assertEquals(new Color(255, 128, 0, 64), roundTrip(new Color(255, 128, 0, 64)));
		// Color(255, 128, 0, 64) is stored as the hex pairs FF, 80, 00 and 40, in red, green,
		// blue, alpha order.
		assertEquals("#FF800040", config.getString("value.rgba").orElseThrow());
		Font font = roundTrip(new Font("Dialog", Font.BOLD | Font.ITALIC, 14));
		assertEquals(Font.BOLD | Font.ITALIC, font.getStyle());
		assertEquals(14, font.getSize());
		assertEquals("Dialog", font.getName());
	}

	@Test
	void colorsReadWithOrWithoutHashAndSixDigitsAsOpaque()
	{
		// Six digits carry no alpha, which reads as 255; lower case and a missing hash are both
		// accepted.
		config.set("c", Map.of("rgba", "0a0b0c"));
		assertEquals(new Color(10, 11, 12, 255), config.getObject("c", Color.class).orElseThrow());
		config.set("c", Map.of("rgba", "#0A0B0C0D"));
		assertEquals(new Color(10, 11, 12, 13), config.getObject("c", Color.class).orElseThrow());
	}

	@Test
	void awtValueMissingAMemberReadsTheDefault()
	{
		// The stored object lacks height, and the element yields its default instead of a partly
		// filled Rectangle.
		config.set("window", Map.of("x", 10, "y", 20, "width", 300));
		Rectangle fallback = new Rectangle(0, 0, 800, 600);
		assertEquals(fallback, config.element("window", Rectangle.class).withDefault(fallback).get().orElseThrow());
	}
}
