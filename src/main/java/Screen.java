/*
 * Contract for a display that paints, takes key events and updates.
 */
import javax.microedition.lcdui.Graphics;

public interface Screen {
    public void paint(Graphics g);
    public void handleKey(int keyCode, int gameAction, boolean keyDown);
    public void update();
}
