package app.core;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Keeps a permanent cache of immutable images.
 * 
 */
public class ImageCache {

   private static final ImageCache instance = new ImageCache();
   /**
    * Static, so every caller shares this map, whichever instance it uses.
    */
   private static final Hashtable cache = new Hashtable();

   protected ImageCache() {
   }

   public static ImageCache getInstance() {
      return instance;
   }

   /** Drops the downloaded images; the resource images stay. */
   public void clearCache() {
      final Enumeration keys = cache.keys();
      while (keys.hasMoreElements()) {
         final String key = (String) keys.nextElement();
         if (key.startsWith("http://")) cache.remove(key);
      }
   }

   public static void cacheImage(final String imageName, final Image image) {
      cache.put(imageName, image);
   }

   public static boolean isCached(final String imageName) {
      if (imageName == null) return false;
      return cache.containsKey(imageName);
   }

   public static Image getCached(final String imageName) {
      if (imageName == null) return null;
      return (Image) cache.get(imageName);
   }

   public static Image load(final String filename) {
      return loadImage(filename, true);
   }

   /**
    * The cache parameter shadows the static map, hence the qualified ImageCache.cache references.
    */
   public static Image loadImage(final String filename, final boolean cache) {
      Image image = null;
      if (cache && ImageCache.cache.containsKey(filename)) {
         image = (Image) ImageCache.cache.get(filename);
         
      } else {
         String resourceName = "/" + filename;
         // A name with no dot gets .png appended: logo becomes /logo.png, while icons/a.gif stays
         // /icons/a.gif.
         if (resourceName.indexOf('.') < 0) resourceName += ".png";

         try {
            image = Image.createImage(resourceName);
            
         } catch (Throwable t) {
         }

         if (cache && image != null) 
               cacheImage(filename, image);
      }
      return image;
   }
   
}
