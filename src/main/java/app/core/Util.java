/*
 * Static integer and string helpers. They cover wrapping modulo, stepping or easing a value toward
 * a target, and substring replacement and splitting without regular expressions. They also provide
 * clamping, packing four values into an int, int parsing with a fallback, and random numbers from
 * one shared generator.
 */
package app.core;

import java.util.Random;
import java.util.Vector;

public final class Util {

   private static final Random random = new Random();

   private Util() {}

   /**
    * Adds divisor until x is non-negative, so a positive divisor gives a result in 0..divisor-1;
    * for example, modulo(-3, 5) gives 2.
    */
   public static int modulo(int x, int divisor) {
      while (x < 0)
         x += divisor;

      return x % divisor;
   }

   public static int moveTowards(int x, int xMoveTo, int maxStep) {
      if (x < xMoveTo) {
         x += maxStep;
         if (x > xMoveTo) x = xMoveTo;
      } else if (x > xMoveTo) {
         x -= maxStep;
         if (x < xMoveTo) x = xMoveTo;
      }
      
      return x;
   }

   /**
    * Moves halfway to the target, but at least one unit. From 0 toward 5 the values run 0, 2, 3,
    * 4, 5; the last step has dx/2 of 0, so dx/direction gives 1.
    */
   public static int easeTowards(int x, int xEaseTo) {
      int dx = xEaseTo - x;
      int direction = Math.abs(dx);

      if (direction > 0) {
         int step = dx / 2;
         if (step == 0) step = dx / direction;
         x += step;
      }
      
      return x;
   }

   public static String replaceAll(String s, String search, String replace) {
      int ix, from = 0;
      while ((ix = s.indexOf(search, from)) >= 0) {
         String s1 = s.substring(0, ix);
         String s2 = s.substring(ix + search.length(), s.length());
         s = s1 + replace + s2;
         // For example, replaceAll("aa", "a", "aa") returns "aaaa" and then stops.
         from = ix + replace.length(); // the replacement is not scanned again
      }
      return s;
   }

   public static String replace(String s, String search, String replace) {
      return replaceAll(s, search, replace);
   }

   public static String[] replaceAllInArray(String[] a, String search, String replace) {
      String[] s = new String[a.length];
      for (int i = 0; i < s.length; i++)
         s[i] = replaceAll(a[i], search, replace);
      return s;
   }

   public static String replaceFirst(String s, String search, String replace) {
      int ix = s.indexOf(search);
      if (ix >= 0) {
         String s1 = s.substring(0, ix);
         String s2 = s.substring(ix + search.length(), s.length());
         s = s1 + replace + s2;
      }
      return s;
   }

   public static String[] split(final String s, final String sep) {
      int begin = 0;
      final Vector parts = new Vector();
      String part = null;

      while ((part = splitPart(s, sep, begin)) != null) {
         // Skips past the part and its separator. For example, "a,,b" split on "," gives "a", "",
         // "b", and a trailing separator adds no empty part.
         begin += part.length() + sep.length();
         parts.addElement(part);
      }
      
      final String[] result = new String[parts.size()];
      parts.copyInto(result);
      return result;
   }

   private static String splitPart(final String s, final String sep, final int begin) {
      if (begin >= s.length()) return null;

      int end = s.indexOf(sep, begin);
      if (end < 0) end = s.length();
      return s.substring(begin, end);
   }

   public static int packBytes(final int b0, final int b1, final int b2, final int b3) {
      // The lower three values are ORed without masking, so each must be in 0..255 or its high
      // bits spill into the next byte.
      return (b0 << 24) | (b1 << 16) | (b2 << 8) | b3;
   }

   public static int parseIntOr(final String value, final int defaultValue, final String failMessage) {
      int result = defaultValue;
      try {
         result = Integer.parseInt(value);
      } catch (Exception e) {
         // A null failMessage suppresses the warning; defaultValue is returned either way.
         if (failMessage != null) 
            Log.warningWithTrace("Util", "parseInt(" + failMessage + "): '" + value + "'", e);
      }
      return result;
   }
   
   public static int clamp(final int value, final int min, final int max) {
      if (value < min) 
         return min;
      if (value > max) 
         return max;
      
      return value;
   }

   public static int randomInt(final int maxValue){
      // The remainder takes the sign of nextInt, so abs keeps the result in 0..maxValue-1.
      return Math.abs(random.nextInt() % maxValue);
   }

   public static int randomRange(final int min, final int max){
      // The result lies in min..max-1.
      return min + randomInt(max - min);
   }

}
