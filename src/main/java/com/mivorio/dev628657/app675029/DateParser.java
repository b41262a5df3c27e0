/*
 * Tries a fixed list of date patterns in order against the trimmed text and returns the first that
 * parses the whole text, reading forms without a zone as UTC.
 */
package com.mivorio.dev628657.app675029;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the date forms that podcast feeds use: RFC 822 dates, with or without the day name and
 * seconds, and ISO 8601 dates and times.
 */
final class DateParser {
	private static final String[] FORMATS = {
		"EEE, d MMM yyyy HH:mm:ss zzz",
		"EEE, d MMM yyyy HH:mm:ss Z",
		"EEE, d MMM yyyy HH:mm zzz",
		"d MMM yyyy HH:mm:ss zzz",
		"d MMM yyyy HH:mm:ss Z",
		"yyyy-MM-dd'T'HH:mm:ssXXX",
		"yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
		"yyyy-MM-dd'T'HH:mm:ss",
		"yyyy-MM-dd",
	};

	/**
	 * @return the date, or null when the text has none of the forms.
	 */
	static Date parse(String text) {
		if (text == null) {
			return null;
		}
		String trimmed = text.trim();
		for (String format : FORMATS) {
			SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
			parser.setTimeZone(TimeZone.getTimeZone("UTC"));
			// Strict parsing rejects out-of-range fields instead of rolling them into the next
			// month.
			parser.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = parser.parse(trimmed, position);
			// Requiring the whole text stops a shorter pattern such as yyyy-MM-dd from accepting
			// just the start of a longer form.
			if (date != null && position.getIndex() == trimmed.length()) {
				return date;
			}
		}
		return null;
	}
}
