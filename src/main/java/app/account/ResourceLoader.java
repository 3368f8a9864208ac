/*
 * Builds the application's singletons on a background thread in a fixed order, starting with the
 * key-value store, and reports progress to a loading screen. On success the listener gets 17
 * "DataBase" callbacks: one before any work and one after each step except the last, which lets it
 * count steps. setListener must be called before the thread starts, since run calls the listener
 * without checking it.
 */
package app.account;

import app.core.Callback;
import app.core.Log;

import storage.KeyValueStore;

import ui.LoadingScreen;

/**
 * Loads resources for the application.
 * A <code>Runnable</code> thread used to load resources. 
 */
public final class ResourceLoader implements Runnable {

    private Callback listener;


// -------------------------------------------------------------------------
// Public methods
// -------------------------------------------------------------------------

    public void setListener(LoadingScreen listener) {
        this.listener = listener;
    }

    /**
     * Loads the resources.
     */
    public void run() {
        try {
            // Any Throwable stops the sequence where it occurred; the listener then gets "Error",
            // followed by the throwable's description.
            String phase = "DataBase";
            listener.callBack(this, phase);            
            // The store is initialised before any queue or screen is created.
            KeyValueStore.getInstance().init();    
            listener.callBack(this, phase);            
            RequestQueue.getInstance();
            listener.callBack(this, phase);            
            CountryList.getInstance();
            listener.callBack(this, phase);            
            // preload the main screens
            HomeMenu.getInstance();
            listener.callBack(this, phase);            
            LoginScreen.getInstance();
            listener.callBack(this, phase);
            FileLister.getInstance();
            listener.callBack(this, phase);            
            PhotoList.getInstance();
            listener.callBack(this, phase);            
            BrowseScreen.getInstance();
            listener.callBack(this, phase);            
            ShareByEmailScreen.getInstance();
            listener.callBack(this, phase);            
            LoginMenu.getInstance();
            listener.callBack(this, phase);            
            WidgetPage.getInstance();
            listener.callBack(this, phase);            
            PhotoScreen.getInstance();
            listener.callBack(this, phase);            
            PhotoUploader.getInstance();
            listener.callBack(this, phase);            
            MessagesForm.getInstance();
            listener.callBack(this, phase);            
            WaitScreen.getInstance();
            listener.callBack(this, phase);            
            SignUpScreen.getInstance();
            listener.callBack(this, phase);            
            SettingsScreen.getInstance();
        } catch (Throwable t) {
            Log.errorWithTrace(this, "error in loader", t);
            listener.callBack(this, "Error");
            listener.callBack(this, Log.describeThrowable(t));
        } 
    }
}
