/*
 * Runs a game test inside a headless MicroEmulator. run starts the MIDlet through start, invokes
 * the named test method by reflection through the MIDlet's class loader, stops the MIDlet, and
 * repeats for whatever method restart stored in next. One record store manager is made per run, so
 * saved records carry over between the chained starts. Meanwhile requests and destroyed record
 * what the MIDlet asked of the phone. The key helpers reach the running MIDlet through
 * MIDletBridge, so they act only while a MIDlet is running.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * MicroEmulator without a window (as org.microemu.app.Headless sets it up), holding the game's MIDlet
 * for a test. Loaded once, by the test's own class loader, and shared with the copies of the test
 * classes that the MIDlet's class loader makes.
 */
public final class Emulator {

    /** the URLs that the MIDlet asked the phone to open */
    public static final Vector requests = new Vector();
    /** set when the MIDlet called notifyDestroyed */
    public static volatile boolean destroyed;

    /**
     * Created once per run and handed to every start, so the chained MIDlets share their saved
     * records.
     */
    private static MemoryRecordStoreManager records;
    /**
     * The method that restart asked for; run clears it before each start and reads it after the
     * method returns, so null ends the chain.
     */
    private static String next;
    /**
     * The MIDlet of the current start, cleared by stop; stop does nothing while it is null.
     */
    private static MIDlet midlet;

    /** Runs a test method in a freshly started MIDlet, and then the methods that it hands on to with restart(). */
    static void run(String testClass, String method, String[] jad) throws Throwable {
        records = new MemoryRecordStoreManager();
        requests.removeAllElements();
        try {
            while (method != null) {
                next = null;
                ClassLoader loader = start(jad);
                // Loading the test class through the MIDlet's own loader makes the test use the
                // same game classes and statics as the running MIDlet.
                Class test = loader.loadClass(testClass);
                try {
                    test.getMethod(method, new Class[0]).invoke(test.newInstance(), new Object[0]);
                } catch (InvocationTargetException e) {
                    // Unwraps the test's own failure so that JUnit reports the assertion rather
                    // than the reflection wrapper.
                    throw e.getCause();
                }
                stop();
                method = next;
            }
        } finally {
            // Also stops the MIDlet when a test fails; after a normal end midlet is already null,
            // so this second call does nothing.
            stop();
        }
    }

    /** Ends the test method's MIDlet when it returns and starts it again, keeping its records, to run the given method. */
    public static void restart(String method) {
        next = method;
    }

    private static ClassLoader start(String[] jad) throws Exception {
        destroyed = false;
        File file = new File("target/program.jad");
        // Extra JAD lines go first, and a built line is kept only if its key, up to and including
        // the colon, appears nowhere in the extra text; an extra "MIDlet-Name: X" thus replaces
        // the built one. A built line without a colon gives an empty key, which is always found,
        // so it is dropped.
        if (jad.length > 0) {
            StringBuffer text = new StringBuffer();
            for (int i = 0; i < jad.length; i++) {
                text.append(jad[i]).append('\n');
            }
            BufferedReader built = new BufferedReader(new FileReader(file));
            for (String line; (line = built.readLine()) != null; ) {
                if (text.indexOf(line.substring(0, line.indexOf(':') + 1)) < 0) {
                    text.append(line).append('\n');
                }
            }
            built.close();
            // The merged text goes to a temporary file that is removed when the JVM exits.
            file = File.createTempFile("program", ".jad");
            file.deleteOnExit();
            FileOutputStream out = new FileOutputStream(file);
            out.write(text.toString().getBytes("UTF-8"));
            out.close();
        }

        // notifyDestroyed is overridden only to raise the flag, so a test can see the MIDlet's
        // exit.
        Common common = new Common(context(new NoUiDisplayComponent())) {
            public void notifyDestroyed(MIDletContext context) {
                destroyed = true;
            }
        };
        common.setRecordStoreManager(records);
        ArrayList params = new ArrayList();
        params.add("--appclasspath");
        // Both the game's and the tests' classes go on the MIDlet's class path, so the test class
        // can be loaded next to the game classes.
        params.add("target/classes" + File.pathSeparator + "target/test-classes");
        params.add("--appclassloader");
        params.add("delegating");
        params.add("--propertiesjad");
        params.add(file.getPath());
        params.add("GameMIDletIce3");
        DeviceEntry device = new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false);
        common.initParams(params, device, J2SEDevice.class);
        common.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        // With no MIDlet, or a different one, the game did not start and the test cannot run.
        if (midlet == null || !"GameMIDletIce3".equals(midlet.getClass().getName())) {
            throw new IllegalStateException("the MIDlet did not start");
        }
        ((org.microemu.app.classloader.MIDletClassLoader) MIDletResourceLoader.classLoader).disableClassPreporcessing(Emulator.class);
        return midlet.getClass().getClassLoader();
    }

    private static void stop() {
        if (midlet != null) {
            MIDletContext context = MIDletBridge.getMIDletContext(midlet);
            try {
                if (context != null) {
                    // Errors while destroying are ignored so that cleanup still clears midlet and
                    // waits.
                    context.getMIDletAccess().destroyApp(true);
                }
            } catch (Exception e) {
            }
            midlet = null;
            // Gives the MIDlet's threads time to wind down after destroyApp before the next start
            // or the end of the run.
            sleep(300);
        }
    }

    /** Presses and releases a key as the phone's keypad does. */
    public static void key(int keyCode) {
        press(keyCode);
        sleep(40);
        release(keyCode);
    }

    public static void press(int keyCode) {
        // Pressing and releasing do nothing when the bridge has no context for the current MIDlet.
        MIDletContext context = MIDletBridge.getMIDletContext(midlet);
        if (context != null) {
            context.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        }
    }

    public static void release(int keyCode) {
        MIDletContext context = MIDletBridge.getMIDletContext(midlet);
        if (context != null) {
            context.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    private static EmulatorContext context(final DisplayComponent display) {
        return new EmulatorContext() {
            private InputMethod inputMethod = new J2SEInputMethod();
            private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            // Resources are read through the current MIDlet's class, so they come from its class
            // path.
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            // Each URL is recorded, and false tells the MIDlet it need not exit before the request
            // is served.
            public boolean platformRequest(String url) {
                requests.addElement(url);
                return false;
            }
        };
    }
}
