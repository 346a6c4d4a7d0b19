import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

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

    static synchronized Canvas start() {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system", "Coppers"});
            await("the sound prompt", () -> game() != null && game().ready);
            canvas = (Canvas) display().getCurrent();
        }
        return canvas;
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
        frames(2);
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

    interface Condition {
        boolean holds();
    }

    static void await(String what, Condition c) {
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }
}
