// Stand-in for the Nokia UI API's DirectGraphics, written for this project because no registry
// serves that API: the members the game calls. GraphicsDirect implements it.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    /** 16-bit pixels, 4 bits each of alpha, red, green and blue. */
    int TYPE_USHORT_4444_ARGB = 4444;
    /** 16-bit pixels, 4 bits each of red, green and blue; the top 4 bits are ignored. */
    int TYPE_USHORT_444_RGB = 444;

    void setARGBColor(int argbColor);

    /** manipulation is 0, or 90, 180 or 270 degrees turned counter-clockwise. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);

    void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height,
            int format);

    void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);
}
