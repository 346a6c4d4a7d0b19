/*
 * Word-wraps strings into a fixed table of lines and draws them in a scrollable box, either as
 * plain scrolling text or in a paged mode that reveals text one character at a time. setFont must
 * run before any wrapping or paging, because page maths divides the box height by the line height.
 * In plain mode setText wraps once, and setScroll or pageDown move the view in pixels, clamped to
 * maxScroll. In paged mode setPaged resets state, each appendText starts a new block after a
 * one-line gap, tick advances the reveal and repaints the current line, and paint draws only the
 * revealed lines, alternating blocks between a left image with indented text and a right image.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PagedText {
    /**
     * Holds at most 60 wrapped lines across all setText and appendText calls; a 61st line throws
     * ArrayIndexOutOfBoundsException.
     */
    String lines[] = new String[60];
    /**
     * Also the next free slot in lines; wrapText only appends to it.
     */
    int lineCount = 0;
    /**
     * Pixels scrolled, kept in 0..maxScroll by setScroll; paint subtracts it from textY.
     */
    int scrollY;
    int maxScroll;
    int linesPerPage;
    Font font;
    int lineHeight;
    int color = 0xffffff;
    int textX = 0,  textY = 0,  width = 128,  height = 64;

     int[] pageBreaks = new int[16];         // To handle line level break information.
     /**
      * Each pageBreaks entry is the line index where appendText started a block, and at most 16
      * fit.
      */
     int pageBreakCount = 0;
     Image leftImage;
     Image rightImage;
     /**
      * Line being revealed in paged mode; once every line is shown tick sets it to 1000, past any
      * index, so paint draws all lines in full.
      */
     int selected;
     /**
      * Characters of lines[selected] already shown; tick keeps it below that line's length.
      */
     int charOffset;
     boolean hasMore;
     boolean paged = false;

    /**
     * Insets the box by pad on every side; x 0, w 128, pad 4 give textX 4 and width 120.
     */
    public void setBounds(int x, int y, int w, int h, int pad) {
        textX = x + pad;
        textY = y + pad;
        width = w - pad * 2;
        height = h - pad * 2;
    }

    public void setFont(Font font) {
        this.font = font;
        // lineHeight starts at 0, so dividing by it before this call throws ArithmeticException.
        lineHeight = this.font.getHeight();
    }

    public void setScroll(int scroll) {
        if (scroll < 0) {
            scroll = 0;
        }
        if (scroll >= maxScroll) {
            scroll = maxScroll;
        }
        scrollY = scroll;
    }

    public void pageDown() {
        // Moves by whole lines only: height 64 and lineHeight 12 give 5 lines, a 60-pixel step.
        linesPerPage = height / lineHeight;
        setScroll(scrollY + linesPerPage * lineHeight);
    }

    /**
     * Greedily fills lines up to width − 5 pixels, breaking after spaces and at newlines and
     * splitting any word wider than a line by character. Lines are appended after the current
     * lineCount, and the return value is the pixel height of all lines so far.
     */
    public int wrapText(String text) {
        int textOffset = 0; // track text char position index
        int lineBegin = textOffset; // track line beginning char position index
        int wordLength = 0; // width of the current word
        int lineLength = 0; // track current line length
        int lineBreakIndex = 0; // track last line break
        int newLineIndex = 0; // track last new line
        int wrapLength = width - 5;

        newLineIndex = text.indexOf('\n');
        while (textOffset < text.length()) {
            lineBreakIndex = text.indexOf(' ', textOffset);
            if (lineBreakIndex == -1) {
                // No more spaces: the rest of the text counts as one word ending at its last
                // character.
                lineBreakIndex = text.length() - 1;
            }
            if (newLineIndex != -1 && newLineIndex < lineBreakIndex) {
                lineBreakIndex = newLineIndex;
            }
            // The width includes the delimiter, so a trailing space counts toward the line.
            wordLength = font.substringWidth(text, textOffset, lineBreakIndex - textOffset + 1); // width
            // A word too wide alone is added character by character to the current line until it
            // overflows.
            if (wordLength > wrapLength) {
                wordLength = 0;
                for (int i = textOffset; i <= lineBreakIndex; i++) {
                    lineLength += font.charWidth(text.charAt(i));
                    if (lineLength > wrapLength) {
                        // No cut just before a space or period; the overflow carries on to the
                        // next character so these stay on the line they end.
                        if (i + 1 < text.length() && (text.charAt(i + 1) == ' ' || text.charAt(i + 1) == '.')) {
                            continue;
                        }
                        textOffset = i + 1;
                        lines[lineCount++] = text.substring(lineBegin, textOffset);
                        lineLength = 0;
                        lineBegin = textOffset;
                        break;
                    }
                }
            } else {
                lineLength += wordLength;
                // Word does not fit: close the line before it and start the next line with this
                // word.
                if (lineLength > wrapLength) {
                    lines[lineCount++] = text.substring(lineBegin, textOffset);
                    lineBegin = textOffset;
                    textOffset = lineBreakIndex + 1;
                    lineLength = wordLength;
                } else {
                    textOffset = lineBreakIndex + 1;
                    // The delimiter was the newline: end the line without it and restart width
                    // counting.
                    if (lineBreakIndex == newLineIndex) {
                        lines[lineCount++] = text.substring(lineBegin, textOffset - 1);
                        lineLength = 0;
                        lineBegin = textOffset;
                        newLineIndex = text.indexOf('\n', textOffset);
                    }
                }
            }
        }
        // Whatever is left, possibly empty, becomes the last line, so each call adds at least one
        // line.
        lines[lineCount++] = text.substring(lineBegin, text.length());

        linesPerPage = height / lineHeight;
        // Rounds up: 12 lines at 5 per page give 3 pages and maxScroll (3 − 1) × 5 × 12 = 120.
        int pages = (lineCount / linesPerPage);
        if (pages * linesPerPage < lineCount) {
            ++pages;
        }
        maxScroll = (pages - 1) * linesPerPage * lineHeight;
        if (maxScroll < 0) {
            maxScroll = 0;
        }
        return lineHeight * lineCount;
    }

    /**
     * Counts each page break as one more line, matching the blank row paint inserts, then snaps
     * height to whole lines; 9 lines and 1 break at 5 per page give 10 / 5 + 1 = 3 pages,
     * maxScroll 2 × 5 × 12 = 120.
     */
    public void recalcScroll() {
        linesPerPage = height / lineHeight;
        int pages = (lineCount + pageBreakCount) / linesPerPage + 1;
        if (pages * linesPerPage < lineCount) {
            ++pages;
        }
        maxScroll = (pages - 1) * linesPerPage * lineHeight;
        if (maxScroll < 0) {
            maxScroll = 0;
        }
        height = linesPerPage * lineHeight;
    }

    public int setText(String text) {
        paged = false;
        lineCount = 0;
        scrollY = 0;

        return wrapText(text);
    }

    public void setPaged(Image left, Image right) {
        paged = true;
        lineCount = 0;
        scrollY = 0;
        pageBreakCount = 0;
        leftImage = left;
        rightImage = right;

        selected = 0;
        charOffset = 0;
        hasMore = false;
    }

    public int appendText(String text) {
        if (lineCount > 0) {
            // Records where the new block starts; the first block needs no break.
            pageBreaks[pageBreakCount++] = lineCount;
        }

        return wrapText(text);
    }

    public void clearLines() {
        for (int i = 0; i < 60; ++i) {
            lines[i] = null;
        }
    }

    public void paint(Graphics g) {
    scan:
        {
            int index = 0;
            int y;
            int breakI = 0;

            if (font != null) {
                g.setFont(font);
            }

            // Nothing to draw when the clip band ends above the box.
            if (Coppers.clipY + Coppers.clipHeight <= textY) {
                break scan;
            }

            y = textY - scrollY;

            g.setColor(color);
            // Paged mode moves textX per block; it is restored before returning.
            int savedTextX = textX;

            if (paged) {
                g.setColor(0xCCDDFF);
                textX = 27;
                if (leftImage != null) {
                    g.drawImage(leftImage, 4, y, Graphics.TOP | Graphics.LEFT);
                }
            }

            for (int line = 0; line < lineCount; ++line) {
                // index flips at each break: the first block is text at 27 with leftImage, the next
                // is text at 2 with rightImage at the right.
                if (paged && breakI < pageBreakCount) {
                    if (pageBreaks[breakI] == line) {
                        breakI++;
                        ++index;
                        if (index > 1) {
                            index = 0;
                        }
                        // Each break leaves one blank row, which is why tick and recalcScroll
                        // count breaks as lines.
                        y += lineHeight;
                        int drawX = 4,  drawY = y;
                        Image img = null;
                        if (index == 0) {
                            g.setColor(0xCCDDFF);
                            img = leftImage;
                            textX = 27;
                        } else {
                            drawX = Coppers.getScreenWidth() - 24;
                            img = rightImage;
                            g.setColor(color);
                            textX = 2;
                        }

                        // The image is drawn only if it reaches into the box, clamped to its top,
                        // and not while its block's first line has yet to show a character.
                        if (img != null && drawY + img.getHeight() >= textY) {
                            if (drawY < textY) {
                                drawY = textY;
                            }
                            if (y >= textY && (selected != line || charOffset != 0)) {
                                g.drawImage(img, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                }
                // Plain mode stops at the first line that would cross the bottom; paged mode
                // carries on so hasMore can be set.
                if (!paged && y + lineHeight > textY + height) {
                    break;
                }
                if (y >= textY && y >= Coppers.clipY && y <= Coppers.clipY + Coppers.clipHeight) {
                    if (paged && selected == line) {
                        g.drawString(lines[line].substring(0, charOffset), textX, y, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawString(lines[line], textX, y, Graphics.TOP | Graphics.LEFT);
                    }
                }
                y += lineHeight;
                // Lines after the one being revealed are not drawn.
                if (paged && selected < line + 1) {
                    break;
                }
            }
            if (paged) {
                hasMore = y > textY + height;
            }
            textX = savedTextX;
        }
    }

    public void tick(long deltaTime) {
        if (selected >= lineCount) {
            selected = 1000;
            return;
        }
        // One character per unit of deltaTime; the compound assignment narrows the long to int.
        charOffset += deltaTime;
        int lineBreakCount = 0;
        // Counts breaks at or before the selected line, each adding a blank row above it.
        for (; lineBreakCount < pageBreakCount; ++lineBreakCount) {
            if (pageBreaks[lineBreakCount] > selected) {
                break;
            }
        }
        // Repaints a 23-pixel strip at the selected line's row; selected 6 with one break at 4
        // sits 7 rows below textY − scrollY.
        Coppers.repaintRegion(0, textY - scrollY + lineHeight * (selected + lineBreakCount), Coppers.getScreenWidth(), 23);
        if (charOffset >= lines[selected].length()) {
            ++selected;
            charOffset = 0;
        }
    }
}
