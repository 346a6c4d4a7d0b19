import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet Coppers once in MicroEmulator's headless device (record store in
 * memory, classes from the test's own class loader) and drives it through its key handlers.
 */
final class GameHost {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static Canvas canvas;
    /** The start as it was seen: when each new background colour was first painted. */
    static final List<long[]> splash = new ArrayList<long[]>();
    static int startMode;
    static String startText;

    static synchronized Canvas start() {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system", "Coppers"});
            await("the canvas", () -> current() instanceof Coppers.GameCanvas);
            canvas = (Canvas) current();
            long end = System.currentTimeMillis() + 20000;
            while (game() == null || !game().ready) {
                int[] corner = pixels(0, 0, 1, 1);
                if (splash.isEmpty() || splash.get(splash.size() - 1)[1] != corner[0]) {
                    splash.add(new long[] {System.currentTimeMillis(), corner[0]});
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the game did not start");
                }
                sleep(50);
            }
            startMode = GameScreen.dialog.mode;
            startText = GameScreen.dialog.popup.lines[GameScreen.dialog.popup.lineCount - 1];
        }
        return canvas;
    }

    /** Paints the canvas into an image and returns the RGB of the given area. */
    static int[] pixels(int x, int y, int w, int h) {
        Image image = Image.createImage(Coppers.getScreenWidth() > 0 ? Coppers.getScreenWidth() : 176,
                Coppers.getScreenHeight() > 0 ? Coppers.getScreenHeight() : 220);
        ((Coppers.GameCanvas) canvas).paint(image.getGraphics());
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, x, y, w, h);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xffffff;
        }
        return rgb;
    }

    static boolean contains(int[] rgb, int colour) {
        for (int p : rgb) {
            if (p == colour) {
                return true;
            }
        }
        return false;
    }

    /** What the game printed to standard output while r ran. */
    static String output(Runnable r) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            r.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    /** Shows the main menu as a first run has it, with nothing to continue. */
    static void toMenu() {
        atomically(() -> {
            GameScreen.currentLevel = -1;
            GameScreen.savedLevel = 0;
            game().updateMainMenu();
            GameScreen.dialog.selectedIndex = 1;
        });
    }

    /** Moves the menu's selection down to index and selects it. */
    static void select(int index) {
        while (GameScreen.dialog.selectedIndex != index) {
            pressAction(Canvas.DOWN);
        }
        press(LEFT_SOFT);
    }

    static GameScreen game() {
        return Coppers.getGame();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** Presses and releases a key, and waits until the canvas has handled both. */
    static void press(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        final boolean[] handled = {false};
        display().getDisplay().callSerially(() -> handled[0] = true);
        await("the key " + keyCode, () -> handled[0]);
        frames(1);
    }

    static void pressAction(int gameAction) {
        press(canvas.getKeyCode(gameAction));
    }

    /** Runs r under the canvas lock, between two frames of the game loop. */
    static void atomically(Runnable r) {
        synchronized (canvas) {
            r.run();
        }
    }

    static void frames(int n) {
        sleep(n * 70L);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts mission level (0 to 7) the way the mission menu does, and skips its briefing. */
    static void startMission(final int level) {
        atomically(() -> {
            GameScreen.currentLevel = -1;
            game().startLevel(level);
        });
        press(RIGHT_SOFT);
        await("play", () -> current() == canvas && GameScreen.dialog.mode == 2);
        frames(2);
    }

    /** Puts the player on the current target and waits for the stage to move on. */
    static void reachTarget() {
        final int stage = GameScreen.stage;
        atomically(() -> GameScreen.player.setPosition(game().targetX, game().targetY));
        await("stage " + (stage + 1), () -> GameScreen.stage != stage || game().levelEnded);
    }

    static void awaitEnd(boolean won) {
        await("the mission's end", () -> game().levelEnded);
        if (game().levelWon != won) {
            throw new AssertionError(won ? "the mission failed" : "the mission was accomplished");
        }
    }

    static boolean holds(Condition c) {
        if (canvas == null) {
            return c.holds();
        }
        synchronized (canvas) {
            return c.holds();
        }
    }

    interface Condition {
        boolean holds();
    }

    /** Waits until c holds, checked between two frames of the game loop. */
    static void await(String what, Condition c) {
        long end = System.currentTimeMillis() + 20000;
        while (!holds(c)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }
}
