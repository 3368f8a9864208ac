/*
 * Formats log entries as a running number, level, short source name and text, and prints them to
 * standard output. Warnings and errors also send the same text to the ErrorReporter singleton.
 * describeObject turns a source into its class name without package, and describeThrowable adds
 * the exception message.
 */
package app.core;

import app.account.ErrorReporter;

public class Log {
   private static final String[] LEVELS = { "error", "warning", "debug", "log"  };
   /**
    * Incremented by each printed entry, giving every line a sequence number starting at 0.
    */
   private static int counter = 0;
   
   private Log(){}
    
   private static void printEntry(String source, String level, String text){
      System.out.println(counter++ + " | " + level + ": " + source + ": " + text);      
   }
   
   private static void logEntry(Object source, String level, String text){
      printEntry(describeObject(source),  level, text);
   }
   
   public static void warning(Object source, String text){
      logEntry(source, LEVELS[1], text);
      
      ErrorReporter.getInstance().report(LEVELS[1] + ": " + describeObject(source) + ": " + text);
   }

   public static void warningWithTrace(Object source, String text, Throwable t){
      logEntry(source, LEVELS[1], text + " " + describeThrowable(t));
      t.printStackTrace();
      ErrorReporter.getInstance().report(LEVELS[1] + ": " + describeObject(source) + ": " + text + " " + describeThrowable(t));
   }
   
   public static void error(Object source, String text){
      logEntry(source, LEVELS[0], text);
      
      ErrorReporter.getInstance().report(LEVELS[0] + ": " + describeObject(source) + ": " + text);
   }
   
   public static void errorWithTrace(Object source, String text, Throwable t){
      // Without a throwable the entry falls back to a plain error with no stack trace.
      if (t == null)
         error(source, text);
      else {
         logEntry(source, LEVELS[0], text + " " + describeThrowable(t));
         t.printStackTrace();
         ErrorReporter.getInstance().report(LEVELS[0] + ": " + describeObject(source) + ": " + text + " " + describeThrowable(t));
      }
   }
   
   public static String describeThrowable(Throwable t){
      if (t == null)
         return "null";
      
      String description = describeObject(t); 
      
      // Skips a missing message and one that is literally the text null.
      if (t.getMessage() != null && !t.getMessage().equals("null"))
         description += " " + t.getMessage();
      
      return description;
   }
   
   public static String describeObject(Object obj){
      if (obj == null)
         return "null";
      
      if (obj instanceof String)
         return (String)obj;
      
      // java.io.IOException yields IOException; a name without a dot is returned whole.
      String fullname = obj.getClass().getName();
      int dot = fullname.lastIndexOf('.');
      if (dot < 0)
         return fullname;
      
      return fullname.substring(dot + 1);
   }
}
