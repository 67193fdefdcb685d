/*
 * Tests ResourceLoader's lookups of single and multiple resources, classes, the class path, and
 * names matched by pattern inside a package, whether the package sits in folders or in jars. One
 * case builds a jar inside a folder whose name holds a plus sign and reads it through a loader of
 * its own with no parent. The last case swaps the thread's context class loader to show which
 * loader ResourceLoader picks, and restores the previous loader afterwards.
 */
package com.dalnevan.util.classloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Resources and classes found through the right class loader.
 */
public class ResourceLoaderTest {

    /**
     * TemporaryFolder creates a fresh folder before each test and deletes it afterwards.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void findsResourcesAndClasses() throws Exception {
        assertNotNull(ResourceLoader.getResource("mrules-utils.xml"));
        try (InputStream in = ResourceLoader.getResourceAsStream("com/dalnevan/util/MessageCode.properties")) {
            assertNotNull(in);
        }
        // A missing resource gives null rather than an exception.
        assertNull(ResourceLoader.getResourceAsStream("no/such/resource.txt"));
        // All of a name: every jar holds a manifest.
        final Enumeration<URL> manifests = ResourceLoader.getResources("META-INF/MANIFEST.MF");
        // More than one manifest shows that every copy on the class path is returned, not just the
        // first.
        assertTrue(Collections.list(manifests).size() > 1);
        assertSame(ResourceLoaderTest.class, ResourceLoader.loadClass(ResourceLoaderTest.class.getName()));
        // An unknown name throws ClassNotFoundException rather than returning null.
        assertThrows(ClassNotFoundException.class, () -> ResourceLoader.loadClass("no.such.Class", false));
        // The class path is held as URIs, so the build output folder is compared as an absolute
        // file URI.
        assertTrue(ResourceLoader.getClassPath().contains(new File("target/classes").getAbsoluteFile().toURI()));
    }

    @Test
    public void matchesNamesInAPackageOfAFolderOrAJar() throws Exception {
        // The package stands in two folders: the main classes and the test classes.
        assertEquals(new HashSet<String>(Arrays.asList("com/dalnevan/util/MessageCode.properties", "com/dalnevan/util/TestMessages.properties")),
                ResourceLoader.getMatchingResourceNames("com.dalnevan.util", ".*\\.properties"));
        // Inside a jar, only BeanUtils.class matches the anchored pattern; its name is the full
        // path inside the jar and its URL uses the jar protocol.
        final Collection<Resource> inJar = ResourceLoader.getMatchingResources("org.apache.commons.beanutils", "BeanUtils\\.class");
        assertEquals(1, inJar.size());
        final Resource resource = inJar.iterator().next();
        assertEquals("org/apache/commons/beanutils/BeanUtils.class", resource.getFullResourceName());
        assertEquals("jar", resource.getResourceUrl().getProtocol());
    }

    @Test
    public void matchesNamesInAJarWhoseFolderNameHoldsAPlus() throws Exception {
        // The folder name holds a plus sign, which form-style URL decoding turns into a space, yet
        // matching must still reach the jar from its URL.
        final File jar = new File(folder.newFolder("a+b"), "plus.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            // The entries are written without content, with the directory entry plus/ before the
            // file inside it.
            out.putNextEntry(new ZipEntry("plus/"));
            out.putNextEntry(new ZipEntry("plus/found.txt"));
        }
        // A null parent leaves only this jar visible, so the single match comes from it.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, null)) {
            assertEquals(Collections.singleton("plus/found.txt"), ResourceLoader.getMatchingResourceNames("plus", ".*\\.txt", loader));
        }
    }

    @Test
    public void usesTheContextLoaderOnlyBelowTheCallersLoader() throws Exception {
        final Thread thread = Thread.currentThread();
        final ClassLoader previous = thread.getContextClassLoader();
        // child delegates to the test's loader, while unrelated has no parent and so is not below
        // it.
        try (URLClassLoader child = new URLClassLoader(new URL[0], getClass().getClassLoader());
                URLClassLoader unrelated = new URLClassLoader(new URL[0], null)) {
            thread.setContextClassLoader(child);
            // A context loader that is a child of the caller's loader is used.
            assertSame(child, ResourceLoader.getClassLoader());
            thread.setContextClassLoader(unrelated);
            // An unrelated context loader, or none at all, falls back to the loader of the calling
            // class.
            assertSame(getClass().getClassLoader(), ResourceLoader.getClassLoader());
            thread.setContextClassLoader(null);
            assertSame(getClass().getClassLoader(), ResourceLoader.getClassLoader());
        } finally {
            // The original context loader is restored so that later tests on this thread see it.
            thread.setContextClassLoader(previous);
        }
    }
}
