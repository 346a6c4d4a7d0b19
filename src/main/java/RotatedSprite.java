/*
 * Converts an Image into a 4444 ARGB pixel array through the Nokia DirectGraphics API and draws it
 * rotated or as perspective strips. setAngle normalises an angle in 256 steps per turn, caches its
 * Trig sine and cosine and the size of the rotated bounding box, and drawRotated then reads these.
 * Exact quarter turns reuse the stored pixels with a drawPixels transform; other angles map each
 * destination pixel back into the source in 8.8 fixed point. Every draw path except quarter turns
 * fills the one static buffer shared by all instances.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RotatedSprite {
    private int width,  height;
    private int angle = -1;
    /**
     * Source pixels row by row, width per row, one 4444 ARGB value each; 0 is transparent.
     */
    private short[] pixels;

    private int sin = 0,  cos = 0;
    private int rotatedWidth,  rotatedHeight;

    /**
     * Pixel offset of the drawn centre from the destination point, along the current angle.
     */
    public int distance = 0;

    /**
     * Scratch output shared by every instance and draw method; its contents last only until the
     * next draw.
     */
    static short[] buffer = new short[1024];

    public RotatedSprite(Image src) {

        width = rotatedWidth = src.getWidth();
        height = rotatedHeight = src.getHeight();

        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // Opaque green under the image, so transparent source pixels read back as green.
        dg.setARGBColor(0xFF00FF00);
        g.fillRect(0, 0, width, height);
        dg.drawImage(src, 0, 0, Graphics.TOP | Graphics.LEFT, 0);
        pixels = new short[width * height];
        dg.getPixels(pixels, 0, width, 0, 0, width, height, DirectGraphics.TYPE_USHORT_4444_ARGB);
        // the green background becomes transparent
        for (int p = 0; p < pixels.length; ++p) {
            // 0xFF00FF00 at 4 bits per channel is 0xF0F0; opaque pure green source pixels also
            // become transparent.
            if (pixels[p] == (short) 0xF0F0) {
                pixels[p] = 0;
            }
        }
        src = null;
        image = null;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotatedWidth() {
        return rotatedWidth;
    }

    public int getRotatedHeight() {
        return rotatedHeight;
    }

    public int getSourceWidth() {
        return width;
    }

    public int getSourceHeight() {
        return height;
    }

    /**
     * A repeat of the raw value returns early; the check comes before wrapping, so 300 after 44
     * recomputes the same angle.
     */
    public void setAngle(int _angle) {
        if (_angle == angle) {
            return;
        }
        // Wraps into 0..255: −10 becomes 246 and 300 becomes 44.
        while (_angle < 0) {
            _angle += 256;
        }
        while (_angle >= 256) {
            _angle -= 256;
        }
        angle = _angle;
        sin = Trig.sin(angle);
        cos = Trig.cos(angle);
        // Each half-extent of the rotated box is |offsetX·cos| + |offsetY·sin| (or swapped) with
        // the 8-bit fraction dropped, then doubled plus one so the box has a centre pixel.
        int offsetX = -width / 2,  offsetY = -height / 2;
        rotatedWidth = (Math.abs((offsetX * cos) >> 8) + Math.abs((offsetY * sin) >> 8)) * 2 + 1;
        rotatedHeight = (Math.abs((offsetY * cos) >> 8) + Math.abs((offsetX * sin) >> 8)) * 2 + 1;
    }

    public void drawQuarterTurn(DirectGraphics g, int x, int y, int transform) {
        g.drawPixels(pixels, true, 0, width,
                x, y, width, height,
                transform, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    public void drawRotated(DirectGraphics g, int destinationX, int destinationY) {
        int halfWidth = width >> 1;
        int halfHeight = height >> 1;
        int halfRotatedWidth = rotatedWidth >> 1;
        int halfRotatedHeight = rotatedHeight >> 1;
        // The centre moves by distance along the angle: x by sin·distance and y by −cos·distance,
        // each shifted right 8 bits.
        int cx = destinationX - ((-sin * distance) >> 8);
        int cy = destinationY + ((-cos * distance) >> 8);


        // Angles 0, 64, 128 and 192 are exact quarter turns and map to drawPixels transforms 0,
        // 270, 180 and 90.
        int t = -1;
        if (angle == 0) {
            t = 0;
        }
        if (angle == 128) {
            t = 180;
        }
        if (angle == 64) {
            t = 270;
        }
        if (angle == 192) {
            t = 90;
        }

        if (t != -1) {
            drawQuarterTurn(g, cx - halfRotatedWidth, cy - halfRotatedHeight, t);
            return;
        }

        // Per destination pixel the source point moves by (cos, −sin) in 8.8 fixed point.
        int dx = cos,  dy = -sin;
        int i = 0,  rd,  x,  y,  w = width << 8,  h = height << 8;

        // The buffer index i runs on across rows, so rotatedWidth × rotatedHeight must fit in
        // 1024: 31 × 31 = 961 does, 33 × 33 = 1089 does not.
        for (int row = 0; row < rotatedHeight; ++row) {

            // Source point of the row's left pixel: the offset (−halfRotatedWidth, row −
            // halfRotatedHeight) rotated back and added to the source centre.
            x = (-halfRotatedWidth * cos + ((row - halfRotatedHeight) * sin)) + (halfWidth << 8);
            y = ((row - halfRotatedHeight) * cos - (-halfRotatedWidth * sin)) + (halfHeight << 8);
            rd = i + rotatedWidth;

            for (; i < rd; ++i) {
                if (x >= 0 && y >= 0 && x < w && y < h) {
                    buffer[i] = pixels[(y >> 8) * width + (x >> 8)];
                } else {
                    // Points outside the source give 0, a transparent pixel.
                    buffer[i] = 0;
                }
                x += dx;
                y += dy;
            }
        }
        g.drawPixels(buffer, true, 0, rotatedWidth,
                cx - halfRotatedWidth, cy - halfRotatedHeight, rotatedWidth, rotatedHeight,
                0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }


    /**
     * Fills a trapezoid row by row. Its left edge runs from topL to bottomL, its right edge from
     * topR to bottomR, and its texture row walks the sprite's height, reversed when flipped.
     */
    public void drawPerspectiveLeft(DirectGraphics g, int startY, int endY, int topL, int topR, int bottomL, int bottomR, boolean flipped) {

        int w = WorldMap.viewWidth;
        int h = WorldMap.viewHeight;
        int i;
        // Screen rows to fill; this shadows the field, which stays reachable as this.height.
        int height = endY - startY;
        if (height <= 0) {
            return;
        }
        // The sprite of WorldMap object 18 repeats one texel per pixel instead of stretching.
        boolean tiled = (this == WorldMap.findObject(18).source);
        // Texture row in 8.8 fixed point: a 16-row sprite over 30 screen rows steps 3840 / 30 =
        // 128, half a row per screen row.
        int a = 0,  ia = ((this.height - 1) << 8) / height;
        if (flipped) {
            a = (this.height - 1) << 8;
            ia = -ia;
        }

        // gradient
        final int rightStep = ((bottomR - topR) << 8) / height;

        // Both steps are per screen row.
        int leftStep = ((bottomL - topL) << 8) / height;

        // from here on bottomL and bottomR track the left and right edges
        bottomL = topL << 8;
        bottomR = topR << 8;

        // Rows above the view are skipped by advancing both edges and the texture row that many
        // steps.
        if (startY < 0) {
            bottomL += leftStep * -startY;
            bottomR += rightStep * -startY;
            a += ia * -startY;
            startY = 0;
        }
        if (endY >= h) {
            endY = h - 1;
        }

        for (i = startY; i < endY; ++i) {
            // Skipped unless the span reaches into the view horizontally; the edges still advance
            // below.
            if ((bottomR >> 8) > 0 && (bottomL >> 8) < w - 1) {
                int width = (bottomR >> 8) - (bottomL >> 8);
                if (width > 0) {
                    // Horizontal texel step: a 16-wide sprite over 64 pixels gives 4096 / 64 = 64,
                    // four pixels per texel.
                    int di = (this.width << 8) / width;
                    int offset = 0;
                    if (tiled) {
                        di = 256;
                    }
                    int startX = bottomL >> 8;
                    // Left clip advances the texel offset past the hidden pixels and keeps only
                    // the visible part.
                    if (startX < 0) {
                        offset += di * -startX;
                        startX = 0;
                        width = (bottomR >> 8);
                    }
                    if (bottomR >> 8 >= w) {
                        width = w - startX;
                    }
                    if (tiled) {
                        int start = (a >> 8) * this.width;
                        int ow = this.width << 8;
                        for (int j = 0; j < width; ++j) {
                            // Wraps the offset modulo the sprite width so the texture repeats
                            // along the row.
                            while (offset >= ow) {
                                offset -= ow;
                            }
                            buffer[j] = pixels[start + (offset >> 8)];
                            offset += di;
                        }
                    } else {
                        int start = (a >> 8) * this.width;
                        for (int j = 0; j < width; ++j) {
                            buffer[j] = pixels[start + (offset >> 8)];
                            offset += di;
                        }
                    }
                    // Written as opaque 444 RGB, so the alpha nibble is not used.
                    g.drawPixels(buffer, false, 0, width,
                            startX, i, width, 1,
                            0, DirectGraphics.TYPE_USHORT_444_RGB);
                }
            }
            bottomL += leftStep;
            bottomR += rightStep;
            a += ia;
        }
    }


    /**
     * Steps the texture like drawPerspectiveLeft but without tiling or any clipping; each line is
     * drawn with a 90-degree transform at (i, x), so it lands as a screen column at x = i starting
     * at y = x, and startY..endY range over columns.
     */
    public void drawPerspectiveRight(DirectGraphics g, int startY, int endY, int topL, int topR, int bottomL, int bottomR, boolean flipped) {

        int w = WorldMap.viewWidth;
        int h = WorldMap.viewHeight;
        int i, x;
        int height = endY - startY;
        if (height <= 0) {
            return;
        }
        int a = 0,  ia = ((this.height - 1) << 8) / height;
        if (flipped) {
            a = (this.height - 1) << 8;
            ia = -ia;
        }

        // gradient
        final int rightStep = ((bottomR - topR) << 8) / height;

        int leftStep = ((bottomL - topL) << 8) / height;

        // from here on bottomL and bottomR track the left and right edges
        bottomL = topL << 8;
        bottomR = topR << 8;

        for (i = startY; i < endY; ++i) {
            if ((bottomR >> 8) > 0 && (bottomL >> 8) < w - 1) {
                int width = (bottomR >> 8) - (bottomL >> 8);
                if (width > 0) {
                    int di = (this.width << 8) / width;
                    int offset = 0;
                    x = bottomL >> 8;
                    int start = (a >> 8) * this.width;
                    for (int j = 0; j < width; ++j) {
                        buffer[j] = pixels[start + (offset >> 8)];
                        offset += di;
                    }
                    g.drawPixels(buffer, false, 0, width,
                            i, x, width, 1,
                            90, DirectGraphics.TYPE_USHORT_444_RGB);
                }
            }
            bottomL += leftStep;
            bottomR += rightStep;
            a += ia;
        }
    }
}
