/*
 * Teaches Jackson to write and read Point, Dimension, Rectangle, Insets, Color and Font as flat
 * JSON objects of named fields. Each serializer writes one object with fixed keys. Its matching
 * deserializer reads the whole value as a tree and fetches those keys by name, so key order in the
 * input does not matter and extra keys are ignored. Numeric fields go through asInt, which turns a
 * textual "5" into 5 and a non-numeric value into 0. Color is packed into a single hex string
 * under "rgba", and Font keeps its name, style bits and integer size.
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
 * Jackson module for AWT geometry types, colors and fonts.
 */
public final class AwtModule extends SimpleModule
{
    private static final long serialVersionUID = 1L;

    /**
     * Shared by the Dimension and Rectangle pairs, so both write and read the same width and
     * height keys.
     */
    private static final String KEY_WIDTH = "width";
    private static final String KEY_HEIGHT = "height";

    /**
     * Creates a new AWT module with serializers / deserializers for AWT classes.
     */
    public AwtModule()
    {
        // The name passed here identifies this module to the ObjectMapper it is registered with.
        super("AwtModule");

        addSerializer(Point.class, new JsonSerializer<Point>()
        {
            @Override
            public void serialize(Point aValue, JsonGenerator aGen, SerializerProvider aProvider) throws IOException
            {
                aGen.writeStartObject();
                aGen.writeNumberField("x", aValue.x);
                aGen.writeNumberField("y", aValue.y);
                aGen.writeEndObject();
            }
        });

        addDeserializer(Point.class, new JsonDeserializer<Point>()
        {
            @Override
            public Point deserialize(JsonParser aParser, DeserializationContext aCtx) throws IOException
            {
                // Reading the full tree consumes the whole object before any field is looked up.
                JsonNode tree = aParser.readValueAsTree();
                // Each named key must be present in the object.
                return new Point(tree.get("x").asInt(), tree.get("y").asInt());
            }
        });

        addSerializer(Dimension.class, new JsonSerializer<Dimension>()
        {
            @Override
            public void serialize(Dimension aValue, JsonGenerator aGen, SerializerProvider aProvider) throws IOException
            {
                aGen.writeStartObject();
                aGen.writeNumberField(KEY_WIDTH, aValue.width);
                aGen.writeNumberField(KEY_HEIGHT, aValue.height);
                aGen.writeEndObject();
            }
        });

        addDeserializer(Dimension.class, new JsonDeserializer<Dimension>()
        {
            @Override
            public Dimension deserialize(JsonParser aParser, DeserializationContext aCtx) throws IOException
            {
                JsonNode tree = aParser.readValueAsTree();
                return new Dimension(tree.get(KEY_WIDTH).asInt(), tree.get(KEY_HEIGHT).asInt());
            }
        });

        addSerializer(Rectangle.class, new JsonSerializer<Rectangle>()
        {
            @Override
            public void serialize(Rectangle aValue, JsonGenerator aGen, SerializerProvider aProvider) throws IOException
            {
                aGen.writeStartObject();
                aGen.writeNumberField("x", aValue.x);
                aGen.writeNumberField("y", aValue.y);
                aGen.writeNumberField(KEY_WIDTH, aValue.width);
                aGen.writeNumberField(KEY_HEIGHT, aValue.height);
                aGen.writeEndObject();
            }
        });

        addDeserializer(Rectangle.class, new JsonDeserializer<Rectangle>()
        {
            @Override
            public Rectangle deserialize(JsonParser aParser, DeserializationContext aCtx) throws IOException
            {
                JsonNode tree = aParser.readValueAsTree();
                // Arguments follow the Rectangle(x, y, width, height) constructor order, whatever
                // order the keys had in the input.
                return new Rectangle(tree.get("x").asInt(), tree.get("y").asInt(), tree.get(KEY_WIDTH).asInt(), tree.get(KEY_HEIGHT).asInt());
            }
        });

        addSerializer(Insets.class, new JsonSerializer<Insets>()
        {
            @Override
            public void serialize(Insets aValue, JsonGenerator aGen, SerializerProvider aProvider) throws IOException
            {
                aGen.writeStartObject();
                aGen.writeNumberField("top", aValue.top);
                aGen.writeNumberField("left", aValue.left);
                aGen.writeNumberField("bottom", aValue.bottom);
                aGen.writeNumberField("right", aValue.right);
                aGen.writeEndObject();
            }
        });

        addDeserializer(Insets.class, new JsonDeserializer<Insets>()
        {
            @Override
            public Insets deserialize(JsonParser aParser, DeserializationContext aCtx) throws IOException
            {
                JsonNode tree = aParser.readValueAsTree();
                // Values are matched to the Insets(top, left, bottom, right) parameters by key
                // name, not by position in the JSON.
                return new Insets(tree.get("top").asInt(), tree.get("left").asInt(), tree.get("bottom").asInt(),
                        tree.get("right").asInt());
            }
        });

        addSerializer(Color.class, new JsonSerializer<Color>()
        {
            @Override
            public void serialize(Color aValue, JsonGenerator aGen, SerializerProvider aProvider) throws IOException
            {
                aGen.writeStartObject();
                // Each channel is written as two uppercase hex digits, in red, green, blue, alpha
                // order. Opaque orange (255, 128, 0, 255) becomes "#FF8000FF".
                aGen.writeStringField("rgba", String.format("#%02X%02X%02X%02X", aValue.getRed(), aValue.getGreen(),
                        aValue.getBlue(), aValue.getAlpha()));
                aGen.writeEndObject();
            }
        });

        addDeserializer(Color.class, new JsonDeserializer<Color>()
        {
            @Override
            public Color deserialize(JsonParser aParser, DeserializationContext aCtx) throws IOException
            {
                JsonNode tree = aParser.readValueAsTree();
                String rgba = tree.get("rgba").asText();
                // The leading '#' is optional on input, so "FF8000" and "#FF8000" read the same.
                if (rgba.startsWith("#"))
                {
                    rgba = rgba.substring(1);
                }
                // Channels come from fixed two-character slices: "FF8000" gives r=255, g=128, b=0.
                // Fewer than six characters makes substring throw, and a non-hex digit makes
                // parseInt throw.
                int r = Integer.parseInt(rgba.substring(0, 2), 16);
                int g = Integer.parseInt(rgba.substring(2, 4), 16);
                int b = Integer.parseInt(rgba.substring(4, 6), 16);
                // A six-digit value has no alpha and is read as fully opaque (255). "FF800080"
                // gives alpha 128, and any characters after the eighth are ignored.
                int a = rgba.length() >= 8 ? Integer.parseInt(rgba.substring(6, 8), 16) : 255;
                return new Color(r, g, b, a);
            }
        });

        addSerializer(Font.class, new JsonSerializer<Font>()
        {
            @Override
            public void serialize(Font aValue, JsonGenerator aGen, SerializerProvider aProvider) throws IOException
            {
                aGen.writeStartObject();
                aGen.writeStringField("name", aValue.getName());
                // Style is Font's bit mask (PLAIN 0, BOLD 1, ITALIC 2), so bold italic is written
                // as 3.
                aGen.writeNumberField("style", aValue.getStyle());
                // Only the integer point size is written, so a fractional getSize2D value does not
                // round-trip.
                aGen.writeNumberField("size", aValue.getSize());
                aGen.writeEndObject();
            }
        });

        addDeserializer(Font.class, new JsonDeserializer<Font>()
        {
            @Override
            public Font deserialize(JsonParser aParser, DeserializationContext aCtx) throws IOException
            {
                JsonNode tree = aParser.readValueAsTree();
                // The name is passed to the Font constructor exactly as it was stored.
                return new Font(tree.get("name").asText(), tree.get("style").asInt(), tree.get("size").asInt());
            }
        });
    }
}
