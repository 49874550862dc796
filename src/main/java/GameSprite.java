/**
 * An entry of GameScreen's sprites slots, which start-up allocates; no code reads or writes a
 * member of it.
 */
public final class GameSprite {
}
