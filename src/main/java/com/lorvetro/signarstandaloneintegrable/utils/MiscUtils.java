package com.lorvetro.signarstandaloneintegrable.utils;

import java.util.Map;
import java.util.stream.Stream;

/**
 * Clase utilitaria con funciones de uso general.
 */
public final class MiscUtils {

	/**
	 * Flattens the map to name, value, name, value..., the form HttpRequest.Builder.headers takes.
	 */
	public static String[] mapToArray(Map<String, String> map) {
		// An empty map gives an empty array. Pairs come in the map's own iteration order.
		return map.entrySet()
			.stream()
			.flatMap(entry -> Stream.of(entry.getKey(), entry.getValue()))
			.toArray(String[]::new);
	}

	private MiscUtils() {
		// Private constructor.
	}

}
