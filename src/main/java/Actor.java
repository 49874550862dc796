/**
 * One on-screen entry of GameScreen's entry list (a sideways list or carousel panel, an arrow or a
 * confirm button). GameScreen's static methods read and write the fields directly; a new Actor
 * starts with zeros, false and null.
 */
public final class Actor {
    // Identity: type 1 is the only handled kind; id is what findEntryIndex matches.
    int type;
    int id;
    int index;

    // Layout: anchor bits, the alignment mask, the position relative to the anchor, the
    // position before alignment, and the size in pixels.
    int anchor;
    int mask;
    int x;
    int y;
    int anchorX;
    int anchorY;
    int width;
    int height;
    boolean fixedView;
    boolean slides;

    // Content and behaviour.
    String label;
    int flags;
    int[] scrollState;

    // State flags.
    boolean visible;
    boolean enabled;
    boolean active;
    boolean blocking;
    boolean focusable;
    boolean hidden;
    boolean collidable;

    // Runtime state.
    int target;
    int state;
    boolean pressed;
    int dragX;
    int dragY;

    // Events: the last one, and the frame of the last event of each number.
    int lastEvent;
    int lastEventTime;
    int[] eventTimes;
}
