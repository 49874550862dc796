/*
 * Runs the MIDlet lifecycle: the constructor builds the one shared `a` object and starts `a_18`.
 * startApp shows that object and clears `a_16`, pauseApp sets `a_16`, and destroyApp calls `a.a_9`
 * before dropping both static references.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S extends MIDlet {
   private static a gameCanvas;
   private static Display display;

   public S() {
      display = Display.getDisplay(this);

      try {
         gameCanvas = new a(this);
         a.a_18.start();
         return;
      } catch (Exception e) {
         e.printStackTrace();
         return;
      }
   }

   public final void startApp() {
      display.setCurrent(gameCanvas);
      // resume the game
      a.a_16 = false;
   }

   public final void pauseApp() {
      gameCanvas.hideNotify();
      this.notifyPaused();
      // mark the game as paused
      a.a_16 = true;
   }

   public final void destroyApp(boolean unconditional) {
      // `gameCanvas` stays null if the constructor threw, so `a.a_9` is skipped in that case.
      if(gameCanvas != null) {
         a.a_9();
      }

      gameCanvas = null;
      if(display != null) {
         display.setCurrent(null);
      }

      display = null;
      this.notifyDestroyed();
   }
}
