import java.lang.reflect.Field;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * MainMidlet started in MicroEmulator without a window, as the phone starts it, and played through
 * its canvas's key callbacks. Each start loads the MIDlet's classes anew; the record stores are
 * kept in memory for the whole test run.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final long TIMEOUT = 30000;

    private static boolean emulatorUp;

    final MIDlet midlet;
    final Class<?> game;
    final Displayable canvas;

    private Phone(MIDlet midlet, Class<?> game, Displayable canvas) {
        this.midlet = midlet;
        this.game = game;
        this.canvas = canvas;
    }

    /** Starts MainMidlet and waits until its canvas is shown and its thread has read the data. */
    static Phone start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (!emulatorUp) {
            Headless.main(new String[] {"--resizableDevice", "352", "416", "MainMidlet"});
            emulatorUp = true;
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        long end = System.currentTimeMillis() + TIMEOUT;
        while (true) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet.getClass().getName().equals("MainMidlet")) {
                Displayable current = Display.getDisplay(midlet).getCurrent();
                if (current != null && current.getClass().getName().equals("GameScreen")) {
                    Phone phone = new Phone(midlet, current.getClass(), current);
                    phone.waitFor("the config is read", () -> phone.get("configShorts") != null);
                    return phone;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("MainMidlet did not show its canvas");
            }
            Thread.sleep(20);
        }
    }

    /** Starts the MIDlet with no saved records, and leaves the intro for the main menu. */
    static Phone startAtMenu() throws Exception {
        deleteRecords();
        Phone phone = start();
        phone.leaveIntro();
        return phone;
    }

    /** Starts the MIDlet as a later run does, with these options saved by an earlier one. */
    static Phone startWith(byte[] saved) throws Exception {
        if (!emulatorUp) {
            start().stop(); // brings the emulator and its record stores up
        }
        deleteRecords();
        RecordStore store = RecordStore.openRecordStore("ropt", true);
        store.addRecord(saved, 0, saved.length);
        store.closeRecordStore();
        Phone phone = start();
        phone.leaveIntro();
        return phone;
    }

    static void deleteRecords() throws Exception {
        if (!emulatorUp) {
            return;
        }
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            RecordStore.deleteRecordStore(names[i]);
        }
    }

    /** The saved options, as the game last wrote them, or null. */
    static byte[] savedOptions() throws Exception {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore("ropt", false);
        } catch (Exception e) {
            return null;
        }
        try {
            return store.getNumRecords() == 0 ? null : store.getRecord(store.getNextRecordID() - 1);
        } finally {
            store.closeRecordStore();
        }
    }

    void leaveIntro() throws Exception {
        // The intro sends itself a key (confirmAllowed) once the canvas is shown.
        waitFor("the intro", () -> (Boolean) get("inIntro") && (Boolean) get("confirmAllowed") && canvas.isShown());
        frames(3);
        press(LEFT_SOFT);
        waitFor("the main menu", () -> menu() == 0 && !(Boolean) get("inIntro"));
    }

    /** Ends the MIDlet as the phone does when the user closes it. */
    void stop() throws Exception {
        if (get("gameThread") != null) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
        Thread thread = (Thread) get("gameThread");
        if (thread != null) {
            thread.join(TIMEOUT);
        }
    }

    /** For each key, a press and its release, each handled by the game thread before the next. */
    void press(int... keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            call("keyPressed", keys[i]);
            call("keyReleased", keys[i]);
        }
    }

    private void call(String method, int key) throws Exception {
        send(method, key);
        waitFor("key " + key + " handled", () -> (Integer) get("keyQueueLength") == 0);
        frames(2);
    }

    /**
     * Calls the canvas's key callback without waiting. Through a method handle: Method.invoke fails
     * from the 16th call of a method, when the JDK defines its accessor class in the MIDlet's class
     * loader, which refuses it.
     */
    void send(String method, int key) throws Exception {
        MethodHandle handle = MethodHandles.publicLookup().findVirtual(game, method,
                MethodType.methodType(void.class, int.class));
        try {
            handle.invoke(canvas, key);
        } catch (Throwable e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the game thread has drawn n more frames. */
    void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            final int tick = (Integer) get("frameCount");
            waitFor("a frame", () -> (Integer) get("frameCount") != tick);
        }
    }

    /** The menu on top of the menu stack. */
    int menu() throws Exception {
        return ((int[]) get("menuStack"))[(Integer) get("menuDepth")];
    }

    int state() throws Exception {
        return (Integer) get("playState");
    }

    /** The game's string with this id. */
    String text(int id) throws Exception {
        return ((String[]) get("strings"))[id];
    }

    byte[] options() throws Exception {
        return (byte[]) get("saveData");
    }

    Object get(String name) throws Exception {
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    void set(String name, Object value) throws Exception {
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }
}
