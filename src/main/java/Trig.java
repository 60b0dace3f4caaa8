/*
 * Fixed-point math for the movers: sqrt of an int, sin and cos of an angle in fixed-point radians
 * (4096 = 1.0, so callers pass degrees * 25736 / 360) returning the value * 4096, and atan2/angle
 * returning degrees 0-359 with the y axis pointing up the screen (callers negate the sine for y).
 */
public final class Trig {
    public static long sqrt(int value) {
        if (value <= 0) {
            return 0;
        }
        long root = value;
        long next = (root + 1) / 2;
        while (next < root) {
            root = next;
            next = (root + value / root) / 2;
        }
        return root;
    }

    public static int sin(int angle) {
        return (int) Math.round(Math.sin(angle / 4096.0) * 4096);
    }

    public static int cos(int angle) {
        return (int) Math.round(Math.cos(angle / 4096.0) * 4096);
    }

    public static int atan2(int dy, int dx) {
        int degrees = (int) Math.round(Math.toDegrees(Math.atan2(-dy, dx)));
        return degrees < 0 ? degrees + 360 : degrees;
    }

    public static int angle(int dy, int dx) {
        return atan2(dy, dx);
    }
}
