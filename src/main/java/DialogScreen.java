/*
 * Draws and drives a dialog screen that switches, by the mode field, between a scrolling menu
 * list, a text popup (plain, paged, yes/no or three-letter name entry) and an eight-row best-times
 * table. The show methods fill labels, title and popup text, then hand the screen to Coppers.
 * paint draws the background, the mode's content and the bar frame; handleKey moves the selection
 * or calls the MenuListener; update advances the marquee, marker and paged-text animations. Fonts,
 * bar sizes and layout flags are static and set by configure, so every instance and the static
 * paintFrame share them. setListener must be called before soft keys arrive, since handleKey calls
 * listener without a null check.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DialogScreen implements Screen {
    private static int backgroundColor = 0;
    private static int textColor = 0xFFFFFFFF;
    private static int highlightColor = 0xff5082e6;
    private static int selectionTextColor = 0xFFFFFFFF;

    private static int separatorColor = 0xff808080;
    
    /**
     * Selects what paint, handleKey and update do: 1 is the menu list, 2 popup text, 4 a yes/no
     * popup and 6 the best-times table.
     */
    int mode = 1;
    /**
     * Menu rows; a null entry is a blank row that selection skips over.
     */
    String[] options = null;
    String leftLabel = null;
    String rightLabel = null;
    /**
     * Title drawn in the top bar by paintFrame; null leaves out the top bar and starts the menu
     * list at the top of the screen.
     */
    String text = null;
    
    int selectedIndex = 0;
    /**
     * Pixels the menu list is shifted up; paint adjusts it so the focused row stays visible.
     */
    int scrollY;
    
    /**
     * -1 means the selected row is drawn centered without scrolling; 0 and up is the current
     * marquee step, advanced by 2 in update.
     */
    int marqueeOffset;
    /**
     * Turning point of the marquee: the selected text's overflow past the screen width, plus 8.
     */
    int marqueeLimit;
    
 
    static Font bodyFont;
    static Font titleFont;
    static Font labelFont;
    
    static int bodyFontHeight;
    static int titleFontHeight;
    static int labelFontHeight;
    
    static int topBarHeight = 14;
    static int bottomBarHeight = 14;
    
    static int labelOffset = 0;
    static int titleY = 0;
    static int footerHeight = 14;
    /**
     * When set, paintFrame passes the labels to Coppers.trace instead of drawing the bottom bar,
     * and popups also take the space that bar would use.
     */
    static boolean compactMode = false;
    static int extraFlags = 0;
    
    MenuListener listener;
    PagedText popup = new PagedText();
    
    /**
     * Characters the name-entry slots cycle through with up and down; a slot holding any other
     * character cannot be changed.
     */
    private String entryAlphabet = " ABCDEFGHIJKLMNOPQRSTUVWXYZ.!-0123456789";
    /**
     * Slot under the cursor in name entry, kept within 0 to 2.
     */
    private int cursorIndex = 0;
    boolean entryMode = false;
    /**
     * Caller's array, edited in place; paint and handleKey index slots 0 to 2, so it needs at
     * least three chars.
     */
    char[] entryChars;
    
    /**
     * Best-times row drawn highlighted, -1 for none.
     */
    int selectedMission = -1;
    
    /**
     * Best-times paging: 0 draws rows 0 to 3, 1 draws rows 4 to 7, any other value draws all
     * eight.
     */
    int stage = 0;
    
    /**
     * While true, paint draws nothing and the paged-text branch of update does nothing, so a popup
     * can be rebuilt without a half-built frame appearing.
     */
    private boolean suppressDraw = false;
    
    private static Image backgroundImage;
    private static Image titleImage;
    private static Image arrowImage;
    private static Image selectArrowImage;
    private static Image footerImage;
    private static Image markerImage;
    
    private int cursorHint = 0;
    private int markerWidth;
    private int marqueeSpeed;
    /**
     * animStart and animPos drive the selection marker's back-and-forth motion in paintMenuList;
     * animPos runs from 0 to twice markerWidth.
     */
    private int animStart;
    private int animPos;
    private int rowHeight;
    
    /**
     * Chooses image-based drawing for the background, frame and menu; when false, color fills and
     * gradients are used.
     */
    private static boolean useImages = false;
    
    DialogScreen(Font body, Font label, Font title, int frameHeight, int titleTextY, int labelDY, int titleHeight, boolean compact, int flags) {
        configure(body, label, title, frameHeight, titleTextY, labelDY, titleHeight, compact, flags);
    }
    
    /**
     * frameHeight sets both the top and bottom bars. titleTextY is the y of the title text, and
     * labelDY lifts the soft-key labels above the bottom edge.
     */
    public void configure(Font body, Font label, Font title, int frameHeight, int titleTextY, int labelDY, int titleHeight, boolean compact, int flags) {
        bodyFont = body;
        // Heights are cached once here; every row, box and bar size in paint is computed from
        // them.
        bodyFontHeight = bodyFont.getHeight();
        
        labelFont = label;
        labelFontHeight = labelFont.getHeight();
        
        titleFont = title;
        titleFontHeight = titleFont.getHeight();
        
        bottomBarHeight = frameHeight;
        topBarHeight = frameHeight;
        
        labelOffset = labelDY;
        titleY = titleTextY;
        footerHeight = titleHeight;
        compactMode = compact;
        
        extraFlags = flags;
    }

    public void show() {
        Coppers.setScreen(this, true);
    }
    
    /**
     * Opens the best-times table with level as the highlighted row; a level other than -1 gives
     * Continue and Back, while -1 gives only a left label.
     */
    public void showToplist(String message, int level) {
        mode = 6;
        stage = 0;

        // stage ends at -1, so paint lists all eight rows and the left key goes straight to
        // onButton(0).
        stage = -1;
        if (level != -1) {
            leftLabel = "Continue";
            rightLabel = "Back";
        } else {
            if (stage == 0) {
                leftLabel = "Continue";
            } else {
                leftLabel = "Ok";
            }
            rightLabel = null;
        }
        
        text = message;
        selectedMission = level;
        show();
    }
    
    public void showTimedMessage(String message, String title) {
        // Built with drawing suppressed so the label change below lands before any frame shows; a
        // message longer than the popup gets Continue, which handleKey uses to page through it.
        suppressDraw = true;
        showMessageBox(message, title);
        
        if (popup.maxScroll > 0) {
            leftLabel = "Continue";
        }
        
        suppressDraw = false;
        
        show();
    }

    public void showBriefing(GameScreen aScreen, int level) {
        // recalcScroll runs after all briefing texts have been appended, while drawing is still
        // suppressed.
        suppressDraw = true;
        showMissionInfo(aScreen, level);
        popup.recalcScroll();
        suppressDraw = false;
        show();
    }
    
    public void showConfirm(String msgText, String title) {
        // Labels and mode are set after showMessageBox, which would otherwise leave them at Ok, no
        // right label and mode 2.
        showMessageBox(msgText, title);
        leftLabel = "Yes";
        rightLabel = "No";
        mode = 4;
        show();
    }
    
    public void showNameEntry(String message, String title, char[] chars) {
        leftLabel = "Ok";
        rightLabel = null;
        entryMode = true;
        // showMessageBox below replaces this with 2, so name entry is handled by the mode 2
        // branches that check entryMode.
        mode = 5;
        
        cursorIndex = 0;
        entryChars = chars;
        
        showMessageBox(message, title);
        show();
    }
    
    public void setListener(MenuListener newListener) {
        listener = newListener;
    }
    
    /**
     * Unlike the other show methods, this does not call show(); it resets selection, scroll and
     * marquee so the new list starts at its first row.
     */
    public void showMenu(String[] newOptions, boolean hasBack, String title) {
        leftLabel = "Select";
        if (hasBack) {
            rightLabel = "Back";
        } else {
            rightLabel = null;
        }
        
        text = title;
        mode = 1;
        options = newOptions;
        selectedIndex = 0;
        scrollY = 0;
        marqueeOffset = -1;
    }
    
    public void showMessageBox(String message, String title) {
        leftLabel = "Ok";
        rightLabel = null;
        
        text = title;
        mode = 2;

        // The popup starts below the top bar only when there is a title. Example: screen height
        // 208 with 14-pixel bars, titled and not compact, gives y 14 and height 208 - 14 + 4 - 14
        // = 184.
        int y = 0;
        
        if (title != null) {
            y += topBarHeight;
        }
        int height = (Coppers.getScreenHeight() - y) + 4;
        
        if (!compactMode) {
            height -= bottomBarHeight;
        }
        
        popup.setBounds(0, y, Coppers.getScreenWidth(), height, 3);
        popup.setFont(labelFont);
        popup.setText(message);
        popup.color = -1;
    }
    
    /**
     * missionNumber must be at least 1. level indexes the briefing records (briefingLeftIcon and
     * briefingRightIcon the icons, an id of 0 meaning no image; briefingFirstText..briefingLastText
     * the messages shown, inclusive).
     */
    public void showMissionInfo(GameScreen aScreen, int level) {
        leftLabel = "Continue";
        rightLabel = "Skip";
        
        text = GameScreen.missionNames[GameScreen.missionNumber - 1];
        
        mode = 2;
        // Sized like a titled message box, but 17 pixels narrower than the screen.
        int height = Coppers.getScreenHeight() - topBarHeight + 4;
        if (!compactMode) {
            height -= bottomBarHeight;
        }
    
        popup.setBounds(0, topBarHeight, Coppers.getScreenWidth() - 17, height, 3);
        popup.setFont(labelFont);
        
        int left = GameScreen.briefingLeftIcon[level];
        int right = GameScreen.briefingRightIcon[level];
        Image leftImage = (left == 0) ? null : WorldMap.findObject(left).image;
        Image rightImage = (right == 0) ? null : WorldMap.findObject(right).image;

        popup.setPaged(leftImage, rightImage);
        // Every message from the first to the last index is appended to the popup in order.
        for (int i = GameScreen.briefingFirstText[level]; i <= GameScreen.briefingLastText[level]; i++) {
            popup.appendText(GameScreen.messages[i]);
        }
        popup.color = -1;
    }
    
    public void setButtons(String newLeftLabel, String newRightLabel) {
        leftLabel = newLeftLabel;
        rightLabel = newRightLabel;
    }
    
    public void paint(Graphics g) {
        if (suppressDraw) return;
        
        // Paint background
        if (useImages && backgroundImage != null) {
            int width = backgroundImage.getWidth(), height = backgroundImage.getHeight();
            int screenWidth = Coppers.getScreenWidth(), screenHeight = Coppers.getScreenHeight();
            // The image is centered horizontally and flush with the bottom edge, so only strips
            // above it and to its left and right can be uncovered.
            int x = (screenWidth - width) / 2, y = screenHeight - height;
            
            // Fill in any surrounding area with background color 
            g.setColor(backgroundColor);
            if (y > 0) g.fillRect(0, 0, screenWidth, y);
            if (x > 0) g.fillRect(0, y, x, screenHeight - y);
            if (x > 0) g.fillRect(x + width, y, screenWidth - (x + width), screenHeight - y);
            
            g.drawImage(backgroundImage, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, Coppers.getScreenWidth(), Coppers.getScreenHeight());
        }
        if (mode == 2 || mode == 4) {
            popup.paint(g);
            
            int bottomY = Coppers.getScreenHeight() - topBarHeight - 1;
            
            if (mode == 2) {
                if (!compactMode) {
                    bottomY -= bottomBarHeight;
                }
            }

            if (entryMode) {
                // Three boxes, one per entry char, centered in a row below the popup text.
                // Example: font height 12 gives 16 by 18 boxes, and on a 176-pixel screen startX =
                // (176 - 48) / 2 = 64.
                int boxWidth = bodyFontHeight + 4;
                int boxHeight = bodyFontHeight + 6;
                int startX = (Coppers.getScreenWidth() - boxWidth * 3) / 2;
                for (int i = 0;i < 3; i++) {
                    int x = startX + boxWidth * i;
                  
                    // The row sits 12 pixels below the last popup line.
                    int y = topBarHeight + popup.lineCount * popup.lineHeight + 12;
                    g.setColor(textColor);
                    g.drawChar(entryChars[i], x + boxWidth / 2, y + boxHeight - 3, Graphics.BOTTOM | Graphics.HCENTER);
                   
                    if (i == cursorIndex) {
                        g.setColor(highlightColor);
                    
                        g.drawRoundRect(x, y, boxWidth, boxHeight, 5, 5);
                        g.drawRoundRect(x - 1, y - 1, boxWidth + 2, boxHeight + 2, 5, 5);
                        
                        // Arrows
                        int winglen = 2;
                        int xo = x + (boxWidth - winglen * 2) / 2;
                        // The up caret goes 4 pixels above the box, then y moves to 4 pixels below
                        // it for the down caret.
                        y -= 4;
                        g.drawLine(xo, y, xo + winglen, y - winglen);
                        g.drawLine(xo + winglen, y - winglen, xo + winglen + winglen, y);
                        y += (4 + boxHeight + 4);
                        g.drawLine(xo, y, xo + winglen, y + winglen);
                        g.drawLine(xo + winglen, y + winglen, xo + winglen + winglen, y);
                                                
                        // Left and right carets sit 6 pixels outside the whole row of three boxes,
                        // not just the focused one.
                        xo = (startX - 6);
                        // y returns to the box top plus (boxHeight - 4) / 2 + 1, centering the
                        // 4-pixel-tall caret on the box.
                        y += (3 - boxHeight - 6 + (boxHeight - winglen * 2) / 2);
                        g.drawLine(xo, y, xo - winglen, y + winglen);
                        g.drawLine(xo - winglen, y + winglen, xo, y + winglen + winglen);
                        
                        // Adding 12 covers the 6-pixel gap on both sides of the row.
                        xo += (12 + boxWidth * 3);
                        g.drawLine(xo, y, xo + winglen, y + winglen);
                        g.drawLine(xo + winglen, y + winglen, xo, y + winglen + winglen);
                    }
                }
            }
        }
        
        // The frame is drawn over the popup but under the menu rows and the best-times table.
        paintFrame(g, leftLabel, rightLabel, text);
        
        if (mode == 1) {
            if (options == null) return;
            
            if (useImages) {
                paintMenuList(g);
                return;
            }
            
            g.setFont(bodyFont);
            
            
            // The list starts 2 pixels below the top bar when titled, and at the top of the screen
            // otherwise.
            int y = (text == null) ? 0 : topBarHeight + 2;
            int hcenter = Coppers.getScreenWidth() / 2 - 2;

            // Keeps the focused row visible: above the list top, scroll snaps to it; below the
            // last full row above the bottom bar, scroll grows one row at a time. Example: row 12,
            // y 16, selection 20, scrollY 0, screen 208, bottom bar 14: focusY 256 exceeds 182, so
            // seven steps leave focusY 172 and scrollY 84.
            int focusY = y + selectedIndex * bodyFontHeight - scrollY;                
            if (focusY < y) {
                scrollY = selectedIndex * bodyFontHeight;  
                focusY = y;
            }
            
            while (focusY > Coppers.getScreenHeight() - bodyFontHeight - bottomBarHeight) {                  
                focusY -= bodyFontHeight;
                scrollY += bodyFontHeight;
            }
            
            int screenY = y - scrollY;
            
            // A null first entry is pulled up one row when the list is at its top, so it takes no
            // space; the highlight moves with it.
            if (options[0] == null && screenY >= y) {
                screenY -= bodyFontHeight;
                focusY -= bodyFontHeight;
            }
            
            g.setColor(highlightColor);
            g.fillRect(2, focusY, Coppers.getScreenWidth() - 4, bodyFontHeight);
            
            g.setColor(textColor);
                
            for (int i = 0; i < options.length; i++) {
                // Null entries still take a row. Rows above the list's top are skipped, and
                // drawing stops at the first row that would overlap the bottom bar.
                if (options[i] != null && screenY >= y) {
                    if (screenY + bodyFontHeight > Coppers.getScreenHeight() - bottomBarHeight) break;
                    
                    
                    if (i == selectedIndex) {
                        g.setColor(selectionTextColor);
                        
                        // The marquee starts when the selected text is wider than the screen minus
                        // 3 pixels.
                        int scrollAmount = bodyFont.stringWidth(options[i]) - Coppers.getScreenWidth();
                        
                        
                        if (marqueeOffset == -1 && scrollAmount > -3) {
                            marqueeLimit = scrollAmount + 8;
                            marqueeOffset++;
                        }
                        
                        if (marqueeOffset != -1) {
                            int offset = marqueeOffset;
                            // Offset rises to marqueeLimit + 4 and then falls back, since update
                            // restarts marqueeOffset at 0 after 2 * (marqueeLimit + 4). Example:
                            // text 150 wide on a 128 screen gives limit 30; offset peaks at 34, is
                            // 18 when marqueeOffset is 50, and restarts after 68.
                            if (offset > marqueeLimit + 4) offset = (marqueeLimit + 4) * 2 - marqueeOffset;
                            g.drawString(options[i], -offset + 4, screenY + 1, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        g.setColor(textColor);
                    }   
                    
                    // A scrolling selected row was already drawn left-aligned, so the centered
                    // draw is only for other rows or a selected row that fits.
                    if (i != selectedIndex || marqueeOffset == -1) {
                        g.drawString(options[i], hcenter, screenY + 1, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                
                screenY += bodyFontHeight;
                
            }
                
        } else if (mode == 6) {
            // Mission select
            g.setFont(bodyFont);
            
            int y = topBarHeight + 3;
            
            if (text == null) y = 2;
            
            int left = 2;
            int middle = Coppers.getScreenWidth() / 2 - 18;
            int right = Coppers.getScreenWidth() - 16;
            
            g.setColor(0xbfa8e8);
            
            g.drawString("Mission", left, y, Graphics.TOP | Graphics.LEFT);
            g.drawString("Name", middle, y, Graphics.TOP | Graphics.LEFT);
            g.drawString("Time", right, y, Graphics.TOP | Graphics.RIGHT);

            y += 2;
            int start = 0, end = 8;
            if (stage == 0) end = 4;
            if (stage == 1) start = 4;

            for (int i = start; i < end; i++) {
                
                y += bodyFontHeight;
                
                // Even rows get a stripe fill and the selected row its own fill; text on the
                // selected row is drawn in black.
                if (i % 2 == 0 || selectedMission == i) {
                    if (selectedMission == i) {
                        g.setColor(0x1ddb6d);
                    }
                    else g.setColor(0x303048);
                    
                    g.fillRect(0, y - 1, Coppers.getScreenWidth(), bodyFontHeight);
                }
                if (selectedMission == i) g.setColor(0); else g.setColor(0xFFFFFF);
                
                g.drawString(Integer.toString(i + 1), left + 20, y, Graphics.TOP | Graphics.LEFT);
                g.drawString(GameScreen.bestNames[i], middle + 4, y, Graphics.TOP | Graphics.LEFT);
                
                // A time of 0 or less leaves the Time column blank.
                if (GameScreen.bestTimes[i] > 0) {
                    g.drawString(GameScreen.formatTime(GameScreen.bestTimes[i], true), Coppers.getScreenWidth() - 3, y, Graphics.TOP | Graphics.RIGHT);
                }
            }
            
        }
        
    }
    
    /**
     * Image variant of the menu list: the same scrolling, null-row and marquee rules as paint,
     * measured in rowHeight, with arrow images at the right and text right-aligned to width - 3.
     */
    public void paintMenuList(Graphics g) {
        g.setFont(bodyFont);
        int width = Coppers.getScreenWidth();
        
        int y = (text == null) ? 0 : topBarHeight + 4;
        
        int middle = width - arrowImage.getWidth();
        int right = width - 3;
        
        // Centers the text vertically in a row, then moves it 2 pixels lower.
        int yOffset = (rowHeight - bodyFontHeight) / 2 + 2;
        int startColor = 0xcccccc;
        
        int focusY = y + selectedIndex * rowHeight - scrollY;                
        if (focusY < y) {
            scrollY = selectedIndex * rowHeight;  
            focusY = y;
        }
        
        while (focusY > Coppers.getScreenHeight() - rowHeight - bottomBarHeight) {                  
            focusY -= rowHeight;
            scrollY += rowHeight;
        }
        
        int screenY = y - scrollY;
        
        // Unlike paint, the focus position is not shifted here; it only feeds the scroll check
        // above.
        if (options[0] == null && screenY >= y) {
            screenY -= rowHeight;
        }
        
        g.setColor(startColor);
        
        for (int i = 0; i < options.length; i++) {
            if (options[i] != null && screenY >= y) {
                if (screenY + rowHeight > Coppers.getScreenHeight() - bottomBarHeight) break;
                
                if (i == selectedIndex) {
                   
                    g.drawImage(selectArrowImage, middle, screenY, Graphics.TOP | Graphics.LEFT);
                    
                    int scrollAmount = bodyFont.stringWidth(options[i]) - Coppers.getScreenWidth();
                    
                
                    if (marqueeOffset == -1 && scrollAmount > -3) {
                        marqueeLimit = scrollAmount + 8;
                        marqueeOffset++;
                    }
                    
                    if (marqueeOffset != -1) {
                        int offset = marqueeOffset;
                        if (offset > marqueeLimit + 4) offset = (marqueeLimit + 4) * 2 - marqueeOffset;
                        g.drawString(options[i], right - offset, screenY + yOffset, Graphics.TOP | Graphics.RIGHT);
                    }
                    
                    if (markerImage != null) {
                        // The marker moves right while animPos is below markerWidth, then back as
                        // animPos runs on to twice markerWidth, around half of middle.
                        int offset = (animPos < markerWidth) ? animPos : markerWidth * 2 - animPos;
                            
                        g.drawImage(markerImage, offset + middle / 2, screenY + rowHeight / 2 - 2, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    
                    g.setColor(selectionTextColor);
                } else {
                    g.drawImage(arrowImage, middle, screenY, Graphics.TOP | Graphics.LEFT);    
                    g.setColor(startColor);
                }
                
                
                if (i != selectedIndex || marqueeOffset == -1) {
                    g.drawString(options[i], right, screenY + yOffset, Graphics.TOP | Graphics.RIGHT);
                }
            }
            
            screenY += rowHeight;
        }
    }
    
    /**
     * Static, so it can draw the bars for any caller, using the fonts and sizes set by configure.
     * The bottom labels are drawn before the title.
     */
    public static void paintFrame(Graphics g, String left, String right, String title) {
        // Paint bottom bar
        int width = Coppers.getScreenWidth(), height, y;
            
        height = Coppers.getScreenHeight();
        g.setFont(titleFont);
        
        if (compactMode) {
            Coppers.trace(left, right);
        } else {
    
            y = height;
            
            if (useImages) {
                if (left != null)  {
                    g.drawImage(footerImage, -6, y, Graphics.BOTTOM | Graphics.LEFT);
                }
                
                if (right != null) {
                    g.drawImage(footerImage, width + 6, y, Graphics.BOTTOM | Graphics.RIGHT);
                }
                
                // Labels sit one pixel lower over the footer images than over the gradient bar.
                y++;
            } else {
                // The gradient starts one pixel below the bar top, where a 1-pixel separator line
                // is drawn.
                paintGradient(g, 0, y - bottomBarHeight + 1, width, bottomBarHeight, 1);
                g.setColor(separatorColor);
                g.fillRect(0, y - bottomBarHeight, width, 1);
            }
            
            if (left != null) {
                // A black copy one pixel down and right, then the label in textColor, gives a
                // shadow.
                g.setColor(0x0);
                g.drawString(left, 3, y - labelOffset + 1, Graphics.BOTTOM | Graphics.LEFT);
                g.setColor(textColor);
                g.drawString(left, 2, y - labelOffset, Graphics.BOTTOM | Graphics.LEFT);
            }
                
            if (right != null) {
                g.setColor(0);
                
                g.drawString(right, width - 1, y - labelOffset + 1, Graphics.BOTTOM | Graphics.RIGHT);

                g.setColor(textColor);
                g.drawString(right, width - 2, y - labelOffset, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
            
        if (title != null) {
        
            if (useImages) {
                if (title != null) {
                    g.drawImage(titleImage, width / 2, 0, Graphics.TOP | Graphics.HCENTER);
                }
                
                // The title is centered vertically in the title image; three black copies offset
                // diagonally by one pixel form an outline before the text is drawn on top.
                int x = width / 2, y2 = (titleImage.getHeight() - titleFont.getHeight()) / 2 + 1;
                g.setColor(0x0);
                g.drawString(title, x - 1, y2 - 1, Graphics.TOP | Graphics.HCENTER);
                g.drawString(title, x + 1, y2 - 1, Graphics.TOP | Graphics.HCENTER);
                g.drawString(title, x -1, y2 + 1, Graphics.TOP | Graphics.HCENTER);
                
                g.setColor(textColor);
                g.drawString(title, x, y2, Graphics.TOP | Graphics.HCENTER);
            } else {
                paintGradient(g, 0, 0, width, topBarHeight, 0);
                g.setColor(separatorColor);
                g.fillRect(0, topBarHeight, width, 1);
                g.setColor(0);
                g.drawString(title, width / 2, titleY, Graphics.TOP | Graphics.HCENTER);
            }    
                
        }
    }
    
    /**
     * Fills h one-pixel lines, adding a per-channel step to the packed color after each line.
     * Direction 0 runs top to bottom and any other value bottom to top. Example: h 14 in direction
     * 0 gives steps of 16, 11 and 2 for the high, middle and low bytes, with integer division
     * dropping the remainders.
     */
    public static void paintGradient(Graphics g, int x, int y, int w, int h, int direction) {
        if (direction == 0) {
            int start = 0x1b59de;
            
            int step = (228 / h << 16) + (166 / h << 8) + 33 / h;
            
            for (int i = 0; i < h; i++) {
                g.setColor(start);
                g.drawLine(x, y + i, x + w, y + i);
                start += step;
            }
        } else {
            int start = 0xe20000;
            
            int step = (30 / h << 16) + (255 / h << 8) + 255 / h;
            
            for (int i = h - 1; i >= 0; i--) {
                g.setColor(start);
                g.drawLine(x, y + i, x + w, y + i);
                start += step;
            }
        }
    }
    
    /**
     * Acts on key presses only; releases are ignored. Every branch ends with a repaint unless it
     * returns early.
     */
    public void handleKey(int keyCode, int gameAction, boolean keyDown) {
        if (!keyDown) return;
 
        // 11215617 and 11215618 are the left and right soft buttons
        if (mode == 1) {
            if (gameAction == Canvas.UP) {
                marqueeOffset = -1;
                // Up and down wrap around the list, and landing on a null entry repeats the move
                // through a recursive call until a non-null row is reached.
                selectedIndex--;
                if (selectedIndex < 0) selectedIndex = options.length - 1;
                if (options[selectedIndex] == null) {
                    handleKey(keyCode, gameAction, keyDown);
                }
            }
            
            if (gameAction == Canvas.DOWN) {
                marqueeOffset = -1;
                selectedIndex++;
                if (selectedIndex >= options.length) selectedIndex = 0;
                if (options[selectedIndex] == null) {
                    handleKey(keyCode, gameAction, keyDown);
                }
            }
            
            if (keyCode == 11215617) {
                listener.onSelect(options, selectedIndex);
            }
            
            // Back is reported only while a right label is showing.
            if (keyCode == 11215618 && rightLabel != null) {
                listener.onBack(options);
            }
        } else if (mode == 2 && entryMode) {
            if (gameAction == Canvas.UP) {
                // Up steps back through entryAlphabet, wrapping to its last char, and down steps
                // forward, wrapping to the first; a char outside the alphabet returns without a
                // repaint.
                int index = entryAlphabet.indexOf(entryChars[cursorIndex]);
                if (index == -1) return;
                index--;
                if (index < 0) index = entryAlphabet.length() - 1;
                
                entryChars[cursorIndex] = entryAlphabet.charAt(index);
            }
            
            if (gameAction == Canvas.DOWN) {
                int index = entryAlphabet.indexOf(entryChars[cursorIndex]);
                if (index == -1) return;
                index++;
                if (index >= entryAlphabet.length()) index = 0;
                
                entryChars[cursorIndex] = entryAlphabet.charAt(index);
            }
            
            // Left and right move the cursor across slots 0 to 2 with wraparound.
            if (gameAction == Canvas.LEFT) {
                cursorIndex--;
                if (cursorIndex < 0) cursorIndex = 2;
            }

            if (gameAction == Canvas.RIGHT) {
                cursorIndex++;
                if (cursorIndex > 2) cursorIndex = 0;
            }
            
            if (keyCode == 11215617) {
                listener.onButton(0);
                // entryMode is cleared after the listener returns, so the next paint no longer
                // draws the boxes.
                entryMode = false;
            }
        } else if (mode == 2 || mode == 4) {
            // Popup
            
            if (popup.paged) {
                // Paged popup: left reports onButton(0) only once popup.selected is 1000, and
                // pages on while more remains; right always reports 1. This branch returns before
                // the final repaint.
                if (keyCode == 11215617) {
                    if (popup.selected == 1000) listener.onButton(0);
                    if (popup.hasMore) {
                        popup.pageDown();
                        Coppers.repaint();
                    }
                } else if (keyCode == 11215618) {
                    listener.onButton(1);
                }
                return;
            }
            
            if (keyCode == 11215617) {
                // While a message longer than the popup shows Continue, left pages down; reaching
                // maxScroll swaps to Ok, so the next press reports onButton(0).
                if (leftLabel == "Continue" && popup.maxScroll > 0) {
                    popup.pageDown();
                    if (popup.scrollY >= popup.maxScroll) {
                        leftLabel = "Ok";
                        rightLabel = null;
                    }
                } else {
                    listener.onButton(0);
                }
            }
            if (keyCode == 11215618) {
                listener.onButton(1);
            }
        } else if (mode == 6) {
            
            if (keyCode == 11215617) {
                // In stage 0 with no highlighted row, left first shows the second half of the
                // table; otherwise it reports onButton(0).
                if (stage == 0 && selectedMission == -1) {
                    stage++;
                    leftLabel = "Ok";
                } else {
                    listener.onButton(0);
                }
            }
            
            if (keyCode == 11215618) {
                listener.onButton(1);
            }
        }
        
        Coppers.repaint();
    }

    public void update() {
        // Image animation
        if (mode == 1 && useImages && markerImage != null) {
            animPos = ((int) System.currentTimeMillis() - animStart) * marqueeSpeed / 1000;
            if (animStart == 0 || animPos > markerWidth * 2) {
                animStart = (int) System.currentTimeMillis();
                animPos = 0;
            }
            Coppers.repaint();
        }
        
        // Marquee
        if (mode == 1 && marqueeOffset != -1) {
            // Advances 2 pixels per update and wraps after 2 * (marqueeLimit + 4), matching the
            // turning point paint uses.
            marqueeOffset += 2;    
            if (marqueeOffset > marqueeLimit * 2 + 8) marqueeOffset = 0;
            Coppers.repaint();
        }
        
        // Paged text
        if (mode == 2 && popup.paged && popup.selected != 1000) {
            if (suppressDraw) return;
            if (!popup.hasMore) {
                popup.tick(3L);
                
                if (popup.selected == 1000) {
                    rightLabel = null;
                    Coppers.repaint();
                }
            }
        }
    }

}
