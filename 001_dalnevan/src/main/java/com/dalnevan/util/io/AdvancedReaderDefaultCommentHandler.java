/*
 * Strips line comments from the chars an AdvancedReader delivers, leaving quoted text alone. For
 * each char, handleComments checks for the full comment prefix outside quotes. When it finds one,
 * it reads ahead to the next CR or LF, clears the comment from the reader and returns the line end
 * in its place. Quote state and the previous char carry over between calls, so chars must arrive
 * in stream order. Loading the class first runs a licence check, and a bad or expired licence
 * stops class initialisation.
 */
package com.dalnevan.util.io;

import com.dalnevan.util.AdvancedReader;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.StringUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

public class AdvancedReaderDefaultCommentHandler extends AdvancedReader.CommentHandler {
  /**
   * Quote char currently open, or null outside quotes; while it is set, comment prefixes are not
   * looked for.
   */
  private Character openQuote = null;
  private Character prev = null;
  /**
   * Set while the comment body is read, so any call back into handleComments during that read
   * returns chars unchanged.
   */
  private boolean inComment = false;
  private final String commentBegin;

  private static final String __MODULE_NAME = "FMK";
  private static final String __LICENCE_VERSION = "2";
  private static long __LICENCE_ENDS = 0;

  static {
    // The embedded public key must decrypt LC2 to the SHA-256 digest of LC1. LC1's pipe-separated
    // fields then give the expiry in field 4 (blank means none), the version in field 1 and the
    // module list in field 2.
    try {
      byte[] keycoded = Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray());
      Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keycoded);
      KeyFactory keyFact = KeyFactory.getInstance("RSA");
      PublicKey pubKey = keyFact.generatePublic(keySpec);
      cipher.init(Cipher.DECRYPT_MODE, pubKey);
      if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
      }
      String[] licInfo = LicenceHelper.LC1.split("\\|");
      if (!licInfo[4].trim().isEmpty()) {
        __LICENCE_ENDS = Long.parseLong(licInfo[4]);
      }
      if (!__LICENCE_VERSION.equals(licInfo[1])) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, licInfo[1]));
      }
      if (!licInfo[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
        throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
      }
      checkLicence();
      LicenceHelper.printLicence(licInfo);
    } catch (LicenceException ex) {
      // A LicenceException passes through as is; any other failure, such as too few fields or an
      // unparsable expiry, becomes an invalid-licence error.
      throw ex;
    } catch (Exception ex) {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), ex);
    }
  }

  public AdvancedReaderDefaultCommentHandler(AdvancedReader reader, String commentBegin) {
    // The qualified superclass call binds this inner CommentHandler to the given reader; an empty
    // prefix is stored as null, which turns handling off.
    reader.super();
    this.commentBegin = StringUtils.isEmpty(commentBegin) ? null : commentBegin;
  }

  @Override
  public int handleComments(boolean analyze, int c) throws IOException {
    if (commentBegin == null || inComment || isDeactivated()) {
      return c;
    }
    if (analyze) {
      setForceReanalyze(false);
    }
    // Without analysis or a forced reanalysis, or at end of input, the char is only tracked.
    if (!(analyze || isForceReanalyze()) || c < 0) // NOSONAR
    {
      return track(c);
    }
    char cc = (char) c;
    if (openQuote != null) {
      // A quote closes only on the same char when it is not preceded by a backslash, so for "a\"b"
      // the middle quote stays inside.
      if ((prev == null || prev != '\\') && openQuote == cc) {
        openQuote = null;
      }
      return track(c);
    } else if (cc == commentBegin.charAt(0)) {
      boolean ok = true;
      int i, cn = 0;
      // Reads one char ahead per remaining prefix char, stopping at the first mismatch or at end
      // of input.
      for (i = 1; ok && i < commentBegin.length(); i++) {
        cn = internalRead();
        ok = cn >= 0 && (char) cn == commentBegin.charAt(i);
      }
      if (ok) {
        inComment = true;
        int old = getCurrentPosition();
        getReader().readUntil(null, new FixedCharsDetector('\r', '\n'));
        getReader().unread(); // eol
        // Clears the prefix plus every char consumed since old, then returns the pushed-back line
        // end as the result.
        getReader().clearLast(commentBegin.length() + getCurrentPosition() - old);
        inComment = false;
        return track(getReader().read());
      }
      // Only the characters read ahead are unread: i - 1, or i - 2 when the last read met EOF.
      getReader().unread(cn < 0 ? i - 2 : i - 1);
      // With prefix "//" and input "/a", i ends at 2, so 'a' is unread and '/' is returned as
      // plain text; if end of input follows '/', nothing is unread.
      return track(c);
    } else if (cc == '\'' || cc == '"') {
      openQuote = cc;
      return track(c);
    }
    return track(c);
  }

  // Remembers the last char returned, so that escaped quotes can be recognised.
  private int track(int c) {
    prev = c >= 0 ? Character.valueOf((char) c) : null;
    return c;
  }

  private static void checkLicence() {
    // Zero means no expiry; only the static block calls this, so expiry is checked once, at class
    // initialisation.
    if ((__LICENCE_ENDS > 0) && (System.currentTimeMillis() > __LICENCE_ENDS)) {
      throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
    }
  }
}
