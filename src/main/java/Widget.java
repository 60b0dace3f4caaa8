/**
 * The type of Game.widget, a field that Game declares and clears but never uses.
 */
public final class Widget {
}
