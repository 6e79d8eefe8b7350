/*
 * Runs the game's repaint loop and turns key presses into calls on the game object. startGame
 * creates a fresh thread and loads the current level. run keeps requesting repaints while the
 * volatile thread field still points at its own thread, so stopGame, or a later startGame that
 * replaces the field, ends the old loop. paint clears the whole screen once when a background is
 * pending, then moves the origin so the game draws into a centred 96 by 65 area.
 */
package unnamed;

import example.formike.ForMikeMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements CommandListener, Runnable
{
	public ForMikeMIDlet midlet;
	
	public final Command exitCommand;
	
	public final SokobanScreen game;
	
	public final boolean colorDisplay;

	public volatile Thread thread = null;
	
	/**
	 * Stored negated, because paint calls setColor(-pendingBackground). The initial 1 gives -1,
	 * whose low 24 bits are 0xFFFFFF, white. The value -1 means nothing is pending.
	 */
	public int pendingBackground = 1;
	
	/**
	 * Read once at construction; paint uses these, not the live size, for the clear and the
	 * centring.
	 */
	public int width = getWidth();
	
	public int height = getHeight();

	public int keysEnabled;

	public final void openHelp() {
		midlet.showHelp();
	}
	
	public GameCanvas(ForMikeMIDlet midlet, Display display) {

		this.midlet = midlet;
		
		colorDisplay = display.isColor();
		
		game = new SokobanScreen(colorDisplay, this);
		setCommandListener(this);
		exitCommand = new Command("Exit", Command.EXIT, 1);
		addCommand(exitCommand);
	}

	// used to start the game loop thread
	public final synchronized void startGame() {
		thread = new Thread(this);
	
		thread.start();

		game.loadLevel(game.level);
	}

	// used to stop the game loop thread
	public final synchronized void stopGame() {
		thread = null;
	}

	// the main game loop is repeated periodically until thread is set to null
	public final void run() {

		Thread myThread = Thread.currentThread();
		try {
			while (myThread == thread) {
				long time = System.currentTimeMillis();
				repaint(0, 0, getWidth(), getHeight());
				time = System.currentTimeMillis() - time;
				// repaint only queues a request, so this usually measures very little. If it took
				// 2 ms, the thread waits 3, which caps requests near one per 5 ms.
				if (time < 5) {
					synchronized (this) {
						wait(5 - time);
					}
				}
			}
		} catch (InterruptedException e) {	} catch (Exception e) { }
	}

	// the graphics object is used to paint our frame.
	public final void paint(Graphics g) {
		try {
			if (pendingBackground != -1) {
				// reset any translation before clearing the whole screen
				g.translate(-g.getTranslateX(), -g.getTranslateY());
				// fill the whole screen once with the pending background colour
				g.setColor(-pendingBackground);
				g.setClip(0, 0, width, height);
				g.fillRect(0, 0, width, height);
				// drawing colour for the game area
				g.setColor(0x000000);
				pendingBackground = -1;
			}
			
			// centre the 96x65 game area on the screen
			g.translate((width - 96 >> 1) - g.getTranslateX(), (height - 65 >> 1) - g.getTranslateY());
			game.paintScreen(g);
			
		} catch (Exception e) { }
	}

	// here we can define the different response to user events like selecting a menu item etc
	public final void commandAction(Command command, Displayable displayable) {

		if (command == exitCommand) {
			midlet.quit();
		}
	}

	public final void showNotify()
	{
		if (game != null) {
			game.requestRedraw();
		}
	}

	public final void keyPressed(int key) {
		try {
			// numeric keypad keys first
			switch (key) {
				case '2': game.moveUp(); break;
				case '8': game.moveDown(); break;
				case '4': game.moveLeft(); break;
				case '6': game.moveRight(); break;
				case '5': game.select(); break;
				case '#': game.loseLife(); break;
				case '*': game.backToTitle(); break;
				
				// otherwise fall back to the device's game actions
			    default:
					// Only keys not matched above reach here, so a digit that the device also maps
					// to a game action is handled once.
					switch (getGameAction(key)) {
						case UP: game.moveUp(); break;
						case DOWN: game.moveDown(); break;
						case LEFT: game.moveLeft(); break;
						case RIGHT: game.moveRight(); break;
						case FIRE: game.select(); break;
					}
			}
		} catch (Exception e) { }
	}
}
