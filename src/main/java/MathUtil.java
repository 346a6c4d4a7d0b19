/**
 * Integer trigonometry in the game's headings: 0 is up and 64 is right, clockwise, 256 a full
 * turn. cos gives the x step and sin the upward step of a heading, with 8 fractional bits, so
 * cos(64) = 256 and sin(0) = 256. Any int heading is taken modulo 256.
 */
public final class MathUtil {

    public static int cos(int heading) {
        return Trig.sin(heading);
    }

    public static int sin(int heading) {
        return Trig.cos(heading);
    }

    /**
     * Integer square root, rounded down; 0 for values of 0 or less.
     */
    public static int sqrt(int value) {
        int root = 0;
        for (int bit = 1 << 15; bit > 0; bit >>= 1) {
            int next = root | bit;
            if (next * next <= value && next * next > 0) {
                root = next;
            }
        }
        return root;
    }
}
