/*
 * Converts between JSON strings and Java objects through one shared Jackson ObjectMapper, and
 * reports failures through an optional PSCException instead of throwing.
 */
package com.ixvazo.pandasuitesdk.core.utils;

import com.ixvazo.pandasuitesdk.external.PSCException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.net.UrlEscapers;

public class PSCObjectMapperUtil {

	private static ObjectMapper mapper = new ObjectMapper();

	public static <T> T readValue(String str, Class<T> clazz) {
		return readValue(str, clazz, null);
	}

	/**
	 * Returns null for null input or any parse failure; when exception is given, it receives the
	 * cause and the ParsingJSON type.
	 */
	public static <T> T readValue(String str, Class<T> clazz, PSCException exception) {
		T value = null;
		if (str != null) {
			try {
				value = mapper.readValue(str, clazz);
			} catch (Exception e) {
				if (exception != null) {
					exception.setException(e);
					exception.setType(PSCException.PSCExceptionType.ParsingJSON);
				}
			}
		}
		return value;
	}

	/**
	 * Builds a JavaScript expression that parses the value back. The JSON is percent-escaped so it
	 * sits inside a double-quoted string literal. A null serialization becomes the text null,
	 * which JSON.parse returns as null.
	 */
	public static String writeValueAsJavaScriptString(Object value) {
		return "JSON.parse(decodeURIComponent(\"" + UrlEscapers.urlFragmentEscaper().escape(String.valueOf(writeValueAsString(value))) + "\"))";
	}

	public static String writeValueAsString(Object value) {
		return writeValueAsString(value, null);
	}

	/**
	 * A null value or a failed write gives null; a failure also marks exception as GeneratingJSON.
	 */
	public static String writeValueAsString(Object value, PSCException exception) {
		String str = null;
		if (value != null) {
			try {
				str = mapper.writeValueAsString(value);
			} catch (Exception e) {
				if (exception != null) {
					exception.setException(e);
					exception.setType(PSCException.PSCExceptionType.GeneratingJSON);
				}
			}
		}
		return str;
	}

}
