package com.dalnevan.util.convert;

import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * A converter for the Date and Calendar types and their subclasses.
 *
 */
public class DateConverter extends AbstractConverter {
    /**
     * Shared by every instance. Insertion order is the order patterns are tried, and adding a
     * pattern again keeps its first position.
     */
    private static final LinkedHashSet<String> globalPatterns = new LinkedHashSet<String>();
    private String preferredPattern;
    /**
     * Per-instance patterns, tried only after every global pattern has failed.
     */
    private final LinkedHashSet<String> specificPatterns = new LinkedHashSet<String>();
    private Locale locale;

    private TimeZone timeZone;

    /* (non-Javadoc)
     * @see com.dalnevan.util.convert.AbstractConverter#internalConvertToString(java.lang.Object)
     */
    @Override
    protected String internalConvertToString(Object val) throws UtilsException {
        // Calendar and XMLGregorianCalendar values are reduced to their instant, so their own time
        // zone is ignored and this converter's pattern, locale and zone decide the text.
        if (val instanceof Date) {
            return dateToString((Date) val);
        } else if (val instanceof Calendar) {
            return dateToString(((Calendar) val).getTime());
        } else if (val instanceof XMLGregorianCalendar) {
            return dateToString(((XMLGregorianCalendar) val).toGregorianCalendar().getTime());
        }
        return super.internalConvertToString(val);
    }

    /* (non-Javadoc)
     * @see com.dalnevan.util.convert.AbstractConverter#internalConvertToType(java.lang.Class, java.lang.Object)
     */
    @Override
    protected <T> T internalConvertToType(Class<T> type, Object val) throws UtilsException {
        // Caso especial para o XMLGreGorianCalendar
        if (XMLGregorianCalendar.class.isAssignableFrom(type)) {
            GregorianCalendar gregorianCalendar = null;
            if (val instanceof GregorianCalendar) {
                gregorianCalendar = (GregorianCalendar) val;
            } else {
                // Any other input takes the GregorianCalendar path, which applies this converter's
                // locale and time zone, and the result is then wrapped.
                gregorianCalendar = internalConvertToType(GregorianCalendar.class, val);
            }

            try {
                return type.cast(DatatypeFactory.newInstance().newXMLGregorianCalendar(gregorianCalendar));
            } catch (DatatypeConfigurationException e) {
                throw convertionException(val, type, e);
            }
        }

        Calendar calendar = getCalendarIfNecessary(type);

        long value = 0;
        if (val instanceof Date) {
            value = ((Date) val).getTime();
        } else if (val instanceof Calendar) {
            value = ((Calendar) val).getTimeInMillis();
        } else if (val instanceof XMLGregorianCalendar) {
            value = ((XMLGregorianCalendar) val).toGregorianCalendar().getTimeInMillis();
        } else if (val instanceof Long) {
            // A Long is taken as milliseconds since the epoch.
            value = (Long) val;
        } else {
            // Converte para String para a continuação da conversão de data
            String s = ConvertUtils.getDefaultInstance().lookup(String.class).convertToString(val);

            // Tento converter o "SQLDATE" de acordo com o tipo passado
            Date d = toSqlDate(type, s);
            if (d != null) {
                return type.cast(d);
            }

            // With no preferred pattern and no locale, true gives no format here, so the global and
            // specific patterns come before the platform's default date style tried below.
            DateFormat format = getDefaultFormat(true);

            if (format != null) {
                d = tryPattern(type, s, format);
            }

            if (d == null) {
                // Não é uma data no padrão. Procuro uma data na lista dos
                // padrões globais.
                d = tryPatterns(type, s, globalPatterns);
            }

            if (d == null) {
                // Não é uma data na lista dos padrões globais. Procuro uma
                // data na lista dos padrões específicos.
                d = tryPatterns(type, s, specificPatterns);
            }

            if (d == null && format == null) {
                format = getDefaultFormat(false);

                if (format != null) {
                    d = tryPattern(type, s, format);
                }
            }

            // Não é uma data válida!
            if (d == null) {
                throw convertionException(val, type);
            }

            // Only Date itself or a supertype such as Object receives the parsed Date as is. SQL
            // and Calendar targets are rebuilt from its milliseconds below.
            if (type.isAssignableFrom(Date.class)) {
                return type.cast(d);
            }
            value = d.getTime();
        }

        // The calendar keeps the locale and time zone chosen in getCalendarIfNecessary; only its
        // instant is set.
        if (calendar != null) {
            calendar.setTimeInMillis(value);
            return type.cast(calendar);
        } else if (Timestamp.class.isAssignableFrom(type)) {
            return type.cast(new Timestamp(value));
        } else if (Time.class.isAssignableFrom(type)) {
            return type.cast(new Time(value));
        } else if (java.sql.Date.class.isAssignableFrom(type)) {
            return type.cast(new java.sql.Date(value));
        } else {
            return type.cast(new Date(value));
        }

    }

    /**
     * Tenta converter a representação String para uma data de acordo com os
     * padrões informados.
     *
     * @param <T> - Tipo da data a ser retornada
     * @param type - Classe do objeto
     * @param string - Representação String da data
     * @param patterns - Padrões a serem testados, em ordem
     * @return Data correspondente
     */
    private <T> Date tryPatterns(Class<T> type, String string, LinkedHashSet<String> patterns) {
        // Usa o primeiro padrão, na ordem informada, que consiga
        // interpretar a string inteira.
        Date d = null;
        // Each pattern gets a new format from getFormat. An empty set returns null.
        for (Iterator<String> iterator = patterns.iterator(); iterator.hasNext();) {
            String pattern = iterator.next();
            DateFormat fmt = getFormat(pattern);
            d = tryPattern(type, string, fmt);
            if (d != null) {
                break;
            }
        }
        return d;
    }

    /**
     * Retorna um calendar adequado ao tipo caso este seja um subtipo de Calendar.
     *
     * @param <T> - Tipo da data a ser retornada
     * @param type - Classe do objeto
     * @return Instancia do calendar ou null caso não seja um subtipo de Calendar
     */
    private <T> Calendar getCalendarIfNecessary(Class<T> type) {
        // Verifico se é um subtipo de Calendar
        Calendar toReturn = null;

        // GregorianCalendar is tested before Calendar because it is a subclass. A plain Calendar
        // target gets whatever calendar Calendar.getInstance picks for the locale.
        if (GregorianCalendar.class.isAssignableFrom(type)) {
            if (getLocale() == null && getTimeZone() == null) {
                toReturn = new GregorianCalendar();
            } else if (getLocale() == null) {
                toReturn = new GregorianCalendar(getTimeZone());
            } else if (getTimeZone() == null) {
                toReturn = new GregorianCalendar(getLocale());
            } else {
                toReturn = new GregorianCalendar(getTimeZone(), getLocale());
            }
        } else if (Calendar.class.isAssignableFrom(type)) {
            if (getLocale() == null && getTimeZone() == null) {
                toReturn = Calendar.getInstance();
            } else if (getLocale() == null) {
                toReturn = Calendar.getInstance(getTimeZone());
            } else if (getTimeZone() == null) {
                toReturn = Calendar.getInstance(getLocale());
            } else {
                toReturn = Calendar.getInstance(getTimeZone(), getLocale());
            }
        }

        return toReturn;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.dalnevan.util.convert.AbstractConverter#getTypes()
     */
    @Override
    @SuppressWarnings("unchecked")
    public Class<?>[] getTypes() {
        return new Class[] { Date.class, java.sql.Date.class, Time.class, Timestamp.class, Calendar.class, GregorianCalendar.class, XMLGregorianCalendar.class };
    }

    /**
     * Tenta aplicar o padrão passado a string. Se não conseguir o parse,
     * retorna null.
     *
     * @param type   Classe do objeto
     * @param s      String a ser convertida
     * @param format Formato da data no padrão String
     * @return Date ou null
     */
    private static Date tryPattern(Class<?> type, String s, DateFormat format) {
        // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over. This changes the format passed in.
        format.setLenient(false);
        ParsePosition p = new ParsePosition(0);
        Date d = format.parse(s, p);

        // Se der erro no parser ou sobrar coisa pra ler...
        if (p.getErrorIndex() >= 0 || p.getIndex() != s.length()) {
            // A partial match counts as a failure: pattern yyyy on "12ab" stops at index 2, not 4,
            // so null is returned. Empty input fails at index 0.
            d = null;
        }
        return d;
    }

    /**
     * Tenta converter a o String para um tipo do SQL.
     *
     * @param type  Tipo da data a ser retornada
     * @param value String a ser convertida
     * @return Date ou null
     */
    private static Date toSqlDate(Class<?> type, String value) {

        Date d = null;
        // Only the exact classes Time, Timestamp and java.sql.Date are tried, in their JDBC escape
        // forms hh:mm:ss, yyyy-[m]m-[d]d hh:mm:ss[.f...] and yyyy-[m]m-[d]d. A mismatch returns
        // null so the pattern search runs.
        if (type.equals(Time.class)) {
            try {
                d = Time.valueOf(value);
            } catch (IllegalArgumentException e) {
                d = null;
            }
        }

        if (type.equals(Timestamp.class) && d == null) {
            try {
                d = Timestamp.valueOf(value);
            } catch (IllegalArgumentException e) {
                d = null;
            }
        }

        if (type.equals(java.sql.Date.class) && d == null) {
            try {
                d = java.sql.Date.valueOf(value);
            } catch (IllegalArgumentException e) {
                d = null;
            }
        }

        return d;
    }

    /**
     * Retorna a representação String de uma data de acordo com o padrão
     * parametrizado.
     *
     * @param d Data
     * @return String correspondente a data
     */
    protected String dateToString(Date d) throws UtilsException {
        // With true, no preferred pattern and no locale give Date.toString output instead of the
        // platform format.
        DateFormat format = getDefaultFormat(true);
        if (format == null) {
            return d.toString();
        } else {
            return format.format(d);
        }
    }

    /**
     * Retorna o formato de data padrão.
     *
     * @param noSystemDefault Indica que o formato padrão do sistema não deve ser usado.
     * @return DateFormat com o padrão se tiver ou null
     */
    protected DateFormat getDefaultFormat(boolean noSystemDefault) {
        DateFormat format = null;
        // The preferred pattern wins over the locale. The locale gives the SHORT date style, which
        // drops the time of day.
        if (preferredPattern != null) {
            format = new SimpleDateFormat(preferredPattern);
        } else if (locale != null) {
            format = DateFormat.getDateInstance(DateFormat.SHORT, locale);
        } else if (!noSystemDefault) {
            format = DateFormat.getDateInstance();
        }

        // The time zone applies to whichever format was chosen.
        if (format != null && timeZone != null) {
            format.setTimeZone(timeZone);
        }
        return format;
    }

    /**
     * Retorna o formato com o padrão específico.
     *
     * @param pattern Padrão para formatação
     * @return DateFormat com o padrão
     */
    protected DateFormat getFormat(String pattern) {
        // A new instance on every call, so the leniency set in tryPattern never carries over to
        // another parse.
        DateFormat format = new SimpleDateFormat(pattern);

        if (timeZone != null) {
            format.setTimeZone(timeZone);
        }
        return format;
    }

    /**
     * Retorna a TimeZone
     * @return the timeZone
     */
    public TimeZone getTimeZone() {
        return timeZone;
    }

    /**
     * Define a TimeZone
     * @param timeZone the timeZone to set
     */
    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * Retorna a Locale
     * @return the locale
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * Define a Locale
     * @param locale the locale to set
     */
    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * get the preferredPattern
     * @return - Retorna o padrão de formatação preferencial
     */
    public String getPreferredPattern() {
        return preferredPattern;
    }

    /**
     * set the preferredPattern
     * @param currentPattern the preferredPattern to set
     */
    public void setPreferredPattern(String currentPattern) {
        this.preferredPattern = currentPattern;
    }

    /**
     * Adiciona um padrão global
     * @param pattern Padrão General
     */
    public static void addGlobalPattern(String pattern) {
        setAddGlobalPattern(pattern);
    }

    /**
     * Adiciona um padrão global
     * @param pattern Padrão para conversão
     */
    private static void setAddGlobalPattern(String pattern) {
        globalPatterns.add(pattern);
    }

    /**
     * Remove um padrão global
     * @param pattern Padrão para conversão
     */
    public static void removeGlobalPattern(String pattern) {
        setRemoveGlobalPattern(pattern);
    }

    /**
     * Remove um padrão global
     * @param pattern Padrão para conversão
     */
    private static void setRemoveGlobalPattern(String pattern) {
        globalPatterns.remove(pattern);
    }

    /**
     * Retorna a lista com os padrões global
     * @return Coleção com os padrões
     */
    protected static LinkedHashSet<String> getGlobalpatterns() {
        return globalPatterns;
    }

    /**
     * Adiciona um padrão específico
     * @param pattern Padrão especifico
     */
    public void addSpecificPattern(String pattern) {
        setAddSpecificPattern(pattern);
    }

    /**
     * Adiciona um padrão específico
     * @param pattern Padrão para conversão
     */
    private void setAddSpecificPattern(String pattern) {
        specificPatterns.add(pattern);
    }

    /**
     * Remove um padrão específico
     * @param pattern Padrão especifico
     */
    public void removeSpecificPattern(String pattern) {
        setRemoveSpecificPattern(pattern);
    }

    /**
     * Remove um padrão específico
     * @param pattern Padrão para conversão
     */
    private void setRemoveSpecificPattern(String pattern) {
        specificPatterns.remove(pattern);
    }

    /**
     * Retorna a lista com os padrões específicos
     * @return Coleção com os padrões
     */
    protected LinkedHashSet<String> getSpecificpatterns() {
        return specificPatterns;
    }

    /**
     * Nome do Módulo
     */
    private static final String __MODULE_NAME = "FMK";

    /**
     * Versão pré-definida para a Licença
     */
    private static final String __LICENCE_VERSION = "2";

    /**
     * Data limite da Licença
     */
    private static long __LICENCE_ENDS = 0L;

    /**
     * Verificação da data limite da Licença
     */
    private static void checkLicence() {
        // Zero or a negative end means no limit; otherwise it is compared with the current epoch
        // milliseconds. Called only from the static block, so it is checked once per class load.
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }

    /**
     * Validação da licença do Módulo
     */
    static {
        // Runs when the class loads. Any exception leaves the class unusable: the first use fails
        // with ExceptionInInitializerError and later uses with NoClassDefFoundError.
        try {
            Cipher instance = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            instance.init(
                    Cipher.DECRYPT_MODE,
                    KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
                            Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray())))
                    );

            // LC2 decrypted with the embedded public key must equal the SHA-256 of LC1's UTF-8
            // bytes, so any change to LC1 fails the check.
            byte[] lc2 = instance.doFinal(LicenceHelper.LC2);
            byte[] lc1 = MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));

            if (!Arrays.equals(lc2, lc1)) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }

            // Fields are split on '|': index 1 is the version, 2 the module list, 4 the end time
            // in milliseconds, blank for none. split drops trailing empty fields, so fewer than
            // five fields, or a non-numeric end, ends as MRE_LICENCE_INVALID.
            String[] lic = LicenceHelper.LC1.split("\\|");
            if (!lic[4].trim().isEmpty()) {
                __LICENCE_ENDS = Long.parseLong(lic[4]);
            }

            if (!__LICENCE_VERSION.equals(lic[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, lic[1]));
            }

            // Both ';' are optional, so this matches whenever FMK appears anywhere in the field.
            if (!lic[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }

            checkLicence();

            LicenceHelper.printLicence(lic);
        } catch (LicenceException e) {
            // Rethrown as is to keep its specific message. Any other exception becomes
            // MRE_LICENCE_INVALID.
            throw e;
        } catch (Exception e) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }
}
