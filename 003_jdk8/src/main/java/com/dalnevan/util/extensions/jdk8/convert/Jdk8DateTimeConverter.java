/*
 * Converts between java.time temporals and the older date types (Date, Calendar,
 * XMLGregorianCalendar, Long milliseconds) and strings, on top of DateConverter. Legacy values
 * become a Date, which is read in getZoneId() and passed to the target type's static
 * from(TemporalAccessor). Strings are parsed against the preferred pattern, then the global
 * patterns, then the specific ones. A temporal that from() rejects is rebuilt through Calendar and
 * Date. Non-temporal targets get a Calendar built from the temporal, which the parent converter
 * then handles.
 */
package com.dalnevan.util.extensions.jdk8.convert;

import com.dalnevan.util.UtilsException;
import com.dalnevan.util.convert.ConvertUtils;
import com.dalnevan.util.convert.DateConverter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.TimeZone;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * This converter manage date conversion for Jdk8 (Date, Time, DateTime).
 */
public class Jdk8DateTimeConverter extends DateConverter {

    /**
     * Temporals are formatted with the preferred pattern, localized when a locale is set; without
     * a pattern their own toString() is used. Other values go to DateConverter.
     */
    @Override
    protected String internalConvertToString(Object o) throws UtilsException {
        if(o instanceof TemporalAccessor) {
            DateTimeFormatter f = null;
            if(this.getPreferredPattern() != null) {
                if(this.getLocale() != null)
                    f = DateTimeFormatter.ofPattern(this.getPreferredPattern(), this.getLocale());
                else
                    f = DateTimeFormatter.ofPattern(this.getPreferredPattern());
            }
            if(f !=null) return f.format((TemporalAccessor)o);
            else return o.toString();
        }
        else {
            return super.internalConvertToString(o);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    protected <T> T internalConvertToType(Class<T> type, Object o) throws UtilsException {
        // The target is a java.time type, so the source is dispatched on its runtime class.
        if (TemporalAccessor.class.isAssignableFrom(type)) {
            TemporalAccessor dt = null;
            if(o instanceof Date) {
                dt = convertDateToTemporal(type, (Date) o);
            }
            else if(o instanceof Calendar) {
                dt = convertDateToTemporal(type, ((Calendar)o).getTime());
            }
            else if (o instanceof XMLGregorianCalendar) {
                dt = convertDateToTemporal(type, ((XMLGregorianCalendar) o).toGregorianCalendar().getTime());
            }
            else if(o instanceof Long) {
                // A Long is taken as epoch milliseconds; 0L is 1970-01-01T00:00Z, then read in
                // getZoneId().
                dt = convertDateToTemporal(type, new Date((Long)o));
            }
            else if(o instanceof TemporalAccessor) {
                dt = convertTemporalToTemporal(type, (TemporalAccessor) o);
            }
            else {
                // Any other source is first turned into a String by the default String converter,
                // then parsed.
                String stringValue = ConvertUtils.getDefaultInstance().lookup(String.class).convertToString(o);
                try {
                    // Enum temporals such as DayOfWeek or Month accept a constant name like
                    // "MONDAY". Text that is not a constant falls through to pattern parsing.
                    if(type.isEnum()) {
                        try {
                            Enum<?> valueOf = Enum.valueOf((Class)type, stringValue);
                            return type.cast(valueOf);
                        } catch(Exception e2) {
                            // Not a constant of this enum ;
                        }
                    }
                    // getDeclaredMethod finds only a from() declared on the type itself. A target
                    // such as the TemporalAccessor interface has none, which leaves dt null.
                    Method m = type.getDeclaredMethod("from", TemporalAccessor.class);
                    // The first pattern that parses wins, so the preferred pattern outranks the
                    // global ones, which outrank the specific ones.
                    if(getPreferredPattern() != null) dt = tryPattern(type, stringValue, m, getPreferredPattern());
                    if(dt == null) dt = tryPatterns(type, stringValue, m, DateConverter.getGlobalpatterns());
                    if(dt == null) dt = tryPatterns(type, stringValue, m, getSpecificpatterns());
                }
                catch(NoSuchMethodException | SecurityException e) {
                    // oups, o was not a TemporalAccessor and is not convertible !
                }
            }
            // A null here means every route failed, including a DateTimeException swallowed
            // further down.
            if(dt == null) throw convertionException(o, type);
            return type.cast(dt);
        }
        else if(o instanceof TemporalAccessor) {
            // For Calendar or one of its supertypes (Object, for example) the Calendar is returned
            // as is. Targets like Date or String are delegated to the parent with the Calendar as
            // input.
            Calendar c = convertTemporalToCalendar((TemporalAccessor)o);
            if (type.isAssignableFrom(Calendar.class)) return type.cast(c);
            else return super.internalConvertToType(type, c);
        }
        else {
            return super.internalConvertToType(type, o);
        }
    }

    private TemporalAccessor tryPattern(Class<?> type, String stringValue, Method m, String pattern) {
        DateTimeFormatter f;
        if(getLocale() != null) {
            f = DateTimeFormatter.ofPattern(pattern, getLocale());
        }
        else {
            f = DateTimeFormatter.ofPattern(pattern);
        }
        try {
            // The parsed result is never of the target class, so the query always calls from().
            // Parsing "2020-05-17" with "yyyy-MM-dd" into LocalDateTime makes from() fail for lack
            // of a time; the Calendar fallback then gives 2020-05-17T00:00.
            return f.parse(stringValue, x -> convertTemporalToTemporal(type, x, m));
        }
        catch(DateTimeParseException e) {
            // A parse failure is not an error here, so the caller can try the next pattern.
            return null;
        }
    }

    private TemporalAccessor tryPatterns(Class<?> type, String stringValue, Method m, LinkedHashSet<String> patterns) {
        // LinkedHashSet iterates in insertion order, so earlier patterns win when several would
        // parse.
        for(String pattern : patterns) {
            TemporalAccessor dt = tryPattern(type, stringValue, m, pattern);
            if(dt != null) return dt;
        }
        return null;
    }

    /**
     * Fields the temporal lacks keep 1970-01-01 00:00:00.000. For example, a LocalTime of 10:30
     * gives 1970-01-01 10:30 in getZoneId(), the zone that convertDateToTemporal reads it back in.
     */
    protected Calendar convertTemporalToCalendar(TemporalAccessor ta) {
        int year = 1970;
        int month = 1;
        int day = 1;
        int hour = 0;
        int min = 0;
        int sec = 0;
        int ms = 0;

        if(ta.isSupported(ChronoField.YEAR)) year = ta.get(ChronoField.YEAR);
        if(ta.isSupported(ChronoField.MONTH_OF_YEAR)) month = ta.get(ChronoField.MONTH_OF_YEAR);
        if(ta.isSupported(ChronoField.DAY_OF_MONTH)) day = ta.get(ChronoField.DAY_OF_MONTH);
        if(ta.isSupported(ChronoField.HOUR_OF_DAY)) hour = ta.get(ChronoField.HOUR_OF_DAY);
        if(ta.isSupported(ChronoField.MINUTE_OF_HOUR)) min = ta.get(ChronoField.MINUTE_OF_HOUR);
        if(ta.isSupported(ChronoField.SECOND_OF_MINUTE)) sec = ta.get(ChronoField.SECOND_OF_MINUTE);
        // Sub-millisecond precision is dropped: a nano-of-second of 123456789 becomes 123 ms.
        if(ta.isSupported(ChronoField.MILLI_OF_SECOND)) ms = ta.get(ChronoField.MILLI_OF_SECOND);

        // getInstance starts at the current instant. All seven fields are overwritten below, so
        // none of that instant remains.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(getZoneId()));
        c.set(Calendar.YEAR, year);
        // Calendar months are zero-based: March (3) is stored as 2.
        c.set(Calendar.MONTH, month - 1);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, min);
        c.set(Calendar.SECOND, sec);
        c.set(Calendar.MILLISECOND, ms);

        return c;
    }

    /**
     * The Date instant is read in getZoneId(). LocalDate is taken directly; other types go through
     * LocalDateTime, or ZonedDateTime where a LocalDateTime does not fit, as for Instant, and then
     * their from(). A DateTimeException yields null.
     */
    protected <T> TemporalAccessor convertDateToTemporal(Class<T> type, Date o) {
        try {
            if(LocalDate.class.isAssignableFrom(type)) {
                return o.toInstant().atZone(getZoneId()).toLocalDate();
            }
            else {
                ZonedDateTime zoned = o.toInstant().atZone(getZoneId());
                // LocalDateTime and its supertypes receive the LocalDateTime itself. Other targets
                // get the ZonedDateTime; for example, epoch 0 in UTC becomes LocalTime 00:00
                // through LocalTime.from.
                return convertTemporalToTemporal(type, type.isAssignableFrom(LocalDateTime.class) ? zoned.toLocalDateTime() : zoned);
            }
        }
        catch(DateTimeException e) {
            return null;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected <T> TemporalAccessor convertTemporalToTemporal(Class<T> type, TemporalAccessor o){
        // A value that is already an instance of the target is returned unchanged. For a
        // TemporalAccessor target that holds for every value.
        if(type.isAssignableFrom(o.getClass())) {
            return o;
        }
        else {
            try {
                return convertTemporalToTemporal(type, o, type.getDeclaredMethod("from", TemporalAccessor.class));
            } catch (NoSuchMethodException | SecurityException e1) {
                return null;
            }
        }
    }

    @SuppressWarnings("rawtypes")
    private <T> TemporalAccessor convertTemporalToTemporal(Class<T> type, TemporalAccessor o, Method m){
        try {
            // The null receiver requires from() to be static. On failure the value is rebuilt
            // through Calendar and Date, which keeps only fields down to milliseconds. A
            // ZonedDateTime, which that rebuilding gives, has every field, so it ends in null.
            return (TemporalAccessor) m.invoke(null, o);
        } catch (SecurityException | DateTimeException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            // This retries through a Calendar unless the value is a ZonedDateTime.
            return o instanceof ZonedDateTime ? null : convertDateToTemporal(type, convertTemporalToCalendar(o).getTime());
        }
    }

    public ZoneId getZoneId() {
        // The converter's time zone, else the JVM default. Every Date and Calendar conversion here
        // reads instants in this zone.
        return this.getTimeZone() == null ? ZoneId.systemDefault() : this.getTimeZone().toZoneId();
    }

    @Override
    public Class<?>[] getTypes() {
        // TemporalAccessor stands for all java.time types, since internalConvertToType tests
        // targets with isAssignableFrom.
        return new Class<?>[] {
                Date.class,
                java.sql.Date.class,
                java.sql.Time.class,
                java.sql.Timestamp.class,
                Calendar.class,
                GregorianCalendar.class,
                XMLGregorianCalendar.class,
                TemporalAccessor.class
            };
    }

}
