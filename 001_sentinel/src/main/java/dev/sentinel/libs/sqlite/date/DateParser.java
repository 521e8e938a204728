/*
 * Contract for parsing text into a Date, either throwing ParseException or tracking progress
 * through a ParsePosition, and for reporting the pattern, time zone and locale the parser uses.
 */
package dev.sentinel.libs.sqlite.date;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public interface DateParser {
    Date parse(String source) throws ParseException;

    Date parse(String source, ParsePosition pos);

    String getPattern();

    TimeZone getTimeZone();

    Locale getLocale();

    Object parseObject(String source) throws ParseException;

    Object parseObject(String source, ParsePosition pos);
}
