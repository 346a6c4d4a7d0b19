/*
 * Builds a fresh DialogScreen before every test, with a listener that appends each callback to
 * heard. Each test can then check both the dialog's fields and the exact order of callbacks. Keys
 * go through handleKey under the canvas lock in two forms: a raw key code (LEFT or RIGHT) with
 * action 0, or code 0 with a game action such as Canvas.UP.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** DialogScreen's key handling: menus, name entry, Continue paging and the toplist's pages. */
public class DialogScreenTest {
    /**
     * Raw key codes that the dialog answers as its left and right keys. They are always sent with
     * action 0.
     */
    static final int LEFT = 0xAB2301, RIGHT = 0xAB2302;
    DialogScreen dialog;
    /**
     * Each callback ends in ';'. JUnit creates a new instance for each test, so the record starts
     * empty every time.
     */
    final StringBuilder heard = new StringBuilder();

    @BeforeClass
    public static void host() {
        GameHost.start();
    }

    @Before
    public void dialog() {
        Font font = Font.getFont(0, 0, 8);
        dialog = new DialogScreen(font, font, font, 14, 3, 3, 14, false, 35);
        dialog.setListener(new MenuListener() {
            public void onSelect(String[] options, int selection) {
                heard.append("select ").append(selection).append(';');
            }

            public void onBack(String[] options) {
                heard.append("back;");
            }

            public void onButton(int button) {
                heard.append("button ").append(button).append(';');
            }
        });
    }

    /**
     * The canvas lock keeps the game loop from painting or ticking the dialog in the middle of a
     * key.
     */
    void key(int code, int action) {
        GameHost.atomically(() -> dialog.handleKey(code, action, true));
    }

    @Test
    public void menuRecursesPastEmptyEntriesAndTheRightKeyNeedsItsLabel() {
        dialog.showMenu(new String[] {"a", null, null, "d"}, false, "t");
        key(0, Canvas.DOWN);
        assertEquals(3, dialog.selectedIndex);
        key(0, Canvas.UP);
        assertEquals(0, dialog.selectedIndex);
        key(RIGHT, 0);
        assertEquals("", heard.toString());
        dialog.showMenu(new String[] {"a"}, true, "t");
        key(RIGHT, 0);
        key(LEFT, 0);
        assertEquals("back;select 0;", heard.toString());
        key(0, Canvas.UP);
        assertEquals(0, dialog.selectedIndex);
    }

    @Test
    public void aMenuWithoutATitleDrawsItsFirstRowAtTheTop() {
        dialog.showMenu(new String[] {"a", "b"}, false, null);
        Image image = Image.createImage(Coppers.getScreenWidth(), Coppers.getScreenHeight());
        GameHost.atomically(() -> dialog.paint(image.getGraphics()));
        int[] row = new int[Coppers.getScreenWidth() * DialogScreen.bodyFontHeight];
        image.getRGB(row, 0, Coppers.getScreenWidth(), 0, 0, Coppers.getScreenWidth(), DialogScreen.bodyFontHeight);
        for (int i = 0; i < row.length; i++) {
            row[i] &= 0xffffff;
        }
        assertTrue(GameHost.contains(row, 0xffffff));
    }

    @Test
    public void nameEntryWrapsTheAlphabetAndTheSlotsAndIgnoresForeignLetters() {
        char[] name = {' ', '9', '#'};
        dialog.showNameEntry("m", "t", name);
        key(0, Canvas.UP);
        assertEquals('9', name[0]);
        key(0, Canvas.LEFT);
        key(0, Canvas.LEFT);
        key(0, Canvas.DOWN);
        assertEquals(' ', name[1]);
        key(0, Canvas.RIGHT);
        key(0, Canvas.DOWN);
        assertEquals('#', name[2]);
        key(0, Canvas.RIGHT);
        key(0, Canvas.UP);
        assertEquals('8', name[0]);
        assertTrue(dialog.entryMode);
        key(LEFT, 0);
        assertEquals("button 0;", heard.toString());
        assertFalse(dialog.entryMode);
    }

    @Test
    public void continuePagesAPopupAndOkReachesTheListenerOnTheLastPage() {
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            longText.append("line ").append(i).append('\n');
        }
        dialog.showTimedMessage(longText.toString(), "t");
        assertEquals("Continue", dialog.leftLabel);
        while (dialog.leftLabel == "Continue") {
            key(LEFT, 0);
        }
        assertEquals(dialog.popup.maxScroll, dialog.popup.scrollY);
        assertEquals("", heard.toString());
        key(LEFT, 0);
        assertEquals("button 0;", heard.toString());
    }

    @Test
    public void aBriefingNotifiesOnlyOnceFullyShownAndSkipAtOnce() {
        dialog.popup.setBounds(0, 0, 100, 100, 0);
        dialog.popup.setFont(Font.getFont(0, 0, 8));
        dialog.popup.setPaged(null, null);
        dialog.popup.appendText("ab");
        dialog.mode = 2;
        key(LEFT, 0);
        assertEquals("", heard.toString());
        dialog.popup.selected = 1000;
        key(LEFT, 0);
        key(RIGHT, 0);
        assertEquals("button 0;button 1;", heard.toString());
    }

    @Test
    public void theToplistShowsItsSecondPageBeforeLeaving() {
        dialog.mode = 6;
        dialog.stage = 0;
        dialog.selectedMission = -1;
        key(LEFT, 0);
        assertEquals(1, dialog.stage);
        assertEquals("Ok", dialog.leftLabel);
        assertEquals("", heard.toString());
        key(LEFT, 0);
        assertEquals("button 0;", heard.toString());
    }
}
