/*
 * MIDlet lifecycle entry point: the constructor builds the game canvas and starts its static game
 * thread, startApp shows the canvas and clears the shared paused flag, pauseApp sets that flag,
 * and destroyApp shuts the game down and releases the display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {

    private static Display display;
    private static GameScreen canvas;

    public MainMidlet() {
        
        display = Display.getDisplay(this);
        try {
              canvas = new GameScreen(this);
              // The thread starts here, before startApp has made the canvas current.
              GameScreen.gameThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void startApp() {
    	display.setCurrent(canvas);
        GameScreen.paused = false;
    }

    public final void pauseApp() {
        canvas.hideNotify();
        notifyPaused();
        GameScreen.paused = true;
    }

    public final void destroyApp(boolean unconditional) {
    	// Shutdown runs only when the constructor managed to build the canvas.
    	if (canvas != null) GameScreen.shutdown(); 
    	
        canvas = null;
        
        if (display != null) {
            display.setCurrent(null);
        }

        display = null;
        notifyDestroyed();
    }
}
