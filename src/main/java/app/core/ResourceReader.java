/*
 * Reads resource files from the JAR root and splits them into lines. openResource turns a missing
 * file into a logged error and null. readLines then fails on that null stream, logs again and also
 * returns null.
 */
package app.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * 
 * A singleton for reading resource files from the jar.
 * 
 */
public final class ResourceReader {
	
	private static final ResourceReader instance = new ResourceReader();
	
	private ResourceReader(){
	}
	
	/**
	 * Returns the lines of a resource file included in the JAR.
	 */
	public static String[] readResourceLines(final String filename) {
	   return readLines(openResource(filename));
	}
	
public static String[] readLines(final InputStream stream) {
      
      try {
         final Vector out = new Vector();
         StringBuffer buf = new StringBuffer();
         int c;
         while((c = stream.read()) != -1){
            
            // Carriage returns are dropped so CRLF and LF files give the same lines.
            if (c == '\r')
               continue;
            
            if (c == '\n')
               addLine(buf, out);
            else
               buf.append((char)c);
         }
         
         // The text after the last newline always becomes a line, so a\nb\n gives a, b and an
         // empty string, and an empty stream gives one empty line.
         addLine(buf, out);
         
         stream.close();
         
         String[] result = new String[out.size()];
         out.copyInto(result);
         return result;
      }
      catch(Throwable e){
         Log.errorWithTrace(instance, "Unable to read lines!", e);
      }
      
      return null;
   }   
	
   private static void addLine(final StringBuffer buf, final Vector out){
      out.addElement(buf.toString());
      buf.setLength(0);
   }

   public static InputStream openResource(final String filename){
      InputStream inputStream = null;
      try {
         inputStream = instance.getClass().getResourceAsStream("/" + filename);
         // Throwing here routes a missing file through the same logging path as other failures.
         if (inputStream == null) 
            throw new IOException("File not found: " + filename);
         
         return inputStream;
      }
      catch(Throwable e){
         Log.errorWithTrace(instance, "Unable to open file: " + filename, e);
      }
      
      return null;
   }
	

	
}
