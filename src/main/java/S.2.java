import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S extends MIDlet {
    private static GameCanvas canvas;
    private static Display display;

    public S() {
        display = Display.getDisplay(this);
        try {
        	canvas = new GameCanvas(this);
        	// The game thread is started once here, when the MIDlet is constructed, and not in
        	// startApp, so a resume does not start it again.
        	GameCanvas.gameThread.start();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public final void startApp() {
    	display.setCurrent(canvas);
        GameCanvas.paused = false;
    }

    public final void pauseApp() {
    	// hideNotify is called directly before the paused flag is set, so the canvas runs its hide
    	// handling even if the platform does not call it.
    	canvas.hideNotify();
        this.notifyPaused();
        GameCanvas.paused = true;
    }

    public final void destroyApp(boolean flag) {
        // shutdown runs only if the constructor managed to create the canvas.
        if(canvas != null) {
            GameCanvas.shutdown();
        }
        canvas = null;
        if(display != null){
            display.setCurrent(null);
        }
        display = null;
        this.notifyDestroyed();
    }
}
