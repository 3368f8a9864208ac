/*
 * Runs a single current task repeatedly on a background thread, sleeping for the rest of each 100
 * ms interval. setTask swaps the task and starts the thread if none is running. stop clears both
 * the task and the thread, which ends the loop at its next check. resume reinstalls the last
 * non-null task.
 */
package app.core;

/**
 * Runs the current task repeatedly, once every 100 ms, on a background thread.
 * 
 */
public final class TickScheduler implements Runnable {
   
   private static final TickScheduler instance = new TickScheduler();
   
   private volatile Thread thread;
   private final long intervalMillis;
   
   private static volatile Runnable current;
   private Runnable pending;
      
   public static long lastTickTime;
   
   public static TickScheduler getInstance() {
      return instance;
   }
   
   private TickScheduler() {
       intervalMillis = 100;
   }

   public void setTask(final Runnable task) {
      // pending keeps the last non-null task, so setTask(null) leaves it available to resume.
      if (current == task) return;
      current = task;
      
      if (current != null) {
         pending = current;
      }
      
      if (thread == null) {
         thread = new Thread(instance);
         thread.start();        
      }
   }
   
   public void resume() {
      setTask(pending);
   }

   public void run() {
	   long remainingMillis = 0;
	           
       // The loop ends once thread no longer refers to this thread, as after stop.
       while (thread == Thread.currentThread()) {
          Thread.yield();
          lastTickTime = System.currentTimeMillis();

          
          if (current != null) {
             current.run();
          }

          // If the task takes 30 ms the thread sleeps 70 ms. If the task takes 100 ms or more, it
          // sleeps 1 ms.
          remainingMillis = intervalMillis - (System.currentTimeMillis() - lastTickTime);
          if (remainingMillis < 1) remainingMillis = 1;

          Thread.yield();
         
          try {
            Thread.sleep(remainingMillis);
          } catch (InterruptedException e) {
            break;
          }
       }
   }

   public static void sleepMillis(final long millis){
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         e.printStackTrace();
      }
   }
   
   protected void stop() {
      current = null;
      thread = null;
   }

}
