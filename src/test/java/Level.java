import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.microemu.MIDletBridge;

/** Plays a level in a started Phone: starts it from the menus, moves the cursor, taps. */
final class Level {
    final Phone phone;

    Level(Phone phone) {
        this.phone = phone;
    }

    /** From the main menu: adventure, the current row, its stage `stage`, play. */
    Level startStage(int stage) throws Exception {
        phone.press(Phone.DOWN, Phone.FIRE);
        if ((Boolean) phone.get("rowPromptOpen")) {
            phone.press(Phone.FIRE); // the one-time prompt
        }
        phone.press(Phone.FIRE);
        turnTo(stage);
        phone.press(Phone.FIRE);
        return play();
    }

    /** Turns the carousel of rows or stages right to entry `index`. */
    void turnTo(int index) throws Exception {
        while ((Integer) phone.get("cursorIndex") != index) {
            int before = (Integer) phone.get("cursorIndex");
            phone.press(Phone.RIGHT);
            phone.waitFor("the carousel", () -> (Integer) phone.get("cursorIndex") != before);
        }
    }

    /** From the main menu: continue, the last level played. */
    Level continueLast() throws Exception {
        phone.press(Phone.FIRE);
        return play();
    }

    /** From the main menu: challenges, the first one, play. */
    Level startChallenge() throws Exception {
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        return play();
    }

    /** Waits for the level and closes the notifications that open it. */
    Level play() throws Exception {
        phone.waitFor("the level", () -> (Boolean) phone.get("inPlay") && phone.state() >= 0);
        phone.frames(3);
        closeNotes();
        return this;
    }

    void closeNotes() throws Exception {
        for (int i = 0; i < 10 && (Boolean) phone.get("notificationOpen"); i++) {
            phone.press(Phone.FIRE);
        }
    }

    int finds() throws Exception {
        return (Integer) phone.get("targetsFound");
    }

    /** Stands for the 5-minute clock running out: sets the clock to its last ms (until it holds). */
    void timeUp() throws Exception {
        phone.waitFor("the clock", () -> {
            if ((Integer) phone.get("clockMs") > 1000) {
                phone.set("clockMs", 1);
            }
            return phone.state() == 3 || phone.state() == 4;
        });
        phone.frames(2);
    }

    /**
     * The phone pauses the MIDlet and shows another screen (a call); show() resumes it. Without the
     * other screen, MicroEmulator answers startApp's setCurrent(canvas) with showNotify, then hideNotify.
     */
    void hide() throws Exception {
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        Display.getDisplay(phone.midlet).setCurrent(new Form(""));
        phone.waitFor("the canvas hidden", () -> !phone.canvas.isShown());
    }

    void show() throws Exception {
        MIDletBridge.getMIDletAccess(phone.midlet).startApp();
        phone.waitFor("the canvas shown", () -> phone.canvas.isShown());
        phone.frames(2);
    }

    /** Where the cursor points on the map. */
    int x() throws Exception {
        return ((Integer) phone.get("cursorPosX") >> 8) - (Integer) phone.get("offX");
    }

    int y() throws Exception {
        return ((Integer) phone.get("cursorPosY") >> 8) - (Integer) phone.get("offY");
    }

    /** The nearest record (offset in levelData) of a target that can be found now. */
    int target() throws Exception {
        short[] d = (short[]) phone.get("levelData");
        int best = -1;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 9; i < d.length; i += 9) {
            int distance = Math.abs(d[i + 1] + d[i + 7] / 2 - x()) + Math.abs(d[i + 2] + d[i + 8] / 2 - y());
            if ((d[i + 4] == 0 || d[i + 4] == 9) && (d[i + 6] & 2) != 0 && distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    /** Moves the cursor onto the centre of record `i` (its tap area is strictly inside). */
    void moveTo(int i) throws Exception {
        short[] d = (short[]) phone.get("levelData");
        moveAxis(true, d[i + 1] + d[i + 7] / 2);
        moveAxis(false, d[i + 2] + d[i + 8] / 2);
    }

    void tap() throws Exception {
        phone.press(Phone.FIRE);
        closeNotes();
    }

    /** Finds `n` targets, the nearest first. */
    void find(int n) throws Exception {
        for (int k = 0; k < n; k++) {
            moveTo(target());
            tap();
        }
    }

    /** Holds an arrow key until the cursor is near `to`, lets it stop; again if needed. */
    private void moveAxis(boolean horizontal, int to) throws Exception {
        for (int round = 0; round < 40; round++) {
            int d = to - (horizontal ? x() : y());
            if (Math.abs(d) <= 8) {
                return;
            }
            int key = horizontal ? (d > 0 ? Phone.RIGHT : Phone.LEFT) : (d > 0 ? Phone.DOWN : Phone.UP);
            phone.send("keyPressed", key);
            int last = horizontal ? x() : y();
            int speed;
            int now;
            int frames = 0;
            do {
                phone.frames(1);
                now = horizontal ? x() : y();
                speed = Math.abs(now - last);
                last = now;
            } while ((to - now) * Integer.signum(d) > speed * 8 + 2 && ++frames < 500);
            phone.send("keyReleased", key);
            do {
                last = horizontal ? x() : y();
                phone.frames(2);
            } while ((horizontal ? x() : y()) != last);
        }
        throw new AssertionError("the cursor did not reach " + to);
    }
}
