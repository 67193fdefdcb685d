/*
 * Calls the library as a user would: it gets a logger and logs through it, looks up a resource,
 * formats a message code with arguments, and tries a conversion. Each result is printed. A failed
 * conversion is searched along its cause chain for a licence refusal, whose code and message are
 * printed; any other failure is printed as it is.
 */
package example;

import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.classloader.ResourceLoader;
import com.dalnevan.util.convert.ConvertUtils;

/**
 * The README's example: calls the library as a user would and prints what comes back.
 */
public final class Example {

    public static void main(String[] args) {
        final Log log = LogFactory.getLog(Example.class);
        log.info("Example started.");
        System.out.println("Logger: " + log.getName() + " through " + log.getClass().getSimpleName());
        System.out.println("Resource: " + ResourceLoader.getResource("mrules-utils.xml"));
        System.out.println("Message: " + new MessageInfo(Messages.MRU_IMPOSSIBLE_CAST, "abc", Integer.class).getMessage());
        try {
            System.out.println("Conversion: " + ConvertUtils.getDefaultInstance().convert(Integer.class, "42"));
        } catch (Throwable t) {
            // The refusal may be wrapped, so each cause is checked in turn until a
            // LicenceException is found or the chain ends.
            for (Throwable c = t; c != null; c = c.getCause()) {
                if (c instanceof LicenceException) {
                    System.out.println("Conversion refused: " + ((LicenceException) c).getMessageInfo().getMessageCode()
                            + " - " + c.getMessage());
                    // Returning here skips the generic failure line below.
                    return;
                }
            }
            System.out.println("Conversion failed: " + t);
        }
    }
}
