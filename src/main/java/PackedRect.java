public final class PackedRect {
    final int packedOrigin;
    final int packedSize;
    final int flags;
    final int packedExtent;

    /**
     * Each int holds two 16-bit halves. The hot point is packed y-high, x-low, unlike the origin.
     * Low halves must stay within 0..65535 to unpack cleanly.
     */
    public PackedRect(int x, int y, int width, int height, int index, int hotX, int hotY) {
        packedOrigin = (x << 16) + y;
        packedSize = (width << 16) + height;            
        flags = index;  
        packedExtent = (hotY << 16) + hotX;
    }
}
