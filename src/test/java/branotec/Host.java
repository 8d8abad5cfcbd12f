package branotec;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless host, in this JVM, and reaches the game's classes
 * as the host loaded them. Key codes are the ones the game sees (HOST-NOTES.md).
 */
public final class Host {
    /**
     * 42 and 35 are the MIDP codes of star and pound. -7 matches the default right soft key in
     * ScreenManager.
     */
    public static final int STAR = 42, POUND = 35, SOFT_RIGHT = -7;

    private Host() {
    }

    /** Ends the running game, if any, and starts a new one in a new host with an empty record store. */
    public static synchronized void start() throws Exception {
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        if (isGame(old)) {
            call("branotec.BranoTec", "quit");
            // Waits for the old MIDlet to be gone so awaitGame cannot mistake it for the new one.
            waitFor(() -> MIDletBridge.getCurrentMIDlet() != old);
        }
        Thread thread = new Thread(() -> Headless.main(new String[] {"branotec.BranoTec"}));
        // A daemon thread, so the host never keeps the JVM alive after the tests.
        thread.setDaemon(true);
        thread.start();
        awaitGame(old);
    }

    /** Waits until a game other than old runs and shows its first screen. */
    static void awaitGame(MIDlet old) throws Exception {
        waitFor(() -> isGame(MIDletBridge.getCurrentMIDlet()) && MIDletBridge.getCurrentMIDlet() != old);
        // GameRenderer is the default scene set by ScreenManager's constructor. Waiting past it
        // means the first real screen is up.
        waitFor(() -> scene() != null && !scene().getClass().getName().equals("unnamed.GameRenderer"));
    }

    static boolean isGame(MIDlet midlet) {
        return midlet != null && midlet.getClass().getName().equals("branotec.BranoTec");
    }

    public static Class<?> type(String name) throws Exception {
        // Loaded through the MIDlet's own loader, so statics are the running game's and not those
        // of a separate copy of the class.
        return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    }

    /** The screen the game loop runs now. */
    public static Object scene() throws Exception {
        return get("unnamed.ScreenManager", "currentScene");
    }

    /** A field of an object, or a static field when target is a class name. */
    public static Object get(Object target, String name) throws Exception {
        Field field = field(target, name);
        // A null receiver reads a static field.
        return field.get(target instanceof String ? null : target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        Field field = field(target, name);
        field.set(target instanceof String ? null : target, value);
    }

    /** Calls a method by name; target is an object, or a class name for a static method. */
    public static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> type = target instanceof String ? type((String) target) : target.getClass();
        for (; type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                // Takes the first method with a matching name and argument count, looking in the
                // subclass first. Overloads with the same count are not told apart.
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(target instanceof String ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Builds an object of a game class with the constructor that takes that many arguments. */
    public static Object make(String className, Object... args) throws Exception {
        for (Constructor<?> c : type(className).getDeclaredConstructors()) {
            // getDeclaredConstructors has no set order, so classes with two constructors of the
            // same length are ambiguous here.
            if (c.getParameterCount() == args.length) {
                c.setAccessible(true);
                return c.newInstance(args);
            }
        }
        throw new NoSuchMethodException(className);
    }

    private static Field field(Object target, String name) throws Exception {
        Class<?> type = target instanceof String ? type((String) target) : target.getClass();
        for (; type != null; type = type.getSuperclass()) {
            try {
                // A field declared in a subclass shadows one of the same name further up.
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, then lets the game loop run a few frames. */
    public static void key(int code) throws Exception {
        display().keyPressed(code);
        display().keyReleased(code);
        // Press and release reach the game in the same frame, so pressedKeys reports the key while
        // heldKeys does not keep it. 350 ms covers about three frames of 100 ms.
        Thread.sleep(350);
    }

    /** Holds a key down for the given time. */
    public static void hold(int code, long millis) throws Exception {
        display().keyPressed(code);
        Thread.sleep(millis);
        display().keyReleased(code);
        Thread.sleep(200);
    }

    public static int state(Object scene) throws Exception {
        return (Integer) get(scene, "state");
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, 30000);
    }

    public static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Polls every 50 ms. An exception from the condition ends the wait at once.
            Thread.sleep(50);
        }
    }

    /** Starts a new game, answers the sound prompt and waits for the idle main menu. */
    public static Object toMainMenu(boolean sound) throws Exception {
        start();
        waitFor(() -> scene().getClass().getName().equals("unnamed.MenuScreen"));
        // Star answers the sound prompt with sound on, pound with sound off.
        key(sound ? STAR : POUND);
        return mainMenu();
    }

    /** Waits for the idle main menu and returns it. */
    public static Object mainMenu() throws Exception {
        // State 21 is the idle main menu.
        waitFor(() -> scene().getClass().getName().equals("unnamed.MenuScreen") && state(scene()) == 21);
        return scene();
    }
}
