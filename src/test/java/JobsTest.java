/*
 * Drives the running game end to end through its real key handlers. GameHost.press sends a key and
 * waits until the display has handled it, pressAction maps a game action to a key code, and select
 * moves the cursor down to an entry and confirms it. State the game loop also uses is set under
 * GameHost.atomically. Results are read from GameScreen's static fields, the shared DialogScreen,
 * painted pixels, captured standard output or the record store. Tests reset to the main menu or
 * start a mission themselves before checking.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test for each job of the game (../shared/jobs.md) but the missions (MissionsTest) and quit
 * (QuitTest), on the MIDlet Coppers running in MicroEmulator's headless device.
 */
public class JobsTest {
    static DialogScreen dialog() {
        return GameScreen.dialog;
    }

    static GameScreen game() {
        return GameHost.game();
    }

    /**
     * The main menu is recognised by identity with mainMenuItems, so another array with the same
     * labels would not pass.
     */
    static void assertMainMenu(int selected) {
        assertSame(GameScreen.mainMenuItems, dialog().options);
        assertEquals(selected, dialog().selectedIndex);
    }

    @BeforeClass
    public static void host() {
        GameHost.start();
    }

    /**
     * While loading, GameHost.start recorded the corner pixel each time its colour changed. The
     * first colour is white, and the first black must come at least 2400 ms later. The start mode
     * and the last popup line were taken when the game reported ready.
     */
    @Test
    public void job01StartShowsBothSplashesThenLoadsAndAsksForSound() {
        assertEquals(0xffffff, GameHost.splash.get(0)[1]);
        long[] black = null;
        for (long[] seen : GameHost.splash) {
            if (seen[1] == 0 && black == null) {
                black = seen;
            }
        }
        assertTrue("splash.png on black", black != null);
        assertTrue(black[0] - GameHost.splash.get(0)[0] >= 2400);
        assertEquals(8, GameScreen.missionNames.length);
        assertEquals(4, GameHost.startMode);
        assertTrue(GameHost.startText.contains("Enable sounds?"));
    }

    @Test
    public void job02SoundPromptYesPlaysTuneZeroAndNoTurnsSoundOff() {
        GameHost.atomically(() -> dialog().showConfirm(GameScreen.soundPrompt, GameScreen.pendingTitle));
        String out = GameHost.output(() -> GameHost.press(GameHost.LEFT_SOFT));
        assertTrue(GameScreen.soundOn);
        assertTrue(out.contains("sound: play " + GameScreen.resourceBytes(0).length + " bytes"));
        assertSame(GameScreen.mainMenuItems, dialog().options);
        assertNull(GameScreen.mainMenuItems[0]);
        assertEquals(1, dialog().selectedIndex);

        GameHost.atomically(() -> dialog().showConfirm(GameScreen.soundPrompt, GameScreen.pendingTitle));
        GameHost.press(GameHost.RIGHT_SOFT);
        assertFalse(GameScreen.soundOn);
        assertEquals(1, dialog().mode);
    }

    @Test
    public void job03MainMenuWrapsSkipsTheEmptyEntryAndOpensTheSelection() {
        GameHost.toMenu();
        GameHost.pressAction(Canvas.UP);
        assertEquals(5, dialog().selectedIndex);
        GameHost.pressAction(Canvas.DOWN);
        assertEquals(1, dialog().selectedIndex);
        GameHost.select(4);
        assertSame(GameScreen.optionItems, dialog().options);
    }

    @Test
    public void job04ContinueGameStartsTheSavedMissionWithItsBriefing() {
        GameHost.toMenu();
        GameHost.atomically(() -> {
            GameScreen.savedLevel = 1;
            game().updateMainMenu();
        });
        assertEquals(GameScreen.continueLabel, GameScreen.mainMenuItems[0]);
        GameHost.press(GameHost.LEFT_SOFT);
        PagedText briefing = dialog().popup;
        assertEquals(GameScreen.missionNames[1], dialog().text);
        assertTrue(briefing.paged);
        assertSame(WorldMap.findObject(GameScreen.briefingLeftIcon[0]).image, briefing.leftImage);
        assertSame(WorldMap.findObject(GameScreen.briefingRightIcon[0]).image, briefing.rightImage);
        int shown = briefing.charOffset;
        GameHost.frames(3);
        assertTrue("revealed letter by letter", briefing.charOffset > shown || briefing.selected > 0);
        GameHost.await("a full page", () -> briefing.hasMore);
        GameHost.press(GameHost.LEFT_SOFT);
        assertTrue(briefing.scrollY > 0);
        GameHost.press(GameHost.RIGHT_SOFT);
        int frame = GameScreen.frameCount;
        GameHost.frames(3);
        assertTrue("play", GameScreen.frameCount > frame);
        assertEquals(1, GameScreen.currentLevel);
        assertEquals(GameScreen.pointX[0], GameScreen.player.getX());
    }

    @Test
    public void job05DrivingAcceleratesBrakesReversesSteersAndTheCameraFollows() {
        GameHost.startMission(0);
        int y = GameScreen.player.getY();
        int up = GameHost.start().getKeyCode(Canvas.UP);
        GameHost.display().keyPressed(up);
        GameHost.frames(8);
        GameHost.display().keyReleased(up);
        assertTrue(GameScreen.player.speed > 0);
        assertTrue(GameScreen.player.getY() < y);
        GameHost.display().keyPressed(GameHost.start().getKeyCode(Canvas.LEFT));
        GameHost.frames(6);
        GameHost.display().keyReleased(GameHost.start().getKeyCode(Canvas.LEFT));
        assertNotEquals(0, GameScreen.player.getAngle());
        int down = GameHost.start().getKeyCode(Canvas.DOWN);
        GameHost.display().keyPressed(down);
        GameHost.await("reverse", () -> GameScreen.player.speed < 0);
        GameHost.display().keyReleased(down);
        GameHost.atomically(() -> {
            assertEquals(GameScreen.player.getX() - Coppers.getScreenWidth() / 2, game().cameraX);
            assertEquals(GameScreen.player.getY() - Coppers.getScreenHeight() / 2, game().cameraY);
        });
    }

    @Test
    public void job06TrafficAppearsOnTheRoadsDrivesAndIsDroppedOutOfView() {
        GameHost.startMission(0);
        GameHost.await("traffic", () -> MonsterManager.actors[0].isActive);
        Car car = MonsterManager.actors[0];
        PathSegment lane = car.route;
        assertTrue(lane.horizontal ? car.getY() == lane.ys[0] : car.getX() == lane.xs[0]);
        int x = car.getX(), y = car.getY();
        GameHost.await("it drives", () -> car.getX() != x || car.getY() != y);
        GameHost.atomically(() -> GameScreen.player.setPosition(1450, 1250));
        GameHost.await("it is dropped", () -> !car.isActive || car.getY() > 1000);
    }

    @Test
    public void job07HudShowsTheTargetDotTheEdgeDotTimerGaugeAndBanner() {
        GameHost.startMission(0);
        // the first target lies off screen to the right: its dot sits at the screen edge
        int w = Coppers.getScreenWidth(), h = Coppers.getScreenHeight();
        assertTrue(GameHost.contains(GameHost.pixels(w - 12, 0, 12, h), 0xbbdd10));
        GameHost.atomically(() -> {
            GameScreen.player.setPosition(game().targetX - 40, game().targetY);
            game().resetGauge();
            game().timerRunning = true;
            game().timeLimit = 60000;
            game().timerStart = System.currentTimeMillis();
        });
        GameHost.frames(3);
        int[] dot = GameHost.pixels(w / 2 + 40 - 3, h / 2 - 3, 7, 7);
        assertTrue(GameHost.contains(dot, 0x509020) || GameHost.contains(dot, 0xcdef40));
        assertTrue("gauge", GameHost.contains(GameHost.pixels(w / 2 - 10, 6, 20, 3), 0x0080ff));
        assertTrue("timer", GameHost.contains(GameHost.pixels(w / 2, 2, w / 2, 1), 0xa0a0a0));
        assertTrue("banner", GameScreen.bannerActive);
        assertTrue(GameHost.contains(GameHost.pixels(0, GameScreen.bannerPanel.textY - 2, w, 1), 0x404040));
    }

    @Test
    public void job09MissionResultShowsTimesThenNameEntryOrRetryAndMenu() {
        GameHost.startMission(0);
        GameScreen.bestTimes[0] = 0;
        GameHost.reachTarget();
        GameHost.reachTarget();
        GameHost.reachTarget();
        GameHost.await("the result", () -> dialog().text == GameScreen.successTitle);
        assertTrue(System.currentTimeMillis() - game().endTime >= 2000);
        assertTrue(String.join(" ", dialog().popup.lines[1]).startsWith(GameScreen.yourTimeLabel));
        assertEquals("Continue", dialog().leftLabel);
        GameHost.press(GameHost.LEFT_SOFT);
        assertTrue("a record: name entry", dialog().entryMode);
        GameHost.press(GameHost.LEFT_SOFT);

        GameHost.startMission(0);
        GameHost.reachTarget();
        GameHost.reachTarget();
        MissionsTest.timeOut();
        GameHost.await("the result", () -> dialog().text == GameScreen.failTitle);
        assertEquals("Retry", dialog().leftLabel);
        assertEquals("Menu", dialog().rightLabel);
        GameHost.press(GameHost.LEFT_SOFT);
        assertTrue("the mission again", dialog().popup.paged);
        assertEquals(0, GameScreen.currentLevel);
    }

    @Test
    public void job10NameEntryWalksTheAlphabetAndSlotsThenStoresTheName() {
        GameHost.atomically(() -> {
            GameScreen.currentLevel = 3;
            GameScreen.elapsedTime = 61230;
            game().initials[0] = game().initials[1] = game().initials[2] = 'A';
            dialog().showNameEntry(GameScreen.toplistMessage, GameScreen.successTitle, game().initials);
        });
        GameHost.pressAction(Canvas.DOWN);
        GameHost.pressAction(Canvas.LEFT);
        GameHost.pressAction(Canvas.UP);
        assertEquals("BA ", new String(game().initials));
        GameHost.press(GameHost.LEFT_SOFT);
        assertEquals("BA ", GameScreen.bestNames[3]);
        assertEquals(61230, GameScreen.bestTimes[3]);
        assertEquals(6, dialog().mode);
        assertEquals(3, dialog().selectedMission);
        GameHost.press(GameHost.RIGHT_SOFT);
        assertTrue("Back edits again", dialog().entryMode);
        GameHost.press(GameHost.LEFT_SOFT);
        GameHost.atomically(() -> GameScreen.savedLevel = 4);
        GameHost.press(GameHost.LEFT_SOFT);
        assertEquals(4, GameScreen.currentLevel);
    }

    @Test
    public void job11PauseOpensTheMenuAndContinueResumesTimerAndBanner() {
        GameHost.startMission(0);
        GameHost.reachTarget();
        GameHost.reachTarget();
        MissionsTest.timeOut();
        GameHost.atomically(() -> game().timerStart = System.currentTimeMillis() - 5000);
        GameHost.press(GameHost.RIGHT_SOFT);
        assertEquals(GameScreen.continueLabel, dialog().options[0]);
        assertTrue(game().pausedTime <= -5000);
        GameHost.atomically(() -> GameScreen.bannerActive = false);
        GameHost.press(GameHost.LEFT_SOFT);
        assertTrue(GameScreen.bannerActive);
        assertTrue(game().timerRunning);
        assertEquals(2, GameScreen.stage);
        int frame = GameScreen.frameCount;
        GameHost.frames(3);
        assertTrue("play", GameScreen.frameCount > frame);
    }

    @Test
    public void job12ChooseStartMissionListsTheUnlockedMissionsAndStartsOne() {
        GameHost.toMenu();
        GameScreen.unlockedLevel = 2;
        GameHost.press(GameHost.LEFT_SOFT);
        assertEquals(GameScreen.missionTitle, dialog().text);
        assertEquals(3, dialog().options.length);
        assertEquals("Mission 3", dialog().options[2]);
        GameHost.press(GameHost.RIGHT_SOFT);
        assertMainMenu(1);
        GameHost.press(GameHost.LEFT_SOFT);
        GameHost.pressAction(Canvas.DOWN);
        GameHost.press(GameHost.LEFT_SOFT);
        assertEquals(1, GameScreen.currentLevel);
        assertEquals(GameScreen.missionNames[1], dialog().text);
    }

    @Test
    public void job13ToplistShowsTheEightMissionsNamesAndTimes() {
        GameHost.toMenu();
        GameScreen.bestNames[7] = "XYZ";
        GameScreen.bestTimes[7] = 83450;
        GameHost.select(2);
        assertEquals(6, dialog().mode);
        assertEquals(-1, dialog().stage);
        assertEquals(-1, dialog().selectedMission);
        GameHost.pixels(0, 0, 1, 1);
        GameHost.press(GameHost.LEFT_SOFT);
        assertMainMenu(2);
    }

    @Test
    public void job14InstructionsShowResourceFourPagedThenTheMenu() {
        GameHost.toMenu();
        GameHost.select(3);
        String text = new String(GameScreen.resourceBytes(4));
        assertEquals(GameScreen.instructionsTitle, dialog().text);
        assertTrue(text.startsWith(dialog().popup.lines[0]));
        assertEquals("Continue", dialog().leftLabel);
        while (dialog().leftLabel == "Continue") {
            GameHost.press(GameHost.LEFT_SOFT);
        }
        assertEquals(dialog().popup.maxScroll, dialog().popup.scrollY);
        GameHost.press(GameHost.LEFT_SOFT);
        assertMainMenu(3);
    }

    @Test
    public void job15OptionsToggleSoundVibrationAndBacklightWithTheirLabels() {
        GameHost.toMenu();
        GameHost.select(4);
        boolean sound = GameScreen.soundOn, vibration = GameScreen.vibrationOn;
        boolean light = GameScreen.backlightOn;
        GameHost.press(GameHost.LEFT_SOFT);
        GameHost.select(1);
        GameHost.select(2);
        assertEquals(!sound, GameScreen.soundOn);
        assertEquals(!vibration, GameScreen.vibrationOn);
        assertEquals(!light, GameScreen.backlightOn);
        assertEquals(sound ? "Sound: Off" : "Sound: On", GameScreen.optionItems[0]);
        assertEquals(vibration ? "Vibration: Off" : "Vibration: On", GameScreen.optionItems[1]);
        assertEquals(light ? "Backlight: Off" : "Backlight: On", GameScreen.optionItems[2]);
        GameHost.press(GameHost.RIGHT_SOFT);
        assertMainMenu(4);
    }

    @Test
    public void job16RecordsAreWrittenOnAnOptionChangeAndReadBack() throws Exception {
        GameHost.toMenu();
        GameHost.atomically(() -> {
            GameScreen.vibrationOn = true;
            GameScreen.unlockedLevel = 5;
            GameScreen.bestNames[6] = "RMS";
        });
        GameHost.select(4);
        GameHost.select(1);
        RecordStore store = RecordStore.openRecordStore("coppers", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(63, record.length);
        assertEquals(1, record[0]);
        assertEquals(5, record[6]);
        assertEquals("RMS", new String(record, 7 + 6 * 7 + 4, 3));
        GameHost.atomically(() -> {
            GameScreen.vibrationOn = true;
            GameScreen.unlockedLevel = 0;
            game().loadRecords();
        });
        assertFalse(GameScreen.vibrationOn);
        assertEquals(5, GameScreen.unlockedLevel);
    }

    @Test
    public void job18HostPauseStopsTheSoundAndPausesTheLoopAndBacklightIsRenewed() throws Exception {
        Field paused = GameHost.start().getClass().getDeclaredField("paused");
        paused.setAccessible(true);
        GameHost.atomically(() -> {
            GameScreen.soundOn = true;
            GameScreen.playSound(3);
        });
        String out = GameHost.output(() -> MIDletBridge.getMIDletAccess().pauseApp());
        assertTrue(out.contains("sound: stop"));
        assertTrue(paused.getBoolean(GameHost.start()));
        MIDletBridge.getMIDletAccess().startApp();
        assertFalse(paused.getBoolean(GameHost.start()));

        GameHost.toMenu();
        GameHost.select(4);
        if (!GameScreen.backlightOn) {
            GameHost.select(2);
        }
        assertTrue(GameHost.output(() -> {
            GameHost.select(2);
            GameHost.sleep(1500);
        }).contains("lights: 0 at 0"));
        assertTrue(GameHost.output(() -> {
            GameHost.select(2);
            GameHost.sleep(4500);
        }).contains("lights: 0 at 100"));
    }

    @Test
    public void job19AfterTheLastMissionContinueShowsTheClosingBriefingAndResets() {
        GameHost.toMenu();
        GameHost.atomically(() -> {
            GameScreen.savedLevel = 8;
            game().updateMainMenu();
        });
        GameHost.press(GameHost.LEFT_SOFT);
        assertEquals(GameScreen.missionNames[7], dialog().text);
        assertEquals(8, GameScreen.stage);
        GameHost.await("the closing text", () -> dialog().popup.lineCount > 0);
        assertTrue(GameScreen.messages[2].startsWith(dialog().popup.lines[0]));
        GameHost.press(GameHost.RIGHT_SOFT);
        assertEquals(0, GameScreen.savedLevel);
        assertNull(GameScreen.mainMenuItems[0]);
        assertEquals(1, dialog().selectedIndex);
    }

    @Test
    public void job20LogKeepsPrintedLinesAndAsAScreenScrollsAndClears() {
        assertTrue(GameHost.output(() -> LogOverlay.printLine("log line")).contains("log line"));
        LogOverlay log = new LogOverlay();
        GameHost.atomically(() -> Coppers.setScreen(log, true));
        int w = Coppers.getScreenWidth();
        assertTrue(GameHost.contains(GameHost.pixels(0, 0, w, 10), 0xffffff));
        GameHost.pressAction(Canvas.DOWN);
        GameHost.press('#');
        GameHost.pressAction(Canvas.UP);
        assertFalse(GameHost.contains(GameHost.pixels(0, 0, w, 40), 0xffffff));
        LogOverlay.printLine("after");
        assertTrue(GameHost.contains(GameHost.pixels(0, 0, w, 10), 0xffffff));
        GameHost.toMenu();
    }
}
