/*
 * Drives one PagedText directly with a size-8 default font in a box 100 px wide and four lines
 * tall plus 2 px. lines() copies only the filled part of the lines array, so whole arrays can be
 * compared. The tests cover wrapping, splitting a long word, scrolling by pages, and the paged
 * mode where tick reveals letters and moves selected from block to block.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** PagedText's wrapping, scrolling, paging and letter-by-letter reveal. */
public class PagedTextTest {
    PagedText text;
    Font font;

    @BeforeClass
    public static void host() {
        GameHost.start();
    }

    @Before
    public void text() {
        font = Font.getFont(0, 0, 8);
        text = new PagedText();
        // A height of four lines plus 2 px makes a page exactly four lines, and the scrolling test
        // relies on that.
        text.setBounds(0, 0, 100, 4 * font.getHeight() + 2, 1);
        text.setFont(font);
    }

    String[] lines() {
        String[] out = new String[text.lineCount];
        System.arraycopy(text.lines, 0, out, 0, text.lineCount);
        return out;
    }

    @Test
    public void wrapsAtSpacesAndNewlinesAndAlwaysEndsWithALine() {
        // A trailing newline leaves an empty last line. Each wrapped line, trimmed, fits in width
        // minus 5, and joining the lines rebuilds the text, so the spaces stay on the lines.
        text.setText("a\n");
        assertArrayEquals(new String[] {"a", ""}, lines());
        String words = "the quick brown fox jumps over the lazy dog and runs far away";
        text.setText(words);
        StringBuilder joined = new StringBuilder();
        for (String line : lines()) {
            assertTrue(line, font.stringWidth(line.trim()) <= text.width - 5);
            joined.append(line);
        }
        assertEquals(words, joined.toString());
        assertTrue(text.lineCount > 2);
    }

    @Test
    public void splitsAWordWiderThanTheLineByCharacters() {
        String word = "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz";
        text.setText(word);
        assertTrue(text.lineCount >= 2);
        assertEquals(word, String.join("", lines()));
        // The first piece of a split word is filled until one more 'z' would not fit. A word that
        // overflows exactly at its last letter must still keep every character.
        assertTrue(font.stringWidth(text.lines[0]) > text.width - 5 - font.charWidth('z'));
        StringBuilder last = new StringBuilder("a");
        while (last.length() * font.charWidth('a') <= text.width - 5) {
            last.append('a');
        }
        text.setText(last.toString());
        assertEquals("overflowing at its last letter", last.toString(), String.join("", lines()));
    }

    @Test
    public void scrollsByWholePagesUpToTheLastPage() {
        text.setText("1\n2\n3\n4\n5\n6\n7\n8\n9\n10");
        // maxScroll is counted in whole pages, so ten lines give two pages. pageDown stops at that
        // point, and a negative setScroll is clamped to 0.
        int page = 4 * font.getHeight();
        assertEquals(2 * page, text.maxScroll);
        text.pageDown();
        assertEquals(page, text.scrollY);
        text.pageDown();
        text.pageDown();
        assertEquals(2 * page, text.scrollY);
        text.setScroll(-5);
        assertEquals(0, text.scrollY);
    }

    @Test
    public void pagedTextBreaksBetweenBlocksAndRevealsLetterByLetter() {
        text.setPaged(null, null);
        text.appendText("ab");
        text.appendText("cd\ne");
        assertEquals(1, text.pageBreakCount);
        assertEquals(1, text.pageBreaks[0]);
        // Each tick(1) reveals one letter, and at a block's end the next tick moves selected on
        // and resets charOffset. After the last block selected reads 1000.
        text.tick(1);
        assertEquals(1, text.charOffset);
        text.tick(1);
        assertEquals(1, text.selected);
        assertEquals(0, text.charOffset);
        text.tick(5);
        text.tick(5);
        assertEquals(3, text.selected);
        text.tick(1);
        assertEquals(1000, text.selected);
        // clearLines nulls the stored lines but leaves lineCount at 3, one for each of ab, cd and
        // e.
        text.clearLines();
        assertNull(text.lines[0]);
        assertEquals(3, text.lineCount);
    }
}
