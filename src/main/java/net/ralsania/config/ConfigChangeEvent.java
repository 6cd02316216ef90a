/*
 * Immutable change notice for one path; either JSON value may be null.
 */
package net.ralsania.config;

import com.fasterxml.jackson.databind.JsonNode;

import org.jspecify.annotations.Nullable;

public record ConfigChangeEvent(String path, @Nullable JsonNode oldValue, @Nullable JsonNode newValue)
{
}
