/*
 * Registers paired Jackson serializers and deserializers so that Point, Dimension, Rectangle,
 * Insets, Color and Font round-trip as small JSON objects. Each serializer writes named numeric or
 * string fields. The matching deserializer reads the whole value as a tree and looks those fields
 * up by name, so field order in the input does not matter. Register the module on an ObjectMapper
 * before it reads or writes these types.
 */
package net.ralsania.config;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;

/**
 * Jackson module providing serializers/deserializers for common AWT types:
 * {@link Point}, {@link Dimension}, {@link Rectangle}, {@link Insets},
 * {@link Color}, and {@link Font}.
 */
public class AwtModule extends SimpleModule
{
	/**
	 * SimpleModule is Serializable, so the module declares its own serial version id.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Shared by the Dimension and Rectangle pairs, so the writer and reader of each type use
	 * identical field names.
	 */
	private static final String KEY_WIDTH = "width";
	private static final String KEY_HEIGHT = "height";

	public AwtModule()
	{
		// Jackson uses this name as the module's identifier when it is registered.
		super("AwtModule");

		addSerializer(Point.class, new JsonSerializer<Point>()
		{
			@Override
			public void serialize(Point v, JsonGenerator g, SerializerProvider p) throws IOException
			{
				g.writeStartObject();
				g.writeNumberField("x", v.x);
				g.writeNumberField("y", v.y);
				g.writeEndObject();
			}
		});
		addDeserializer(Point.class, new JsonDeserializer<Point>()
		{
			@Override
			public Point deserialize(JsonParser p, DeserializationContext ctx) throws IOException
			{
				// Reading a tree lets the fields be fetched by name in any order.
				JsonNode n = p.readValueAsTree();
				// Jackson's asInt returns 0 for a field that is present but not numeric.
				return new Point(n.get("x").asInt(), n.get("y").asInt());
			}
		});

		addSerializer(Dimension.class, new JsonSerializer<Dimension>()
		{
			@Override
			public void serialize(Dimension v, JsonGenerator g, SerializerProvider p) throws IOException
			{
				g.writeStartObject();
				g.writeNumberField(KEY_WIDTH, v.width);
				g.writeNumberField(KEY_HEIGHT, v.height);
				g.writeEndObject();
			}
		});
		addDeserializer(Dimension.class, new JsonDeserializer<Dimension>()
		{
			@Override
			public Dimension deserialize(JsonParser p, DeserializationContext ctx) throws IOException
			{
				JsonNode n = p.readValueAsTree();
				return new Dimension(n.get(KEY_WIDTH).asInt(), n.get(KEY_HEIGHT).asInt());
			}
		});

		addSerializer(Rectangle.class, new JsonSerializer<Rectangle>()
		{
			@Override
			public void serialize(Rectangle v, JsonGenerator g, SerializerProvider p) throws IOException
			{
				g.writeStartObject();
				g.writeNumberField("x", v.x);
				g.writeNumberField("y", v.y);
				g.writeNumberField(KEY_WIDTH, v.width);
				g.writeNumberField(KEY_HEIGHT, v.height);
				g.writeEndObject();
			}
		});
		addDeserializer(Rectangle.class, new JsonDeserializer<Rectangle>()
		{
			@Override
			public Rectangle deserialize(JsonParser p, DeserializationContext ctx) throws IOException
			{
				JsonNode n = p.readValueAsTree();
				// Argument order follows the Rectangle(x, y, width, height) constructor:
				// {"x":1,"y":2,"width":3,"height":4} gives a 3 by 4 rectangle at (1, 2).
				return new Rectangle(n.get("x").asInt(), n.get("y").asInt(), n.get(KEY_WIDTH).asInt(), n.get(KEY_HEIGHT).asInt());
			}
		});

		addSerializer(Insets.class, new JsonSerializer<Insets>()
		{
			@Override
			public void serialize(Insets v, JsonGenerator g, SerializerProvider p) throws IOException
			{
				g.writeStartObject();
				g.writeNumberField("top", v.top);
				g.writeNumberField("left", v.left);
				g.writeNumberField("bottom", v.bottom);
				g.writeNumberField("right", v.right);
				g.writeEndObject();
			}
		});
		addDeserializer(Insets.class, new JsonDeserializer<Insets>()
		{
			@Override
			public Insets deserialize(JsonParser p, DeserializationContext ctx) throws IOException
			{
				JsonNode n = p.readValueAsTree();
				// Insets takes top, left, bottom, right, the same order in which the serializer
				// writes them.
				return new Insets(n.get("top").asInt(), n.get("left").asInt(), n.get("bottom").asInt(), n.get("right").asInt());
			}
		});

		addSerializer(Color.class, new JsonSerializer<Color>()
		{
			@Override
			public void serialize(Color v, JsonGenerator g, SerializerProvider p) throws IOException
			{
				g.writeStartObject();
				// Each channel becomes two uppercase hex digits in red, green, blue, alpha order;
				// opaque pure red is written as "#FF0000FF".
				g.writeStringField("rgba", String.format("#%02X%02X%02X%02X", v.getRed(), v.getGreen(), v.getBlue(), v.getAlpha()));
				g.writeEndObject();
			}
		});
		addDeserializer(Color.class, new JsonDeserializer<Color>()
		{
			@Override
			public Color deserialize(JsonParser p, DeserializationContext ctx) throws IOException
			{
				JsonNode n = p.readValueAsTree();
				String hex = n.get("rgba").asText();
				// The leading # is optional on input, so "FF0000FF" parses the same as
				// "#FF0000FF".
				if (hex.startsWith("#")) hex = hex.substring(1);
				int r = Integer.parseInt(hex.substring(0, 2), 16);
				int g = Integer.parseInt(hex.substring(2, 4), 16);
				int b = Integer.parseInt(hex.substring(4, 6), 16);
				// A six-digit value carries no alpha and reads as fully opaque: "#00FF00" becomes
				// red 0, green 255, blue 0, alpha 255.
				int a = hex.length() >= 8 ? Integer.parseInt(hex.substring(6, 8), 16) : 255;
				return new Color(r, g, b, a);
			}
		});

		addSerializer(Font.class, new JsonSerializer<Font>()
		{
			@Override
			public void serialize(Font v, JsonGenerator g, SerializerProvider p) throws IOException
			{
				g.writeStartObject();
				g.writeStringField("name", v.getName());
				// Style is Font's int bit mask combining plain, bold and italic, and getSize gives
				// the point size rounded to an integer.
				g.writeNumberField("style", v.getStyle());
				g.writeNumberField("size", v.getSize());
				g.writeEndObject();
			}
		});
		addDeserializer(Font.class, new JsonDeserializer<Font>()
		{
			@Override
			public Font deserialize(JsonParser p, DeserializationContext ctx) throws IOException
			{
				JsonNode n = p.readValueAsTree();
				// Rebuilds the font from its name, style bits and point size only; no other
				// attribute of the original font was written.
				return new Font(n.get("name").asText(), n.get("style").asInt(), n.get("size").asInt());
			}
		});
	}
}
