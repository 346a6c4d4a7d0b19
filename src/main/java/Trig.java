/**
 * Integer sine and cosine from a quarter-wave table. A full turn is 256 angle steps and results
 * carry 8 fractional bits, so 256 is 1.0: cos(0) = 256, sin(64) = 256. Any int angle is taken
 * modulo 256.
 */
public final class Trig {

    /**
     * sin(i / 256 of a turn) * 256 for i = 0..64.
     */
    private static final short[] QUARTER = {
        0, 6, 13, 19, 25, 31, 38, 44, 50, 56, 62, 68, 74, 80, 86, 92,
        98, 104, 109, 115, 121, 126, 132, 137, 142, 147, 152, 157, 162, 167, 172, 177,
        181, 185, 190, 194, 198, 202, 206, 209, 213, 216, 220, 223, 226, 229, 231, 234,
        237, 239, 241, 243, 245, 247, 248, 250, 251, 252, 253, 254, 255, 255, 256, 256,
        256
    };

    public static int sin(int angle) {
        angle &= 255;
        if (angle < 64) {
            return QUARTER[angle];
        }
        if (angle < 128) {
            return QUARTER[128 - angle];
        }
        if (angle < 192) {
            return -QUARTER[angle - 128];
        }
        return -QUARTER[256 - angle];
    }

    public static int cos(int angle) {
        return sin(angle + 64);
    }
}
