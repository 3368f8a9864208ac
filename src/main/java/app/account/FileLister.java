/*
 * Lists folders of the device file system on a background thread for the photo browser. start
 * launches one worker at a time; run waits briefly, calls listDirectory and hands the resulting
 * name array, or null on failure, to the listener. At the device root the listing is narrowed to
 * roots read from system properties, and folder entries are sorted newest first when file read
 * permission is granted. Results are cached per path, and the one shared connection field is
 * closed through closeCurrent, which openConnection also calls before opening another.
 */
package app.account;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.midlet.MIDlet;

import app.core.Callback;
import app.core.GameMidlet;
import app.core.Log;
import app.core.TickScheduler;

public final class FileLister implements Runnable
{
  private static final FileLister INSTANCE = new FileLister();
  /**
   * Root names, such as memcard/, that are preferred at the device root when present among the
   * listed roots.
   */
  private final Vector allowedRoots = new Vector ();
  /**
   * Non-null while a listing runs; start refuses to launch another until run clears it.
   */
  private Thread worker;
  private String path;
  private Callback listener;
  /**
   * Maps a path to its listing. Failed listings return null before being stored, so they are
   * retried on the next request.
   */
  private final Hashtable cache = new Hashtable ();
  private FileConnection connection;
  /**
   * Text and cause of the last failure; the listener reads the text through getErrorText when it
   * receives null.
   */
  private String errorText;
  private Throwable error;

  protected static final FileLister getInstance()
  {
    return INSTANCE;
  }

  private FileLister()
  {
    String s;

    // root of the main picture folder
    s = System.getProperty("fileconn.dir.photos");

    if (s == null)
      // alternative spelling of the property
      s = System.getProperty("filconn.dir.photos");

    if (s != null)
    {
      s = s.substring("file:///".length(), s.length());

      // Keep only the root part, e.g. memcard/photos/abc becomes memcard/
      s = s.substring(0, s.indexOf("/") + 1);
      allowedRoots.addElement(s);
    }

    // other required places for access
    s = System.getProperty("fileconn.dir.memorycard");

    if (s == null)
      // alternative spelling of the property
      s = System.getProperty("filconn.dir.memorycard");

    if (s != null)
    {
      // The memory card directory is kept whole after the prefix, so it only matches a root listed
      // under exactly that name.
      s = s.substring("file:///".length(), s.length());
      allowedRoots.addElement(s);
    }
  }

  /**
   * Returns false without doing anything while a previous listing runs; a null path means the
   * device root.
   */
  protected boolean start(String path, Callback listener)
  {
    if (worker != null)
      return false;
    
    worker = new Thread(this);
    this.path = path == null ? "" : path;
    this.listener = listener;
    worker.start();
    return true;
  }

  public void run()
  {
    // the caller shows its browser first
    TickScheduler.sleepMillis(300);
    try {
      String[] files = listDirectory(path);
      // On failure listDirectory returns null, which the listener treats as an error.
      listener.callBack(this, files);
    } catch (Throwable ex) {
      reportError(this, "run()", path, ex);
    } finally {
      // worker is cleared last, so start accepts a new request only after the connection is
      // closed.
      closeCurrent();
      worker = null;
    }
  }

  private String[] listDirectory(String path)
  {
    String[] ret = (String[])cache.get(path);
    if (ret != null)
      return ret;

    Vector vec = new Vector();

    // At the root, only roots found in allowedRoots are offered; if none of them are present,
    // every listed root is offered instead.
    if (path.equals(""))
    {
      // list device root
      Vector roots = null;
      Enumeration en = null;

      try {
        en = FileSystemRegistry.listRoots();
      } catch (Throwable t) {
        reportError(this, "Unable to list roots!", "file:///", t);
        return null;
      }

      if (en != null)
      {
        roots = new Vector();

        while (en.hasMoreElements())
          roots.addElement(en.nextElement());

        int len = roots.size();

        for (int i = 0; i < len; i ++)
        {
          String name = (String)roots.elementAt(i);

          if (allowedRoots.contains(name))
            vec.addElement(name);
        }

        if (vec.size() == 0)
          // no known root found, offer all of them
          for (int i = 0; i < len; i ++)
            vec.addElement(roots.elementAt(i));

        if (vec.size() == 0)
          Log.error(this, "No available roots found!");
      }
    }
    else
    {
      // open connection
      String url = "file:///" + path;
      // The true flag only decides whether openConnection reports its failures; the directory is
      // opened read-only either way.
      FileConnection currentDir = openConnection(url, true);

      if (currentDir == null)
      {
        reportError(this, "Unable to list directory!", url, error);
        return null;
      }
      else
      {
        Enumeration en = null;

        try {
          // Lists non-hidden entries; the connection is closed right after the call, before the
          // names are read.
          en = currentDir.list("*", false);
        } catch (Throwable t) {
          reportError(this, "Unable to list directory!", url, t);
        }

        closeCurrent();

        if (en == null)
          return null;
        else
        {
          // Sorting needs each entry's modification time, read only when permission is explicitly
          // granted; any other status keeps the listing order.
          boolean hasSecurity = hasReadPermission();

          // Contains Long objects representing the modification times
          Vector times = new Vector();

          while (en.hasMoreElements())
          {
            String name = (String)en.nextElement();

            if (hasSecurity)
            {
              String fullName = url + name;
              // Entries that cannot be opened here are dropped from the sorted result without an
              // error report, since the flag is false.
              FileConnection f = openConnection(fullName, false);

              if (f != null)
              {
                long modTime = f.lastModified();
                closeCurrent();
                int index = findInsertIndex(times, modTime);
                times.insertElementAt(new Long(modTime), index);
                vec.insertElementAt(name, index);
              }
            }
            else
              vec.addElement(name);

            // Lets other threads run between the per-entry connections.
            Thread.yield();
          }
        }
      }
    }

    ret = new String[vec.size()];
    vec.copyInto(ret);
    cache.put(path, ret);
    return ret;
  }

  protected boolean hasReadPermission()
  {
    MIDlet midlet = (MIDlet)GameMidlet.getInstance();
    // 1: permission granted
    return midlet.checkPermission("javax.microedition.io.Connector.file.read") == 1;
  }

  /**
   * Returns the first position whose time is older than the given one, keeping the list newest
   * first; equal times go after existing ones. For times [300, 100] and 200 it returns 1.
   */
  private int findInsertIndex(Vector v, long time)
  {
    int len = v.size();

    for (int i = 0; i < len; i ++)
    {
      if (((Long)v.elementAt(i)).longValue() < time)
        return i;
    }

    return len;
  }

  private FileConnection openConnection(String url, boolean writeAccess)
  {
    closeCurrent();

    // permission checks
    MIDlet midlet = (MIDlet)GameMidlet.getInstance();

    // 0: permission denied
    if (midlet.checkPermission("javax.microedition.io.Connector.file.read") == 0)
    {
      if (writeAccess)
        reportError(this, "permission denied", url, new SecurityException());

      return null;
    }

    try {
      connection = (FileConnection) Connector.open(url, Connector.READ, true);
    } catch (Throwable ex) {
      closeCurrent();

      if (writeAccess)
        reportError(this, "Unable to open", url, ex);

      return null;
    }

    return connection;
  }

  private void reportError(Object sender, String text, String url, Throwable t)
  {
    error = t;

    // Security failures get a fixed message and are not logged; other failures are logged with
    // their URL.
    if (t instanceof SecurityException)
      errorText = "Permission denied!";
    else
    {
      errorText = text;
      Log.errorWithTrace(this, text + ": " + url , t);
    }
  }

  protected String getErrorText()
  {
    return errorText;
  }

  protected void closeCurrent()
  {
    closeConnection(connection);
    connection = null;
  }

  protected void closeConnection(FileConnection con)
  {
    if (con != null)
    {
      try {
        con.close();
      } catch (Throwable t) {
        reportError(this, "Unable to close file", con.getName(), t);
      }
    }
  }
}
