package com.dalnevan.util.classloader;

import com.dalnevan.util.StringUtils;
import com.dalnevan.util.property.ConstantProperty;
import com.dalnevan.util.property.PropertySource;
import com.dalnevan.util.property.StrictMethodProperty;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

/**
 * Cette classe fournit un ensemble de méthodes statiques pour récupérer des
 * ressources
 */
public final class ResourceLoader {
    /**
     * Constructeur privé
     */
    private ResourceLoader() {
    }

    /**
     * Retourne le ClassLoader
     *
     * @return le ClassLoader
     */
    public static ClassLoader getClassLoader() {
        return ClassLoaderResolver.getClassLoader(1);
    }

    /**
     * Retourne le classpath de la JVM
     *
     * @return le classpath de la JVM
     * @throws IOException if an I/O error occurs
     */
    public static Collection<URI> getClassPath() throws IOException {
        try {
            return getClassPath(ClassLoaderResolver.getClassLoader(1));
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    /**
     * Retourne le classpath de la JVM
     *
     * @param classLoader Le ClassLoader
     * @return le classpath de la JVM
     * @throws IOException        if an I/O error occurs
     * @throws URISyntaxException
     */
    private static Collection<URI> getClassPath(ClassLoader classLoader) throws IOException, URISyntaxException {
        // construct the classpath out of:
        // 1) java.class.path System property
        // 2) if URLClassLoader, append its URLs
        // 3) if the hierarchy continues with another URLClassLoader, recursively append its URLs
        Set<URI> result = new HashSet<URI>();
        // The given loader's chain is walked first, then the system loader's chain, then the
        // java.class.path entries. The set drops URIs that several of these sources share.
        getClassPath(classLoader, result);
        getClassPath(ClassLoader.getSystemClassLoader(), result);
        // Entries of java.class.path that do not exist on disk are skipped, so a stale path entry
        // adds nothing.
        String[] javaClassPaths = System.getProperty("java.class.path").split(File.pathSeparator);
        for (String classPath : javaClassPaths) {
            File f;
            if ((f = new File(classPath)).exists()) {
                result.add(f.toURI());
            }
        }
        return result;
    }

    /**
     * Retourne le classpath de la JVM
     *
     * @param classLoader Le ClassLoader
     * @param result      collection des resources récupérées
     * @throws URISyntaxException
     */
    private static void getClassPath(ClassLoader classLoader, Set<URI> result) throws URISyntaxException {
        // Walks from the given loader up through its parents and collects the URLs found at each
        // level.
        while (true) {
            if (classLoader instanceof URLClassLoader) {
                for (URL url : ((URLClassLoader) classLoader).getURLs()) {
                    result.add(url.toURI());
                }
            } else {
                // on java 9 the system class loader is not anymore a URL class loader so get the java9 class paths
                if (classLoader.getClass().getName().startsWith("jdk.internal.loader.ClassLoaders$")) {
                    ArrayList<URL> urls = getJdk9Urls(classLoader);
                    // getJdk9Urls returns null on any failure, and then this level adds nothing.
                    if (urls != null) {
                        for (URL url : urls) {
                            result.add(url.toURI());
                        }
                    }
                }
            }

            ClassLoader parent;
            // Stops at the top of the hierarchy. It also stops if a loader reports itself as its
            // own parent, which would otherwise loop forever.
            if ((parent = classLoader.getParent()) == null || parent == classLoader) {
                break;
            }
            classLoader = parent;
        }
    }

    /**
     * To result
     *
     * @param <T> type
     */
    private interface ToResult<T> {
        /**
         * add file to results
         *
         * @param curPath directory
         * @param file    file
         * @param result  results
         * @throws MalformedURLException
         */
        public void addFileToResults(String curPath, File file, Set<T> result) throws MalformedURLException;

        /**
         * add class path resources to results
         *
         * @param classLoader Class loader
         * @param resource    Resource
         * @param result      results
         * @throws IOException if an I/O error occurs
         */
        public void addClassPathResourceToResults(ClassLoader classLoader, String resource, Set<T> result)
                throws IOException;
    }

    /**
     * Accès à l'objet UNSAFE. Permet de récupérer les classPaths dans le package
     * jdk.internal.loader.Loader
     */
    private static final class UnsafeAccess {

        /**
         * UNSAFE
         */
        private static final Object UNSAFE;

        static {
            // Stays null unless the lookup below succeeds, so every user of UNSAFE must expect
            // null.
            Object unsafe = null;
            try {
                Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
                // Looks for the static field whose type is the Unsafe class itself, rather than
                // relying on a field name.
                for (Field field : unsafeClass.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && field.getType().equals(unsafeClass)) {
                        // The field is private, so access must be opened before it can be read.
                        field.setAccessible(true);
                        unsafe = field.get(null);
                        break;
                    }
                }
            } catch (Exception e) {
                // fail silently, this is only a best effort to access the environment;
                // in an unexpected environment, UNSAFE simply stays null
            }
            // Assigned once, after the try, so the final field is set on every path, including the
            // failing one.
            UNSAFE = unsafe;
        }
    }

    /**
     * retourne le 'classPath' de la JVM (version >= 9)
     *
     * @param classLoader le ClassLoader
     * @return le 'classPath' de la JVM
     */
    @SuppressWarnings("unchecked")
    private static ArrayList<URL> getJdk9Urls(ClassLoader classLoader) {
        // Stays null if any step fails, for example when the loader has no 'ucp' field or UNSAFE
        // is null.
        ArrayList<URL> result = null;
        try {
            // the field 'ucp' cannot be accessed directly, so Unsafe is used
            final Field ucpField = classLoader.getClass().getDeclaredField("ucp");
            // use Unsafe to find the field offset
            PropertySource unsafe = new PropertySource(UnsafeAccess.UNSAFE);
            // The module system refuses Field.setAccessible on these JDK internal fields. Reading
            // the field offset and then calling getObject gets the value without that access
            // check.
            Long unsafeOffset = (Long) new StrictMethodProperty("objectFieldOffset", new ConstantProperty<Field>(ucpField, Field.class)).get(unsafe);
            // use Unsafe to retrieve the object
            final Object ucp = new StrictMethodProperty("getObject", new ConstantProperty<ClassLoader>(classLoader, ClassLoader.class), new ConstantProperty<Long>(unsafeOffset, Long.class)).get(unsafe);
            // The object held in 'ucp' is expected to keep its URL list in a field named 'path'.
            // Any other layout throws and ends in the catch.
            final Field pathField = ucp.getClass().getDeclaredField("path");
            // use Unsafe to find the field offset
            Long pathOffset = (Long) new StrictMethodProperty("objectFieldOffset", new ConstantProperty<Field>(pathField, Field.class)).get(unsafe);
            // use Unsafe to retrieve the object
            result = (ArrayList<URL>) new StrictMethodProperty("getObject", new ConstantProperty<Object>(ucp, Object.class), new ConstantProperty<Long>(pathOffset, Long.class)).get(unsafe);
        } catch (Exception e) {
            // fail silently, this is only a best effort to access the environment;
            // in an unexpected environment, null is returned
        }
        return result;
    }

    /**
     * Retourne la Class d'après son nom avec le ClassLoader courant
     *
     * @param className nom de la classe
     * @return elle
     * @throws ClassNotFoundException si la classe n'a pas été trouvée
     */
    public static Class<?> loadClass(String className) throws ClassNotFoundException {
        // Always initializes the class, which runs its static initializers; the two-argument form
        // avoids that.
        return Class.forName(className, true, ClassLoaderResolver.getClassLoader(1));
    }

    /**
     * Retourne la Class d'après son nom avec le ClassLoader courant
     *
     * @param className  nom de la classe
     * @param initialize si true, la classe sera initialisée
     * @return elle
     * @throws ClassNotFoundException si la classe n'a pas été trouvée
     */
    public static Class<?> loadClass(String className, boolean initialize) throws ClassNotFoundException {
        return Class.forName(className, initialize, ClassLoaderResolver.getClassLoader(1));
    }

    /**
     * Recherche la ressource spécifiée et retourne une URL de lecture de cette
     * ressource. Si elle n'est pas trouvée, essaye de la charger avec le
     * ClassLoader système
     *
     * @param resourceName nom de la ressource
     * @return une URL de lecture de cette ressource
     */
    public static URL getResource(final String resourceName) {
        ClassLoader classLoader = ClassLoaderResolver.getClassLoader(1);
        URL result = null;
        // A null loader goes straight to the system class loader.
        if (classLoader != null) {
            result = classLoader.getResource(resourceName);
        }
        // Falls back only on a miss; a hit from the resolved loader is never checked against the
        // system one.
        if (result == null) {
            result = ClassLoader.getSystemResource(resourceName);
        }
        return result;
    }

    /**
     * Recherche la ressource spécifiée et retourne un InputStream de lecture de
     * cette ressource. Si elle n'est pas trouvée, essaye de la charger avec le
     * ClassLoader système
     *
     * @param resourceName nom de la ressource
     * @return un InputStream de lecture de cette ressource
     */
    public static InputStream getResourceAsStream(final String resourceName) {
        ClassLoader classLoader = ClassLoaderResolver.getClassLoader(1);
        InputStream result = null;
        if (classLoader != null) {
            result = classLoader.getResourceAsStream(resourceName);
        }
        if (result == null) {
            result = ClassLoader.getSystemResourceAsStream(resourceName);
        }
        return result;
    }

    /**
     * Recherche les ressources avec un nom spécifié
     *
     * @param resourceName nom des ressources
     * @return l'ensemble des URLs de lecture de ces ressources
     * @throws IOException if an I/O error occurs
     */
    public static Enumeration<URL> getResources(final String resourceName) throws IOException {
        ClassLoader classLoader = ClassLoaderResolver.getClassLoader(1);
        Enumeration<URL> result = null;
        if (classLoader != null) {
            result = classLoader.getResources(resourceName);
        }
        // An empty enumeration also counts as a miss. hasMoreElements consumes no element, so the
        // enumeration returned is intact.
        if (result == null || !result.hasMoreElements()) {
            result = ClassLoader.getSystemResources(resourceName);
        }
        return result;
    }

    /**
     * Recherche les ressources correspondant à l'expression régulière du nom
     * spécifiée dans le package root correspondant à packageName; retourne la
     * liste de Resource (= url + nom complet)
     *
     * @param packageName  nom du package
     * @param resourceName nom des ressources
     * @return la liste de Resource (= url + nom complet)
     * @throws IOException if an I/O error occurs
     */
    public static Collection<Resource> getMatchingResources(String packageName, String resourceName) throws IOException {
        // Not recursive: only resources directly in the package are returned.
        return getMatchingResources(packageName, resourceName, false, ClassLoaderResolver.getClassLoader(1));
    }

    /**
     * Recherche les ressources correspondant à l'expression régulière du nom
     * spécifiée dans le package root correspondant à packageName; retourne la
     * liste des noms complets des ressources
     *
     * @param packageName  nom du package
     * @param resourceName nom des ressources
     * @return la liste des noms complets des ressources
     * @throws IOException if an I/O error occurs
     */
    public static Collection<String> getMatchingResourceNames(String packageName, String resourceName) throws IOException {
        return getMatchingResourceNames(packageName, resourceName, false, ClassLoaderResolver.getClassLoader(1));
    }

    /**
     * Recherche les ressources correspondant à l'expression régulière du nom
     * spécifiée dans le package root correspondant à packageName; retourne la
     * liste de Resource (= url + nom complet)
     *
     * @param packageName           nom du package
     * @param resourceName          nom des ressources
     * @param useSubDirectoryLevels si true, recherche aussi dans les
     *                              sous-répertoires
     * @return la liste de Resource (= url + nom complet)
     * @throws IOException if an I/O error occurs
     */
    public static Collection<Resource> getMatchingResources(String packageName, String resourceName, boolean useSubDirectoryLevels) throws IOException {
        return getMatchingResources(packageName, resourceName, useSubDirectoryLevels, ClassLoaderResolver.getClassLoader(1));
    }

    /**
     * Recherche les ressources correspondant à l'expression régulière du nom
     * spécifiée dans le package root correspondant à packageName; retourne la
     * liste des noms complets des ressources
     *
     * @param packageName           nom du package
     * @param resourceName          nom des ressources
     * @param useSubDirectoryLevels si true, recherche aussi dans les
     *                              sous-répertoires
     * @return la liste des noms complets des ressources
     * @throws IOException if an I/O error occurs
     */
    public static Collection<String> getMatchingResourceNames(String packageName, String resourceName, boolean useSubDirectoryLevels) throws IOException {
        return getMatchingResourceNames(packageName, resourceName, useSubDirectoryLevels, ClassLoaderResolver.getClassLoader(1));
    }

    /**
     * Recherche les ressources correspondant à l'expression régulière du nom
     * spécifiée dans le package correspondant à packageName; retourne la liste
     * de Resource (= url + nom complet)
     *
     * @param packageName  nom du package
     * @param resourceName nom des ressources
     * @param classLoader  le ClassLoader
     * @return la liste de Resource (= url + nom complet)
     * @throws IOException if an I/O error occurs
     */
    public static Collection<Resource> getMatchingResources(String packageName, String resourceName, ClassLoader classLoader) throws IOException {
        return getMatchingResources(packageName, resourceName, false, classLoader);
    }

    /**
     * Recherche les ressources correspondant à l'expression régulière du nom
     * spécifiée dans le package courant; retourne la liste des noms complets
     *
     * @param packageName  nom du package
     * @param resourceName nom des ressources
     * @param classLoader  le ClassLoader
     * @return la liste des noms complets des ressources
     * @throws IOException if an I/O error occurs
     */
    public static Collection<String> getMatchingResourceNames(String packageName, String resourceName, ClassLoader classLoader) throws IOException {
        return getMatchingResourceNames(packageName, resourceName, false, classLoader);
    }

    /**
     * Recherche les ressources correspondant à l'expression régulière du nom
     * spécifiée dans le package correspondant à packageName; retourne la liste
     * de Resource (= url + nom complet)
     *
     * @param packageName           nom du package
     * @param resourceName          nom des ressources
     * @param useSubDirectoryLevels si true, recherche aussi dans les
     *                              sous-répertoires
     * @param classLoader           le ClassLoader
     * @return la liste de Resource (= url + nom complet)
     * @throws IOException if an I/O error occurs
     */
    public static Collection<Resource> getMatchingResources(String packageName, String resourceName, boolean useSubDirectoryLevels, ClassLoader classLoader) throws IOException {
        Set<Resource> result = new HashSet<Resource>();
        // Each matching name becomes one Resource per URL found for it, so a name present in
        // several roots yields several entries.
        return getMatchingResources(packageName, resourceName, useSubDirectoryLevels, classLoader, result, TO_RESOURCES);
    }

    /**
     * Recherche les ressources correspondant à l'expression régulière du nom
     * spécifiée dans le package correspondant à packageName; retourne la liste
     * des noms complets des ressources
     *
     * @param packageName           nom du package
     * @param resourceName          nom des ressources
     * @param useSubDirectoryLevels si true, recherche aussi dans les
     *                              sous-répertoires
     * @param classLoader           le ClassLoader
     * @return la liste des noms complets des ressources
     * @throws IOException if an I/O error occurs
     */
    public static Collection<String> getMatchingResourceNames(String packageName, String resourceName, boolean useSubDirectoryLevels, ClassLoader classLoader) throws IOException {
        Set<String> result = new HashSet<String>();
        // Only names are kept, so a name present in several roots appears once.
        return getMatchingResources(packageName, resourceName, useSubDirectoryLevels, classLoader, result, TO_STRINGS);
    }

    /**
     * Permet de transformer une ressource  String en String
     */
    private static final ToResult<String> TO_STRINGS = new ToResult<String>() {
        @Override
        public final void addFileToResults(String curPath, File file, Set<String> result) {
            // The name is the package path plus the file name: 'com/foo/' and 'a.txt' give
            // 'com/foo/a.txt'.
            result.add(concatPathes(curPath, file.getName()));
        }

        @Override
        public final void addClassPathResourceToResults(ClassLoader classLoader, String resourceName, Set<String> result) {
            // The entry name is stored as is; the class loader is not consulted.
            result.add(resourceName);
        }
    };

    /**
     * Permet de transformer une ressource  String en Resource
     */
    private static final ToResult<Resource> TO_RESOURCES = new ToResult<Resource>() {
        @Override
        public final void addFileToResults(String curPath, File file, Set<Resource> result) throws MalformedURLException {
            result.add(new Resource(concatPathes(curPath, file.getName()), file.toURI().toURL()));
        }

        @Override
        public final void addClassPathResourceToResults(ClassLoader classLoader, String resourceName, Set<Resource> result) throws IOException {
            // on which classloader we will do a request ?
            Enumeration<URL> resources = null;
            // The name is looked up again to get its URLs. A null loader, or a miss, falls back to
            // the system class loader. If that also finds nothing, no Resource is added.
            if (classLoader != null) {
                resources = classLoader.getResources(resourceName);
            }
            if (resources == null || !resources.hasMoreElements()) {
                resources = ClassLoader.getSystemResources(resourceName);
            }
            while (resources.hasMoreElements()) {
                final URL resourceUrl = resources.nextElement();
                result.add(new Resource(resourceName, resourceUrl));
            }
        }
    };

    /**
     * Recherche les ressources correspondant à l'expression régulière du nom
     * spécifiée dans le package correspondant à packageName; retourne la liste
     * des noms complets des ressources
     *
     * @param packageName           nom du package
     * @param resourceName          nom des ressources
     * @param useSubDirectoryLevels si true, recherche aussi dans les
     *                              sous-répertoires
     * @param classLoader           le ClassLoader
     * @param result                la liste des noms complets des ressources
     * @param toResult              toResult
     * @return la liste des noms complets des ressources
     * @throws IOException if an I/O error occurs
     */
    private static <T> Collection<T> getMatchingResources(String packageName, String resourceName, boolean useSubDirectoryLevels, ClassLoader classLoader, Set<T> result, ToResult<T> toResult) throws IOException {

        // A null package means the classpath root. Dots become slashes and a trailing slash is
        // ensured: 'com.foo' gives 'com/foo/', while '' and '/' both give ''.
        packageName = packageName != null ? packageName : "";
        String pathToUse = packageName.replace('.', '/');
        if (!"".equals(pathToUse) && !pathToUse.endsWith("/")) {
            pathToUse += Character.toString('/');
        }
        if ("/".equals(pathToUse)) {
            pathToUse = "";
        }
        // A null pattern accepts every file. Otherwise the whole file name must match, because
        // matches() is used, not find().
        Pattern fnp = resourceName == null ? null : Pattern.compile(resourceName);

        // Get the root URLs for the package
        Enumeration<URL> dirs = getRootPathes(classLoader, pathToUse);

        // Roots whose protocol is neither file nor jar are ignored.
        if (dirs != null && dirs.hasMoreElements()) {
            URL resource;
            // Loop through all the found directories and discover the
            // resources
            while (dirs.hasMoreElements()) {
                try {
                    resource = dirs.nextElement();
                    if ("file".equals(resource.getProtocol())) {
                        // A file URL that does not convert to a URI ends the whole search with an
                        // IOException.
                        handleFileProtocol(fnp, pathToUse, new File(resource.toURI()), useSubDirectoryLevels, result, toResult);
                    } else if ("jar".equals(resource.getProtocol())) {
                        handleJarProtocol(useSubDirectoryLevels, classLoader, pathToUse, fnp, resource, result, toResult);
                    }
                } catch (URISyntaxException ex) {
                    throw new IOException(ex);
                }
            }
        }
        return result;
    }

    /**
     * retourme l'énumétation des chemin des ressources
     *
     * @param classLoader Le ClassLoader
     * @param pathToUse   Le path du chemin
     * @return l'énumétation des chemin des ressources
     * @throws IOException             if an I/O error occurs
     * @throws MalformedURLException
     */
    private static Enumeration<URL> getRootPathes(ClassLoader classLoader, String pathToUse) throws IOException, MalformedURLException {
        Enumeration<URL> dirs = null;
        // on which classloader we will do a request ?
        if (classLoader != null) {
            dirs = classLoader.getResources(pathToUse);
        }
        // An empty answer from the given loader falls back to the system loader.
        if (dirs == null || !dirs.hasMoreElements()) {
            dirs = ClassLoader.getSystemResources(pathToUse);
        }

        // For the root path, getResources("") does not reliably report archive roots, so every
        // classpath entry is added explicitly.
        if (pathToUse.isEmpty()) {
            try {
                Collection<URI> classPath = ResourceLoader.getClassPath(classLoader);
                List<URL> urls = new ArrayList<URL>(classPath.size());
                for (URI uri : classPath) {
                    URL url = uri.toURL();
                    if ("file".equals(url.getProtocol())) {
                        File f;
                        // Classpath entries missing on disk are dropped.
                        if ((f = new File(uri)).exists()) {
                            if (f.isDirectory()) {
                                urls.add(uri.toURL());
                            } else {
                                // A plain archive becomes a jar URL on its root, so
                                // handleJarProtocol scans it: file:/lib/a.jar gives
                                // jar:file:/lib/a.jar!/.
                                urls.add(new URL("jar:" + uri.toString() + "!/"));
                            }
                        }
                    } else if ("jar".equals(url.getProtocol())) {
                        urls.add(url);
                    }
                }
                // The loader's own roots are appended after the classpath entries. A root listed
                // by both is scanned twice, but the result set keeps one copy.
                if (dirs != null && dirs.hasMoreElements()) {
                    while (dirs.hasMoreElements()) {
                        urls.add(dirs.nextElement());
                    }
                }
                dirs = Collections.enumeration(urls);
            } catch (URISyntaxException ex) {
                throw new IOException(ex);
            }
        }
        return dirs;
    }

    /**
     * lance la recherche des ressources pour un 'file protocol'
     *
     * @param pattern               pattern
     * @param curPackageName        le path du chemin
     * @param rootDir               répertoire root
     * @param useSubDirectoryLevels si true, recherche aussi dans les
     *                              sous-répertoires
     * @param result                la liste des noms complets des ressources
     * @param toResult              toResult
     * @throws MalformedURLException
     * @throws URISyntaxException
     */
    private static <T> void handleFileProtocol(Pattern pattern, String curPackageName, File rootDir, boolean useSubDirectoryLevels, Set<T> result, ToResult<T> toResult) throws URISyntaxException, MalformedURLException {
        // listFiles returns null when rootDir is not a directory or cannot be read, and then
        // nothing is added.
        File[] files = rootDir.listFiles();
        if (files != null) {
            // Add files that match the pattern
            List<File> dirsToGoInside = useSubDirectoryLevels ? new ArrayList<File>() : null;
            for (File file : files) {
                if (file.isFile()) {
                    if (pattern == null || pattern.matcher(file.getName()).matches()) {
                        toResult.addFileToResults(curPackageName, file, result);
                    }
                } else {
                    if (dirsToGoInside != null) {
                        dirsToGoInside.add(file);
                    }
                }
            }
            if (dirsToGoInside != null && !dirsToGoInside.isEmpty()) {
                // Lance une recherche dans les sous-dossiers
                for (File file : dirsToGoInside) {
                    String newPckName = file.getName();
                    // At the root the child name is used bare, so no leading slash appears: '' and
                    // 'bar' give 'bar', while 'com/foo' and 'bar' give 'com/foo/bar'.
                    if (!StringUtils.isEmpty(curPackageName)) {
                        newPckName = concatPathes(curPackageName, newPckName);
                    }
                    handleFileProtocol(pattern, newPckName, file, useSubDirectoryLevels, result, toResult);
                }
            }
        }
    }

    /**
     * concatène un path et un chemin
     *
     * @param path    le path
     * @param subPath le chemin
     * @return path + '/' + subPath
     */
    private static String concatPathes(String path, String subPath) {
        // Adds a slash only when needed: 'a' and 'b' give 'a/b', 'a/' and 'b' give 'a/b', and ''
        // and 'b' give 'b'.
        if (path.isEmpty() || path.charAt(path.length() - 1) == '/') {
            return path + subPath;
        }
        return path + '/' + subPath;
    }

    /**
     * lance la recherche des ressources pour un 'jar protocol'
     *
     * @param useSubDirectoryLevels si true, recherche aussi dans les
     *                              sous-répertoires
     * @param classLoader           le classLoader
     * @param packageName           le path du chemin
     * @param pattern               le pattern de comparaison
     * @param resource              la resource trouvée
     * @param result                la liste des noms complets des ressources
     * @param toResult              toResult
     * @throws IOException      if an I/O error occurs
     */
    private static <T> void handleJarProtocol(boolean useSubDirectoryLevels, ClassLoader classLoader, String packageName, Pattern pattern, URL resource, Set<T> result, ToResult<T> toResult) throws IOException {
        // All matching entry names are collected first, then toResult turns each one into a
        // result, using the loader.
        Set<String> jarFileNames = getAllJarResourceNames(packageName, pattern, useSubDirectoryLevels, resource);
        toresources(classLoader, jarFileNames, result, toResult);
    }

    /**
     * retourne la liste des noms des ressources contenues dans un jar
     *
     * @param pathToUse             le path du chemin
     * @param regex                 le pattern de comparaison
     * @param searchSubDirectories  si true, recherche aussi dans les sous-répertoires
     * @param jarPath               le chemin du jar
     * @return la liste des noms des ressources contenues dans un jar
     * @throws IOException      if an I/O error occurs
     */
    public static Set<String> getAllJarResourceNames(String pathToUse, String regex, boolean searchSubDirectories, String jarPath) throws IOException {
        return getAllJarResourceNames(pathToUse, regex == null ? null : Pattern.compile(regex), searchSubDirectories, jarPath);
    }

    /**
     * retourne la liste des noms des ressources contenues dans un jar
     *
     * @param pathToUse             le path du chemin
     * @param pattern               le pattern de comparaison
     * @param searchSubDirectories  si true, recherche aussi dans les sous-répertoires
     * @param jarPath               le chemin du jar
     * @return la liste des noms des ressources contenues dans un jar
     * @throws IOException      if an I/O error occurs
     */
    public static Set<String> getAllJarResourceNames(String pathToUse, Pattern pattern, boolean searchSubDirectories, String jarPath) throws IOException {
        return getAllJarResourceNames(pathToUse, pattern, searchSubDirectories, new String[]{jarPath});
    }

    /**
     * retourne la liste des ressources contenues dans un jar
     *
     * @param pathToUse             le path du chemin
     * @param regex                 le pattern de comparaison
     * @param searchSubDirectories  si true, recherche aussi dans les sous-répertoires
     * @param jarPath               le chemin du jar
     * @return la liste des ressources contenues dans un jar
     * @throws IOException      if an I/O error occurs
     */
    public static Set<Resource> getAllJarResources(String pathToUse, String regex, boolean searchSubDirectories, String jarPath) throws IOException {
        return getAllJarResources(pathToUse, regex == null ? null : Pattern.compile(regex), searchSubDirectories, jarPath);
    }

    /**
     * retourne la liste des ressources contenues dans un jar
     *
     * @param pathToUse             le path du chemin
     * @param pattern               le pattern de comparaison
     * @param searchSubDirectories  si true, recherche aussi dans les sous-répertoires
     * @param jarPath               le chemin du jar
     * @return la liste des ressources contenues dans un jar
     * @throws IOException      if an I/O error occurs
     */
    public static Set<Resource> getAllJarResources(String pathToUse, Pattern pattern, boolean searchSubDirectories, String jarPath) throws IOException {
        Set<String> names = getAllJarResourceNames(pathToUse, pattern, searchSubDirectories, jarPath);
        Set<Resource> result = new HashSet<Resource>();
        // With a null loader, TO_RESOURCES resolves each name through the system class loader
        // only, so a name it cannot see yields no Resource.
        toresources(null, names, result, TO_RESOURCES);
        return result;
    }

    /**
     * retourne la liste des noms des ressources contenues dans un jar
     *
     * @param pathToUse             le path du chemin
     * @param regex                 le pattern de comparaison
     * @param searchSubDirectories  si true, recherche aussi dans les sous-répertoires
     * @param jarUrl                l'URL du jar
     * @return la liste des noms des ressources contenues dans un jar
     * @throws IOException      if an I/O error occurs
     */
    public static Set<String> getAllJarResourceNames(String pathToUse, String regex, boolean searchSubDirectories, URL jarUrl) throws IOException {
        return getAllJarResourceNames(pathToUse, regex == null ? null : Pattern.compile(regex), searchSubDirectories, jarUrl);
    }

    /**
     * retourne la liste des noms des ressources contenues dans un jar
     *
     * @param pathToUse             le path du chemin
     * @param pattern               le pattern de comparaison
     * @param searchSubDirectories  si true, recherche aussi dans les sous-répertoires
     * @param jarUrl                l'URL du jar
     * @return la liste des noms des ressources contenues dans un jar
     * @throws IOException      if an I/O error occurs
     */
    public static Set<String> getAllJarResourceNames(String pathToUse, Pattern pattern, boolean searchSubDirectories, URL jarUrl) throws IOException {
        // Drops the 'file:' scheme and splits on '!'. For 'jar:file:/a/b.jar!/com/foo/' the path
        // is 'file:/a/b.jar!/com/foo/', which gives '/a/b.jar' and '/com/foo/'. A URL nested one
        // level deeper gives three parts.
        String path = jarUrl.getPath().substring(5);
        String[] split = path.split("!");
        return getAllJarResourceNames(pathToUse, pattern, searchSubDirectories, split);
    }

    /**
     * retourne la liste des ressources contenues dans un jar
     *
     * @param pathToUse             le path du chemin
     * @param regex                 le pattern de comparaison
     * @param searchSubDirectories  si true, recherche aussi dans les sous-répertoires
     * @param jarUrl                l'URL du jar
     * @return la liste des ressources contenues dans un jar
     * @throws IOException      if an I/O error occurs
     */
    public static Set<Resource> getAllJarResources(String pathToUse, String regex, boolean searchSubDirectories, URL jarUrl) throws IOException {
        return getAllJarResources(pathToUse, regex == null ? null : Pattern.compile(regex), searchSubDirectories, jarUrl);
    }

    /**
     * retourne la liste des ressources contenues dans un jar
     *
     * @param pathToUse             le path du chemin
     * @param pattern               le pattern de comparaison
     * @param searchSubDirectories  si true, recherche aussi dans les sous-répertoires
     * @param jarUrl                l'URL du jar
     * @return la liste des ressources contenues dans un jar
     * @throws IOException      if an I/O error occurs
     */
    public static Set<Resource> getAllJarResources(String pathToUse, Pattern pattern, boolean searchSubDirectories, URL jarUrl) throws IOException {
        Set<String> names = getAllJarResourceNames(pathToUse, pattern, searchSubDirectories, jarUrl);
        Set<Resource> result = new HashSet<Resource>();
        toresources(null, names, result, TO_RESOURCES);
        return result;
    }

    /**
     * retourne le nom des ressources jrt
     *
     * @param regex                 le pattern de comparaison
     * @param searchSubDirectories  si true, recherche aussi dans les sous-répertoires
     * @param firstJrtElement       premier élément du chemin jrt
     * @param moreJrtElements       éléments suivants du chemin jrt
     * @return le nom des ressources jrt
     * @throws IOException      if an I/O error occurs
     */
    public static Collection<String> getAllJrtResourceNames(String regex, final boolean searchSubDirectories, String firstJrtElement, String... moreJrtElements) throws IOException {
        // Unlike the jar and file searches, the pattern is matched against the path relative to
        // the start directory, with subdirectories included.
        final Pattern pattern = regex == null ? null : Pattern.compile(regex);
        Path path = FileSystems.getFileSystem(URI.create("jrt:/")).getPath(firstJrtElement, moreJrtElements);
        // Rebuilds the start path as a string that is cut from each visited path. Elements 'a' and
        // 'b' give 'a/b/', so four characters are removed.
        String pathPrefix = firstJrtElement + '/';
        for (int i = 0; moreJrtElements != null && i < moreJrtElements.length; i++) {
            pathPrefix = pathPrefix + moreJrtElements[i] + '/';
        }
        final String prefix = pathPrefix;
        final Set<String> result = new HashSet<String>();
        Files.walkFileTree(path, new FileVisitor<Path>() {
            int level = 0;

            @Override
            public final FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                level++;
                // The start directory is level 1. Deeper directories are skipped unless
                // subdirectories are requested.
                if (!searchSubDirectories && level != 1) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public final FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                String fn = file.toString().substring(prefix.length());
                if (pattern == null || pattern.matcher(fn).matches()) {
                    result.add(fn);
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public final FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                // An unreadable entry is skipped instead of aborting the walk.
                return FileVisitResult.CONTINUE;
            }

            @Override
            public final FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                level--;
                return FileVisitResult.CONTINUE;
            }
        });
        return result;
    }

    /**
     * set les ressources
     * @param classLoader le classLoader
     * @param fileNames le nom du fichier
     * @param result la liste des noms complets des ressources
     * @param toResult toResult
     * @throws IOException if an I/O error occurs
     */
    private static <T> void toresources(ClassLoader classLoader, Set<String> fileNames, Set<T> result, ToResult<T> toResult) throws IOException {
        if (!fileNames.isEmpty()) {
            for (String fileName : fileNames) {
                toResult.addClassPathResourceToResults(classLoader, fileName, result);
            }
        }
    }

    /**
     * retourne la liste des noms des ressources contenues dans un jar
     *
     * @param packageName             le nom du package
     * @param fileNamePattern         le pattern de comparaison
     * @param useSubDirectoryLevels   si true, recherche aussi dans les sous-répertoires
     * @param jarPathes               les chemins du jar
     * @return la liste des noms des ressources contenues dans un jar
     * @throws IOException      if an I/O error occurs
     */
    private static HashSet<String> getAllJarResourceNames(String packageName, Pattern fileNamePattern, boolean useSubDirectoryLevels, String... jarPathes) throws IOException {
        String pathPrefix = packageName;

        // Do a list on the jar resource and process only the file names
        // resolves any folder inside.
        String file = jarPathes[0];
        String name = null;
        HashSet<String> jarFileNames = new HashSet<String>();
        JarFile jarFile = null;
        try {
            // Decode the path; a '+' is kept, since only percent escapes are encoded in a path
            jarFile = new JarFile(URLDecoder.decode(file.replace("+", "%2B"), "UTF-8"));
            Enumeration<JarEntry> entries = null;
            // With two parts or fewer, the outer archive's own entries are scanned. More than
            // three parts returns an empty set.
            if (jarPathes.length <= 2) {
                // Loop through the jar entries and add them to the list
                entries = jarFile.entries();
            } else if (jarPathes.length == 3) {
                // the second part is either a nested jar or a directory inside the outer archive
                JarInputStream jarInputStream = null;
                try {
                    // Entry names in an archive carry no leading slash, so one is removed before
                    // the lookup.
                    if (jarPathes[1].startsWith("/")){
                        jarPathes[1] = jarPathes[1].substring(1);
                    }
                    if ("".equals(jarPathes[1])){
                        jarPathes[1] = "/";
                    }
                    // if jarPathes[1] is not a jar then the path is inside the third part
                    if (!jarPathes[1].endsWith(".jar")) {
                        entries = jarFile.entries();
                        if (jarPathes[1].endsWith("/")){
                            jarPathes[1] = jarPathes[1].substring(0, jarPathes[1].length()-1);
                        }
                        if (pathPrefix.startsWith("/")){
                            pathPrefix = pathPrefix.substring(1);
                        }
                        // Returned names keep this directory prefix, since whole entry names are
                        // stored.
                        pathPrefix = jarPathes[1] + '/' + pathPrefix;
                    } else {
                        final ZipEntry jarEntry = jarFile.getEntry(jarPathes[1]);
                        jarInputStream = new JarInputStream(jarFile.getInputStream(jarEntry));
                        JarEntry nextEntry = null;
                        ArrayList<JarEntry> jarEntries = new ArrayList<JarEntry>();
                        // The nested archive's entries are copied into a list because the finally
                        // below closes the stream before the entries are filtered.
                        while ((nextEntry = jarInputStream.getNextJarEntry()) != null) {
                            jarEntries.add(nextEntry);
                        }
                        entries = Collections.enumeration(jarEntries);
                    }
                } finally {
                    if (jarInputStream != null) {
                        jarInputStream.close();
                    }
                }
            } else {
                // unsupported case
                return jarFileNames;
            }

            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();

                name = entry.getName();

                // Filter according to the path
                if (!entry.isDirectory() && name.startsWith(pathPrefix)) {
                    // Example with the prefix 'com/foo/' (length 8): 'com/foo/a.txt' has its last
                    // slash at 7 and is kept. 'com/foo/bar/a.txt' has it at 11 and is skipped
                    // unless subdirectories are requested.
                    int lastSlash = name.lastIndexOf('/');

                    if (lastSlash > pathPrefix.length() && !useSubDirectoryLevels) {
                        continue;
                    }
                    // only the file name is matched against the pattern
                    String fn = name.substring(lastSlash + 1);
                    if (fileNamePattern != null && !fileNamePattern.matcher(fn).matches()) {
                        continue;
                    }
                    jarFileNames.add(name);
                }
            }
        } finally {
            // The archive is closed on every path, including the early return for URLs of more
            // than three parts.
            if (jarFile != null) {
                jarFile.close();
            }
        }
        return jarFileNames;
    }
}
