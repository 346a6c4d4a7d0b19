/*
 * Pairs a frame id with an image or a rotated source, caching the size once in the constructor:
 * the image's size if there is an image, else the source's, else 0 by 0.
 */
import javax.microedition.lcdui.Image;

public class SpriteFrame {
    public int id;
    
    public Image image;
    public RotatedSprite source;
    
    int width = 0, height = 0;
    
    public SpriteFrame(int id, Image image, RotatedSprite source) {
        this.id = id;
        this.image = image;
        this.source = source;
        
        if (image != null) {
            width = image.getWidth();
            height = image.getHeight();
        } else if (source != null) {
            width = source.getSourceWidth();
            height = source.getSourceHeight();
        }
    }
    
    public int getWidth() {
        return width;
    }
    
    public int getHeight() {
        return height;
    }
}
