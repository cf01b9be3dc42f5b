import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator without a window, on the phone of
 * src/main/phone, and presses its keys the way the device does (that phone's key codes).
 * The emulator loads the game with its own class loader (it rewrites the game's resource calls),
 * so the game's state is read by reflection on the classes that loader holds.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static Canvas screen;

    static synchronized Canvas start() throws Exception {
        if (screen == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--device", "phone/device320.xml", "GloftDEHO",
                "--propertiesjad", "src/main/phone/GloftDEHO.jad"});
            waitFor(() -> current() instanceof Canvas, 10000);
            screen = (Canvas) current();
        }
        return screen;
    }

    static Object current() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
    }

    /** A static field of one of the game's classes, as the running game holds it. */
    static Object field(String className, String name) throws Exception {
        Field f = Class.forName(className, true, screen.getClass().getClassLoader()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static int state(String name) throws Exception {
        return ((Number) field("GameScreen", name)).intValue();
    }

    /** One press and release, held for a few frames as a finger would, after the screen settled. */
    static void press(int keyCode) throws Exception {
        Thread.sleep(400);
        screen.getClass().getMethod("keyPressed", int.class).invoke(screen, keyCode);
        Thread.sleep(150);
        screen.getClass().getMethod("keyReleased", int.class).invoke(screen, keyCode);
        Thread.sleep(250);
    }

    interface Check { boolean ok() throws Exception; }

    static boolean waitFor(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (check.ok()) {
                return true;
            }
            Thread.sleep(50);
        }
        return check.ok();
    }
}
