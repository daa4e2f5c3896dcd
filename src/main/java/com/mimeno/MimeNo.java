/*
 * Reads the MimeNo-Gateway attribute into Globals.gateway on every start. On the first start it
 * builds a MainCanvas for this MIDlet, initialises its screen and makes it the current display.
 */
package com.mimeno;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Globals;
import unnamed.MainCanvas;

public class MimeNo extends MIDlet {
	public static MainCanvas canvas;
	public void startApp() {
		Globals.display = Display.getDisplay( this );
		if ( getAppProperty( "MimeNo-Gateway" ) != null ) {
			Globals.gateway = getAppProperty( "MimeNo-Gateway" );
		}
		// A resume after pauseApp keeps this MIDlet's canvas, its screen and its state.
		if ( canvas != null && MainCanvas.midlet == this ) {
			return;
		}
		canvas = new MainCanvas( this );
		canvas.initScreen();
		Globals.display.setCurrent( canvas );
	}

	public void pauseApp() {
	}

	public void destroyApp( boolean unconditional ) {
	}

	/**
	 * Runs destroyApp before notifyDestroyed so that its cleanup happens before the platform ends
	 * the MIDlet.
	 */
	public final void exit() {
		destroyApp( false );
		notifyDestroyed();
	}
}
