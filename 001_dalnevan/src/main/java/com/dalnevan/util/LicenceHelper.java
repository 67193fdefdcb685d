/*
 * Reads a licence file once, when the class initializes. The first line not starting with '#'
 * becomes LC1, a '|'-separated text; the next such line is Base64-decoded into LC2. A second
 * static block then checks LC2 by decrypting it with an embedded RSA public key and comparing the
 * result with the SHA-256 digest of LC1, and checks the version, module list and end date in LC1.
 * Any failure throws LicenceException out of class initialization. After that, isModuleLicenced
 * and printLicence read fields from LC1.
 */
package com.dalnevan.util;

import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.util.classloader.ResourceLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;

public final class LicenceHelper {
    
    /** LOG */
    private static final Log LOG = LogFactory.getLog(LicenceHelper.class);
    
    /** PRINTED */
    private static final AtomicBoolean PRINTED = new AtomicBoolean(false);
    
    /** LC1 */
    public static final String LC1;
    
    /** LC2 */
    public static final byte[] LC2;
    
    static { // lecture du fichier licence
        // Declared outside the try so the finally block can close it; closing the reader also
        // closes the stream returned by getLicenceFileStream.
        BufferedReader br = null;
        try {
            // recuperation du fichier licence
            InputStream allAgreement = getLicenceFileStream();

            // lecture
            br = new BufferedReader(new InputStreamReader(allAgreement, Charset.defaultCharset().name()));

            String line;
            // Lines whose first character is '#' are skipped. A missing line makes readLine return
            // null, and an empty line makes charAt fail; both exceptions are caught below and
            // reported as an invalid licence. Text after LC2 is never read.
            while ((line = br.readLine()).charAt(0) == '#') {
                // lecture LC1
            }
            LC1 = line;
            // The reader uses the platform default charset, while LC1 is hashed as UTF-8, so the
            // two agree only when the file is plain ASCII or the default charset is UTF-8.
            while ((line = br.readLine()).charAt(0) == '#') {
                // lecture LC2
            }
            LC2 = Base64.decode(line.toCharArray());
        } catch (LicenceException e) {
            throw e;
        } catch (Exception e) {
            // Unlike the validation block, this path does not attach the original exception as the
            // cause.
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
        } finally {
            if (br != null) {
                try {
                    br.close();
                }
                catch (Exception e) {
                    // nothing to do
                }
            }
        }
    }

    /** Module concerné par la licence */
    private static final String __MODULE_NAME = "FMK";
    
    /** Version de la licence */
    private static final String __LICENCE_VERSION = "2";
    
    /** __LICENCE_ENDS */
    private static long __LICENCE_ENDS = 0; 

    static { // validation de la licence    
    	// Static blocks run in textual order, so LC1 and LC2 are already set here, and
    	// __LICENCE_ENDS has been reset to 0 by its initializer just above.
    	try {
    		final Cipher rsa;
    		final KeyFactory keyFactory;
    		
    		
    		rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    		keyFactory = KeyFactory.getInstance("RSA");
    		
    		rsa.init(Cipher.DECRYPT_MODE, keyFactory.generatePublic(new X509EncodedKeySpec(Base64
                    .decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
                            .toCharArray()))));
    		
    		if (!Arrays.equals(rsa.doFinal(LC2), MessageDigest.getInstance("SHA-256")
                    .digest(LC1.getBytes(Charset.forName("UTF-8"))))) {
        		throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
        	}
    		
    		// Uses fields 1, 2 and 4 here, and printLicence also uses fields 0 and 5. Missing
    		// fields cause an array-index failure, which the catch below reports as an invalid
    		// licence.
    		final String [] carac = LC1.split("\\|");
    		if(!carac[4].trim().isEmpty()) {
    			__LICENCE_ENDS = Long.parseLong(carac[4]);
    		}
                    
    		if(!__LICENCE_VERSION.equals(carac[1])) {
    		    throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, carac[1]));
    		}
                    
    		// Passes whenever field 2 contains the module name anywhere, because both semicolons
    		// are optional.
    		if(!carac[2].matches(".*\\;?".concat(__MODULE_NAME).concat("\\;?.*"))) {
    		    throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
    		}
    		
    		checkLicence();

    		printLicence(carac);
    	
    	} catch (LicenceException e) {
    		throw e;
    	} catch (Exception e) {
    		throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
    	}
    }
    
    /**
     * @return le stream sur le fichier license
     * @throws FileNotFoundException en cas d'erreur
     */
    private static InputStream getLicenceFileStream() throws FileNotFoundException {
        
        // The file name comes from a system property, with a fixed default when the property is
        // not set.
        final String fileName = System.getProperty("mrules.licence.file", "mrules.licence");
        if (LOG.isInfoEnabled()) {
            LOG.info("Using licence file: ".concat(String.valueOf(fileName)));
        }
        
        InputStream inputStream = null;
        if (LOG.isDebugEnabled()) {
            LOG.debug("Searching licence file in classpath.");
        }
        
        // Looks on the classpath first; any exception there is ignored and treated as not found.
        try {
            final InputStream tmp = ResourceLoader.getResourceAsStream(fileName);
            
            inputStream = tmp;
        }
        catch (Exception e) {
            // nothing
        }
        
        if (inputStream == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Licence file not found in classpath.");
            }
        }
        else {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Licence file found in classpath.");
            }
        }
        
        if (inputStream == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Searching licence file in file system.");
            }
            
            // Then tries the same name as a file path, relative to the working directory when it
            // is not absolute.
            final File file = new File(fileName);
            if (file.exists() && file.isFile()) {
                inputStream = new FileInputStream(file);
            }
        }
        
        if (inputStream == null) {
            LOG.debug("Licence file found in file system.");
            
            // Reached when neither the classpath nor the file system gave a stream.
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_NONE));
        }
        
        return inputStream;
    }
    
    /** ctor */
    private LicenceHelper() {
        // to prevent instanciation
    }
    
    /**
     * @param moduleName le nom du module à tester
     * @return vrai si le module est licencié
     */
    public static boolean isModuleLicenced(final String moduleName) {
        // Uses the same substring rule as the module check during validation; for example, asking
        // about "FMK" returns true when field 2 is "ABC;FMK".
        final String [] carac = (LC1 == null) ? null : LC1.split("\\|");
        
        if (carac != null && !carac[2].matches(".*\\;?".concat(moduleName).concat("\\;?.*"))) {
            return false;
        }
        
        return true;
    }
    
    /**
     * @param carac the licence
     */
    public static void printLicence(String [] carac)
    {
        // Double-checked on the flag so concurrent callers log at most once; the flag is set
        // before logging, so a failure while logging does not lead to a second attempt.
        if (!PRINTED.get())
        {
            synchronized (PRINTED)
            {
                if (!PRINTED.get())
                {
                    PRINTED.set(true);
                    // When info logging is off, the flag is still set, so nothing is logged later
                    // even if logging is turned on.
                    if (LOG.isInfoEnabled())
                    {
                        String message = "This MRules version is licenced to ".concat(carac[0]);
                        if(!carac[4].trim().isEmpty()) {
                        	// Field 4 is read as epoch milliseconds and shown as a medium-style
                        	// date in the default locale.
                        	Long timestamp = Long.valueOf(carac[4]);
                        	Calendar cal = Calendar.getInstance();
                        	cal.setTimeInMillis(timestamp);
                        	
                        	 message = message.concat(" and is valid until ").concat(DateFormat.getDateInstance(DateFormat.MEDIUM).format(cal.getTime()));
                        }
                        message = message.concat(Character.toString('.'));
                        message = message.concat("\nMRules Licence modules: ").concat(carac[2]).concat(Character.toString('.'));
                        // Field 5 must exist; a period is added only when the trimmed text does
                        // not already end with one.
                        message = message.concat("\nMRules Licence description: ").concat(carac[5]);
                        if (!carac[5].trim().endsWith("."))
                        {
                            message = message.concat(Character.toString('.'));
                        }
                        
                        LOG.info(message);
                    }
                }
            }
        }
    }

    private static void checkLicence() {
        // An end value of 0 or below means no end date; otherwise the current time must not be
        // past it.
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
}
