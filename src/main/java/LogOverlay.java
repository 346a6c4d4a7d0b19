/*
 * Full-screen debug log: the static printLine and appendLine collect lines into a shared 128-slot
 * buffer, and paint draws them on a filled background, 10 pixels apart, shifted up by
 * scrollOffset. The up and down keys scroll by 70 pixels, or seven lines, and '#' clears the
 * buffer.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class LogOverlay implements Screen {
    public int backgroundColor = 0x60;
    public int textColor = 0xFFFFFF;
    
    public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    
    private static String[] lines = new String[128];
    private static int lineCount = 0;
    private static int scrollOffset = 0;
    
    public void paint(Graphics g) {
        g.setFont(font);
        g.setColor(backgroundColor);
        g.fillRect(0, 0, Coppers.getScreenWidth(), Coppers.getScreenHeight());
        
        g.setColor(textColor);
        int y = -scrollOffset;
        for (int i = 0; i < lineCount; i++) {
            // Only lines at least partly on screen are drawn.
            if (y > -10 && y < Coppers.getScreenHeight()) {
                g.drawString(lines[i], 1, y, Graphics.TOP | Graphics.LEFT);
            }
            y += 10;
        }
    }
    
    public static void printLine(String line) {
        System.out.println(line);
        appendLine(line);
    }
    
    public static void appendLine(String line) {
        // A full buffer is emptied rather than rotated, so the 129th line becomes the only line.
        if (lineCount >= lines.length) clear();
        if (line == null) line = "(null)";
        lines[lineCount++] = line;
    }
    
    public static void scroll(int dy) {
        scrollOffset += dy;
        // Clamped at 0 only; a larger offset scrolls lines off the top.
        if (scrollOffset < 0) scrollOffset = 0;
        
        Coppers.repaint();
    }
    
    public static void clear() {
        lineCount = 0;
        scrollOffset = 0;
        Coppers.repaint();
    }
    
    public void update() {
        
    }
    
    public void handleKey(int keyCode, int gameAction, boolean keyDown) {
        if (keyDown) {
            
            if (gameAction == Canvas.UP)
                scroll(-70);
            
            if (gameAction == Canvas.DOWN)
                scroll(+70);
            
            if (keyCode == '#') clear();
        }
        
    }
}
