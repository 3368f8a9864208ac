package app.core;

import app.account.ResourceLoader;
import app.account.RequestQueue;

import ui.MainCanvas;
import ui.LoadingScreen;
import ui.SplashCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class  GameMidlet extends MIDlet implements Runnable, Callback {

   private static GameMidlet instance;
   
   private boolean   firstStart = true;
   private SplashCanvas splash;
   
   
   public static GameMidlet getInstance() {
      return instance;
   }

   public GameMidlet() {
      super();
      instance = this;
   }

   /**
    * Methood called when the user starts the application.
    */
   protected final void startApp() throws MIDletStateChangeException {
      // startApp runs again after pauseApp. Only the first call shows the splash. Later calls
      // restart the tick task that pauseApp stopped.
      if (!firstStart) {
         TickScheduler.getInstance().resume();
      } else {
         firstStart = false;

         splash = new SplashCanvas();
         Display.getDisplay(this).setCurrent(splash);
         // The 2000 ms splash wait runs on its own thread so startApp returns at once.
         new Thread(this).start();
      }
   }

   /**
    * Used for the splash screen
    */
   public final void run() {
      try {
         Thread.sleep(2000);
      } catch (InterruptedException e) {
         e.printStackTrace();
      }

      splash.refresh();
      // The splash is dropped so it can be collected; run() is only started once.
      splash = null;
   }

   public final void showMainScreen() {
      
      ResourceLoader loader = new ResourceLoader(); 
      
      LoadingScreen loadingScreen = new LoadingScreen(20, loader, this);
      // The screen and loader refer to each other, so the listener can only be set after the
      // screen exists.
      loader.setListener(loadingScreen);
      
      MainCanvas.getInstance().pushScreen(loadingScreen, -1);
   }

   /**
    * Method called if the user executes some function that takes the focus from
    * the application somehow (like taking a phone call)
    */
   protected final void pauseApp() {
      TickScheduler.getInstance().stop();
      notifyPaused();
   }

   /**
    * Call this method to exit the application from anywhere within it.
    */
   public final void exit() {
      // Background work is stopped before destroying so no thread keeps the application running.
      TickScheduler.getInstance().stop();
      RequestQueue.getInstance().shutdown();
      try {
         destroyApp(true);
      } catch (MIDletStateChangeException e) {
      }
   }

   /**
    * Method called to destroy the application. After this method is called an
    * instance of the application can't be launched.
    */
   protected final void destroyApp(boolean unconditional)
         throws MIDletStateChangeException {
      // getInstance returns null from here on.
      instance = null;

      Display.getDisplay(this).setCurrent(null);
      notifyDestroyed();
   }

   public abstract void callBack(Object sender, Object data);

   /**
    * Method used to exit the application to a specific url.
    */
   protected final void exitToUrl(String url) {
      try {
         // A failed platform request is ignored and the application still exits.
         platformRequest(url);
      } catch (Throwable e) {
      }

      exit();
   }

}
