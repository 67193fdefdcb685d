package com.dalnevan.util;

import com.dalnevan.util.commons.RuntimeUtilsException;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

/**
 * Classe regroupant des fonctionalités sur les chaines de caractères.
 *
 */
public final class StringUtils
{

    /**
     * Indexed directly by char value, so only characters below 64 can have an entity; every
     * XML-special character mapped below falls in that range.
     */
    private static final String[] MAP = new String[64];

    /*
     * XML Entities
     */
    static {
        MAP['"']  = "&quot;";
        MAP['&']  = "&amp;";
        MAP['<']  = "&lt;";
        MAP['>']  = "&gt;";
        MAP['\''] = "&apos;";
        MAP['\n'] = "&#10;";
        MAP['\r'] = "&#13;";
        MAP['\t'] = "&#x9;";
    }

    /**
     * \s covers only ASCII whitespace (space, \t, \n, \x0B, \f, \r), while String.trim() strips
     * every char up to U+0020, so ltrim/rtrim and trim can disagree on other control characters.
     */
    private static final Pattern LTRIM = Pattern.compile("^\\s+");

    private static final Pattern RTRIM = Pattern.compile("\\s+$");

    private StringUtils() {
    }

    /**
     * Recherche l'indice du dernier caractère égal à <code>toFind</code> dans la chaine source à partir de la fin, mais ne lis pas plus loin que l'indice
     * <code>maxIndex</code>.
     *
     * @param source
     *          La chaine dans laquelle rechercher
     * @param toFind
     *          Le caractère recherché
     * @param maxIndex
     *          L'indice qu'il ne faut pas dépasser, peut être supérieur à la longueur de la chaine.
     * @return L'indice ou -1 si non trouvé.
     */
    public static int lastIndexOf(String source, char toFind, int maxIndex) {
        if(source == null) return -1;

        // Scans backwards and stops at maxIndex inclusive, so maxIndex is really a lower bound.
        // For "a.b.c" and '.', maxIndex 2 gives 3 and maxIndex 4 gives -1. A negative maxIndex
        // searches the whole string, and a maxIndex at or past the length always gives -1.
        for(int i = source.length() - 1 ; i >= 0 && i >= maxIndex ; --i) {
            char c = source.charAt(i);
            if(c == toFind) return i;
        }
        return -1;
    }

    /**
     * Effectue le trim d'une chaine. Contrairement à {@link String#trim()} null n'est pas envoyé {@link NullPointerException} mais renvoyé telquel.
     *
     * @param str
     *            La chaine de caractères à traiter.
     * @return La chaine de caractères trimée.
     */
    @SuppressWarnings("javadoc")
    public static String trim(String str) {
        if(str == null) return null;
        return str.trim();
    }

    /**
     * Effectue le l'ignore les espaces et éventuels retour chariots de début d'une chaine. Contrairement à {@link String#trim()} null n'est pas envoyé
     * {@link NullPointerException} mais renvoyé telquel.
     *
     * @param str
     *            La chaine de caractères à traiter.
     * @return La chaine de caractères dont l'intérieur a été préservé.
     */
    @SuppressWarnings("javadoc")
    public static String ltrim(String str) {
        if(str == null) return null;

        return LTRIM.matcher(str).replaceAll("");
    }

    /**
     * Effectue le l'ignore les espaces et éventuels retour chariots de fin d'une chaine. Contrairement à {@link String#trim()} null n'est pas envoyé
     * {@link NullPointerException} mais renvoyé telquel.
     *
     * @param str
     *            La chaine de caractères à traiter.
     * @return La chaine de caractères venant de la droite et dont l'intérieur a été préservé.
     */
    @SuppressWarnings("javadoc")
    public static String rtrim(String str) {
        if(str == null) return null;

        return RTRIM.matcher(str).replaceAll("");
    }

    /**
     * Check is a string is empty
     *
     * @param txt
     *            the string to test
     * @return <code>true</code> if text is null or empty
     */
    @SuppressWarnings("javadoc")
    public static boolean isEmpty(String txt) {
        // Whitespace-only text counts as empty, so "  " is treated like null throughout this
        // class.
        return txt == null || "".equals(txt.trim());
    }

    /**
     * Check is a string is not empty, i if so return null
     *
     * @param txt
     *            the string to test
     * @return txt if text is not null or empty, else null
     */
    @SuppressWarnings("javadoc")
    public static String nullIfEmpty(String txt) {
        if(isEmpty(txt)) return null;
        return txt;
    }

    /**
     * Transform a string into a string if not null
     *
     * @param txt
     *            the string to test
     * @return an empty string if txt is null, txt.toString() else.
     */
    @SuppressWarnings("javadoc")
    public static String emptyIfNull(Object txt) {
        if(txt == null) return ""; //$NON-NLS-1$
        return txt.toString();
    }


    /**
     * Convert a string into a set using a separator
     *
     * @param txt
     *            the string to convert
     * @param sep
     *            the separator
     * @return a set of strings
     */
    public static Set<String> stringToSetBySeparator(String txt, String sep) {
        // sep is a set of delimiter characters, not a literal separator. With sep "," the text "
        // a, b ,,a " gives [a, b]: tokens are trimmed, blank ones dropped, and duplicates keep
        // their first position.
        if(isEmpty(txt)) return new HashSet<>(0);

        StringTokenizer st = new StringTokenizer(txt, sep);
        LinkedHashSet<String> m = new LinkedHashSet<>(st.countTokens());
        addAll(st, m);
        return m;
    }

    /**
     * Convert a string into a list using a separator
     *
     * @param txt
     *            the string to convert
     * @param sep
     *            the separator
     * @return a list of strings
     */
    public static List<String> stringToListBySeparator(String txt, String sep) {
        // Same tokenizing as the set version but keeps duplicates and order, so " a, b ,,a " gives
        // [a, b, a].
        if(nullIfEmpty(txt) == null) return new ArrayList<>(0);

        StringTokenizer st = new StringTokenizer(txt, sep);
        ArrayList<String> m = new ArrayList<>(st.countTokens());
        addAll(st, m);
        return m;
    }


    /**
     * Concatenate texts into a string using separator and prefix/suffix
     *
     * @param texts
     *            the object iterable to be concatenated using their toString method
     * @param startString
     *            a prefix if not null and not empty
     * @param sep
     *            the separator if one or more elements are present
     * @param endString
     *            a suffix if not null and not empty
     * @return the concatenated string
     */
    public static String concat(Iterable<?> texts, String startString, String sep, String endString) {
        // A null element still gets a separator: [a, null, b] with "," gives "a,,b". A
        // whitespace-only prefix or suffix is skipped because isEmpty trims.
        StringBuilder sb = new StringBuilder(500);
        if(!isEmpty(startString)) sb.append(startString);
        boolean first = true;
        if(texts != null) for(Object o : texts) {
            if(!first && sep != null) {
                sb.append(sep);
            }
            first = false;
            if(o != null) sb.append(o);
        }
        if(!isEmpty(endString)) sb.append(endString);
        return sb.toString();
    }

    /**
     * Compute the MD5 for the specified string using default charset
     * @param source The string to compute MD5
     * @return The MD5 value as a string
     */
    public static String getMD5(String source) {
        String msg;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5"); //$NON-NLS-1$
            String charset = Charset.defaultCharset().name();
            byte[] res = md5.digest(source.getBytes(charset));
            // ISO-8859-1 maps each digest byte to one char, so nothing is lost.
            msg = new String(res, "ISO-8859-1");
        } catch(NoSuchAlgorithmException e) {
            throw new RuntimeUtilsException("Java spec ensures MD5 is available !", e); //$NON-NLS-1$
        } catch(UnsupportedEncodingException e) {
            throw new RuntimeUtilsException("Unexpected charset exception.", e); //$NON-NLS-1$
        }
        return msg;
    }

    /**
     * Escape the specified string to be inserted into a XML stream
     * @param input The string to be escaped
     * @return The escaped string
     */
    public static String escapeXml(String input)
    {
        if(input == null) return null;
        if(input.length() == 0) return input;

        // Doubling is only a capacity hint; an escaped character can expand to up to eight chars,
        // and the builder grows as needed.
        StringBuilder sb = new StringBuilder(input.length() << 1); // On double pour eviter de recreer le buffer

        for(int i = 0, max = input.length(); i < max; i++) {
            char c = input.charAt(i);
            if((c >= MAP.length) || (MAP[c] == null)) {
                // Above ASCII, each code point is written as a decimal character reference, e.g.
                // 'é' (233) becomes "&#233;"; a surrogate pair gives one reference. ASCII chars
                // with no entry, including control chars below 64, are copied unchanged.
                if(c > 0x7f) {
                    int cp = input.codePointAt(i);
                    sb.append("&#").append(cp).append(';');
                    i += Character.charCount(cp) - 1;
                } else {
                    sb.append(c);
                }
            } else {
                sb.append(MAP[c]);
            }
        }
        return sb.toString();
    }

    /**
     * Shared by both tokenizing methods, so trimming and the removal of blank tokens stay the same
     * for sets and lists.
     */
    private static void addAll(StringTokenizer st, Collection<String> l) {
        while(st.hasMoreTokens()) {
            String t = st.nextToken();
            if(nullIfEmpty(t) != null) l.add(t.trim());
        }
    }

    /**
     * Unescapes any Java literals found in the <code>String</code>.
     * <p>
     * For example, it will turn a sequence of <code>'\'</code> and <code>'n'</code> into a newline character, unless the <code>'\'</code> is preceded by
     * another <code>'\'</code>.
     * </p>
     *
     * @param str
     *            the <code>String</code> to unescape, may be null
     * @return a new unescaped <code>String</code>, <code>null</code> if null string input
     */
    public static String unescapeJava(String str) {
        if(str == null) return null;
        try {
            StringWriter writer = new StringWriter(str.length());
            unescapeJava(writer, str);
            return writer.toString();
        } catch(IOException ex) {
            // this should never ever happen while writing to a StringWriter
            throw new RuntimeException(ex);
        }
    }

    /**
     * <p>Unescapes any Java literals found in the <code>String</code> to a <code>Writer</code>.</p>
     * <p>For example, it will turn a sequence of <code>'\'</code> and <code>'n'</code> into a newline character, unless the <code>'\'</code> is preceded by another <code>'\'</code>.</p>
     * <p>A <code>null</code> string input has no effect.</p>
     * @param out
     *            the <code>Writer</code> used to output unescaped characters
     * @param str
     *            the <code>String</code> to unescape, may be null
     * @throws IllegalArgumentException
     *             if the Writer is <code>null</code>
     * @throws IOException
     *             if error occurs on underlying Writer
     */
    public static void unescapeJava(Writer out, String str) throws IOException {
        if(out == null) {
            throw new IllegalArgumentException("The Writer must not be null");
        }
        if(str == null) {
            return;
        }
        int sz = str.length();
        StringBuilder unicode = new StringBuilder(4);
        boolean hadSlash = false;
        boolean inUnicode = false;
        for(int i = 0; i < sz; i++) {
            char ch = str.charAt(i);
            if(inUnicode) {
                // if in unicode, then we're reading unicode
                // values in somehow
                unicode.append(ch);
                if(unicode.length() == 4) {
                    // unicode now contains the four hex digits
                    // which represents our unicode character
                    try {
                        int value = Integer.parseInt(unicode.toString(), 16);
                        out.write((char) value);
                        unicode.setLength(0);
                        inUnicode = false;
                        hadSlash = false;
                    } catch(NumberFormatException nfe) {
                        throw new IOException("Unable to parse unicode value: " + unicode); //$NON-NLS-1$
                    }
                }
                continue;
            }
            if(hadSlash) {
                hadSlash = false;
                switch(ch) {
                case '\\':
                    out.write('\\');
                    break;
                case '\'':
                    out.write('\'');
                    break;
                case '\"':
                    out.write('"');
                    break;
                case 'r':
                    out.write('\r');
                    break;
                case 'f':
                    out.write('\f');
                    break;
                case 't':
                    out.write('\t');
                    break;
                case 'n':
                    out.write('\n');
                    break;
                case 'b':
                    out.write('\b');
                    break;
                case 'u': {
                    // uh-oh, we're in unicode country....
                    inUnicode = true;
                    break;
                }
                // Any other escaped char, octal escapes included, is rejected rather than copied.
                default:
                    throw new IOException("Illegal escaping sequence: \\" + ch); //$NON-NLS-1$
                }
                continue;
            } else if(ch == '\\') {
                hadSlash = true;
                continue;
            }
            out.write(ch);
        }
        // A single trailing backslash has nothing to escape and is written unchanged.
        if(hadSlash) {
            out.write('\\');
        }
    }

    /**
     * Check is a character is in a list
     * @param c The character to check
     * @param chars The chars to search for the character
     * @return if c is in chars
     */
    public static boolean isIn(char c, char[] chars)
    {
        // A null chars array throws NullPointerException from the enhanced for loop.
        for(char ec : chars) if(c==ec) return true;
        return false;
    }

    // Start Licence Service

    private static final String __MODULE_NAME = "FMK"; //$NON-NLS-1$
    private static final String __LICENCE_VERSION = "2"; //$NON-NLS-1$
    /**
     * 0 means no expiry date; otherwise it holds epoch milliseconds compared with
     * System.currentTimeMillis().
     */
    private static long __LICENCE_ENDS = 0L;

    static {

        // Runs when the class loads. Any exception here makes class initialization fail, so every
        // later use of StringUtils fails as well.
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding"); //$NON-NLS-1$
            // The Base64 text is an X.509-encoded RSA public key used to decrypt LC2.
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray())))); //$NON-NLS-1$
            // LC2, decrypted with the public key, must match byte for byte the SHA-256 of LC1 in
            // UTF-8, so any change to LC1 makes the check fail.
            if(!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) { //$NON-NLS-1$ //$NON-NLS-2$
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
            // LC1 needs at least five '|'-separated fields. split drops trailing empty fields, so
            // "x|2|FMK|y|" has only four fields and is reported as invalid. A blank fifth field
            // must be whitespace, such as " ".
            String[] infos = LicenceHelper.LC1.split("\\|"); //$NON-NLS-1$
            // Parsed before the version and module checks; a non-numeric value becomes
            // NumberFormatException, which ends up as MRE_LICENCE_INVALID.
            if(!infos[4].trim().isEmpty()) __LICENCE_ENDS = Long.parseLong(infos[4]);

            if(!__LICENCE_VERSION.equals(infos[1])) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, infos[1]));
            // Both semicolons are optional and .* surrounds the name, so this is a substring test:
            // any field 2 containing "FMK" passes.
            if(!infos[2].matches(".*\\;?"+__MODULE_NAME+"\\;?.*")) throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME)); //$NON-NLS-1$ //$NON-NLS-2$

            checkLicence();
            // Reached only after every check has passed.
            LicenceHelper.printLicence(infos);
        } catch(LicenceException e) {
            // Rethrown as is so its specific message is not replaced by the generic
            // invalid-licence one below.
            throw e;
        } catch(Exception e) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    private static void checkLicence() {
        if(__LICENCE_ENDS > 0L && System.currentTimeMillis() > __LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }

    // End Licence Service

}
