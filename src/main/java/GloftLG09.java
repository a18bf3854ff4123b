/*
 * Creates one shared GameState on first construction and then reruns initGlobals each time;
 * startApp starts its loop, pauseApp stops everything, and destroyApp tears it down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftLG09 extends MIDlet {
	private static GameState game;

	static GloftLG09 instance;

	public GloftLG09() {
		instance = this;
		if (game == null) {
			game = new GameState(this, Display.getDisplay(this));
			game.init();
		}

		GameState.initGlobals();
	}

	public void startApp() {
		game.startGameLoop();
	}

	public void pauseApp() {
		GameState.stopAll();
	}

	public void destroyApp(boolean forced) {
		GameState.destroy();
		notifyDestroyed();
	}
}
