package com.dalnevan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.function.ThrowingRunnable;

/**
 * The licence refusal that a checked job ends in when no licence file is found. Class
 * initialisation happens once per JVM, so the job must be the first to reach a checked class in
 * its test fork.
 */
public final class Refusals {

    private Refusals() {
    }

    /**
     * Runs a job from its entry point and asserts it is refused for want of a licence.
     *
     * @param job the job, called as a caller calls it
     * @return the refusal
     */
    public static LicenceException assertRefused(ThrowingRunnable job) {
        return assertRefused(Messages.MRE_LICENCE_NONE, job);
    }

    /**
     * @param code the refusal's message code
     * @param job the job, called as a caller calls it
     * @return the refusal
     */
    public static LicenceException assertRefused(MessageCode code, ThrowingRunnable job) {
        final Throwable thrown = assertThrows(Throwable.class, job);
        for (Throwable cause = thrown; cause != null; cause = cause.getCause()) {
            if (cause instanceof LicenceException) {
                final LicenceException refusal = (LicenceException) cause;
                assertEquals(code, refusal.getMessageInfo().getMessageCode());
                assertEquals(code.getMessage(), refusal.getMessage());
                return refusal;
            }
        }
        throw new AssertionError("No licence refusal", thrown);
    }
}
