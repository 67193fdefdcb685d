package com.dalnevan.util;

import static org.junit.Assert.assertTrue;

import com.dalnevan.util.classloader.ResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Scanner;

/**
 * What the mrules-utils.xml resources on the class path declare, which ConfigDiscovery registers.
 */
public final class Registrations {

    private Registrations() {
    }

    /**
     * Asserts that one of the mrules-utils.xml resources declares the node with the class.
     *
     * @param node the node, converter or propertyAccessCache
     * @param type the class it names
     * @throws IOException if a resource can't be read
     */
    public static void assertDeclared(String node, Class<?> type) throws IOException {
        final String declaration = "<" + node + " class=\"" + type.getName() + "\"/>";
        boolean declared = false;
        for (URL url : Collections.list(ResourceLoader.getResources("mrules-utils.xml"))) {
            try (InputStream in = url.openStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                declared |= scanner.useDelimiter("\\A").next().contains(declaration);
            }
        }
        assertTrue(declaration, declared);
    }
}
