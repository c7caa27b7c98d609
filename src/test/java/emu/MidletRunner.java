/*
 * Gives each annotated test class a URLClassLoader whose path is the resource folder followed by
 * the test class path, loads the test class through it and runs that copy with JUnit. The test,
 * the emulator and the MIDlet are all loaded anew, so each test class sees the resources of its
 * own folder. Only platform, JUnit and Hamcrest classes are shared with the runner.
 */
package emu;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;

/**
 * Runs a test class, the emulator and the MIDlet in a class loader of their own whose class path
 * starts with the MIDlet's resource folder: the MIDlets read the same resource paths with
 * different contents.
 */
public class MidletRunner extends BlockJUnit4ClassRunner {

    /** The MIDlet's resource folder, relative to the project. */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Resources {
        String value();
    }

    private final ClassLoader loader;

    public MidletRunner(Class<?> test) throws InitializationError {
        // A test class without the Resources annotation fails here, since getAnnotation returns
        // null.
        this(test, loader(test.getAnnotation(Resources.class).value()));
    }

    private MidletRunner(Class<?> test, ClassLoader loader) throws InitializationError {
        super(load(test, loader));
        this.loader = loader;
    }

    private static Class<?> load(Class<?> test, ClassLoader loader) throws InitializationError {
        try {
            return Class.forName(test.getName(), true, loader);
        } catch (ClassNotFoundException e) {
            throw new InitializationError(e);
        }
    }

    private static ClassLoader loader(String resources) throws InitializationError {
        ArrayList<URL> urls = new ArrayList<URL>();
        String path = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        try {
            // The folder comes first, so its files win over resources with the same path further
            // along the class path.
            urls.add(new File(resources).toURI().toURL());
            for (StringTokenizer entries = new StringTokenizer(path, File.pathSeparator); entries.hasMoreTokens();) {
                urls.add(new File(entries.nextToken()).toURI().toURL());
            }
        } catch (java.net.MalformedURLException e) {
            throw new InitializationError(e);
        }
        final ClassLoader junit = MidletRunner.class.getClassLoader();
        // The parent is the platform loader, so class path classes are not found through it and
        // are defined again by this loader.
        return new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // JUnit and Hamcrest come from the runner's loader, so the @Test and other
                // annotations on the loaded copy are the very types JUnit looks for.
                if (name.startsWith("org.junit.") || name.startsWith("junit.") || name.startsWith("org.hamcrest.")) {
                    return junit.loadClass(name);
                }
                return super.loadClass(name, resolve);
            }
        };
    }

    public void run(RunNotifier notifier) {
        // Code that finds classes or resources through the thread's context loader then uses this
        // loader too.
        Thread.currentThread().setContextClassLoader(loader);
        super.run(notifier);
    }
}
