package app.core;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends an SMS message. Asynchronous.
 * 
 */
public final class SmsSender implements Runnable {

  private static final SmsSender instance = new SmsSender();
  private String address, text;

  private Callback        callback;
  private Thread          thread;
  private String          error;
  private MessageConnection connection = null;

  /*
   * Singleton
   */
  private SmsSender() {
  }

  public static final SmsSender getInstance() {
    return instance;
  }

  public boolean send(final String address, final String text, final Callback callback) {
    // While a send is in progress this returns false and starts nothing; run clears thread before
    // calling the callback.
    if (thread != null) return false;
    
    thread  = new Thread(this);
    
    this.address = address;
    this.text = text;
    this.callback = callback;
    
    thread.start();
    
    return true;
  }

  private boolean sendMessage() {
    // The previous error is cleared so that getError reports only this attempt.
    error = null;
    
    try {
      Thread.sleep(1000);
    } catch (final InterruptedException ex) {
     recordError(this, "interrupted", ex);
     return false;
    }
    
    try {
      closeConnection();
      final String addr = "sms://" + address;
      try {
        connection  = (MessageConnection) Connector.open(addr, Connector.WRITE, true);
      } catch (Throwable t){
        recordError(this, "Unable to open SMS connection: " + addr, t);
        closeConnection();
        
        return false;
      }
      
      final TextMessage message = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE, addr);
      message.setAddress(addr);
      message.setPayloadText(text);
      connection.send(message);
    } catch (Throwable t) {
      recordError(this, "Unable to send message to " + address, t);
      
      return false;
    } finally {
      closeConnection();
    }
    
    return true;
  }

  private void recordError(final Object source, final String message, final Throwable t) {
    // A SecurityException gets a fixed message, and any other error is described through Log.
    if (t instanceof SecurityException)
      error = "Permission denied!";
    else
      error = Log.describeThrowable(t);
  }
  
    
  public String getError() {
    return error;
  }
  
  private void closeConnection() {
    if (connection != null) {
      try {
        connection.close();
      } catch (Throwable t) {
        recordError(this, "Unable to close connection", t);
      }
      connection = null;
      
    }
  
  }

  public void run() {
    boolean ok = false;
    try {
      ok = sendMessage();
    } catch (Throwable t) {
      Log.errorWithTrace(this, "send()", t);
    } finally {
      // Clearing thread in finally lets a new send start even if sendMessage threw, and also lets
      // the callback itself call send again.
      thread = null;
    }
    
    // ok stays false when sendMessage threw.
    callback.callBack(this, new Boolean(ok));
  }

}
