/*
 * Contract for formatting epoch milliseconds, a Date or a Calendar, either as a new String or
 * appended to a caller's StringBuffer. It also has a generic Object overload taking a
 * FieldPosition and reports the pattern, time zone and locale in use.
 */
package dev.sentinel.libs.sqlite.date;

import java.text.FieldPosition;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public interface DatePrinter {
    String format(long millis);

    String format(Date date);

    String format(Calendar calendar);

    StringBuffer format(long millis, StringBuffer buf);

    StringBuffer format(Date date, StringBuffer buf);

    StringBuffer format(Calendar calendar, StringBuffer buf);

    String getPattern();

    TimeZone getTimeZone();

    Locale getLocale();

    StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos);
}
