package harness;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs a test class loaded, with the game's classes, by MicroEmulator's MIDletClassLoader as the
 * host loads a MIDlet (so "".getClass().getResourceAsStream reads the packed resources). Each test
 * class gets its own loader and so fresh game statics; its tests share them.
 */
public class Midp extends BlockJUnit4ClassRunner {
    private final ClassLoader loader;

    public Midp(Class<?> test) throws Exception {
        // A new loader for each test class is what gives each class fresh game statics.
        this(newLoader(), test.getName());
    }

    private Midp(ClassLoader loader, String test) throws Exception {
        // The test class is loaded through the new loader, so the tests and the game's classes see
        // the same statics, not the parent's copies.
        super(loader.loadClass(test));
        this.loader = loader;
    }

    private static ClassLoader newLoader() throws Exception {
        MIDletClassLoader l = new MIDletClassLoader(Midp.class.getClassLoader()) {
            // The game's packages (its classes and these tests) load here, instrumented; the
            // emulator's and JUnit's classes come from the parent, beside the four the host keeps
            // out of preprocessing (Injected, MIDletThread, MIDletTimer, MIDletTimerTask).
            public boolean classLoadByParent(String name) {
                return !name.startsWith("unnamed.") && !name.startsWith("com.ea.");
            }
        };
        // These paths are relative to the working directory, so tests must run from the project
        // root.
        l.addURL(new File("target/classes").toURI().toURL());
        l.addURL(new File("target/test-classes").toURI().toURL());
        return l;
    }

    @Override
    public void run(RunNotifier notifier) {
        // This field is static and each test class brings its own loader, so it is reset before
        // every run.
        MIDletResourceLoader.classLoader = loader;
        super.run(notifier);
    }

    /** Starts MIDlet class m with the emulator context Headless sets up (memory record store). */
    public static void startMidlet(Class<?> m) throws Exception {
        // The emulator field of Headless is private, and so is Common.startMidlet, so both are
        // reached by reflection.
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        Common c = (Common) f.get(new Headless());
        c.initParams(new ArrayList<Object>(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        Method s = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
        s.setAccessible(true);
        // A null result from startMidlet is taken as a failed start.
        if (s.invoke(c, m, MIDletBridge.getMIDletAccess()) == null)
            throw new AssertionError("the MIDlet did not start");
    }
}
