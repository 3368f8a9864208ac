/*
 * Runs queued callbacks in arrival order on one worker thread. enqueue stores a callback with its
 * data and starts the worker if none is running. The worker takes entries from the head until the
 * queue is empty, then clears its thread so the next enqueue starts a new one.
 */
package app.core;

import java.util.Vector;

/**
 * Delivers queued callbacks one after another on a background thread.
 * 
 */

public final class CallbackQueue implements Runnable {

   private static final CallbackQueue instance = new CallbackQueue();

   private final Vector queue = new Vector();
   private Thread            thread;

   public static CallbackQueue getInstance() {
      return instance;
   }

   private CallbackQueue() {
   }

   /**
    * Each entry is a two-element array holding the callback and its data.
    */
   public synchronized void enqueue(final Callback event, final Object data) {
      queue.addElement(new Object[] { event, data });
      if (thread == null) {
         thread = new Thread(this);
         thread.start();
      }
   }

   public void run() {
     Object[] cb;
     while (true) {
       synchronized (this) {
         // stop only while no enqueue can slip in between
         if (queue.isEmpty()) {
           // Clearing the thread under the same lock as enqueue means an entry added now finds no
           // thread and starts a fresh worker.
           thread = null;
           return;
         }
       }
       try {
         cb = (Object[]) queue.elementAt(0);
         queue.removeElementAt(0);
         ((Callback) cb[0]).callBack(this, cb[1]);
       } catch (Throwable t) {
         // A failing callback is logged, and the loop goes on to the next entry.
         Log.errorWithTrace(this, "error in callBacker", t);
       }
     }
   }

}
