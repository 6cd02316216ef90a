/*
 * Checks whether a JSON node can serve as a value of a declared type and, if not, builds a message
 * such as "expected a string, found number". mismatch asks expectation, which returns null when
 * the node is accepted and an expectation phrase when it is not; found names the node's actual
 * JSON kind. String, the boxed numbers and Boolean are judged by node kind alone. Enums and every
 * other type also need a trial read through the supplied ObjectMapper.
 */
package net.ralsania.config;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Value-type checks for admin policy entries.
 * A value declared with type T admits only nodes readable as T (numbers are
 * strict about range/integrality; enums by name).
 */
final class AdminValueTypes
{
    private AdminValueTypes() {}

    /** Empty when the node is an acceptable T; otherwise a human-readable expectation. */
    static Optional<String> mismatch(final JsonNode aNode, final Class<?> aType,
            final ObjectMapper aMapper)
    {
        // A null result means accepted; the String and Optional share one check, so the phrase
        // only exists when there is a mismatch.
        String expected = expectation(aNode, aType, aMapper);
        if (expected == null)
        {
            return Optional.empty();
        }
        return Optional.of(
                "expected " + expected + ", found " + found(aNode));
    }

    private static @Nullable String expectation(final JsonNode aNode, final Class<?> aType,
            final ObjectMapper aMapper)
    {
        // Checked before any type, so a JSON null is rejected even where the type is String or an
        // enum.
        if (aNode.isNull())
        {
            return "a value (null is none; omit the key to use the default)";
        }
        if (aType == String.class)
        {
            return aNode.isTextual() ? null : "a string";
        }
        if (aType == Integer.class)
        {
            // Both tests are needed: 3.0 is in range but not integral, and 3000000000 is integral
            // but beyond int.
            return aNode.isIntegralNumber() && aNode.canConvertToInt() ? null
                    : "an integral number within int";
        }
        if (aType == Long.class)
        {
            return aNode.isIntegralNumber() && aNode.canConvertToLong() ? null
                    : "an integral number within long";
        }
        if (aType == Double.class)
        {
            // Any numeric node passes, so an integer such as 5 is accepted for Double.
            return aNode.isNumber() ? null : "a number";
        }
        if (aType == Boolean.class)
        {
            return aNode.isBoolean() ? null : "true or false";
        }
        if (aType.isEnum())
        {
            // The textual test comes first, so a number is rejected even if the mapper could read
            // it as an enum ordinal.
            return aNode.isTextual() && readable(aNode, aType, aMapper) ? null
                    : "one of " + Arrays.toString(aType.getEnumConstants());
        }
        // Other types: accept if the mapper can read the node as that type.
        return readable(aNode, aType, aMapper) ? null
                : "a value readable as " + aType.getSimpleName();
    }

    /**
     * The converted value is thrown away; only whether the read throws matters.
     */
    private static boolean readable(final JsonNode aNode, final Class<?> aType,
            final ObjectMapper aMapper)
    {
        try
        {
            aMapper.treeToValue(aNode, aType);
            return true;
        }
        catch (JsonProcessingException | RuntimeException e)
        {
            return false;
        }
    }

    private static String found(final JsonNode aNode)
    {
        // A NUMBER node gives "number", which ends the message "expected a string, found number".
        return aNode.getNodeType().name().toLowerCase(Locale.ROOT);
    }
}
