/*
 * Single-method listener through which a sender hands arbitrary data to a receiver.
 */
package app.core;

public interface Callback {

   public void callBack(final Object sender, final Object data);
   
}
