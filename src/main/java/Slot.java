/**
 * The element type of Game.slots, a field that Game declares but never uses.
 */
public final class Slot {
}
