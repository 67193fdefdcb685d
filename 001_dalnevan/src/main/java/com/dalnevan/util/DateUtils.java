/*
 * Shifts a date or time value of several types by signed amounts per calendar field, and measures
 * the distance between two calendars in a chosen unit. Each execute overload turns its argument
 * into a Calendar, passes it to update, which adds years, then months, days, hours, minutes,
 * seconds and milliseconds, and turns the result back into the input type. DateOperation holds
 * those seven amounts and reads and writes them in a compact text form such as "+1Y,-2D". diff
 * picks a unit and compute finds the whole number of those units between two calendars. Loading
 * the class also runs a licence check that reads LicenceHelper.LC1 and LC2, so LicenceHelper is
 * initialized first, and any failed check stops this class from loading.
 */
package com.dalnevan.util;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Instances hold no fields, so the shared instance and instances of subclasses made through the
 * protected constructor behave alike; subclasses can override update.
 */
public class DateUtils {

    /**
     * Used only to scale the first millisecond estimate in diffInMonth and diffInYear; compute
     * then corrects the estimate by stepping the calendar, so the returned count follows real
     * month and year lengths.
     */
    private static final int MEAN_DAYS_IN_MONTH = 30;
    private static final int MONTHS_IN_YEAR = 12;
    private static final int HOURS_IN_DAY = 24;

    public static final int MINUTES_IN_HOUR = 60;
    public static final int SECONDS_IN_MINUTE = 60;
    public static final long MILLIS_IN_SECOND = 1000;

    /**
     * Returned by getDefaultInstance; with no fields to hold, one instance serves all callers.
     */
    private static final DateUtils INST = new DateUtils();

    protected DateUtils() {

        super();
    }

    public static DateUtils getDefaultInstance() {
        return INST;
    }

    /**
     * The argument is cloned because update changes the Calendar it gets and returns that same
     * object; without the clone the caller's Calendar would be moved too.
     */
    public Calendar execute(Calendar c, IDateOperation operation) {

        return update((Calendar) c.clone(), operation);
    }

    /**
     * toGregorianCalendar builds a new GregorianCalendar, so the XML value given is not changed; a
     * new DatatypeFactory is made on each call, and a failure to create it is reported as
     * UtilsException with the dynamic code DATA_TYPE_ERROR.
     */
    public XMLGregorianCalendar execute(XMLGregorianCalendar c, IDateOperation operation)
            throws UtilsException {

        try {
            return DatatypeFactory.newInstance()
                    .newXMLGregorianCalendar(update(c.toGregorianCalendar(), operation));
        }
        catch (DatatypeConfigurationException ex) {
            throw new UtilsException(new MessageInfo(new MessageCode.DynamicMessageCode(
                    "DATA_TYPE_ERROR", "Impossible to instanciate DatatypeFactory.")), ex);
        }
    }

    /**
     * Calendar.getInstance uses the default time zone, so day and hour steps follow that zone's
     * rules; for example, adding one day across a daylight-saving change keeps the wall-clock time
     * rather than adding exactly 24 hours.
     */
    public Date execute(Date d, IDateOperation operation) {

        final Calendar c = Calendar.getInstance();
        c.setTime(d);

        return update(c, operation).getTime();
    }

    /**
     * Rebuilt from the shifted milliseconds so the result has the same java.sql type as the input.
     */
    public java.sql.Date execute(java.sql.Date d, IDateOperation operation) {

        final Calendar c = Calendar.getInstance();
        c.setTime(d);

        return new java.sql.Date(update(c, operation).getTimeInMillis());
    }

    public Time execute(Time d, IDateOperation operation) {

        final Calendar c = Calendar.getInstance();
        c.setTime(d);

        return new Time(update(c, operation).getTimeInMillis());
    }

    /**
     * The result is rebuilt from milliseconds, so it carries only millisecond precision;
     * nanoseconds below one millisecond in the input are not kept.
     */
    public Timestamp execute(Timestamp d, IDateOperation operation) {

        final Calendar c = Calendar.getInstance();
        c.setTime(d);

        return new Timestamp(update(c, operation).getTimeInMillis());
    }

    /**
     * Fields are added from largest to smallest, and the order changes results because
     * Calendar.add clamps the day of the month. In a non-leap year, Jan 30 plus one month and one
     * day becomes Feb 28 and then Mar 1; adding the day first would give Jan 31 and then Feb 28.
     * Zero amounts are skipped.
     */
    protected <A extends Calendar> A update(A c, IDateOperation operation) {

        if (operation.getYear() != 0) {
            c.add(Calendar.YEAR, operation.getYear());
        }

        if (operation.getMonth() != 0) {
            c.add(Calendar.MONTH, operation.getMonth());
        }

        if (operation.getDay() != 0) {
            c.add(Calendar.DATE, operation.getDay());
        }

        if (operation.getHour() != 0) {
            c.add(Calendar.HOUR_OF_DAY, operation.getHour());
        }

        if (operation.getMinute() != 0) {
            c.add(Calendar.MINUTE, operation.getMinute());
        }

        if (operation.getSecond() != 0) {
            c.add(Calendar.SECOND, operation.getSecond());
        }

        if (operation.getMilli() != 0) {
            c.add(Calendar.MILLISECOND, operation.getMilli());
        }

        return c;
    }

    /**
     * Seven signed amounts, one per calendar field; zero leaves that field unchanged in update.
     */
    public static interface IDateOperation {

        int getYear();

        int getMonth();

        int getDay();

        int getHour();

        int getMinute();

        int getSecond();

        int getMilli();
    }

    /**
     * A mutable holder of the seven amounts. equals and hashCode cover all seven, and toString
     * writes the text form that the String constructor reads.
     */
    public static class DateOperation implements IDateOperation, Serializable, Cloneable {

        /** serialVersionUID */
        private static final long serialVersionUID = 1L;

        /** PATTERN */
        private static final Pattern PATTERN = Pattern
                .compile("[+-]?[0-9]+[YMDhmsz]{1}(,[+-]?[0-9]+[YMDhmsz]{1})*");

        /** Y year */
        private int year;

        /** M month */
        private int month;

        /** D day */
        private int day;

        /** h hour */
        private int hour;

        /** m minute */
        private int minute;

        /** s second */
        private int second;

        /** z milli */
        private int milli;

        /**
         * All amounts start at zero: update then changes nothing and toString returns an empty
         * string.
         */
        public DateOperation() {

            super();
        }

        /**
         * 
         * @param year      d_year
         * @param month     d_month
         * @param day       d_day
         * @param hour      d_hour
         * @param minute    d_minute
         * @param second    d_second
         * @param milli     d_milli
         */
        public DateOperation(int year, int month, int day, int hour, int minute, int second,
                int milli) {

            super();

            // The setters accept any int, negative values included, with no range limit.
            setYear(year);
            setMonth(month);
            setDay(day);
            setHour(hour);
            setMinute(minute);
            setSecond(second);
            setMilli(milli);
        }

        /**
         * @param representation comma separated list of signed values, each followed by its
         * field letter (Y, M, D, h, m, s, z)
         */
        public DateOperation(String representation) {

            super();

            // When StringUtils.isEmpty accepts the input, no parsing is done and all amounts stay
            // zero.
            if (!StringUtils.isEmpty(representation)) {
                // The whole string must be one or more comma-separated items, each an optional
                // sign, at least one digit and exactly one letter from Y, M, D, h, m, s, z, with
                // no spaces; for example "+1Y,-2D,30m". Anything else throws
                // IllegalArgumentException.
                if (!PATTERN.matcher(representation).matches()) {
                    throw new IllegalArgumentException(
                            "String does not represent a DateOperation: "
                                    .concat(representation));
                }

                // Items are applied in order, so a letter given twice keeps the later value:
                // "1D,2D" sets day to 2.
                for (String elem : representation.split(",")) {
                    if (!StringUtils.isEmpty(elem = elem.trim())) {
                        int sign = 1;
                        int i = 0;
                        int j;
                        // i ends just past a leading sign, or stays 0 when there is none.
                        if (elem.charAt(0) == '-') {
                            sign = -1;
                            i++;
                        }

                        if (elem.charAt(0) == '+') {
                            i++;
                        }

                        // The pattern guarantees at least one digit after the sign, so the scan
                        // starts at i + 1 and stops at the field letter. Tracing "-15m": i = 1, j
                        // stops at 3, substring(1, 3) is "15", the value is -15. parseInt throws
                        // NumberFormatException for digits beyond the int range, which the pattern
                        // does not limit.
                        for (j = i + 1; elem.charAt(j) >= '0' && elem.charAt(j) <= '9'; j++) {
                            // go on
                        }

                        // the sign character is skipped, sign is applied separately
                        final int intValue = sign * Integer.parseInt(elem.substring(i, j));
                        switch (elem.charAt(j)) {
                        case 'D':
                            setDay(intValue);
                            break;
                        case 'M':
                            setMonth(intValue);
                            break;
                        case 'Y':
                            setYear(intValue);
                            break;
                        case 'h':
                            setHour(intValue);
                            break;
                        case 'm':
                            setMinute(intValue);
                            break;
                        case 's':
                            setSecond(intValue);
                            break;
                        case 'z':
                            setMilli(intValue);
                            break;
                        default:
                            break;
                        }
                    }
                }
            }
        }

        /**
         * DecimalFormat "#" with a "+" positive prefix writes positive amounts as "+3" and
         * negatives as "-3"; zero amounts are left out and items appear in the order Y, M, D, h,
         * m, s, z. For example, year 1 and day -2 give "+1Y,-2D".
         */
        @Override
        public String toString() {
            final DecimalFormat decimalFormat = new DecimalFormat("#");
            decimalFormat.setPositivePrefix("+");

            final StringBuilder buf = new StringBuilder();
            if (getYear() != 0) {
                buf.append(decimalFormat.format(getYear())).append('Y');
            }

            if (getMonth() != 0) {
                // The comma goes in only when an earlier item was written, so the output neither
                // starts nor ends with one.
                if (buf.length() != 0) {
                    buf.append(',');
                }

                buf.append(decimalFormat.format(getMonth())).append('M');
            }

            if (getDay() != 0) {
                if (buf.length() != 0) {
                    buf.append(',');
                }

                buf.append(decimalFormat.format(getDay())).append('D');
            }

            if (getHour() != 0) {
                if (buf.length() != 0) {
                    buf.append(',');
                }

                buf.append(decimalFormat.format(getHour())).append('h');
            }

            if (getMinute() != 0) {
                if (buf.length() != 0) {
                    buf.append(',');
                }

                buf.append(decimalFormat.format(getMinute())).append('m');
            }

            if (getSecond() != 0) {
                if (buf.length() != 0) {
                    buf.append(',');
                }

                buf.append(decimalFormat.format(getSecond())).append('s');
            }

            if (getMilli() != 0) {
                if (buf.length() != 0) {
                    buf.append(',');
                }

                buf.append(decimalFormat.format(getMilli())).append('z');
            }

            return buf.toString();
        }

        /**
         * Mixes the same seven amounts that equals compares, so equal objects get equal hash
         * codes.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + getDay();
            result = prime * result + getHour();
            result = prime * result + getMilli();
            result = prime * result + getMinute();
            result = prime * result + getMonth();
            result = prime * result + getSecond();
            result = prime * result + getYear();
            return result;
        }

        @Override
        public boolean equals(Object obj) {

            if (obj == this) {
                return true;
            }

            // Comparing exact classes means an instance of a subclass never equals a plain
            // DateOperation, even with the same amounts.
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }

            final IDateOperation other = (IDateOperation) obj;
            if (MBeanUtils.eq(getYear(), other.getYear())
                    && MBeanUtils.eq(getMonth(), other.getMonth())
                    && MBeanUtils.eq(getDay(), other.getDay())
                    && MBeanUtils.eq(getHour(), other.getHour())
                    && MBeanUtils.eq(getMinute(), other.getMinute())
                    && MBeanUtils.eq(getSecond(), other.getSecond())
                    && MBeanUtils.eq(getMilli(), other.getMilli())) {
                return true;
            }

            return false;
        }

        /**
         * All fields are ints and the class implements Cloneable, so super.clone gives a full
         * independent copy; the constructor call below builds the same copy if cloning throws.
         */
        @Override
        public DateOperation clone() {
            try {
                return (DateOperation) super.clone();
            }
            catch (CloneNotSupportedException e) {
                // nothing
            }

            return new DateOperation(getYear(), getMonth(), getDay(), getHour(), getMinute(),
                    getSecond(), getMilli());
        }

        /**
         * @return year
         */
        @Override
        public int getYear() {
            return year;
        }

        /**
         * @param year value to be assigned to year
         */
        public void setYear(int year) {
            this.year = year;
        }

        /**
         * @return month
         */
        @Override
        public int getMonth() {
            return month;
        }

        /**
         * @param month value to be assigned to month
         */
        public void setMonth(int month) {
            this.month = month;
        }

        /**
         * @return day
         */
        @Override
        public int getDay() {
            return day;
        }

        /**
         * @param day value to be assigned to day
         */
        public void setDay(int day) {
            this.day = day;
        }

        /**
         * @return hour
         */
        @Override
        public int getHour() {
            return hour;
        }

        /**
         * @param hour value to be assigned to hour
         */
        public void setHour(int hour) {
            this.hour = hour;
        }

        /**
         * @return minute
         */
        @Override
        public int getMinute() {
            return minute;
        }

        /**
         * @param minute value to be assigned to minute
         */
        public void setMinute(int minute) {
            this.minute = minute;
        }

        /**
         * @return second
         */
        @Override
        public int getSecond() {
            return second;
        }

        /**
         * @param second value to be assigned to second
         */
        public void setSecond(int second) {
            this.second = second;
        }

        /**
         * @return milli
         */
        @Override
        public int getMilli() {
            return milli;
        }

        /**
         * @param milli value to be assigned to milli
         */
        public void setMilli(int milli) {
            this.milli = milli;
        }
    }

    /**
     * @param d1 The first date
     * @param d2 the second date
     * @param field The component field for the difference:
     * 'D'ay, 'M'onth, 'Y'ear,
     * 'h'our, 'm'inute, 's'econd, 'z' millisecond
     *  
     * @return the difference between two dates in the given field
     */
    public long diff(Calendar d1, Calendar d2, char field) {

        // Uses the same field letters as DateOperation. The result is positive when d1 is after
        // d2, negative when it is before, and 0 when they are equal.
        long value;

        switch (field) {
        case 'D':
            value = diffInDay(d1, d2);
            break;

        case 'M':
            value = diffInMonth(d1, d2);
            break;

        case 'Y':
            value = diffInYear(d1, d2);
            break;

        case 'h':
            value = diffInHour(d1, d2);
            break;

        case 'm':
            value = diffInMinute(d1, d2);
            break;

        case 's':
            value = diffInSecond(d1, d2);
            break;

        case 'z':
            value = diffInMilli(d1, d2);
            break;

        default:
            throw new IllegalArgumentException("Field does not represent a date field: "
                    .concat(String.valueOf(field)));
        }

        return value;
    }

    /**
     * @param d1 The first date
     * @param d2 the second date
     * @return the difference between two dates in milli
     */
    protected long diffInMilli(Calendar d1, Calendar d2) {

        // The exact millisecond distance, with no estimate or stepping.
        return d1.getTimeInMillis() - d2.getTimeInMillis();
    }

    /**
     * @param d1 The first date
     * @param d2 the second date
     * @return the difference between two dates in second
     */
    protected long diffInSecond(Calendar d1, Calendar d2) {

        // One second is 1000 ms; compute uses this as the divisor for its first estimate.
        return compute(d1, d2, Calendar.SECOND, MILLIS_IN_SECOND);
    }

    /**
     * @param d1 The first date
     * @param d2 the second date
     * @return the difference between two dates in minute
     */
    protected long diffInMinute(Calendar d1, Calendar d2) {

        return compute(d1, d2, Calendar.MINUTE, SECONDS_IN_MINUTE * MILLIS_IN_SECOND);
    }

    /**
     * @param d1 The first date
     * @param d2 the second date
     * @return the difference between two dates in hour
     */
    protected long diffInHour(Calendar d1, Calendar d2) {

        return compute(d1, d2, Calendar.HOUR_OF_DAY, MINUTES_IN_HOUR * SECONDS_IN_MINUTE
                * MILLIS_IN_SECOND);
    }

    /**
     * @param d1 The first date
     * @param d2 the second date
     * @return the difference between two dates in day
     */
    protected long diffInDay(Calendar d1, Calendar d2) {

        // The divisor is 24 * 60 * 60 * 1000 = 86,400,000 ms, a first guess that compute corrects
        // for days that are not 24 hours long.
        return compute(d1, d2, Calendar.DATE, HOURS_IN_DAY * MINUTES_IN_HOUR * SECONDS_IN_MINUTE
                * MILLIS_IN_SECOND);
    }

    /**
     * @param d1 The first date
     * @param d2 the second date
     * @return the difference between two dates in month
     */
    protected long diffInMonth(Calendar d1, Calendar d2) {

        return compute(d1, d2, Calendar.MONTH, MEAN_DAYS_IN_MONTH * HOURS_IN_DAY * MINUTES_IN_HOUR
                * SECONDS_IN_MINUTE * MILLIS_IN_SECOND);
    }

    /**
     * @param d1 The first date
     * @param d2 the second date
     * @return the difference between two dates in year
     */
    protected long diffInYear(Calendar d1, Calendar d2) {

        // The divisor is 12 * 30 days, so a 365-day span first estimates 1 year before compute
        // corrects by stepping.
        return compute(d1, d2, Calendar.YEAR, MONTHS_IN_YEAR * MEAN_DAYS_IN_MONTH * HOURS_IN_DAY
                * MINUTES_IN_HOUR * SECONDS_IN_MINUTE * MILLIS_IN_SECOND);
    }

    /**
     * @param d1 The first date
     * @param d2 the second date
     * @param field the compared field
     * @param div the millis for a field
     * @return the difference between two dates in the correct field
     */
    private long compute(Calendar d1, Calendar d2, int field, long div) {

        // The sign starts at -1 and becomes 1 only when d1 is strictly after d2; a is always the
        // earlier calendar and b the later one.
        int sign = -1;
        final Calendar a;
        final Calendar b;
        long result;
        final Calendar cursor;

        if (d1.after(d2)) {
            a = d2;
            b = d1;
            sign = 1;
        }
        else {
            a = d1;
            b = d2;
        }

        // Integer division rounds down, so this is a first guess that the loops below correct.
        result = (b.getTimeInMillis() - a.getTimeInMillis()) / div;

        // The cursor is a new Calendar in the default time zone, starting from a's instant, so
        // month and day steps follow that zone's rules rather than the zone of d1 or d2.
        cursor = Calendar.getInstance();
        cursor.setTimeInMillis(a.getTimeInMillis());
        // Calendar.add takes an int, so a larger estimate is added in steps.
        for (long left = result; left > 0; left -= Integer.MAX_VALUE) {
            // Each add stays within the int range, so a large estimate, mainly in milliseconds or
            // seconds, is added in several steps.
            cursor.add(field, (int) Math.min(left, Integer.MAX_VALUE));
        }
        // These two loops leave result equal to the largest count of whole units that can be added
        // to a without passing b. Tracing hours from 10:00 to 12:30: the estimate is 2, the cursor
        // moves to 12:00, steps forward to 13:00 (result 3), then back to 12:00 (result 2).
        while (cursor.before(b)) {
            cursor.add(field, 1);
            result++;
        }
        // Runs when the forward loop went past b, or when the estimate itself went past it,
        // stepping back until the cursor is at or before b.
        while (cursor.after(b)) {
            cursor.add(field, -1);
            result--;
        }

        return sign * result;
    }

    /**
     * Module name that field 2 of the licence text must contain.
     */
    private static final String __MODULE_NAME = "FMK";

    /**
     * Version that field 1 of the licence text must equal exactly.
     */
    private static final String __LICENCE_VERSION = "2";

    /**
     * End of validity in epoch milliseconds, read from field 4; 0 means no end date.
     */
    private static long __LICENCE_ENDS = 0;

    static {
        // Runs once, when the class initializes; it reads LicenceHelper.LC1 and LC2, so
        // LicenceHelper's own loading and checks run first.
        try {
            final Cipher rsa;
            final KeyFactory keyFactory;

            rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            keyFactory = KeyFactory.getInstance("RSA");
            // Builds an RSA public key from the embedded X.509-encoded key and uses it to decrypt
            // LC2.
            rsa.init(Cipher.DECRYPT_MODE, keyFactory.generatePublic(new X509EncodedKeySpec(Base64
                    .decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));

            // The licence passes only when decrypting LC2 gives exactly the SHA-256 digest of
            // LC1's UTF-8 bytes.
            if (!Arrays.equals(rsa.doFinal(LicenceHelper.LC2), MessageDigest
                    .getInstance("SHA-256").digest(
                            LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }

            // LC1 fields are separated by '|'; this block reads fields 1, 2 and 4. If there are
            // fewer than five fields, the array access throws, and the catch below reports the
            // licence as invalid.
            final String[] carac = LicenceHelper.LC1.split("\\|");
            if (!carac[4].trim().isEmpty()) {
                __LICENCE_ENDS = Long.parseLong(carac[4]);
            }

            if (!__LICENCE_VERSION.equals(carac[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, carac[1]));
            }

            // Both semicolons are optional and surrounded by .*, so this matches whenever field 2
            // contains the module name anywhere; for example "ABC;FMK" and "FMK" both pass.
            if (!carac[2].matches(".*\\;?".concat(__MODULE_NAME).concat("\\;?.*"))) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE,
                        __MODULE_NAME));
            }

            // The end date is compared only here, during class initialization, so it must follow
            // the parse of field 4.
            checkLicence();

            // LicenceHelper logs the licence description at most once, even though both classes
            // call printLicence.
            LicenceHelper.printLicence(carac);
        }
        catch (LicenceException e) {
            // A LicenceException is rethrown unchanged so its specific code is kept.
            throw e;
        }
        catch (Exception e) {
            // Any other failure, such as bad Base64, a cipher error or an unparsable number,
            // becomes an invalid-licence error with the original cause attached. Because this is
            // thrown from a static initializer, the class fails to initialize and cannot be used.
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    private static void checkLicence() {
        // An end value of 0 or below means no end date.
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
}
