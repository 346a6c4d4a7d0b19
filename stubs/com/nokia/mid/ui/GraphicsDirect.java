// Part of the stand-in for the Nokia UI API, written for this project: DirectGraphics drawing on
// a MIDP 2.0 Graphics as MicroEmulator provides it.
package com.nokia.mid.ui;

import java.awt.Color;
import java.awt.Graphics2D;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GraphicsDirect implements DirectGraphics {
    private final Graphics g;

    GraphicsDirect(Graphics g) {
        this.g = g;
    }

    public void setARGBColor(int argbColor) {
        g.setColor(argbColor & 0xffffff);
        // MIDP colours are opaque; the AWT graphics behind MicroEmulator's keeps the alpha for the
        // fills that follow.
        Object awt = host("getGraphics");
        if (awt instanceof Graphics2D) {
            ((Graphics2D) awt).setColor(new Color(argbColor, true));
        }
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        g.drawImage(img, x, y, anchor);
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x,
            int y, int width, int height, int manipulation, int format) {
        boolean turned = manipulation == 90 || manipulation == 270;
        int outW = turned ? height : width;
        int outH = turned ? width : height;
        int[] rgb = new int[width * height];
        for (int sy = 0; sy < height; sy++) {
            for (int sx = 0; sx < width; sx++) {
                int dx = sx, dy = sy;
                if (manipulation == 90) {
                    dx = sy;
                    dy = width - 1 - sx;
                } else if (manipulation == 180) {
                    dx = width - 1 - sx;
                    dy = height - 1 - sy;
                } else if (manipulation == 270) {
                    dx = height - 1 - sy;
                    dy = sx;
                }
                rgb[dy * outW + dx] = toARGB(pixels[offset + sy * scanlength + sx], transparency, format);
            }
        }
        // drawn as an image, so that the clip and the alpha apply as to any other drawing
        g.drawImage(Image.createRGBImage(rgb, outW, outH, transparency), x, y,
                Graphics.TOP | Graphics.LEFT);
    }

    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width,
            int height, int format) {
        Image image = (Image) host("getImage");
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, x, y, width, height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = rgb[row * width + col];
                int a = format == TYPE_USHORT_4444_ARGB ? (p >>> 28) << 12 : 0;
                pixels[offset + row * scanlength + col] = (short) (a | ((p >> 20) & 0xf) << 8
                        | ((p >> 12) & 0xf) << 4 | ((p >> 4) & 0xf));
            }
        }
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        int color = g.getColor();
        g.setColor(argbColor & 0xffffff);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
        g.setColor(color);
    }

    /**
     * Calls a method of MicroEmulator's Graphics (org.microemu.device.DisplayGraphics.getImage,
     * J2SEDisplayGraphics.getGraphics) by name, since the MIDlet's class loader may hold other
     * copies of those classes; null where the Graphics has no such method.
     */
    private Object host(String method) {
        try {
            return g.getClass().getMethod(method).invoke(g);
        } catch (Exception e) {
            return null;
        }
    }

    private static int toARGB(short pixel, boolean transparency, int format) {
        int a = transparency && format == TYPE_USHORT_4444_ARGB ? (pixel >> 12) & 0xf : 0xf;
        int r = (pixel >> 8) & 0xf, gr = (pixel >> 4) & 0xf, b = pixel & 0xf;
        return (a * 17) << 24 | (r * 17) << 16 | (gr * 17) << 8 | b * 17;
    }
}
