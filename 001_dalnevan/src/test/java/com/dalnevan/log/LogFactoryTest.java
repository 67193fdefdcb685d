/*
 * Checks how LogFactory picks its logging back-end by running LogProbe in a fresh JVM for each
 * case and reading what it printed. probe builds the child's class path from a prefix plus the
 * test class path minus some jars, may add the factory system property, runs the child and returns
 * its output after asserting a zero exit code. assertWritesThrough then checks the bridge class
 * name and the logged message. The cases cover the system property, the detection order as
 * back-end jars are removed, a properties file placed first on the class path, and an unusable
 * factory name.
 */
package com.dalnevan.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The factory is chosen once per JVM, so each case runs LogProbe in a JVM of its own, with
 * a system property, a properties file or a class path that leaves back-ends out.
 */
public class LogFactoryTest {

    /** The test class path, as surefire hands it to this fork. */
    private static final List<String> CLASS_PATH = Arrays.asList(System.getProperty("surefire.test.class.path",
            System.getProperty("java.class.path")).split(File.pathSeparator));

    /**
     * Runs the probe and returns what it wrote, standard output and error together.
     */
    private static String probe(String factory, String prefix, String... leftOut) throws IOException, InterruptedException {
        // The prefix goes first, so a folder holding mrules-log-factory.properties is searched
        // before any jar.
        final StringBuilder classPath = new StringBuilder(prefix);
        for (String entry : CLASS_PATH) {
            boolean kept = true;
            for (String jar : leftOut) {
                // An entry is dropped when its file name starts with any left-out prefix; for
                // example, "tinylog" drops every jar whose name begins with tinylog.
                kept &= !new File(entry).getName().startsWith(jar);
            }
            if (kept) {
                classPath.append(File.pathSeparator).append(entry);
            }
        }
        final List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp", classPath.toString()));
        if (factory != null) {
            command.add("-Dmrules.log.factory=" + factory);
        }
        command.add(LogProbe.class.getName());
        // Error output is merged into standard output so one stream drains the child; reading to
        // end of stream before waitFor keeps the child from blocking on a full pipe.
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            final byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
        }
        // The output is the failure message, so a child that exits non-zero shows what it printed.
        assertEquals(out.toString(), 0, process.waitFor());
        return out.toString();
    }

    private static void assertWritesThrough(String bridge, String output) {
        // LogProbe prints the simple class name of the Log it got and that Log's name, here probe.
        assertTrue(output, output.contains("bridge " + bridge + " named probe"));
        assertTrue(output, output.contains("probe message"));
    }

    @Test
    public void systemPropertyPicksEachBackEnd() throws Exception {
        // Naming each bridge in full through the system property decides the factory without
        // detection.
        for (String bridge : new String[] {"LogOverSlf4j", "LogOverCommonslogging", "LogOverLog4j2", "LogOverLog4j",
            "LogOverTinylog", "DefaultLog"}) {
            assertWritesThrough(bridge, probe("com.dalnevan.log." + bridge, ""));
        }
    }

    @Test
    public void detectionTakesTheFirstBackEndPresent() throws Exception {
        // slf4j is detected by its 1.x binder only, which slf4j 2 has not: commons-logging comes first.
        assertWritesThrough("LogOverCommonslogging", probe(null, ""));
        // Each step removes one more jar, so detection falls to the next back-end: log4j2 once
        // commons-logging is gone, then log4j 1, then tinylog, and DefaultLog when none is left.
        assertWritesThrough("LogOverLog4j2", probe(null, "", "commons-logging"));
        assertWritesThrough("LogOverLog4j", probe(null, "", "commons-logging", "log4j-api"));
        assertWritesThrough("LogOverTinylog", probe(null, "", "commons-logging", "log4j-api", "log4j-1"));
        assertWritesThrough("DefaultLog", probe(null, "", "commons-logging", "log4j-api", "log4j-1", "tinylog"));
    }

    @Test
    public void propertiesFileNamesTheFactory() throws Exception {
        final File folder = Files.createTempDirectory("logfactory").toFile();
        final File properties = new File(folder, "mrules-log-factory.properties");
        try (FileOutputStream out = new FileOutputStream(properties)) {
            out.write("mrules.log.factory=com.dalnevan.log.DefaultLog\n".getBytes("UTF-8"));
        }
        // The temporary folder is first on the class path, so its file names DefaultLog even
        // though commons-logging is present.
        assertWritesThrough("DefaultLog", probe(null, folder.getPath()));

        // Without the key, detection is used and the factory warns of it.
        try (FileOutputStream out = new FileOutputStream(properties)) {
            out.write("other.key=value\n".getBytes("UTF-8"));
        }
        // Every detected back-end jar is also left out, so detection lands on DefaultLog and the
        // warning can be matched.
        final String output = probe(null, folder.getPath(), "commons-logging", "log4j-api", "log4j-1", "tinylog");
        assertWritesThrough("DefaultLog", output);
        assertTrue(output, output.contains("does not contain the 'mrules.log.factory' configuration key"));
        properties.delete();
        folder.delete();
    }

    @Test
    public void unusableFactoryNameFallsBackToDetection() throws Exception {
        // A class that cannot be used leads to a warning naming the property and its value, then
        // to detection; with all back-ends left out, that ends in DefaultLog.
        final String output = probe("no.such.Factory", "", "commons-logging", "log4j-api", "log4j-1", "tinylog");
        assertWritesThrough("DefaultLog", output);
        assertTrue(output, output.contains("System property 'mrules.log.factory' has been found with value 'no.such.Factory'"));
    }
}
