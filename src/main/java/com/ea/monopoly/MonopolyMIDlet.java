/*
 * Handles the MIDlet lifecycle around one AppHost canvas. The first startApp initialises
 * resources, builds the canvas, makes it current and queues run() through callSerially, so
 * startGame runs on the event thread after the canvas is shown. Later startApp calls only bring
 * the canvas back and request a resume, and pauseApp requests a pause. destroyApp shuts AppHost
 * down once and ends the MIDlet. showError either shows a modal alert whose dismissal ends the
 * app, or ends it at once for code 0.
 */
package com.ea.monopoly;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.AppHost;
import unnamed.ResourceManager;

public class MonopolyMIDlet extends MIDlet
  implements CommandListener, Runnable
{
  private Display display;
  private AppHost gameCanvas;
  public Alert errorAlert;
  public String errorMessage = "no error string set";

  public void startApp() {
    // A null display marks the first start; ResourceManager.init runs before the canvas is
    // constructed.
    if (display == null) {
      ResourceManager.init();

      display = Display.getDisplay(this);

      gameCanvas = new AppHost(this, display);
      display.setCurrent(gameCanvas);

      // Started once the canvas is current: MicroEmulator calls showNotify before isShown() is true.
      display.callSerially(this);
    }
    else
    {
      if (gameCanvas != null) {
        display = Display.getDisplay(this);
        // Set only when another screen is current: MicroEmulator would queue a late hideNotify.
        if (display.getCurrent() != gameCanvas)
          display.setCurrent(gameCanvas);
        AppHost.requestResume();
      }
    }
  }

  public void run()
  {
    gameCanvas.startGame();
  }

  public void pauseApp()
  {
    if (gameCanvas != null) {
      AppHost.requestPause();
    }
  }

  public void destroyApp(boolean unconditional)
  {
    // Clearing gameCanvas makes a second destroyApp skip shutdown, but notifyDestroyed is still
    // called each time.
    if (gameCanvas != null) {
      AppHost.shutdown();
      gameCanvas = null;
    }
	
	notifyDestroyed();
  }

  public final void showError(int errorCode) {
    if (errorCode != 0) {
      this.errorAlert = new Alert("Error (" + errorCode + ")", 
	  "Reboot your handset then restart the game. " +
	  "Error:" + errorCode +  " " + errorMessage, null, AlertType.ERROR);
      // -2 is Alert.FOREVER, so the alert stays up until the user dismisses it.
      this.errorAlert.setTimeout(-2);
      // Setting a listener replaces the alert's default dismiss handling, so DISMISS_COMMAND
      // reaches commandAction, which then ends the app.
      this.errorAlert.setCommandListener(this);
      this.display.setCurrent(this.errorAlert);
    } else {
      // Code 0 shows no alert and ends the app directly.
      destroyApp(false);
    }
  }

  public void commandAction(Command command, Displayable displayable) {
    if ((displayable == this.errorAlert) && 
      (command == Alert.DISMISS_COMMAND))
      destroyApp(false);
  }
}
