package com.dalnevan.log;

/**
 * Run in a JVM of its own by LogFactoryTest: gets a logger as a caller does, writes an error
 * through it and prints the bridge that LogFactory picked.
 */
public final class LogProbe {

    private LogProbe() {
    }

    public static void main(String[] args) {
        final Log log = LogFactory.getLog("probe");
        log.error("probe message");
        System.out.println("bridge " + log.getClass().getSimpleName() + " named " + log.getName());
    }
}
