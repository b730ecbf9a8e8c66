/*
 * Test helper: starts the MIDlet jar in MicroEmulator without a window, presses keys on the
 * game's canvas and reads the canvas's static state through the class loader that MicroEmulator
 * defined the MIDlet's classes with. Several starts may share one RecordStore manager, so saved
 * progress can be read back by a later start.
 */
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

final class Phone {
    /** MicroEmulator's key codes for the default device. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final RecordStoreManager store;
    final MIDlet midlet;
    final Class<?> canvasClass;

    private Phone(RecordStoreManager store) throws Exception {
        this.store = store;
        Common emulator = new Common(context());
        List<String> params = new ArrayList<String>();
        params.add("--rms");
        params.add("memory");
        params.add(System.getProperty("midlet.jar", "target/game.jar"));
        emulator.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.setRecordStoreManager(store);
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        canvasClass = midlet.getClass().getClassLoader().loadClass("GameCanvas");
    }

    /** A MicroEmulator context without a window: its display, fonts and input. */
    static EmulatorContext context() {
        System.setProperty("java.awt.headless", "true");
        return new EmulatorContext() {
            private final DisplayComponent component = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return component;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return Phone.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
    }

    /** Starts the game with no saved data. */
    static Phone start() throws Exception {
        return new Phone(new MemoryRecordStoreManager());
    }

    /** Starts the game again on the saved data of an earlier start. */
    static Phone start(RecordStoreManager store) throws Exception {
        return new Phone(store);
    }

    Object get(String field) throws Exception {
        Field f = canvasClass.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    void set(String field, Object value) throws Exception {
        Field f = canvasClass.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    int state() throws Exception {
        return (Integer) get("screenId");
    }

    /** Waits until the canvas is in the state, failing after three times the time (slow machines). */
    Phone waitFor(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + 3 * millis;
        while (state() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state + " not reached, still " + state());
            }
            Thread.sleep(20);
        }
        return this;
    }

    /** Presses and releases a key, holding it for a few frames so the game sees it. */
    Phone press(int keyCode) throws Exception {
        Displayable canvas = Display.getDisplay(midlet).getCurrent();
        Method pressed = canvasClass.getDeclaredMethod("keyPressed", int.class);
        Method released = canvasClass.getDeclaredMethod("keyReleased", int.class);
        pressed.setAccessible(true);
        released.setAccessible(true);
        pressed.invoke(canvas, keyCode);
        Thread.sleep(150);
        released.invoke(canvas, keyCode);
        Thread.sleep(150);
        return this;
    }

    /**
     * Presses and releases a key like press, but holds it until the game has drawn three frames
     * and lets one more pass after: on a busy machine a frame can outlast press's hold, and a key
     * released before any frame ran is never seen.
     */
    Phone key(int keyCode) throws Exception {
        Displayable canvas = Display.getDisplay(midlet).getCurrent();
        Method pressed = canvasClass.getDeclaredMethod("keyPressed", int.class);
        Method released = canvasClass.getDeclaredMethod("keyReleased", int.class);
        pressed.setAccessible(true);
        released.setAccessible(true);
        pressed.invoke(canvas, keyCode);
        frames(3);
        released.invoke(canvas, keyCode);
        frames(1);
        return this;
    }

    /** Holds a key down while the game draws the frames, then releases it (steering, boost). */
    Phone hold(int keyCode, int count) throws Exception {
        Displayable canvas = Display.getDisplay(midlet).getCurrent();
        Method pressed = canvasClass.getDeclaredMethod("keyPressed", int.class);
        Method released = canvasClass.getDeclaredMethod("keyReleased", int.class);
        pressed.setAccessible(true);
        released.setAccessible(true);
        pressed.invoke(canvas, keyCode);
        frames(count);
        released.invoke(canvas, keyCode);
        frames(1);
        return this;
    }

    /** Waits until the game has drawn the frames (for at most 10 s). */
    Phone frames(int count) throws Exception {
        int start = (Integer) get("tickCount");
        long end = System.currentTimeMillis() + 10000;
        while ((Integer) get("tickCount") - start < count && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return this;
    }

    void quit() throws Exception {
        Method stop = canvasClass.getDeclaredMethod("stopGame");
        stop.setAccessible(true);
        stop.invoke(null);
        Thread.sleep(300);
    }
}
