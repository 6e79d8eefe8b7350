/*
 * Drives the game MIDlet through MicroEmulator's headless host and checks its behaviour from
 * JUnit. One host thread is started for the whole class. Each test seeds the "superbbdata" record
 * store, has the host create the MIDlet again, and rebinds the shared statics midlet and game to
 * the new instance. Keys go straight to the canvas as character codes, and forced repaints let the
 * game loop act on them. Assertions read the game's fields, the saved record, and pixels of the
 * emulator's display image, so startHost must run before any start or restart.
 */
package example.formike;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.impl.Rectangle;

import unnamed.HelpForm;
import unnamed.SokobanScreen;

/**
 * Plays the MIDlet in MicroEmulator's headless host, one job a test, with the keys a player uses.
 * Each test starts the MIDlet anew, as the host does, after setting the record store it reads.
 */
public class ForMikeMIDletTest {

	/**
	 * Keypad moves that solve levels 1, 4 and 24: 2 is up, 8 down, 4 left and 6 right, as the
	 * player positions asserted below show. LEVEL_1 takes 6 moves, which is the par used in
	 * scoreFallsBeyondPar.
	 */
	static final String LEVEL_1 = "224262";
	static final String LEVEL_4 = "4266244848866626288";
	static final String LEVEL_24 = "2886662262244844468444884886626662424466668844484442262262666266688488";

	/**
	 * Static because the host is shared across tests, and rebound by every restart, so a reference
	 * kept from before a restart points at the old MIDlet.
	 */
	static ForMikeMIDlet midlet;
	static SokobanScreen game;

	@BeforeClass
	public static void startHost() {
		// The host runs on its own thread so the JUnit thread can go on. The store lives in
		// memory, and the MIDlet is loaded by the system class loader so the instanceof check and
		// casts here see the test's own ForMikeMIDlet class.
		new Thread(() -> Headless.main(new String[] {
				"--rms", "memory", "--appclassloader", "system", ForMikeMIDlet.class.getName() })).start();
		// Blocks until the host has created the MIDlet, or fails after ten seconds.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof ForMikeMIDlet);
	}

	/** Starts the MIDlet with this record in "superbbdata" (none when null), up to its title. */
	static void start(byte[] record) throws Exception {
		// Deleting a store that does not exist throws, so a missing store is simply ignored.
		try {
			RecordStore.deleteRecordStore("superbbdata");
		} catch (Exception e) {
		}
		if (record != null) {
			// The first record added to a new store gets ID 1, which is the ID that saved() reads
			// back.
			RecordStore rs = RecordStore.openRecordStore("superbbdata", true);
			rs.addRecord(record, 0, record.length);
			rs.closeRecordStore();
		}
		// The MIDlet reads the store when it starts, so the store must be seeded before the
		// restart.
		restart();
		title();
	}

	/** Waits for the title screen and one frame of its menu line. */
	static void title() {
		// State 1 is the title screen; the tests also use 0 for the logo, 2 for play, 3 for game
		// over and 4 for the end screen.
		waitFor(() -> game.screenState == 1);
		frame();
	}

	/** Starts the MIDlet again, as the host does; the record store stays. */
	static void restart() {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		midlet = (ForMikeMIDlet) MIDletBridge.getCurrentMIDlet();
		game = midlet.gameCanvas.game;
	}

	/** The record that saveRecord writes: high score, level, language. */
	static byte[] record(int highScore, int level, int language) {
		// Big-endian high score in four bytes, then one byte each for level and language; for
		// example record(100, 2, 0) is {0, 0, 0, 100, 2, 0}.
		return new byte[] { (byte) (highScore >> 24), (byte) (highScore >> 16), (byte) (highScore >> 8),
				(byte) highScore, (byte) level, (byte) language };
	}

	/**
	 * Opens without creating, so it fails if nothing has been saved since start().
	 */
	static byte[] saved() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("superbbdata", false);
		byte[] b = rs.getRecord(1);
		rs.closeRecordStore();
		return b;
	}

	/** Presses each key and waits for the game loop to play it. */
	static void press(String keys) {
		for (char key : keys.toCharArray()) {
			// A digit char equals its MIDP key code ('5' is 53, KEY_NUM5), and '#' and '*' match
			// KEY_POUND and KEY_STAR.
			midlet.gameCanvas.keyPressed(key);
			frame();
		}
	}

	/**
	 * serviceRepaints returns only after the pending paint has run, and two rounds are forced so
	 * state and pixels read afterwards include the key's effect.
	 */
	static void frame() {
		for (int i = 0; i < 2; i++) {
			midlet.gameCanvas.repaint();
			midlet.gameCanvas.serviceRepaints();
		}
	}

	static void waitFor(BooleanSupplier condition) {
		// Polls for up to ten seconds, yielding between checks, then fails with "timed out".
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.yield();
		}
	}

	/** The screen's colour at a point of the game's 96x65 area. */
	static int pixel(int x, int y) {
		J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		Rectangle r = display.getDisplayPaintable();
		BufferedImage image = (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
		// Adds the paintable area's offset plus the centring of the 96x65 area; '-' binds tighter
		// than '>>', so a canvas 128 wide gives (128 - 96) >> 1 = 16. The mask drops alpha so
		// results compare with 0xRRGGBB.
		return image.getRGB(r.x + (midlet.gameCanvas.width - 96 >> 1) + x,
				r.y + (midlet.gameCanvas.height - 65 >> 1) + y) & 0xFFFFFF;
	}

	static void assertPlayer(int row, int col) {
		assertEquals(row, game.playerRow);
		assertEquals(col, game.playerCol);
	}

	@Test
	public void startShowsLogoThenBlankThenTitle() throws Exception {
		restart();
		// Catches the logo, state 0, while its timer is still running, before it moves on.
		waitFor(() -> game.timer < 36);
		assertEquals(0, game.screenState);
		boolean line1 = false, line2 = false;
		for (int x = 0; x < 96; x++) {
			line1 |= pixel(x, 50) == 0;
			line2 |= pixel(x, 61) == 0;
		}
		assertTrue("copyright lines", line1 && line2);
		// State 88 is the blank screen between the logo and the title.
		waitFor(() -> game.screenState == 88);
		title();
		assertEquals("<< New game >>", game.menuText);
		restart();
		waitFor(() -> game.timer < 36);
		press("5");
		assertTrue("select cuts the logo short", game.screenState != 0);
	}

	@Test
	public void titleMenuStepsWrapsAndSkipsContinueWithoutSave() throws Exception {
		// With no saved level the menu has five entries without Continue, and both directions wrap
		// after five steps.
		start(null);
		String[] right = { "Language", "Instructions", "High score", "Quit", "New game" };
		for (String label : right) {
			press("6");
			assertEquals("<< " + label + " >>", game.menuText);
		}
		String[] left = { "Quit", "High score", "Instructions", "Language", "New game" };
		for (String label : left) {
			press("4");
			assertEquals("<< " + label + " >>", game.menuText);
		}
	}

	@Test
	public void newGameStartsLevelOneAndDrawsTheGameScreen() throws Exception {
		// With a saved level the menu opens on Continue, so one step left is needed to reach New
		// game.
		start(record(0, 5, 0));
		press("4");
		assertEquals("<< New game >>", game.menuText);
		press("5");
		assertEquals(2, game.screenState);
		assertEquals(1, game.level);
		assertEquals(3, game.lives);
		assertEquals(0, game.score);
		assertEquals(0xFFDC00, pixel(25, 32)); // panel, no life covered
		assertEquals(0xFFFFFF, pixel(2, 2)); // Level label
		assertEquals(0xFFFFFF, pixel(2, 21)); // Lives label
		assertEquals(0xFFFFFF, pixel(10, 12)); // level number
		assertEquals(0xFFA000, pixel(10, 50)); // rating face
		assertEquals(0x808080, pixel(26, 1)); // wall
		// Cells are 7 pixels square, so the player at row 7, column 4 is sampled at (55, 44).
		assertEquals(0xFF0000, pixel(4 * 7 + 27, 7 * 7 - 5)); // player
	}

	@Test
	public void movesPushesAndRatingWorsensPastPar() throws Exception {
		start(null);
		press("5");
		press("2");
		assertPlayer(6, 4);
		// The third left press is blocked by a wall, so only two of these count and moveCount is
		// 3.
		press("444");
		assertPlayer(6, 2);
		assertEquals(3, game.moveCount);
		press("662");
		assertEquals(0, game.rating);
		press("624");
		assertPlayer(4, 4);
		// 3 marks a block and 0 an empty floor cell; pushing left from (4, 5) moves the block from
		// column 4 to 3.
		assertEquals(3, game.board[4][3]);
		assertEquals(0, game.board[4][4]);
		assertEquals(9, game.moveCount);
		assertEquals(2, game.rating);
	}

	@Test
	public void undoTakesBackTheLastMoveOnce() throws Exception {
		start(null);
		press("5");
		press("22624");
		assertEquals(3, game.board[4][3]);
		press("5");
		assertPlayer(4, 5);
		assertEquals(3, game.board[4][4]);
		assertEquals(0, game.board[4][3]);
		assertEquals(6, game.moveCount);
		// Undo keeps only one step, so a second select changes nothing.
		press("5");
		assertPlayer(4, 5);
		assertEquals(6, game.moveCount);
	}

	@Test
	public void reachingTheExitScoresSavesAndLoadsTheNextLevel() throws Exception {
		start(null);
		press("5");
		press(LEVEL_1);
		assertEquals(2, game.level);
		assertEquals(100, game.score);
		assertArrayEquals(record(100, 2, 0), saved());
		// Level 2's start position, with the move counter reset for the new level.
		assertPlayer(5, 7);
		assertEquals(0, game.moveCount);
	}

	@Test
	public void coveringEveryPadFinishesTheLevel() throws Exception {
		start(record(0, 4, 0));
		assertEquals("<< Continue >>", game.menuText);
		press("5");
		assertEquals(4, game.level);
		// after the next to last move the redrawn window holds no uncovered pad, but one is left
		press(LEVEL_4.substring(0, LEVEL_4.length() - 1));
		assertEquals(4, game.level);
		press(LEVEL_4.substring(LEVEL_4.length() - 1));
		assertEquals(5, game.level);
		assertEquals(100, game.score);
		assertArrayEquals(record(100, 5, 0), saved());
	}

	@Test
	public void restartCostsALifeAndRunningOutEndsTheGame() throws Exception {
		start(null);
		press("5");
		press(LEVEL_1);
		press("2");
		// '#' restarts the level at the cost of one life.
		press("#");
		assertEquals(2, game.lives);
		assertEquals(0, game.moveCount);
		assertPlayer(5, 7);
		assertEquals(0, pixel(18, 32)); // the lost life is covered
		// Three more restarts use up the last lives, which ends the game.
		press("###");
		assertEquals(3, game.screenState);
		assertEquals(100, game.finalScore);
		assertEquals(0xFFC8C8, pixel(2, 2));
		// the Score label and the three digits, centred by their width (30 + 3 * 6)
		assertEquals(0xFFFFFF, pixel(46 - 24 + 1, 58));
		assertEquals(0xFFFFFF, pixel(46 + 24 - 1, 58));
		// Select on game over goes back to the logo, which then runs on to the title.
		press("5");
		assertEquals(0, game.screenState);
		waitFor(() -> game.screenState == 1);
	}

	@Test
	public void starGoesBackToTitleKeepingTheHighScore() throws Exception {
		start(null);
		press("5");
		// '*' saves before returning to the logo.
		press("2*");
		assertArrayEquals(record(0, 1, 0), saved());
		assertEquals(0, game.screenState);
		title();
		press("5");
		press(LEVEL_1);
		press("*");
		assertEquals(100, game.highScore);
		title();
		assertEquals("<< Continue >>", game.menuText);
		// Continue resumes the saved level with the score back at 0.
		press("5");
		assertEquals(0, game.score);
	}

	@Test
	public void continueResumesAtTheSavedLevelAfterARestart() throws Exception {
		start(null);
		press("5");
		press(LEVEL_1);
		// Exits through the command; the in-memory store survives into the restart.
		midlet.gameCanvas.commandAction(midlet.gameCanvas.exitCommand, midlet.gameCanvas);
		restart();
		title();
		assertEquals("<< Continue >>", game.menuText);
		press("5");
		assertEquals(2, game.screenState);
		assertEquals(2, game.level);
	}

	@Test
	public void languageChangesLabelsAndHelpAndIsSaved() throws Exception {
		start(null);
		// Select on Language opens a chooser that starts on English; right twice from Español
		// wraps through English to Français.
		press("65");
		assertEquals("<< English >>", game.menuText);
		press("4");
		assertEquals("<< Español >>", game.menuText);
		press("66");
		assertEquals("<< Français >>", game.menuText);
		press("5");
		assertEquals(1, game.language);
		assertEquals("<< Nouvelle partie >>", game.menuText);
		assertArrayEquals(record(0, 1, 1), saved());
		press("665");
		HelpForm help = (HelpForm) Display.getDisplay(midlet).getCurrent();
		assertTrue(((StringItem) help.get(0)).getText().startsWith("Vous êtes pris"));
	}

	@Test
	public void instructionsShowHelpAndBackRestartsTheLoop() throws Exception {
		start(null);
		press("665");
		HelpForm help = (HelpForm) Display.getDisplay(midlet).getCurrent();
		// The game loop stops while the help form is shown, and Back starts it again.
		assertNull(midlet.gameCanvas.thread);
		assertTrue(((StringItem) help.get(0)).getText().startsWith("You are stuck"));
		help.commandAction(help.backCommand, help);
		waitFor(() -> Display.getDisplay(midlet).getCurrent() == midlet.gameCanvas);
		assertTrue(midlet.gameCanvas.thread.isAlive());
		frame();
		assertEquals("<< New game >>", game.menuText);
	}

	@Test
	public void highScoreShowsAndAnyKeyReturns() throws Exception {
		start(record(1234, 1, 0));
		for (String key : new String[] { "4", "6", "5" }) {
			press("445");
			// "445" steps left twice from New game to High score and selects it.
			assertEquals("<< 1234/2400 >>", game.menuText);
			press(key);
			assertEquals("<< New game >>", game.menuText);
		}
	}

	@Test
	public void quitAndExitEndTheMIDlet() throws Exception {
		start(null);
		press("4");
		assertEquals("<< Quit >>", game.menuText);
		// Called without press's repaints because this key ends the MIDlet.
		midlet.gameCanvas.keyPressed('5');
		assertNull(midlet.gameCanvas.thread);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
		start(null);
		midlet.gameCanvas.commandAction(midlet.gameCanvas.exitCommand, midlet.gameCanvas);
		assertNull(midlet.gameCanvas.thread);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void pauseStopsTheLoopAndResumeReloadsTheLevel() throws Exception {
		start(null);
		press("5");
		press("2");
		// Pause stops the loop; startApp reloads the level, so the earlier move is lost.
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		assertNull(midlet.gameCanvas.thread);
		MIDletBridge.getMIDletAccess(midlet).startApp();
		assertTrue(midlet.gameCanvas.thread.isAlive());
		assertPlayer(7, 4);
		assertEquals(0, game.moveCount);
	}

	@Test
	public void finishingLevel24ShowsTheEndScreen() throws Exception {
		// Language 2 shows the menu in Spanish.
		start(record(0, 24, 2));
		assertEquals("<< Continuar >>", game.menuText);
		press("5");
		assertEquals(24, game.level);
		press(LEVEL_24);
		assertEquals(4, game.screenState);
		// The saved level stays at 24 after the last level.
		assertArrayEquals(record(100, 24, 2), saved());
		assertEquals(0xDCFFDC, pixel(2, 2));
		assertEquals(0xB4F0B4, pixel(2, 50));
		press("5");
		assertEquals(0, game.screenState);
	}

	@Test
	public void pushIsBlockedByTheExitAWallAndABlock() throws Exception {
		start(null);
		press("5");
		// The third up push is blocked, which leaves the player at (5, 4).
		press("222");
		assertPlayer(5, 4);
		assertEquals(3, game.board[4][4]);
		// The last left push is stopped by a wall, so the block stays in column 2.
		press("62444");
		assertPlayer(4, 3);
		assertEquals(3, game.board[4][2]);
		start(record(0, 6, 0));
		press("5");
		// On level 6 the block below is backed by a second block, so the player cannot move down.
		press("8");
		assertPlayer(3, 2);
		assertEquals(3, game.board[4][2]);
		assertEquals(3, game.board[5][2]);
	}

	@Test
	public void scoreFallsBeyondPar() throws Exception {
		start(null);
		press("5");
		press("46" + LEVEL_1);
		// Score is 5 + 95 * par / (2 * moves - par) with integer division: par 6 and 8 moves give
		// 5 + 570 / 10 = 62, and exactly par gives 100.
		assertEquals(5 + 95 * 6 / (2 * 8 - 6), game.score);
	}
}
