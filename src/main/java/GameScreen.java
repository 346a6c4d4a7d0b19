/*
 * Runs the game's play screen for a top-down driving game: it loads the world, turns held keys
 * into player-car control and moves the camera. It drives each level as a script of numbered
 * stages and draws the map, cars, tyre trail and HUD. It also answers the DialogScreen menus and
 * saves settings and best times to a RecordStore. Each tick, update applies input, moves the cars,
 * then calls updateLevel, which checks timers, gauges and arrival boxes and advances the script
 * through stage++ and runStage. The collision and waypoint callbacks (onHit, onWallHit,
 * onWaypoint) feed the same shared state. init must run before paint or update do anything, and
 * allocateTables must run before the set* table fillers.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class GameScreen
        implements Screen, MenuListener {
    WorldMap world;
    /**
     * Top-left corner of the view in world pixels, recomputed in every update from focusCar and
     * clamped to the map.
     */
    int cameraX, cameraY;
    /**
     * Stays false until init has built the world and player, so paint draws nothing before then.
     */
    boolean ready;
    static Car player;
    /**
     * Three cars bound in init to MonsterManager.actors slots 5, 6 and 7; onHit names them chaser,
     * racer and hostile.
     */
    static final Car enemies[];
    static MonsterManager monsters;
    static DialogScreen dialog;
    static int[] missionOffsets;
    static String[] missionNames;
    static byte[] data;
    static int dataSize;
    /**
     * startLevel reloads the mission only when missionNumber - 1 differs from the requested level.
     */
    static int missionNumber;
    static int groupSize;
    static int pointCount;
    static int segmentCount;
    static int textCount;
    static int briefingCount;
    /**
     * Banner texts picked by index in the level scripts; updateLevel tells banners apart by object
     * identity with these entries, so bannerText must be the same String instance.
     */
    static String[] messages;
    static PathSegment[] pathSegments;
    static int[] segmentValues;
    /**
     * Mission points: index 0 is the player's start in startLevel, and moveToPoint makes the
     * others the current target.
     */
    static int[] pointX;
    static int[] pointY;
    static int[] pointZ;
    static int[] briefingLeftIcon;
    static int[] briefingRightIcon;
    static int[] briefingFirstText;
    static int[] briefingLastText;
    public static Font smallFont;
    public static Font largeFont;
    /**
     * Held-key flags written by handleKey and read by update; they are cleared whenever a level
     * starts or resumes, so a key held across a dialog does not keep acting.
     */
    static boolean turnLeft;
    static boolean turnRight;
    static boolean accelKey;
    static boolean brakeKey;
    /**
     * hasInput is true while a steering key is held; the game takes no touch input.
     */
    static boolean hasInput;
    static boolean touchActive;
    static String gameTitle;
    static String continueLabel;
    static String mainMenuItems[];
    static final String onLabels[];
    static final String offLabels[];
    static String optionItems[];
    static String optionsTitle;
    static String missionTitle;
    static String missionItems[];
    static String pendingTitle;
    static String soundPrompt;
    static String instructionsTitle;
    static String failTitle;
    static String failMessage;
    static String successTitle;
    static String yourTimeLabel;
    static String bestTimeLabel;
    static String toplistTitle;
    static String toplistMessage;
    static String finishedTitle;
    /**
     * Best time per level in milliseconds; 0 means no record, which isRecordBeaten treats as
     * always beaten.
     */
    static long bestTimes[];
    static String bestNames[];
    /**
     * Start of the current run of unpaused play; completed runs are added into elapsedTime, at a
     * pause and at level end.
     */
    static long segmentStart;
    static long elapsedTime;
    static long firstHalfTime;
    static String yourTimeText;
    static String bestTimeText;
    /**
     * Not part of the saved record; init asks for it again at each launch.
     */
    static boolean soundOn;
    static boolean vibrationOn;
    static boolean backlightOn;
    /**
     * Last time renewBacklight acted, or -1 to stop it acting at all.
     */
    private static long backlightTimer;
    char initials[] = new char[3];
    /**
     * Level that Continue starts; finishLevel sets it to the next level, so after the last level
     * it is 8, which startLevel turns into the end-of-game briefing.
     */
    static int savedLevel;
    /**
     * Highest 0-based level listed in the mission menu; finishLevel raises it but keeps it below
     * 8.
     */
    static int unlockedLevel;
    /**
     * -1 while no level is in progress; continueGame then starts savedLevel instead of resuming.
     */
    static int currentLevel;
    static Graphics graphics;
    /**
     * Counts painted frames; update uses its parity when it calls player.update.
     */
    static int frameCount;
    /**
     * Ring buffer of 50 packed trail positions, y in the high 16 bits and x in the low 16; -1
     * marks an empty slot.
     */
    static int trailPoints[];
    static int trailIndex;
    static Object[] resources;

    static byte[] resourceBytes(int i)
    {
        // Throws ClassCastException if the entry is not a byte array; playSound and the
        // instructions text both read from this table.
        return (byte[])resources[i];
    }

    /**
     * Builds everything the screen needs, then shows the sound prompt; onButton handles the
     * answer, and the branch that sets soundOn goes on to open the main menu.
     */
    public void init()
    {
        world = new WorldMap();
        WorldMap.setViewSize(Coppers.getScreenWidth(), Coppers.getScreenHeight());
        // getResourceAsStream returns null if /game.dat is not on the class path; loadWorld
        // receives that value as is.
        InputStream is = getClass().getResourceAsStream("/game.dat");
        world.loadWorld(is);
        player = new Car(WorldMap.playerModel, false, false);
        player.isActive = true;
        monsters = new MonsterManager();
        // The enemy cars are shared objects from the actor table, so anything MonsterManager does
        // to slots 5 to 7 also shows through enemies.
        for(int i = 0; i < enemies.length; i++)
            enemies[i] = MonsterManager.actors[5 + i];

        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        dialog = new DialogScreen(smallFont, smallFont, smallFont, 14, 3, 3, 14, false, 35);
        // Defaults are set first, so they stay in force when loadRecords finds no valid record and
        // returns early.
        resetRecords();
        dialog.setListener(this);
        dialog.showConfirm(soundPrompt, pendingTitle);
        // Reading the record may switch backlightOn off, so the timer check below must come after
        // it.
        loadRecords();
        // With backlight off no timer runs, so renewBacklight never touches the light.
        if(!backlightOn)
            backlightTimer = -1L;
        ready = true;
    }

    public void paint(Graphics g)
    {
        if(!ready)
            return;
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        graphics = g;
        // Drawing order sets the layering: ground regions, trail, other cars, player, then
        // buildings over the cars, queued items, and the HUD on top.
        world.drawRegions(g, cameraX, cameraY, player.getX(), player.getY());
        drawTrail(g);
        monsters.paint(dg, cameraX, cameraY);
        player.draw(dg, cameraX, cameraY);
        world.drawBuildings(g, cameraX, cameraY);
        world.drawQueued(g);
        drawHud(g, cameraX, cameraY);
        // Counts frames actually painted, not updates, so the parity test in update follows
        // repaints.
        frameCount++;
    }

    public void handleKey(int keyCode, int action, boolean pressed)
    {
        // After a level ends, all keys are ignored until startLevel clears levelEnded.
        if(levelEnded)
            return;
        // The arrows and the digit keys are kept as held flags, cleared on release.
        if(action == Canvas.LEFT || keyCode == Canvas.KEY_NUM4)
            turnLeft = pressed;
        if(action == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6)
            turnRight = pressed;
        if(action == Canvas.UP || keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM5)
            accelKey = pressed;
        if(action == Canvas.DOWN || keyCode == Canvas.KEY_NUM8)
            brakeKey = pressed;
        // This key code pauses. Played time is banked in elapsedTime, and the running countdown's
        // used time is subtracted from pausedTime. For example, with 20000 ms used of a 60000 ms
        // limit, pausedTime becomes -20000; after resuming, timerStart is reset, so 5000 ms later
        // the HUD shows 60000 - 5000 - 20000 = 35000 ms left.
        if(pressed && keyCode == 11215618)
        {
            if(segmentStart > 0L)
                elapsedTime += System.currentTimeMillis() - segmentStart;
            if(timerStart > 0L && timerRunning)
                pausedTime -= System.currentTimeMillis() - timerStart;
            updateMainMenu();
        }
    }

    public void update()
    {
        // Once the player is held in place, speed halves on each update until it lies within ±100,
        // then snaps to 0; for example 800, 400, 200, 100, 50, 0.
        if(player.isFinished)
            if(player.speed > -100 && player.speed < 100)
                player.speed = 0;
            else
                player.speed /= 2;
        if(levelEnded)
        {
            for(int i = 0; i < 3; i++)
                enemies[i].throttle = 0;

        } else
        {
            // Held keys act only while the player is not held finished.
            if(!player.isFinished)
            {
                if(accelKey)
                    player.accelerate();
                else
                if(!brakeKey && !turnLeft && !turnRight)
                    player.speed = (player.speed * 240) >> 8;
                if(brakeKey)
                    player.brake();
                // When speed is negative the car is reversing, so the steering calls swap to keep
                // left and right as the player sees them.
                if(player.speed >= 0)
                {
                    if(turnLeft)
                        player.steerLeft();
                    if(turnRight)
                        player.steerRight();
                } else
                {
                    if(turnLeft)
                        player.steerRight();
                    if(turnRight)
                        player.steerLeft();
                }
            }
            hasInput = turnLeft || turnRight;
            // The flag passed is false only on odd frames at least 6 frames after lastHitTime;
            // during the 6 frames after a hit it is true every frame.
            if((frameCount & 1) != 0 && frameCount - player.lastHitTime >= 6)
                player.update(false);
            else
                player.update(true);
        }
        // Monsters move with the camera position from the previous update, before it is recomputed
        // below.
        monsters.update(cameraX, cameraY);
        updateLevel();
        int screenW = Coppers.getScreenWidth();
        int screenH = Coppers.getScreenHeight();
        if(focusCar == null)
            focusCar = player;
        // Car positions carry 8 fractional bits, so >> 8 gives pixels. For example, posX 40000 on
        // a 176-pixel-wide screen gives 156 - 88 = 68.
        cameraX = (focusCar.posX >> 8) - (screenW >> 1);
        cameraY = (focusCar.posY >> 8) - (screenH >> 1);
        // The far-edge clamp runs first and the zero clamp last, so on a map smaller than the
        // screen the camera ends at 0.
        if(cameraX >= world.getMapWidth() - screenW)
            cameraX = (world.getMapWidth() - screenW) - 1;
        if(cameraY >= world.getMapHeight() - screenH)
            cameraY = (world.getMapHeight() - screenH) - 1;
        if(cameraX < 0)
            cameraX = 0;
        if(cameraY < 0)
            cameraY = 0;
        // While a banner is up, only the strip above the banner's text line is repainted, leaving
        // the banner area undrawn each tick.
        if(bannerActive)
            Coppers.repaintRegion(0, 0, screenW, bannerPanel.textY);
        else
            Coppers.repaint();
    }

    /**
     * Called with the current time in milliseconds. When backlight is on, it asks for the light
     * again every 4 s. When backlight is off, it turns the light off once and then stores -1,
     * which stops further calls from acting.
     */
    public void renewBacklight(long now)
    {
        if(backlightTimer != -1L && now - backlightTimer > 4000L)
            if(backlightOn)
            {
                Coppers.setBacklight(true);
                backlightTimer = now;
            } else
            {
                Coppers.setBacklight(false);
                backlightTimer = -1L;
            }
    }

    public void onSelect(String items[], int index)
    {
        // Menus are told apart by array identity, so the same array objects given to
        // dialog.showMenu must be compared here.
        if(items == mainMenuItems)
        {
            if(index == 0)
                continueGame();
            if(index == 1)
                showMissionMenu();
            if(index == 2)
                dialog.showToplist(null, -1);
            // The instructions text is resource 4, turned from bytes into a String with the
            // platform's default encoding.
            if(index == 3)
                dialog.showTimedMessage(new String((byte[])resources[4]), instructionsTitle);
            if(index == 4)
                dialog.showMenu(optionItems, true, optionsTitle);
            if(index == 5)
            {
                // Saving happens before the quit request, so settings and records are stored even
                // if the application exits at once.
                saveRecords();
                Coppers.requestQuit();
            }
        } else
        if(items == optionItems)
        {
            if(index == 0)
            {
                soundOn = !soundOn;
                // Any sound playing stops on toggle; the sound setting itself is not saved.
                Coppers.stopSound();
                updateOptionLabels();
                Coppers.repaint();
            } else
            if(index == 1)
            {
                vibrationOn = !vibrationOn;
                updateOptionLabels();
                Coppers.repaint();
                saveRecords();
            } else
            if(index == 2)
            {
                backlightOn = !backlightOn;
                // Backdating the timer by 3 s makes renewBacklight act about 1 s later, since it
                // waits for more than 4 s to pass.
                backlightTimer = System.currentTimeMillis() - 3000L;
                updateOptionLabels();
                Coppers.repaint();
                saveRecords();
            } else
            {
                // Any later index is the back entry and returns to the main menu with Options
                // (index 4) selected.
                dialog.showMenu(mainMenuItems, false, gameTitle);
                dialog.selectedIndex = 4;
            }
        } else
        if(items == missionItems)
        {
            // Setting -1 first keeps startLevel from taking its level-7 resume path, so a chosen
            // mission always starts from stage 0.
            currentLevel = -1;
            startLevel(index);
        }
    }

    /**
     * Going back restores the cursor to the main-menu entry that opened the submenu: Options is 4
     * and New Game is 1.
     */
    public void onBack(String items[])
    {
        if(items == optionItems)
        {
            dialog.showMenu(mainMenuItems, false, gameTitle);
            dialog.selectedIndex = 4;
        } else
        if(items == missionItems)
        {
            dialog.showMenu(mainMenuItems, false, gameTitle);
            dialog.selectedIndex = 1;
        }
    }

    /**
     * Branches are chosen by dialog mode and by the identity of the dialog's text or labels. ==
     * matches only the very String object used here, but equal string literals are interned, so
     * they match. The last branch resumes play after a briefing or other dialog.
     */
    public void onButton(int index)
    {
        if(dialog.mode == 6)
        {
            // In mode 6, button 1 under a Back label opens name entry with the shared initials
            // array. A Continue left label starts savedLevel. Otherwise button 0 returns to the
            // menu with Toplist (index 2) selected.
            if(index == 1 && dialog.rightLabel == "Back")
                dialog.showNameEntry(toplistMessage, toplistTitle, initials);
            else
            if(dialog.leftLabel == "Continue")
                startLevel(savedLevel);
            else
            if(index == 0)
            {
                dialog.showMenu(mainMenuItems, false, gameTitle);
                dialog.selectedIndex = 2;
            }
        } else
        if(dialog.mode == 2 && dialog.text == instructionsTitle)
        {
            if(index == 0)
            {
                dialog.showMenu(mainMenuItems, false, gameTitle);
                dialog.selectedIndex = 3;
            }
        } else
        if(dialog.mode == 2 && dialog.entryMode)
        {
            // Name entry has finished, so the new best time is stored under the entered initials
            // and the record is saved at once.
            bestNames[currentLevel] = new String(initials);
            bestTimes[currentLevel] = elapsedTime;
            dialog.showToplist(null, currentLevel);
            saveRecords();
        } else
        if(dialog.mode == 2 && dialog.text == successTitle)
        {
            if(index == 0)
                if(isRecordBeaten(elapsedTime, currentLevel))
                    dialog.showNameEntry(toplistMessage, successTitle, initials);
                else
                    startLevel(savedLevel);
        } else
        if(dialog.mode == 2 && dialog.text == failTitle)
        {
            if(index == 0)
            {
                // Retry restarts the failed level; failLevel left savedLevel equal to
                // currentLevel, so Continue would do the same.
                startLevel(currentLevel);
            } else
            {
                updateMainMenu();
                dialog.selectedIndex = 0;
                // Setting -1 after the menu is shown makes a later Continue start savedLevel
                // instead of resuming the failed run.
                currentLevel = -1;
            }
        } else
        if(dialog.mode == 2 && dialog.text == finishedTitle)
        {
            if(index == 0)
            {
                updateMainMenu();
                dialog.selectedIndex = 1;
            }
        } else
        if(dialog.mode == 4)
        {
            if(index == 0)
            {
                soundOn = true;
                playSound(0);
            } else
            {
                soundOn = false;
            }
            updateOptionLabels();
            updateMainMenu();
            // With nothing to continue, the Continue slot is null, so the cursor starts on New
            // Game.
            if(mainMenuItems[0] == null)
                dialog.selectedIndex = 1;
            else
                dialog.selectedIndex = 0;
        } else
        {
            // Level 7 stage 8 is the end-of-game briefing; closing it returns to the menu and
            // resets savedLevel, so Continue no longer shows once currentLevel is -1.
            if(currentLevel == 7 && stage == 8)
            {
                savedLevel = 0;
                currentLevel = -1;
                updateMainMenu();
                dialog.selectedIndex = 1;
                return;
            }
            // Keys are cleared, so a key still held when the dialog closed does not act until it
            // is pressed again.
            brakeKey = false;
            accelKey = false;
            turnRight = false;
            turnLeft = false;
            dialog.popup.clearLines();
            startTimer();
            // Both clocks restart here, so time spent in the dialog counts neither toward
            // elapsedTime nor against the countdown.
            segmentStart = timerStart = System.currentTimeMillis();
            // After the mid-mission briefing of level 7, closing it moves the script on to stage
            // 6.
            if(currentLevel == 7 && stage == 5)
            {
                stage++;
                runStage();
            }
            Coppers.trace(null, "Menu");
            Coppers.setScreen(this, true);
        }
    }

    /**
     * Each label is swapped for the matching on or off entry; the length checks let the method
     * work on option arrays with one or two entries.
     */
    public void updateOptionLabels()
    {
        if(soundOn)
            optionItems[0] = onLabels[0];
        else
            optionItems[0] = offLabels[0];
        if(optionItems.length == 1)
            return;
        if(vibrationOn)
            optionItems[1] = onLabels[1];
        else
            optionItems[1] = offLabels[1];
        if(optionItems.length == 2)
            return;
        if(backlightOn)
            optionItems[2] = onLabels[2];
        else
            optionItems[2] = offLabels[2];
    }

    public void updateMainMenu()
    {
        // The Continue slot is null only when no level is running and savedLevel is 0; anything
        // else offers to continue.
        if(currentLevel == -1 && savedLevel == 0)
            mainMenuItems[0] = null;
        else
            mainMenuItems[0] = continueLabel;
        dialog.showMenu(mainMenuItems, false, gameTitle);
        dialog.show();
    }

    public void showMissionMenu()
    {
        // The list is rebuilt only when it is missing or too short for unlockedLevel. For example,
        // unlockedLevel 2 gives Mission 1, Mission 2 and Mission 3, and index i starts level i.
        if(missionItems == null || unlockedLevel >= missionItems.length)
        {
            missionItems = new String[unlockedLevel + 1];
            for(int i = 0; i <= unlockedLevel; i++)
                missionItems[i] = "Mission " + (i + 1);

        }
        dialog.showMenu(missionItems, true, missionTitle);
        dialog.selectedIndex = 0;
    }

    /**
     * The store is deleted and created again, so the single record added gets ID 1, the ID
     * loadRecords reads. Each failing step is logged and skipped; if opening fails, the add and
     * close steps fail too and are logged.
     */
    public void saveRecords()
    {
        LogOverlay.printLine("delete RMS");
        try
        {
            RecordStore.deleteRecordStore("coppers");
        }
        catch(Exception e)
        {
            LogOverlay.printLine("Failed to delete RMS");
        }
        LogOverlay.printLine("rewrite RMS");
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openRecordStore("coppers", true);
        }
        catch(Exception e)
        {
            LogOverlay.printLine("Failed to open RMS");
        }
        // Layout: vibration and backlight as 0 for on and 1 for off, three initials, savedLevel,
        // unlockedLevel, then per level 4 time bytes high byte first and 3 name bytes. That makes
        // 2 + 3 + 2 + 8 * 7 = 63 bytes.
        byte data[] = new byte[63];
        int off = 0;
        if(vibrationOn)
            data[off++] = 0;
        else
            data[off++] = 1;
        if(backlightOn)
            data[off++] = 0;
        else
            data[off++] = 1;
        data[off++] = (byte)initials[0];
        data[off++] = (byte)initials[1];
        data[off++] = (byte)initials[2];
        data[off++] = (byte)savedLevel;
        data[off++] = (byte)unlockedLevel;
        for(int i = 0; i < 8; i++)
        {
            // Only the low 32 bits of each time are written, matching the four bytes loadRecords
            // puts back together.
            data[off++] = (byte)((bestTimes[i] >> 24) & 255L);
            data[off++] = (byte)((bestTimes[i] >> 16) & 255L);
            data[off++] = (byte)((bestTimes[i] >> 8) & 255L);
            data[off++] = (byte)(bestTimes[i] & 255L);
            // Each name must have at least three characters; resetRecords and name entry both
            // supply three.
            data[off++] = (byte)bestNames[i].charAt(0);
            data[off++] = (byte)bestNames[i].charAt(1);
            data[off++] = (byte)bestNames[i].charAt(2);
        }

        try
        {
            recordstore.addRecord(data, 0, data.length);
        }
        catch(Exception e)
        {
            LogOverlay.printLine("could not add record");
        }
        try
        {
            recordstore.closeRecordStore();
        }
        catch(Exception e)
        {
            LogOverlay.printLine("RMS close error");
        }
        recordstore = null;
    }

    /**
     * Reads record ID 1 into the settings and tables. If the store is missing, the record cannot
     * be read or the length is not 63, the method returns and the current values stay.
     */
    public void loadRecords()
    {
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openRecordStore("coppers", false);
        }
        catch(Exception e)
        {
            LogOverlay.printLine("Failed to open RMS");
        }
        byte data[] = null;
        int off = 0;
        try
        {
            // A store that failed to open leaves recordstore null; the call then throws, and this
            // catch ends the load.
            data = recordstore.getRecord(1);
        }
        catch(Exception e)
        {
            LogOverlay.printLine("could not read record");
            return;
        }
        if(data == null || data.length != 63)
        {
            LogOverlay.printLine("Error in saved record");
            return;
        }
        // Stored flags are inverted: 0 means on.
        if(data[off++] == 0)
            vibrationOn = true;
        else
            vibrationOn = false;
        if(data[off++] == 0)
            backlightOn = true;
        else
            backlightOn = false;
        initials[0] = (char)data[off++];
        initials[1] = (char)data[off++];
        initials[2] = (char)data[off++];
        // Levels come back as signed bytes, which is enough for the 0 to 8 range the game uses.
        savedLevel = data[off++];
        unlockedLevel = data[off++];
        for(int i = 0; i < 8; i++)
        {
            // Four bytes are joined high byte first; for example 0x00 0x01 0x38 0x80 gives 80000
            // ms.
            bestTimes[i] = ((data[off++] & 255) << 24) + ((data[off++] & 255) << 16) + ((data[off++] & 255) << 8) + (data[off++] & 255);
            // The three name bytes are decoded with the platform's default encoding.
            bestNames[i] = new String(data, off, 3);
            off += 3;
        }

        try
        {
            recordstore.closeRecordStore();
        }
        catch(Exception e)
        {
            LogOverlay.printLine("RMS close error");
        }
        recordstore = null;
    }

    /**
     * Clears all eight records to "---" with time 0, and sets the default initials to AAA
     * (character code 65).
     */
    public void resetRecords()
    {
        String blank = "---";
        for(int i = 0; i < 8; i++)
        {
            bestNames[i] = blank;
            bestTimes[i] = 0L;
        }

        initials[0] = 65;
        initials[1] = 65;
        initials[2] = 65;
    }

    /**
     * Returns true when the level has no record yet or when time is not greater than the best. For
     * example, with best 45000, a time of 45000 counts as beaten and 46000 does not.
     */
    public boolean isRecordBeaten(long time, int level)
    {
        if(time > bestTimes[level] && bestTimes[level] != 0L)
            return false;
        else
            return true;
    }

    /**
     * Does nothing while sound is off; id indexes the shared resources table.
     */
    public static void playSound(int id)
    {
        if(!soundOn)
            return;
        else
            Coppers.playSound(resourceBytes(id));
        return;
    }

    /**
     * Draws the tyre trail as two separate chains, the even and the odd slots of the ring buffer.
     * Consecutive points in a chain are joined only when they lie within 15 pixels on both axes,
     * which drops long jumps. Points more than 80 pixels outside the view are discarded for good.
     */
    public void drawTrail(Graphics g)
    {
        g.setColor(0x686868);
        int maxX = Coppers.getScreenWidth() + 80;
        int maxY = Coppers.getScreenHeight() + 80;
        for(int iter = 0; iter < 2; iter++)
        {
            int prevX = 0;
            int prevY = 0;
            for(int i = iter; i < 50; i += 2)
            {
                if(trailPoints[i] == -1)
                    continue;
                // Unpacks the position that addTrailPoint stored; x is the low 16 bits, so it must
                // have been in 0 to 65535.
                int posY = (trailPoints[i] >> 16) - cameraY;
                int posX = (trailPoints[i] & 65535) - cameraX;
                if(posX < -80 || posY < -80 || posX > maxX || posY > maxY)
                {
                    trailPoints[i] = -1;
                    continue;
                }
                if(i >= 2 && Math.abs(prevX - posX) < 15 && Math.abs(prevY - posY) < 15)
                {
                    g.drawLine(prevX, prevY, posX, posY);
                    // A second line offset by a pixel thickens the mark.
                    g.drawLine(prevX - 2, prevY + 1, posX - 1, posY + 1);
                }
                prevX = posX;
                prevY = posY;
            }

        }

    }

    /**
     * Adds a point unless the exact packed value is already in the buffer. The write index wraps
     * at 50, so the oldest point is overwritten. For example, x 300 and y 200 pack to 200 * 65536
     * + 300 = 13107500.
     */
    public static void addTrailPoint(int x, int y)
    {
        // y in the high 16 bits, x in the low 16 bits
        int packed = (y << 16) + x;
        for(int i = 0; i < 50; i++)
            if(trailPoints[i] == packed)
                return;

        trailPoints[trailIndex++] = packed;
        if(trailIndex >= 50)
            trailIndex = 0;
    }

    public static void clearTrail()
    {
        // All slots set to -1, so drawTrail skips them.
        for(int i = 0; i < 50; i++)
            trailPoints[i] = -1;

    }

    /**
     * Only the last four counts size arrays: messages gets nMessages entries, the point arrays
     * nPoints, the segment arrays nSegments and the briefing arrays nBriefings. number and group
     * are only kept.
     */
    public void allocateTables(int number, int group, int nPoints, int nSegments, int nMessages, int nBriefings)
    {
        missionNumber = number;
        groupSize = group;
        pointCount = nPoints;
        segmentCount = nSegments;
        textCount = nMessages;
        briefingCount = nBriefings;
        messages = new String[nMessages];
        pointX = new int[nPoints];
        pointY = new int[nPoints];
        pointZ = new int[nPoints];
        pathSegments = new PathSegment[nSegments];
        segmentValues = new int[nSegments];
        briefingLeftIcon = new int[nBriefings];
        briefingRightIcon = new int[nBriefings];
        briefingFirstText = new int[nBriefings];
        briefingLastText = new int[nBriefings];
    }

    /**
     * These fillers write into the tables sized by allocateTables; each index must be below the
     * count given there.
     */
    public void setLabel(int index, String label)
    {
        messages[index] = label;
    }

    public void setPoint(int index, int x, int y, int z)
    {
        pointX[index] = x;
        pointY[index] = y;
        pointZ[index] = z;
    }

    public void setSegment(int index, PathSegment segment, int value)
    {
        pathSegments[index] = segment;
        segmentValues[index] = value;
    }

    public void setBriefing(int index, int leftIcon, int rightIcon, int firstText, int lastText)
    {
        briefingLeftIcon[index] = leftIcon;
        briefingRightIcon[index] = rightIcon;
        briefingFirstText[index] = firstText;
        briefingLastText[index] = lastText;
    }

    /**
     * One buffer reused by every formatTime call; each call returns a new String, so earlier
     * results stay valid.
     */
    private static StringBuffer timeBuilder = new StringBuffer();

    /**
     * Draws, in order: the banner, the mission-end title, the countdown box, the target marker and
     * the gauge bar. The title and countdown are drawn whenever their flags are set. The marker
     * and gauge are skipped when there is no target (targetX -1) or the level has ended.
     */
    public void drawHud(Graphics g, int camX, int camY)
    {
        int offScreen = 0;
        int ix;
        int iy;
        if(bannerActive && bannerText != null)
        {
            // The banner background is filled only when the current clip reaches the banner, which
            // saves work during the partial repaints that update asks for.
            if(Coppers.clipY + Coppers.clipHeight > bannerPanel.textY)
            {
                g.setColor(0x404040);
                g.fillRect(0, bannerPanel.textY - 2, Coppers.getScreenWidth(), bannerPanel.height + 4);
            }
            bannerPanel.paint(g);
        }
        if(levelEnded)
        {
            int halfWidth = Coppers.getScreenWidth() / 2;
            iy = 25;
            int lineY2 = iy + largeFont.getHeight();
            g.setFont(largeFont);
            g.setColor(0);
            // The text is drawn twice, black and then white shifted one pixel up and left, giving
            // a shadow.
            for(int i = 0; i < 2; i++)
            {
                if(levelWon)
                {
                    g.drawString("Mission", halfWidth, iy, Graphics.HCENTER | Graphics.TOP);
                    g.drawString("Accomplished", halfWidth, lineY2, Graphics.HCENTER | Graphics.TOP);
                } else
                {
                    g.drawString("Mission", halfWidth, iy, Graphics.HCENTER | Graphics.TOP);
                    g.drawString("Failed", halfWidth, lineY2, Graphics.HCENTER | Graphics.TOP);
                }
                halfWidth--;
                iy--;
                lineY2--;
                g.setColor(0xffffff);
            }

        }
        if(timerRunning)
        {
            long useNow;
            if(levelEnded)
                useNow = endTime;
            else
                useNow = System.currentTimeMillis();
            // pausedTime is zero or negative, so time used before a pause still counts against the
            // limit.
            long remaining = timeLimit - (useNow - timerStart) + pausedTime;
            String timerText = formatTime(remaining, false);
            int textWidth = smallFont.stringWidth(timerText) + 4;
            int textHeight = smallFont.getHeight();
            g.setColor(0);
            g.fillRect(Coppers.getScreenWidth() - textWidth, 2, textWidth, textHeight);
            g.setColor(0xa0a0a0);
            g.drawRect(Coppers.getScreenWidth() - textWidth, 2, textWidth + 1, textHeight);
            g.setFont(smallFont);
            g.setColor(0xffffff);
            g.drawString(timerText, Coppers.getScreenWidth() - 2, 4, Graphics.RIGHT | Graphics.TOP);
        }
        if(targetX == -1 || levelEnded)
        {
            return;
        } else
        {
            ix = targetX - camX;
            iy = targetY - camY;
            int screenW = Coppers.getScreenWidth();
            int screenH = Coppers.getScreenHeight();
            int midX = screenW / 2;
            int midY = screenH / 2;
            // The screen's diagonal slope is cached once in 16.16 fixed point, so the screen size
            // is assumed not to change later. On a 176 by 208 screen it is (104 << 16) / 88 =
            // 77451.
            if(diagonalSlope == -1)
                diagonalSlope = ((screenH / 2) << 16) / (screenW / 2);
            // target off screen: clamp the marker to the screen edge along the line from the centre
            if(ix < 0 || iy < 0 || ix >= Coppers.getScreenWidth() || iy >= Coppers.getScreenHeight())
            {
                offScreen = 1;
                int dx = ix - midX;
                int dy = iy - midY;
                // i is dy/dx and j is dx/dy in 16.16 fixed point; a zero divisor gets a very large
                // value instead, which sends a straight-vertical line to the top or bottom edge.
                int i;
                if(dx == 0)
                    i = 0xffffff;
                else
                    i = (dy << 16) / dx;
                int j;
                if(dy == 0)
                    j = 0xffffff;
                else
                    j = (dx << 16) / dy;
                // A slope steeper than the diagonal means the line leaves through the top or
                // bottom edge; otherwise it leaves through a side. For example, on the 176 by 208
                // screen a target at (300, 50) gives dx 212, dy -54 and i -16693. That is
                // shallower than 77451, so the marker goes to x 171 and y 104 + (-16693 * 83 >>
                // 16) = 82.
                if(dy < 0 && (i >= diagonalSlope || i <= -diagonalSlope))
                {
                    iy = 5;
                    ix = midX + (j * (iy - midY) >> 16);
                } else
                if(dy > 0 && (i >= diagonalSlope || i <= -diagonalSlope))
                {
                    iy = screenH - 5;
                    ix = midX + (j * (iy - midY) >> 16);
                } else
                if(dx < 0 && i <= diagonalSlope && i >= -diagonalSlope)
                {
                    ix = 5;
                    iy = midY + (i * (ix - midX) >> 16);
                } else
                {
                    ix = screenW - 5;
                    iy = midY + (i * (ix - midX) >> 16);
                }
            }
            if(offScreen == 0)
            {
                if(showCrosshair)
                {
                    int radius = 5;
                    // Graphics.setColor ignores the high byte, so the 0xff prefixes have no effect
                    // on the colour.
                    g.setColor(0xff203010);
                    g.fillArc(ix - radius, iy - radius, radius * 2, radius * 2, 0, 360);
                    // The crosshair is bright for the first 400 ms of each 700 ms blink cycle,
                    // which updateLevel restarts.
                    if(System.currentTimeMillis() - lastBlinkTime < 400L)
                        g.setColor(0xffcdef40);
                    else
                        g.setColor(0xff509020);
                    g.fillArc((ix - radius) + 1, (iy - radius) + 1, (radius - 1) * 2, (radius - 1) * 2, 0, 360);
                }
            } else
            {
                int radius = 4;
                g.setColor(0xffbbdd10);
                g.fillArc(ix - radius, iy - radius, radius * 2, radius * 2, 0, 360);
                g.setColor(0xff203010);
                g.drawArc(ix - radius, iy - radius, radius * 2, radius * 2, 0, 360);
            }
            if(gaugeVisible)
            {
                // The bar is centred and gaugeMax pixels wide inside a one-pixel frame. The filled
                // part is gaugeValue pixels and turns orange for 800 ms after a drain.
                int gx = (Coppers.getScreenWidth() - gaugeMax) / 2;
                int gy = 5;
                int gw = gaugeMax + 2;
                int gh = 5;
                g.setColor(0xffffff);
                g.drawRect(gx, gy, gw - 1, gh);
                if(System.currentTimeMillis() - gaugeLastDrain < 800L)
                    g.setColor(0xff8000);
                else
                    g.setColor(0x0080ff);
                g.fillRect(gx + 1, gy + 1, gaugeValue, gh - 1);
                g.setColor(0x404040);
                g.fillRect(gx + 1 + gaugeValue, gy + 1, gaugeMax - gaugeValue, gh - 1);
            }
            return;
        }
    }

    /**
     * Runs once per update. After the level ends, it shows the result dialog once 2 s have passed.
     * During play it handles banner expiry and its follow-ups, the countdown, the arrival box, and
     * each level's win and fail checks.
     */
    public void updateLevel()
    {
        if(levelEnded)
        {
            if(levelWon)
            {
                if(System.currentTimeMillis() - endTime > 2000L)
                {
                    // Without a best time, a leading newline stands in for the missing line.
                    // Otherwise the text reads, for example, "Your time: 1:23.45" then "Best time:
                    // 1:20.00" on the next line.
                    String timeDisplay = yourTimeLabel + yourTimeText;
                    if(bestTimes[currentLevel] == 0L)
                        timeDisplay = "\n" + timeDisplay;
                    else
                        timeDisplay = timeDisplay + bestTimeLabel + bestTimeText;
                    dialog.showTimedMessage(timeDisplay, successTitle);
                    dialog.setButtons("Continue", null);
                }
            } else
            if(System.currentTimeMillis() - endTime > 2000L)
            {
                dialog.showTimedMessage(failMessage, failTitle);
                dialog.setButtons("Retry", "Menu");
            }
        } else
        {
            // Starts a new blink cycle for the crosshair every 700 ms.
            if(System.currentTimeMillis() - lastBlinkTime > 700L)
                lastBlinkTime = System.currentTimeMillis();
            if(bannerActive && System.currentTimeMillis() > bannerUntil)
            {
                bannerActive = false;
                // A countdown marked pending starts only when its banner goes away, so reading the
                // banner costs no time.
                if(timerPending)
                {
                    timerRunning = true;
                    timerStart = System.currentTimeMillis();
                    pausedTime = 0L;
                    timerPending = false;
                }
                // Level 2 chains banners: each that expires brings up the next with its own
                // duration, and any other banner ends the chain.
                if(currentLevel == 2)
                {
                    if(bannerText == messages[6])
                        showBannerFor(messages[8], 3500L);
                    else
                    if(bannerText == messages[8])
                        showBannerFor(messages[9], 3500L);
                    else
                    if(bannerText == messages[11])
                        showBannerFor(messages[12], 3000L);
                    else
                    if(bannerText == messages[13])
                        showBannerFor(messages[14], 2500L);
                }
                if(currentLevel == 6)
                {
                    if(bannerText == messages[7])
                        showBanner(messages[8]);
                    // In level 6, enemies slowed while a banner showed go back to full speed when
                    // it expires, during stages 1 to 3 and 5 to 7.
                    if(stage >= 1 && stage <= 3 || stage >= 5 && stage <= 7)
                    {
                        for(int i = 0; i < 3; i++)
                            enemies[i].throttle = enemies[i].maxSpeed;

                    }
                }
                // In level 7, banner 4 leads to 5 and banner 6 to 7. Banners 8 and 28 advance the
                // script when they expire, and these are the only way stages 3 and 4 end.
                if(currentLevel == 7)
                    if(bannerText == messages[4])
                        showBanner(messages[5]);
                    else
                    if(bannerText == messages[6])
                        showBanner(messages[7]);
                    else
                    if(bannerText == messages[8])
                    {
                        stage++;
                        runStage();
                    } else
                    if(bannerText == messages[28])
                    {
                        stage++;
                        runStage();
                    }
            }
            // Remaining time below zero fails the level; the formula matches the one drawHud
            // displays.
            if(timerRunning && timeLimit - (System.currentTimeMillis() - timerStart) + pausedTime < 0L)
            {
                failLevel();
                return;
            }
            // skipArrival turns off the arrival check for stages that end some other way.
            if(!skipArrival)
            {
                // The arrival box spans 20 by 20 pixels around the target, with the left and top
                // edges inclusive. For example, a target at (500, 300) accepts x 490 to 509 and y
                // 290 to 309.
                int checkLeft = targetX - 10;
                int checkTop = targetY - 10;
                int checkRight = checkLeft + 20;
                int checkBottom = checkTop + 20;
                int playerX = player.getX();
                int playerY = player.getY();
                // Level 2 stage 3 widens the box by 170 pixels on each side.
                if(currentLevel == 2 && stage == 3)
                {
                    checkLeft -= 170;
                    checkTop -= 170;
                    checkRight += 170;
                    checkBottom += 170;
                }
                // While the first level-6 enemy still follows in stage 3, a larger box applies.
                // Entering it only sends the three enemies to point 11 and stops them following;
                // the stage advances on a later arrival in the normal box.
                if(currentLevel == 6 && stage == 3 && enemies[0].followsPlayer)
                {
                    checkLeft -= 100;
                    checkTop -= 150;
                    checkRight += 100;
                    checkBottom += 100;
                }
                if(playerX >= checkLeft && playerX < checkRight && playerY >= checkTop && playerY < checkBottom)
                {
                    if(currentLevel == 6 && stage == 3 && enemies[0].followsPlayer)
                    {
                        for(int i = 0; i < 3; i++)
                        {
                            enemies[i].followsPlayer = false;
                            enemies[i].destX = pointX[11] + i * 20;
                            enemies[i].destY = pointY[11] + i * 30;
                        }

                    } else
                    {
                        // Arriving holds the player in place; it is released 1 s after arrivalTime,
                        // below.
                        arrivalTime = System.currentTimeMillis();
                        player.isFinished = true;
                        stage++;
                        runStage();
                    }
                }
            }
            // Releases the player from the arrival hold 1 s after arrival, unless the level has
            // ended.
            if(player.isFinished && !levelEnded && System.currentTimeMillis() - arrivalTime > 1000L)
                player.isFinished = false;
            // The checks up to level 5 form one else-if chain, so at most one of them runs per
            // update; the level 6 and 7 checks below are a separate chain.
            if(currentLevel == 1 && stage == 3 && gaugeValue <= 0)
            {
                stage++;
                runStage();
            } else
            if(currentLevel == 2 && stage == 1 && System.currentTimeMillis() > stageDeadline)
            {
                stage++;
                runStage();
            } else
            if(currentLevel == 2 && stage == 2)
            {
                Car chaser = enemies[0];
                // Once the chaser stops at a waypoint, it restarts 7 s after stageDeadline, which
                // onWaypoint sets at the stop.
                if(chaser.throttle == 0 && chaser.waypoint != 0 && System.currentTimeMillis() - stageDeadline > 7000L)
                {
                    chaser.throttle = chaser.maxSpeed;
                    chaser.checkTime = System.currentTimeMillis();
                }
                // Once a second, the gap to the car being tailed is measured. Being closer than 38
                // or farther than 95 pixels costs one gauge point, so a gauge of 30 lasts 30 such
                // seconds.
                if(System.currentTimeMillis() - gaugeTickTime > 1000L)
                {
                    gaugeTickTime = System.currentTimeMillis();
                    int diffX = enemies[0].getX() - player.getX();
                    int diffY = enemies[0].getY() - player.getY();
                    int dist = MathUtil.sqrt(diffX * diffX + diffY * diffY);
                    if(dist < 38 || dist > 95)
                    {
                        gaugeLastDrain = System.currentTimeMillis();
                        gaugeValue--;
                        if(gaugeValue <= 0)
                        {
                            gaugeValue = 0;
                            failLevel();
                        }
                    } else
                    {
                        gaugeLastDrain = 0L;
                    }
                }
            } else
            if(currentLevel == 2 && stage == 4 && gaugeValue <= 0)
            {
                stage++;
                runStage();
            } else
            if(currentLevel == 4 && stage == 1 && System.currentTimeMillis() > stageDeadline)
            {
                stage++;
                runStage();
            } else
            if(currentLevel == 4 && stage == 2)
            {
                if(System.currentTimeMillis() - gaugeTickTime > 1000L)
                {
                    gaugeTickTime = System.currentTimeMillis();
                    int diffX = enemies[0].getX() - player.getX();
                    int diffY = enemies[0].getY() - player.getY();
                    int dist = MathUtil.sqrt(diffX * diffX + diffY * diffY);
                    // In level 4 the chased car must stay within 320 pixels, checked once a
                    // second; emptying the gauge by ramming it wins.
                    if(dist > 320)
                        failLevel();
                }
                if(gaugeValue <= 0)
                    finishLevel();
            } else
            if(currentLevel == 4 && stage == 3 && System.currentTimeMillis() > stageDeadline)
                finishLevel();
            else
            if(currentLevel == 5 && stage == 1 && System.currentTimeMillis() > stageDeadline)
            {
                stage++;
                runStage();
            } else
            if(currentLevel == 5 && stage == 2 && gaugeValue <= 0)
                failLevel();
            if(currentLevel == 6 && stage > 0 && gaugeValue <= 0)
                failLevel();
            else
            if(currentLevel == 7 && stage == 4 && messages[28] != bannerText)
            {
                if(System.currentTimeMillis() - gaugeTickTime > 1000L)
                {
                    gaugeTickTime = System.currentTimeMillis();
                    int diffX = enemies[0].getX() - player.getX();
                    int diffY = enemies[0].getY() - player.getY();
                    int dist = MathUtil.sqrt(diffX * diffX + diffY * diffY);
                    // The level-7 tail uses a wider window, 38 to 105 pixels, and pauses once
                    // banner 28 is showing.
                    if(dist < 38 || dist > 105)
                    {
                        gaugeLastDrain = System.currentTimeMillis();
                        gaugeValue--;
                        if(gaugeValue <= 0)
                        {
                            gaugeValue = 0;
                            failLevel();
                        }
                    } else
                    {
                        gaugeLastDrain = 0L;
                    }
                }
            }
            // After the level-7 car stops at its waypoint, the player must drive into this box;
            // banner 28 then appears, and its expiry advances the stage.
            if(currentLevel == 7 && stage == 4 && enemies[0].throttle == 0)
            {
                int playerX = player.getX();
                int playerY = player.getY();
                if(bannerText != messages[28] && playerX >= 1250 && playerY >= 1050 && playerX < 1410 && playerY < 1170)
                    showBanner(messages[28]);
            } else
            if(currentLevel == 7 && stage >= 6 && gaugeValue <= 0)
                failLevel();
            else
            if(currentLevel == 7 && stage == 6)
            {
                int playerX = player.getX();
                int playerY = player.getY();
                // Entering this area in stage 6 sends the two enemies to points 6 and 7 and stops
                // them following.
                if(playerX >= 950 && playerY >= 170 && playerX < 1200 && playerY < 390)
                {
                    enemies[0].destX = pointX[6];
                    enemies[0].destY = pointY[6] + 5;
                    enemies[0].followsPlayer = false;
                    enemies[1].destX = pointX[7];
                    enemies[1].destY = pointY[7] + 8;
                    enemies[1].followsPlayer = false;
                }
            } else
            if(currentLevel == 7 && stage == 7)
            {
                int playerX = player.getX();
                int playerY = player.getY();
                if(bannerText != messages[21] && playerX >= 930 && playerY >= 330 && playerX < 1110 && playerY < 440)
                    showBanner(messages[21]);
                Car car = enemies[0];
                // In stage 7, when the first enemy stands still and the player has driven below y
                // 480, both enemies start chasing at higher speeds.
                if(car.speed == 0 && playerY > 480)
                {
                    Car racer = enemies[1];
                    car.maxSpeed = 1650;
                    car.throttle = 1650;
                    racer.maxSpeed = 1750;
                    racer.throttle = 1750;
                    racer.followsPlayer = true;
                    car.followsPlayer = true;
                }
            }
        }
    }

    /**
     * Resumes a level in progress with fresh clocks, or starts savedLevel when no level is
     * running.
     */
    public void continueGame()
    {
        brakeKey = false;
        accelKey = false;
        turnRight = false;
        turnLeft = false;
        if(currentLevel != -1)
        {
            startTimer();
            segmentStart = timerStart = System.currentTimeMillis();
            Coppers.trace(null, "Menu");
            Coppers.setScreen(this, true);
        } else
        {
            startLevel(savedLevel);
        }
    }

    /**
     * Sets up a level and runs its stage 0, which also shows the opening briefing. A levelId of 8
     * or more means the game is finished and shows the closing briefing instead.
     */
    public void startLevel(int levelId)
    {
        boolean isGameEnd = false;
        if(levelId >= 8)
        {
            isGameEnd = true;
            levelId = 7;
        }
        // The mission is loaded unless messages exist and missionNumber - 1 already equals levelId.
        if(levelId < 8 && (messages == null || missionNumber - 1 != levelId))
            world.loadMission(levelId);
        if(isGameEnd)
        {
            // The end-of-game state is marked as level 7 stage 8, which onButton checks when the
            // briefing closes.
            dialog.showBriefing(this, 2);
            currentLevel = 7;
            stage = 8;
            return;
        }
        brakeKey = false;
        accelKey = false;
        turnRight = false;
        turnLeft = false;
        // Every actor is reset and the excluded slots and selected region are cleared, so nothing
        // from the previous run remains.
        for(int i = 0; i < MonsterManager.actors.length; i++)
            MonsterManager.actors[i].reset();

        MonsterManager.excludedSlots = null;
        WorldMap.selectedRegion = null;
        boolean skipBriefing = false;
        // Restarting level 7 from stage 5 onward resumes at stage 5 without the opening briefing,
        // keeping firstHalfTime from the first half.
        if(currentLevel == 7 && levelId == 7 && stage >= 5)
        {
            skipBriefing = true;
            currentLevel = levelId;
            stage = 5;
        } else
        {
            currentLevel = levelId;
            stage = 0;
        }
        if(!skipBriefing)
        {
            dialog.showBriefing(this, 0);
            // firstHalfTime is reset only on a fresh start.
            firstHalfTime = 0L;
        }
        // Clocks are cleared before runStage, so a countdown the stage marks pending starts from
        // zero.
        timerRunning = false;
        timerPending = false;
        pausedTime = 0L;
        elapsedTime = 0L;
        runStage();
        levelEnded = false;
        player.reset();
        // The player starts at point 0. The camera is centred there without clamping; the next
        // update clamps it.
        player.setPosition(pointX[0], pointY[0]);
        player.setAngle(0);
        player.isActive = true;
        clearTrail();
        cameraX = pointX[0] - Coppers.getScreenWidth() / 2;
        cameraY = pointY[0] - Coppers.getScreenHeight() / 2;
    }

    /**
     * Each stage first restores the defaults: arrival checking on, crosshair shown, gauge hidden.
     * Then the level's case sets the stage's target, banner, timer and cars. A level number
     * outside 0 to 7 throws.
     */
    public void runStage()
    {
        skipArrival = false;
        showCrosshair = true;
        gaugeVisible = false;
        long tc = System.currentTimeMillis();
        // Each level is a script keyed by stage. updateLevel, onWaypoint and onButton advance it
        // with stage++ followed by runStage, and a stage past the last calls finishLevel.
        switch(currentLevel)
        {
        // Level 0: reach points 1, 2 and 3 in turn, then back to 0 within 60 s.
        case 0:
            if(stage == 0)
            {
                moveToPoint(1);
                showBanner(messages[5]);
            } else
            if(stage == 1)
            {
                playSound(3);
                moveToPoint(2);
                showBanner(messages[6]);
            } else
            if(stage == 2)
            {
                playSound(3);
                moveToPoint(0);
                showBanner(messages[7]);
                timerPending = true;
                timeLimit = 60000L;
            } else
            {
                finishLevel();
            }
            break;

        // Level 1: three checkpoints, then ram the car spawned on path 0 until the gauge is empty,
        // within 90 s. onHit drains gaugeMax / 4 + 1 = 8 of 30 per hit, so four hits win.
        case 1:
            if(stage == 0)
            {
                moveToPoint(1);
                showBanner(messages[3]);
            } else
            if(stage == 1)
            {
                playSound(3);
                moveToPoint(2);
            } else
            if(stage == 2)
            {
                playSound(3);
                moveToPoint(3);
                showBanner(messages[4]);
            } else
            if(stage == 3)
            {
                playSound(3);
                Car e = monsters.spawn(pathSegments[0], false, true, WorldMap.carModels[0], 0, 1200);
                e.accel = 42;
                e.isTarget = true;
                e.turnsSmoothly = true;
                skipArrival = true;
                resetGauge();
                showBanner(messages[5]);
                timerPending = true;
                timeLimit = 90000L;
            } else
            {
                finishLevel();
            }
            break;

        // Level 2 opens with a 70 s run to point 1. A parked car is spawned on path 0, and the
        // listed actor slots are excluded until the next level start.
        case 2:
            if(stage == 0)
            {
                moveToPoint(1);
                showBanner(messages[5]);
                timerPending = true;
                timeLimit = 70000L;
                Car e = monsters.spawn(pathSegments[0], false, true, 28, 0, 0);
                e.accel = 35;
                MonsterManager.excludedSlots = (new int[] {
                    27, 24, 22, 30, 8
                });
            } else
            if(stage == 1)
            {
                // At point 1 the countdown stops and the marker hides. The tail begins 11 s later,
                // when updateLevel sees stageDeadline pass.
                timerRunning = false;
                playSound(3);
                targetX = -1;
                stageDeadline = tc + 11000L;
                skipArrival = true;
                showBannerFor(messages[6], 2700L);
            } else
            if(stage == 2)
            {
                // Tail stage: enemies[0] drives at 1000 and must not be touched (onHit fails the
                // level). onWaypoint stops it at waypoints 5, 9 and 16 and advances the stage at
                // 14.
                showCrosshair = false;
                Car e = enemies[0];
                e.throttle = 1000;
                e.maxSpeed = 1000;
                e.isTarget = true;
                e.isBraking = true;
                e.turnsSmoothly = true;
                skipArrival = true;
                resetGauge();
                gaugeTickTime = 0L;
            } else
            if(stage == 3)
            {
                moveToPoint(2);
                enemies[0].isTarget = false;
                showBannerFor(messages[11], 3000L);
            } else
            if(stage == 4)
            {
                playSound(3);
                // Final part of level 2: a second chase on path 1 within 120 s; ramming drains the
                // gauge and an empty gauge finishes the level.
                Car e = monsters.spawn(pathSegments[1], false, true, WorldMap.carModels[0], 0, 1100);
                e.accel = 40;
                e.isTarget = true;
                e.turnsSmoothly = true;
                skipArrival = true;
                resetGauge();
                showBanner(messages[13]);
                timerPending = true;
                timeLimit = 120000L;
            } else
            {
                finishLevel();
            }
            break;

        case 3:
            // Level 3 visits every point in order. With 6 points, stages 0 to 4 target points 1 to
            // 5 and stage 5 finishes; only stage 0 shows a banner and starts the 270 s countdown.
            if(stage == pointX.length - 1)
            {
                finishLevel();
            } else
            {
                moveToPoint(stage + 1);
                if(stage == 0)
                {
                    showBanner(messages[7]);
                    timerPending = true;
                    timeLimit = 270000L;
                } else
                {
                    playSound(3);
                }
            }
            break;

        // Level 4: reach point 1, wait 3 s, then chase enemies[0] at 1500 along its path.
        // onWaypoint at the path's end sends it away and moves to stage 3, which finishes 3 s
        // later.
        case 4:
            if(stage == 0)
            {
                moveToPoint(1);
                showBanner(messages[7]);
                Car e = monsters.spawn(pathSegments[0], false, true, 28, 0, 0);
                e.accel = 40;
            } else
            if(stage == 1)
            {
                targetX = -1;
                stageDeadline = tc + 3000L;
                showBanner(messages[8]);
                skipArrival = true;
            } else
            if(stage == 2)
            {
                showCrosshair = false;
                Car e = enemies[0];
                e.throttle = 1500;
                e.maxSpeed = 1500;
                e.isTarget = true;
                e.isBraking = false;
                e.turnsSmoothly = true;
                skipArrival = true;
                resetGauge();
                showBanner(messages[9]);
            } else
            if(stage == 3)
            {
                skipArrival = true;
                showBanner(messages[10]);
                stageDeadline = tc + 3000L;
            } else
            {
                finishLevel();
            }
            break;

        // Level 5: two parked cars are placed at points 2 and 3. After point 1 and a 3.5 s wait
        // they give chase. Reaching point 0 with gauge left wins, since stage 2 keeps point 0 as
        // the target.
        case 5:
            if(stage == 0)
            {
                moveToPoint(1);
                showBanner(messages[3]);
                Car e = monsters.spawn(null, false, false, 28, 0, 0);
                e.accel = 40;
                e.isTarget = false;
                e.isBraking = false;
                e.turnsSmoothly = false;
                e.setPosition(pointX[2], pointY[2]);
                e.setAngle(128);
                e.setTargetAngle(128);
                e = monsters.spawn(null, false, false, 28, 0, 0);
                e.accel = 40;
                e.isTarget = false;
                e.isBraking = false;
                e.turnsSmoothly = false;
                e.setPosition(pointX[3], pointY[3]);
                e.setAngle(128);
                e.setTargetAngle(128);
            } else
            if(stage == 1)
            {
                playSound(3);
                moveToPoint(0);
                showBanner(messages[4]);
                stageDeadline = tc + 3500L;
            } else
            if(stage == 2)
            {
                Car a = enemies[0];
                Car b = enemies[1];
                a.followsPlayer = true;
                b.followsPlayer = true;
                a.maxSpeed = 1450;
                a.throttle = 1450;
                b.maxSpeed = 1300;
                b.throttle = 1300;
                resetGauge();
            } else
            {
                enemies[0].followsPlayer = false;
                enemies[1].followsPlayer = false;
                finishLevel();
            }
            break;

        // Level 6 runs several checks per stage. Stages 0 to 2 each target the next point, show a
        // banner and spawn a parked car at point stage + 8. Stages 1 to 3 set one more enemy
        // chasing at a higher speed. Stages 4 to 6 regroup all three at point 11 and keep them
        // chasing to points 5 to 7. Stage 7 finishes.
        case 6:
            if(stage <= 2)
            {
                moveToPoint(stage + 1);
                showBanner(messages[stage + 3]);
                Car e = monsters.spawn(null, false, false, 28, 0, 0);
                e.maxSpeed = 0;
                e.accel = 40;
                e.isTarget = false;
                e.isBraking = false;
                e.turnsSmoothly = false;
                e.setPosition(pointX[stage + 8], pointY[stage + 8]);
                if(stage < 2)
                {
                    e.setAngle(0);
                    e.setTargetAngle(0);
                } else
                {
                    e.setAngle(128);
                    e.setTargetAngle(128);
                }
            }
            // The gauge refills at stages 1 and 4 only; between those stages it keeps its value.
            if(stage == 1 || stage == 4)
                resetGauge();
            else
            if(stage > 1)
                gaugeVisible = true;
            if(stage >= 1 && stage <= 3)
            {
                Car e = enemies[stage - 1];
                e.followsPlayer = true;
                int speed = 1100;
                if(stage == 2)
                    speed = 1150;
                if(stage == 3)
                    speed = 1350;
                e.maxSpeed = speed;
                // Earlier chasers slow to 350 while the new banner shows; updateLevel restores
                // full speed when it expires.
                if(stage >= 2)
                {
                    for(int i = 0; i < stage - 1; i++)
                        enemies[i].throttle = 350;

                }
            }
            if(stage == 3)
            {
                moveToPoint(stage + 1);
                showBanner(messages[stage + 3]);
            }
            if(stage >= 4 && stage <= 6)
            {
                moveToPoint(stage + 1);
                if(stage == 4)
                    showBanner(messages[stage + 3]);
                else
                    showBanner(messages[stage + 4]);
                if(stage == 4)
                    resetGauge();
                else
                if(stage > 1)
                    gaugeVisible = true;
                if(stage == 4)
                {
                    for(int i = 0; i < 3; i++)
                    {
                        enemies[i].isInWater = false;
                        enemies[i].followsPlayer = true;
                        enemies[i].setPosition(pointX[11] + i * 20, pointY[11] + i * 30);
                        enemies[i].throttle = enemies[i].maxSpeed;
                    }

                }
                if(stage >= 5)
                {
                    for(int i = 0; i < 3; i++)
                        enemies[i].throttle = 300;

                }
            }
            if(stage >= 7)
            {
                Car a = enemies[0];
                Car b = enemies[1];
                a.followsPlayer = false;
                b.followsPlayer = false;
                finishLevel();
            }
            if(stage > 0 && stage < 7)
                playSound(3);
            break;

        // Level 7 has two halves. Stages 0 to 2 are checkpoints. Stages 3 and 4 are a tail that
        // ends in the area marked by banner 28. Stage 5 is a mid briefing. Stages 6 and 7 escape
        // two chasers to points 3 and then 0, within 280 s and with a gauge.
        case 7:
            if(stage == 0)
            {
                moveToPoint(1);
                showBanner(messages[3]);
                Car e = monsters.spawn(pathSegments[0], false, true, 28, 0, 0);
                e.accel = 35;
                MonsterManager.excludedSlots = (new int[] {
                    54, 55, 56, 50, 39, 1, 7
                });
            } else
            if(stage == 1)
            {
                playSound(3);
                moveToPoint(2);
                showBannerFor(messages[4], 3000L);
            } else
            if(stage == 2)
            {
                playSound(3);
                moveToPoint(3);
                showBannerFor(messages[6], 3000L);
            } else
            if(stage == 3)
            {
                playSound(3);
                targetX = -1;
                skipArrival = true;
                showBannerFor(messages[8], 3000L);
            } else
            if(stage == 4)
            {
                showCrosshair = false;
                Car a = enemies[0];
                a.throttle = 1100;
                a.maxSpeed = 1100;
                a.isTarget = true;
                a.isBraking = true;
                a.turnsSmoothly = true;
                Car b = enemies[1];
                // The second enemy is parked at point 5 for the later half.
                monsters.assignToSegment(b, null, false, false, 28, 0, 0);
                b.accel = 40;
                b.isTarget = false;
                b.isBraking = false;
                b.turnsSmoothly = false;
                b.setPosition(pointX[5], pointY[5]);
                b.setAngle(192);
                skipArrival = true;
                resetGauge();
                gaugeTickTime = 0L;
                showBanner(messages[9]);
            } else
            if(stage == 5)
            {
                // first half of the final mission: keep its time and restart the clock
                if(firstHalfTime == 0L)
                {
                    // Runs only once. The first half's time moves into firstHalfTime and
                    // elapsedTime restarts. finishLevel and failLevel add firstHalfTime back, so the
                    // final time covers both halves.
                    firstHalfTime = elapsedTime + (tc - segmentStart);
                    elapsedTime = 0L;
                    playSound(3);
                }
                // The briefing closes through onButton, which moves on to stage 6. A restart from
                // here resumes at stage 5, which keeps firstHalfTime, so this block is skipped.
                dialog.showBriefing(this, 1);
            } else
            if(stage == 6)
            {
                moveToPoint(3);
                showBanner(messages[19]);
                timerPending = true;
                timeLimit = 280000L;
                resetGauge();
                Car a = enemies[0];
                monsters.assignToSegment(a, null, false, false, 28, 0, 1400);
                a.accel = 40;
                a.isTarget = false;
                a.isBraking = false;
                a.turnsSmoothly = false;
                a.setPosition(pointX[4], pointY[4]);
                a.setAngle(192);
                a.followsPlayer = true;
                Car b = enemies[1];
                monsters.assignToSegment(b, null, false, false, 28, 0, 1500);
                b.accel = 40;
                b.isTarget = false;
                b.isBraking = false;
                b.turnsSmoothly = false;
                b.setPosition(pointX[5], pointY[5]);
                b.setAngle(192);
                b.followsPlayer = true;
                // The player is placed beside point 5 and fully stopped, so the second half starts
                // from rest.
                player.setPosition(pointX[5] - 40, pointY[5] + 20);
                player.setAngle(192);
                player.angularVel = 0;
                player.velY = 0;
                player.velX = 0;
                player.speed = 0;
                MonsterManager.excludedSlots = null;
            } else
            if(stage == 7)
            {
                playSound(3);
                moveToPoint(0);
                showBanner(messages[20]);
                gaugeVisible = true;
                Car a = enemies[0];
                Car b = enemies[1];
                // The chasers wait, stopped at points 6 and 7, until updateLevel sees the player
                // below y 480.
                a.isInWater = false;
                a.setPosition(pointX[6], pointY[6] + 5);
                a.setAngle(0);
                a.speed = 0;
                a.throttle = 0;
                b.isInWater = false;
                b.setPosition(pointX[7], pointY[7] + 8);
                b.setAngle(0);
                b.speed = 0;
                b.throttle = 0;
            } else
            {
                finishLevel();
            }
            break;

        default:
            throw new RuntimeException("Undefined level exception.");
        }
    }

    public void moveToPoint(int pointIndex)
    {
        // targetX -1 elsewhere means no target; this sets a real one.
        targetX = pointX[pointIndex];
        targetY = pointY[pointIndex];
    }

    /**
     * Called on each car contact; a and b are the two cars. Each level turns contacts into gauge
     * drains or a failure. drainGauge ignores contacts within 1.3 s of the last drain, so one long
     * scrape counts once.
     */
    public void onHit(Car a, Car b)
    {
        Car chaser = enemies[0];
        Car racer = enemies[1];
        Car hostile = enemies[2];
        if(currentLevel == 1 && timerRunning)
            if(b == chaser || a == chaser)
                drainGauge(gaugeMax / 4 + 1);
        // Touching the tailed car before stage 3 of level 2 stops it and fails the level.
        if(currentLevel == 2 && stage < 3)
            if(a == chaser || b == chaser)
            {
                chaser.throttle = 0;
                chaser.route = null;
                failLevel();
            }
        // With gaugeMax 30, each hit on the racer costs 11, so three hits empty the gauge.
        if(currentLevel == 2)
            if(b == racer)
                drainGauge(gaugeMax / 3 + 1);
        if(currentLevel == 4 && stage > 0)
            if(b == chaser)
                drainGauge(gaugeMax / 6);
        // In level 5, contact started by a chaser costs 30 / 7 = 4; any other contact costs 1.
        if(currentLevel == 5 && stage == 2)
            if(a == chaser || a == racer)
                drainGauge(gaugeMax / 7);
            else
                drainGauge(1);
        if(currentLevel == 6 && stage > 0)
            if(a == chaser || a == racer || a == hostile)
                drainGauge(3);
            else
                drainGauge(1);
        // During the level-7 tail, contact fails the level unless banner 28 is already shown.
        if(currentLevel == 7 && stage == 4)
            if((a == chaser || b == chaser) && messages[28] != bannerText)
            {
                chaser.throttle = 0;
                chaser.route = null;
                failLevel();
            }
        // In the level-7 escape, contacts drain only while the first enemy is moving.
        if(currentLevel == 7 && stage >= 6)
            if(chaser.speed != 0)
                if(a == chaser || a == racer)
                    drainGauge(3);
                else
                    drainGauge(1);
    }

    public void onWallHit()
    {
        // In level 5 a wall hit costs 30 / 10 = 3, and in level 6 it costs 1.
        if(currentLevel == 5 && stage == 2)
            drainGauge(gaugeMax / 10);
        if(currentLevel == 6 && stage > 0)
            drainGauge(1);
    }

    /**
     * Called when car c reaches a waypoint of its route; in some levels this drives the script.
     */
    public void onWaypoint(Car c, int waypointIndex)
    {
        if(currentLevel == 2 && stage >= 2 && c == enemies[0])
        {
            // The tailed car stops at waypoints 5, 9 and 16; stageDeadline records the stop for
            // updateLevel's 7 s restart. Waypoint 16 stops it without a banner.
            if(waypointIndex == 5 || waypointIndex == 9 || waypointIndex == 16)
            {
                System.out.println("breakpoint!");
                c.throttle = 0;
                stageDeadline = System.currentTimeMillis();
                if(waypointIndex != 16)
                    showBanner(messages[10]);
            }
            if(waypointIndex == 14)
            {
                stage++;
                runStage();
            }
        }
        // Reaching the last waypoint sends the car to the fixed point (190, 70), clears its route
        // and marker, and moves the script on.
        if(currentLevel == 4 && stage > 0 && waypointIndex == c.route.xs.length - 1)
        {
            c.destX = 190;
            c.destY = 70;
            c.isTarget = false;
            c.route = null;
            targetX = -1;
            stage++;
            runStage();
        }
        // The level-7 tailed car stops one waypoint before the end of its route; updateLevel then
        // waits for the player in the drop-off area.
        if(currentLevel == 7 && stage == 4 && c == enemies[0] && waypointIndex == c.route.xs.length - 2)
        {
            System.out.println("breakpoint!");
            c.throttle = 0;
        }
    }

    /**
     * Holds the player, records the total time, unlocks the next level and saves. The hold is set
     * before the guard, so repeated calls still keep the player stopped without counting time
     * twice.
     */
    public void finishLevel()
    {
        player.isFinished = true;
        if(levelEnded)
            return;
        endTime = System.currentTimeMillis();
        // firstHalfTime is zero except after the first half of level 7.
        elapsedTime += endTime - segmentStart + firstHalfTime;
        yourTimeText = formatTime(elapsedTime, true);
        // The best time is formatted before any new record replaces it, so the result dialog shows
        // the old best.
        bestTimeText = formatTime(bestTimes[currentLevel], true);
        levelEnded = true;
        levelWon = true;
        // Continue now starts the next level; after level 7 that is 8, the end-of-game state.
        savedLevel = currentLevel + 1;
        if(savedLevel > unlockedLevel && savedLevel < 8)
            unlockedLevel = savedLevel;
        saveRecords();
        playSound(1);
    }

    /**
     * Ends the level as lost, with the same hold and time bookkeeping as finishLevel, but it does
     * not save.
     */
    public void failLevel()
    {
        player.isFinished = true;
        if(levelEnded)
        {
            return;
        } else
        {
            endTime = System.currentTimeMillis();
            elapsedTime += endTime - segmentStart + firstHalfTime;
            levelEnded = true;
            levelWon = false;
            // Keeping savedLevel on the failed level makes Continue retry it.
            savedLevel = currentLevel;
            playSound(2);
            return;
        }
    }

    /**
     * The banner text is laid out on a panel 100 pixels tall at most and pinned to the bottom of
     * the screen; it stays for 4 s unless showBannerFor changes that.
     */
    public void showBanner(String text)
    {
        bannerPanel.setBounds(0, 0, Coppers.getScreenWidth(), 100, 2);
        bannerPanel.setFont(smallFont);
        // setText's result plus 2 pixels sets the banner height, and the text top is placed that
        // far above the bottom edge.
        int height = bannerPanel.setText(text) + 2;
        bannerPanel.textY = Coppers.getScreenHeight() - height;
        bannerPanel.height = height;
        bannerUntil = System.currentTimeMillis() + 4000L;
        bannerActive = true;
        bannerText = text;
        Coppers.repaint();
    }

    public void showBannerFor(String text, long duration)
    {
        // The duration is set after showBanner, so it replaces the default 4 s.
        showBanner(text);
        bannerUntil = System.currentTimeMillis() + duration;
    }

    /**
     * Starts a pending countdown from zero and shows the current banner again for 4 s; the callers
     * reset segmentStart and timerStart right after.
     */
    public void startTimer()
    {
        if(timerPending)
        {
            timerRunning = true;
            timerStart = System.currentTimeMillis();
            pausedTime = 0L;
            timerPending = false;
        }
        bannerUntil = System.currentTimeMillis() + 4000L;
        bannerActive = true;
        Coppers.repaint();
    }

    public void resetGauge()
    {
        // Clearing gaugeLastDrain lets the first drain after a refill act at once.
        gaugeVisible = true;
        gaugeValue = gaugeMax;
        gaugeLastDrain = 0L;
    }

    /**
     * Lowers the gauge by amount, never below 0, at most once per 1.3 s. The distance checks in
     * updateLevel set the same timestamp, so a distance drain also blocks collision drains for
     * that time.
     */
    public void drainGauge(int amount)
    {
        long now = System.currentTimeMillis();
        if(now - gaugeLastDrain < 1300L)
            return;
        gaugeLastDrain = now;
        gaugeValue -= amount;
        if(gaugeValue < 0)
            gaugeValue = 0;
    }

    /**
     * Formats milliseconds as minutes:seconds, with hundredths when includeCentis is set; negative
     * values show as zero. For example, 83456 gives 1:23.45, and 5000 without hundredths gives
     * 0:05.
     */
    public static String formatTime(long millis, boolean includeCentis)
    {
        if(millis < 0L)
            millis = 0L;
        long minutes = millis / 60000L;
        long seconds = (millis - minutes * 60000L) / 1000L;
        timeBuilder.setLength(0);
        timeBuilder.append(minutes);
        timeBuilder.append(':');
        if(seconds < 10L)
            timeBuilder.append('0');
        timeBuilder.append(seconds);
        if(includeCentis)
        {
            timeBuilder.append('.');
            long centiseconds = (millis - minutes * 60000L - seconds * 1000L) / 10L;
            if(centiseconds < 10L)
                timeBuilder.append('0');
            timeBuilder.append(centiseconds);
        }
        return timeBuilder.toString();
    }


    /**
     * Car the camera centres on; update sets it to the player when null.
     */
    Car focusCar;
    /**
     * Current target in world pixels; targetX -1 hides the marker and gauge.
     */
    int targetX;
    int targetY;
    /**
     * Cleared by runStage at every stage.
     */
    boolean skipArrival;
    long timeLimit;
    /**
     * Current step of the level script; shared by updateLevel, onHit, onWaypoint, onButton and
     * runStage.
     */
    static int stage;
    boolean levelEnded;
    boolean levelWon;
    long endTime;
    /**
     * Start of the current 700 ms crosshair blink cycle.
     */
    long lastBlinkTime;
    boolean showCrosshair = true;
    static int diagonalSlope = -1;
    long timerStart;
    /**
     * Zero or negative; it holds countdown time already used before the last pause.
     */
    long pausedTime;
    boolean timerRunning;
    /**
     * Set by stages that start a countdown; the countdown begins when the banner expires or when
     * play resumes.
     */
    boolean timerPending;
    long gaugeTickTime;
    /**
     * Time at which a waiting stage moves on; in level 2 it also marks when the tailed car
     * stopped.
     */
    long stageDeadline;
    /**
     * Time of the last arrival; the player is held until 1 s after it.
     */
    long arrivalTime;
    static boolean bannerActive = false;
    static long bannerUntil;
    static String bannerText;
    /**
     * Shared text panel for the banner; showBanner sets its bounds and text, and drawHud paints
     * it.
     */
    static PagedText bannerPanel = new PagedText();
    /**
     * Full gauge value and also the bar width in pixels.
     */
    static int gaugeMax = 30;
    boolean gaugeVisible;
    int gaugeValue;
    long gaugeLastDrain;
    static 
    {
        enemies = new Car[3];
        dataSize = 0;
        smallFont = null;
        largeFont = null;
        turnLeft = false;
        turnRight = false;
        accelKey = false;
        brakeKey = false;
        gameTitle = "Coppers";
        continueLabel = "Continue Game";
        // Slot 0 is the Continue entry, left null until updateMainMenu decides to offer it.
        mainMenuItems = new String[] {
            null, "New Game", "Toplist", "Instructions", "Options", "Quit"
        };
        onLabels = (new String[] {
            "Sound: On", "Vibration: On", "Backlight: On"
        });
        offLabels = (new String[] {
            "Sound: Off", "Vibration: Off", "Backlight: Off"
        });
        // The option labels start in the on state, matching the defaults of the three flags.
        optionItems = (new String[] {
            onLabels[0], onLabels[1], onLabels[2]
        });
        optionsTitle = "Options";
        missionTitle = "Choose Start Mission";
        missionItems = null;
        pendingTitle = null;
        soundPrompt = "\n\n\n  Enable sounds?";
        instructionsTitle = "Instructions";
        failTitle = "Mission Failed";
        failMessage = "The mission failed. Try again.";
        successTitle = "Mission Accomplished";
        yourTimeLabel = "Your time: ";
        bestTimeLabel = "\nBest time: ";
        toplistTitle = "Toplist";
        toplistMessage = "Congratulations, you are now on the toplist!\nYour initials:";
        finishedTitle = "Game Finished";
        bestTimes = new long[8];
        bestNames = new String[8];
        segmentStart = 0L;
        elapsedTime = 0L;
        firstHalfTime = 0L;
        yourTimeText = null;
        bestTimeText = null;
        soundOn = true;
        vibrationOn = true;
        backlightOn = true;
        backlightTimer = 0L;
        savedLevel = 0;
        unlockedLevel = 0;
        // No level is running at startup, so Continue leads to startLevel(savedLevel).
        currentLevel = -1;
        graphics = null;
        frameCount = 0;
        // The slots start as 0, not -1; only clearTrail, run at each level start, marks them
        // empty.
        trailPoints = new int[50];
        trailIndex = 0;
    }
}
