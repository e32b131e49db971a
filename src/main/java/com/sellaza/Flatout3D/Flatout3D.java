package com.sellaza.Flatout3D;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameScreen;
import unnamed.Screen;

public class Flatout3D extends MIDlet {
	
	private GameCanvas canvas;
	private GameScreen gameScreen;
	
	public static Flatout3D instance = null;

	public void startApp() {
		// Only the first call builds the canvas, hooks it to Screen and makes it current. Later
		// calls, such as a resume after pauseApp, reuse the canvas and just restart it.
		if (instance == null) {
			instance = this;
			canvas = new GameCanvas();
			Screen.attach(this, canvas);
			System.gc();
			// start() makes the canvas current; a second setCurrent would queue a hideNotify
			// after its showNotify and leave the game paused.
			canvas.start();
		} else {
			System.gc();
			canvas.start();
		}
	}

	public void pauseApp() {
		if (canvas != null)
			canvas.hideNotify();
	}

	public void destroyApp(boolean unconditional) {
		pauseApp();
	}

	public final void showGame() {
		if (Screen.hasPendingGame()) {
			Display.getDisplay(this).setCurrent(null);
			gameScreen = new GameScreen(this, Screen.pendingData, canvas);
			gameScreen.show();
			Display.getDisplay(this).setCurrent(gameScreen);
			Screen.pendingData = null;
		} else {
			// With no pending game the MIDlet ends itself.
			notifyDestroyed();
		}
	}
}
