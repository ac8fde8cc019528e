/*
 * Reads a named field from a Jackson JsonNode and checks its JSON type, throwing
 * IllegalArgumentException with the field name on any mismatch. Each getter first asks
 * assertNotNull whether the field is present and non-null. When nullable is true that failure
 * yields null, otherwise it is rethrown, while a wrong type throws either way.
 */
package com.lorvetro.signarstandaloneintegrable.utils;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Clase utilitaria para obtener campos de {@link JsonNode json nodes} y realizar sus debidas validaciones.
 */
public final class JsonNodeUtils {

	public static JsonNode getObject(String name, JsonNode parent, boolean nullable) {
		try {
			// A missing field and one holding JSON null both fail here, so nullable covers both
			// cases.
			assertNotNull(name, parent);
		} catch (IllegalArgumentException iae) {
			if (nullable)
				return null;
			throw iae;
		}
		var node = parent.get(name);
		if (!node.isObject())
			throw new IllegalArgumentException(String.format("The field '%s' must be of type object.", name));
		return node;
	}

	public static JsonNode getArray(String name, JsonNode parent, boolean nullable) {
		try {
			assertNotNull(name, parent);
		} catch (IllegalArgumentException iae) {
			if (nullable)
				return null;
			throw iae;
		}
		var node = parent.get(name);
		if (!node.isArray())
			throw new IllegalArgumentException(String.format("The field '%s' must be of type array.", name));
		return node;
	}

	public static String getString(String name, JsonNode parent, boolean nullable) {
		try {
			assertNotNull(name, parent);
		} catch (IllegalArgumentException iae) {
			if (nullable)
				return null;
			throw iae;
		}
		var node = parent.get(name);
		if (!node.isTextual())
			throw new IllegalArgumentException(String.format("The field '%s' must be of type string.", name));
		// textValue returns the string content without its JSON quotes.
		return node.textValue();
	}

	public static Long getLong(String name, JsonNode parent, boolean nullable) {
		try {
			assertNotNull(name, parent);
		} catch (IllegalArgumentException iae) {
			if (nullable)
				return null;
			throw iae;
		}
		var node = parent.get(name);
		if (!node.isLong())
			throw new IllegalArgumentException(String.format("The field '%s' must be of type long.", name));
		return node.longValue();
	}

	private JsonNodeUtils() {
		// Private constructor.
	}

	private static void assertNotNull(String name, JsonNode parent) {
		// hasNonNull is false both when the name is absent and when its value is JSON null, so
		// {"a":null} fails for "a".
		if (!parent.hasNonNull(name))
			throw new IllegalArgumentException(String.format("The field '%s' is required.", name));
	}

}
