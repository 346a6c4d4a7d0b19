/*
 * Runs a MIDlet game on a Nokia full-screen canvas. A background thread shows two splash images,
 * each for at least 2.5 seconds from its first paint, then initialises the game. After that it
 * calls the current screen's update about once every 60 ms, while paint draws either the splash or
 * the current screen. Key events go to the main screen, which setScreen records apart from the
 * current screen. Static fields hold the display, canvas, screen size and last paint clip for the
 * static repaint, sound, vibration and backlight helpers. A quit request ends the loop, and the
 * thread then destroys the MIDlet.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Coppers extends MIDlet {
	private static int screenWidth;
	private static int screenHeight;
	private static boolean colorDisplay;
	private static int deviceTier = 0;

	private static GameCanvas canvas;
	private static Screen currentScreen;
	private static Screen mainScreen;
	private static Display display;

	private static boolean quitRequested = false;
	private static GameScreen game = null;

	private boolean splashActive;
	private Image splashImage = null;
	private int splashColor = 0;
	/**
	 * -1 means the current splash image has not been painted yet. The first paint sets it to 2500
	 * ms ahead, and advanceSplash sets it back to -1 for the next image.
	 */
	private long splashEndTime = -1;
	/**
	 * Starts at -1 so the first advanceSplash call loads image 0. The call after image 1 ends the
	 * splash.
	 */
	private int splashStep = -1;

	static boolean fireOnSelect = true;

	/**
	 * Clip of the latest non-splash paint; applyClip puts it back on a Graphics.
	 */
	static int clipX;
	static int clipY;
	static int clipWidth;
	static int clipHeight;


	public Coppers() {
		splashActive = true;
	}

	public static int getScreenWidth() {
		return screenWidth;
	}

	public static int getScreenHeight() {
		return screenHeight;
	}

	public static GameScreen getGame() {
		return game;
	}

	public void startApp() throws MIDletStateChangeException {
		display = Display.getDisplay(this);
		// No current displayable means this is the first start, so the game is built. On later
		// starts, only the loop's paused flag is cleared.
		if (display.getCurrent() == null)
			initGame();
		else
			canvas.resumeLoop();
	}

	public void pauseApp() {
		Coppers.stopSound();
		canvas.pauseLoop();
	}

	public void destroyApp(boolean unconditional) {
		Coppers.stopSound();
		if (canvas != null) {
			canvas.stopThread();
			canvas = null;
		}
	}

	public static void requestQuit() {
		quitRequested = true;
	}

	private void exit() {
		destroyApp(false);
		notifyDestroyed();
	}

	// initialize display, show splash
	public void initGame() {
		// The canvas must exist before its size is read; the sizes and colour flag feed the tier
		// checks below.
		game = new GameScreen();
		canvas = new GameCanvas();

		screenWidth = canvas.getWidth();
		screenHeight = canvas.getHeight();
		colorDisplay = display.isColor();

		// Only exact size matches set deviceTier: a colour 176x208 screen gives 2, and an unlisted
		// size keeps 0.
		if (colorDisplay) {
			if (screenWidth == 128 && screenHeight == 128)
				deviceTier = 1;
			if (screenWidth == 176 && screenHeight == 208)
				deviceTier = 2;
			if (screenWidth == 96 && screenHeight == 65)
				deviceTier = 4;
			if (screenWidth == 101 && screenHeight == 80)
				deviceTier = 10;
			if (screenWidth == 128 && screenHeight == 127)
				deviceTier = 10;
			if (screenWidth == 176 && screenHeight == 204)
				deviceTier = 30;
		} else {
			if (screenWidth == 96 && screenHeight == 65)
				deviceTier = 3;
		}

		// Loads the first splash image before the canvas is shown. If that fails, the splash is
		// skipped and updateGame initialises the game straight away.
		if (splashActive)
			if (!advanceSplash())
				splashActive = false;

		show(canvas);
		canvas.startThread();
	}

	public void updateGame() {
		// Only initialises now if the splash was already turned off in initGame; otherwise the
		// render loop does it when the splash ends.
		if (!splashActive)
			game.init();
	}

	// show the next splash image, hide after the last image
	public boolean advanceSplash() {
		// Steps 0 and 1 load the two images; step 2 ends the splash and drops the image reference.
		splashStep++;
		if (splashStep > 1) {
			splashActive = false;
			splashImage = null;
			System.gc();
			return false;
		}

		try {
			if (splashStep == 0) {
				splashColor = 0xFFFFFF;
				splashImage = Image.createImage("/logo.png");
			}
			if (splashStep == 1) {
				splashColor = 0;
				splashImage = Image.createImage("/splash.png");
			}
		} catch (Exception e) {
			LogOverlay.printLine("could not load splash");
			// A load failure ends the splash early.
			splashActive = false;
			return false;
		}
		// Reset so the next paint starts a fresh 2500 ms timer for this image.
		splashEndTime = -1;
		repaint();
		return true;
	}

	public static void show(Displayable disp) {
		if (display != null)
			display.setCurrent(disp);
		Coppers.repaint();
	}

	/**
	 * The main screen receives key events, while the current screen is painted and updated.
	 * Passing false changes only what is drawn.
	 */
	public static void setScreen(Screen screen, boolean isMainScreen) {
		currentScreen = screen;
		if (isMainScreen)
			mainScreen = currentScreen;
		Coppers.repaint();
	}

	public static void repaint() {
		if (canvas != null)
			canvas.repaint();
	}

	public static void repaintRegion(int x, int y, int w, int h) {
		if (canvas != null)
			canvas.repaint(x, y, w, h);
	}

	public static void applyClip(Graphics g) {
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	static Sound sound = null;

	/**
	 * One Sound object is reused and reinitialised with each new tune. Any exception is swallowed,
	 * so a failed tune just stays silent.
	 */
	public static void playSound(byte[] rtttl) {
		try {
			if (sound == null) {
				sound = new Sound(rtttl, 1);
			} else {
				sound.init(rtttl, 1);
			}
			sound.setGain(64);
			sound.play(1);
		} catch (Exception e) {
		}
	}

	public static void stopSound() {
		if (sound != null)
			sound.stop();
	}

	static long lastVibraTime = 0;

	public static void vibrate(int ms, int amplitude) {
		if (!GameScreen.vibrationOn)
			return;
		long now = System.currentTimeMillis();
		// Allows one vibration per 4000 ms: after a vibration at time 0, a call at 3000 is dropped
		// and one at 4000 runs. Only accepted calls move lastVibraTime.
		if (now - lastVibraTime < 4000)
			return;
		lastVibraTime = now;
		try {
			DeviceControl.startVibra(ms, amplitude);
		} catch (Exception e) {
		}
	}

	public static void setBacklight(boolean on) {
		if (on)
			DeviceControl.setLights(0, 100);
		else
			DeviceControl.setLights(0, 0);
	}

	// no-op debug hook
	public static void trace(String tag, String message) {
	}

	class GameCanvas extends FullCanvas implements Runnable {
		private volatile Thread renderThread = null;
		private boolean wasShown = false;
		private volatile boolean paused = false;

		// draw splash or display current screen
		public synchronized void paint(Graphics g) {
			if (splashActive) {
				// The timer starts at the first paint of each image, so the image is on screen for
				// the full 2500 ms even if painting starts late.
				if (splashEndTime == -1)
					splashEndTime = System.currentTimeMillis() + 2500;
				g.setColor(splashColor);
				g.fillRect(0, 0, screenWidth, screenHeight);
				if (splashImage != null)
					g.drawImage(splashImage, screenWidth / 2, screenHeight / 2,
							Graphics.VCENTER | Graphics.HCENTER);
			} else {
				// Saved before the screen paints, so applyClip can restore the clip the system
				// asked for.
				clipX = g.getClipX();
				clipY = g.getClipY();
				clipWidth = g.getClipWidth();
				clipHeight = g.getClipHeight();
				if (currentScreen != null)
					currentScreen.paint(g);
			}
		}

		// map soft keys to custom codes and forward the key to the main screen
		public synchronized void keyPressed(int keyCode) {
			int action = getGameAction(keyCode);
			if (keyCode == -6)
				keyCode = 0xAB2301;
			else if (keyCode == -7)
				keyCode = 0xAB2302;
			// With fireOnSelect, a FIRE key other than 5 is reported with action 0 and the same
			// code as key -6; key 5 keeps its FIRE action.
			if (fireOnSelect && action == Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
				action = 0;
				keyCode = 0xAB2301;
			}

			if (Coppers.mainScreen != null)
				Coppers.mainScreen.handleKey(keyCode, action, true);
		}

		// forward the released key to the main screen
		public synchronized void keyReleased(int keyCode) {
			int action = getGameAction(keyCode);
			if (Coppers.mainScreen != null)
				Coppers.mainScreen.handleKey(keyCode, action, false);
		}

		public void run() {
			final Thread thisThread = Thread.currentThread();
			final int frameMs = 60;
			long lastFrameTime = System.currentTimeMillis();
			long now;

			updateGame();

			try {
				// Ends when stopThread clears or replaces renderThread, or when a quit is
				// requested.
				while (thisThread == renderThread && !quitRequested) {
					
					if (splashActive) {
						// Until the image has been painted and its 2500 ms have passed, this polls
						// every 250 ms. It then loads the next image, and when none is left it
						// initialises the game once, on this thread.
						if (splashEndTime == -1
								|| System.currentTimeMillis() <= splashEndTime) {
							synchronized (this) {
								this.wait(250);
							}
							continue;
						}
						if (advanceSplash())
							continue;
						game.init();
					}
					
					// Pauses the loop when the canvas is hidden after having been shown; before
					// its first showing nothing changes.
					if (!this.paused) {
						if (this.isShown()) {
							if (!this.wasShown) {
								this.wasShown = true;
							}
						} else if (this.wasShown) {
							this.pauseLoop();
						}
					}

					if (this.isShown()) {
						// Updates hold the canvas lock, like paint, so a paint never sees a half-done
						// update.
						if (currentScreen != null)
							synchronized (this) {
								currentScreen.update();
							}

						// renewBacklight receives the start time of the previous frame.
						if (Coppers.getGame() != null)
							Coppers.getGame().renewBacklight(lastFrameTime);

						// Makes pending repaints finish within this frame.
						this.serviceRepaints();
					}

					now = System.currentTimeMillis();
					long elapsedMs = now - lastFrameTime;
					// Sleeps out the rest of the 60 ms frame: a frame that took 20 ms waits 40 ms,
					// and one taking 60 ms or more only yields.
					if (elapsedMs < frameMs) {
						synchronized (this) {
							long sleep = frameMs - elapsedMs;
							this.wait(sleep);
						}
					} else
						Thread.yield();
					lastFrameTime = System.currentTimeMillis();
				}
			} catch (InterruptedException ex) {
			}

			// exit runs on this render thread once the loop has ended.
			if (quitRequested) {
				exit();
			}
		}

		public void showNotify() {
			this.resumeLoop();
		}

		public void hideNotify() {
			this.pauseLoop();
		}

		public synchronized void startThread() {
			renderThread = new Thread(this);
			renderThread.start();
		}

		/**
		 * Clearing the reference makes the loop condition fail at its next check, which ends the
		 * thread.
		 */
		public synchronized void stopThread() {
			renderThread = null;
		}

		public void pauseLoop() {
			synchronized (this) {
				paused = true;
			}
		}

		public void resumeLoop() {
			synchronized (this) {
				paused = false;
			}
		}
	}
}
