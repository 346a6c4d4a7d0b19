public final class PackedRect {
    final int packedOrigin;
    final int packedSize;
    final int color;
    final int packedTypeAndObject;

    /**
     * Each int holds two 16-bit halves. The type is packed in the high half and the object id in
     * the low half. Low halves must stay within 0..65535 to unpack cleanly.
     */
    public PackedRect(int x, int y, int width, int height, int color, int objectId, int type) {
        packedOrigin = (x << 16) + y;
        packedSize = (width << 16) + height;            
        this.color = color;  
        packedTypeAndObject = (type << 16) + objectId;
    }
}
