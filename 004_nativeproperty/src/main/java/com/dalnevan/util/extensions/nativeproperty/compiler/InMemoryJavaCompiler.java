package com.dalnevan.util.extensions.nativeproperty.compiler;

import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.classloader.ResourceLoader;
import com.dalnevan.util.extensions.nativeproperty.Messages;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

/**
 * Compiles one generated source in memory with the system Java compiler and defines its class.
 * The source sees the class path of {@link ResourceLoader}, so the core and the accessed classes.
 */
public final class InMemoryJavaCompiler {

    /**
     * Private constructor.
     */
    private InMemoryJavaCompiler() {
    }

    /**
     * Compiles the source and loads the class it declares.
     * @param className The full name of the class declared by the source.
     * @param sourceCode The source code.
     * @param options The compiler options.
     * @return The compiled class.
     * @throws UtilsException with {@link Messages#ADD_NATIVE_COMPILATION_FAILED} when there is no
     *             system compiler, or the source does not compile or load.
     */
    public static Class<?> compile(final String className, final String sourceCode, final Iterable<String> options)
            throws UtilsException {
        try {
            final JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
            if (compiler == null) {
                throw new IllegalStateException("No system Java compiler: a JDK is needed, not a JRE.");
            }
            final StringBuilder classPath = new StringBuilder();
            for (URI uri : ResourceLoader.getClassPath()) {
                classPath.append(new File(uri).getPath()).append(File.pathSeparatorChar);
            }
            final List<String> allOptions = new ArrayList<String>();
            for (String option : options) {
                allOptions.add(option);
            }
            Collections.addAll(allOptions, "-classpath", classPath.toString());

            final ByteArrayOutputStream bytecode = new ByteArrayOutputStream();
            final JavaFileManager fileManager = new ForwardingJavaFileManager<JavaFileManager>(
                    compiler.getStandardFileManager(null, null, null)) {
                @Override
                public JavaFileObject getJavaFileForOutput(final Location location, final String name,
                        final JavaFileObject.Kind kind, final FileObject sibling) {
                    return new SimpleJavaFileObject(URI.create("bytes:///" + name + kind.extension), kind) {
                        @Override
                        public OutputStream openOutputStream() {
                            return bytecode;
                        }
                    };
                }
            };
            final JavaFileObject source = new SimpleJavaFileObject(
                    URI.create("string:///" + className.replace('.', '/') + JavaFileObject.Kind.SOURCE.extension),
                    JavaFileObject.Kind.SOURCE) {
                @Override
                public CharSequence getCharContent(final boolean ignoreEncodingErrors) {
                    return sourceCode;
                }
            };
            final DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
            final StringWriter out = new StringWriter();
            final boolean compiled = compiler.getTask(out, fileManager, diagnostics, allOptions, null,
                    Collections.singletonList(source)).call();
            fileManager.close();
            if (!compiled) {
                throw new IllegalStateException(out + diagnostics.getDiagnostics().toString());
            }
            final byte[] bytes = bytecode.toByteArray();
            return new ClassLoader(ResourceLoader.getClassLoader()) {
                {
                    defineClass(className, bytes, 0, bytes.length);
                }
            }.loadClass(className);
        } catch (final IOException | ClassNotFoundException | RuntimeException e) {
            throw new UtilsException(new MessageInfo(Messages.ADD_NATIVE_COMPILATION_FAILED, className, e.getMessage()), e);
        }
    }
}
