/**
 * The session counter that Game.handleEndStep reads: count is how many sessions were started,
 * start() opens one.
 */
public final class Session {
    public static int count = 0;

    public static void start() {
        count++;
    }
}
