/*
 * Browses folders for jpg files to upload, one screen per folder level. load asks the file lister
 * for a path, and callBack fills the list with folders first, then images, plus a camera entry at
 * the root when capture is available. The folder path lives in the static pathParts stack shared
 * by all instances: each nested browser pushes its folder name and back pops one. Confirming an
 * image starts its upload behind the wait screen; confirming a folder pushes a new browser for it.
 */
package app.account;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import app.core.Callback;
import app.core.GameMidlet;
import ui.BaseScreen;
import ui.MainCanvas;
import ui.IconTextItem;
import ui.MessageBox;
import ui.ScrollList;
import ui.Widget;

public final class PhotoBrowser extends ScrollList implements Callback
{
  private static final IconTextItem cameraItem = new IconTextItem(Icons.cameraIcon, "Camera");
  /**
   * Computed once, when the class is loaded.
   */
  private static final boolean canCapture = supportsCapture();
  private static PhotoBrowser current;
  /**
   * Folder names from the root down, for example E:/ then Images/, joined by currentPath into
   * E:/Images/. Shared so a nested browser sees its parents' path.
   */
  private static final Vector pathParts = new Vector();
  private BaseScreen parent;
  private static final MessageBox messageBox = new MessageBox(Icons.folderIcon,
        "", new String[] {"Empty folder!"}, null, Commands.backCommand);
  /**
   * Matched against the end of the lower-cased name, so PHOTO.JPG counts as an image.
   */
  private static final String[] extensions = new String[] {"jpg"};

  private static final boolean supportsCapture()
  {
    String prop = System.getProperty("supports.video.capture");
    boolean result = prop != null && prop.equals("true");

    if (result)
    {
      MIDlet midlet = (MIDlet)GameMidlet.getInstance();
      // 0: permission denied
      result = midlet.checkPermission("javax.microedition.media.control.VideoControl.getSnapshot") != 0;
    }

    return result;
  }

  protected static final PhotoBrowser getCurrent()
  {
    return current;
  }

  protected PhotoBrowser(String title, String path, BaseScreen target)
  {
    super(Icons.uploadIcon, title);
    // load starts the listing before the commands are added.
    load(title, path, target);
    addCommand(Commands.backCommand);
    addCommand(Commands.okCommand);
  }

  protected void reset()
  {
    pathParts.removeAllElements();
    clearItems();
    parent = null;
  }

  protected void load(String title, String path, BaseScreen target)
  {
    setIconAndTitle(path == null ? Icons.uploadIcon : Icons.folderIcon, title);
    // Records the browser being filled, readable through getCurrent.
    current = this;
    parent = target;
    clearItems();

    if (path == null)
    {
      // A null path lists the device root and empties the path stack.
      pathParts.removeAllElements();
      FileLister.getInstance().start(path, this);
    }
    else
    {
      // A folder name is pushed onto the shared stack and the listing runs for the joined path.
      pathParts.addElement(path);
      FileLister.getInstance().start(currentPath(), this);
    }
  }

  private static String currentPath()
  {
    StringBuffer sb = new StringBuffer();
    int count = pathParts.size();

    for (int i = 0; i < count; i ++)
      sb.append(pathParts.elementAt(i));

    return sb.toString();
  }

  protected void onConfirm()
  {
    if (size() == 0)
      // Nothing to select
      return;

    Widget item = getSelectedItem();

    if (item != null)
    {
      if (item == cameraItem)
      {
        CameraCanvas camera = new CameraCanvas();
        MainCanvas.getInstance().show(camera);
        camera.startCapture();
      }
      else
      {
        IconTextItem itextItem = (IconTextItem)item;

        if (isFolder(itextItem.getText()))
        {
          // The new browser's constructor pushes the folder name, so its listing runs on the
          // deeper path.
          PhotoBrowser browser = new PhotoBrowser(itextItem.getText(),
              itextItem.getText(), this);
          MainCanvas.getInstance().pushScreen(browser, 1);
        }
        else
        {
          // Directly upload the file
          if (PhotoUploader.getInstance().uploadFile("file:///" + currentPath(),
                                                     itextItem.getText(), this))
          {
            // Reset the photo shown elsewhere
            PhotoScreen.getInstance().clearPhoto();
            WidgetPage.getInstance().clearImage();
            AvatarEditor.getInstance().clearAvatar();
            // The wait screen is shown only when the uploader accepted the file; otherwise this
            // list stays.
            WaitScreen.getInstance().show(this, Icons.uploadIcon, "Upload photo");
            MainCanvas.getInstance().pushScreen(WaitScreen.getInstance(), 1);
          }
        }
      }
    }
  }

  public void onCommand(Command cmd)
  {
    if (cmd == Commands.okCommand)
    {
      onConfirm();
    }
    else
    {
      // Pops this level before returning, so the parent's currentPath is its own path again.
      if (pathParts.size() > 0)
      {
        pathParts.removeElementAt(pathParts.size() - 1);
      }

      MainCanvas.getInstance().pushScreen(parent, 0);
    }
  }

  public void callBack(Object sender, Object param)
  {
    if (sender == FileLister.getInstance())
    {
      if (param == null)
      {
        showMessage(FileLister.getInstance().getErrorText());
        return;
      }

      String[] files = (String[])param;

      // An empty listing inside a folder shows a message; at the root the camera entry may still
      // be offered.
      if (files.length == 0 && pathParts.size() > 0)
      {
        showMessage("Empty folder!");
        return;
      }

      int foldersTop = 0;
      boolean hasRead = FileLister.getInstance().hasReadPermission();
      // With read permission the files are sorted newest first,
      // so the first image is marked as the most recent one
      boolean first = true;

      // Folders are inserted at a growing top index and images appended, so folders come first and
      // both keep listing order: [a.jpg, x/, b.jpg, y/] becomes x/, y/, a.jpg, b.jpg. Other files
      // are skipped.
      for (int i = 0; i < files.length; i ++)
      {
        if (isImage(files[i]))
        {
          Image icon = Icons.imageIcon;

          if (first && hasRead)
          {
            first = false;
            icon = Icons.mostRecentIcon;
          }

          append(new IconTextItem(icon, files[i]));
        }
        else if (files[i].endsWith("/"))
        {
          insertItem(new IconTextItem(Icons.folderIcon, files[i]), foldersTop ++);
        }

        // give time to process
        Thread.yield();
      }

      // Covers folders that held only files of other types.
      if (size() == 0 && pathParts.size() > 0)
      {
        showMessage("Empty folder!");
        return;
      }

      // Offer the camera at the root level when capture is supported
      if (canCapture && pathParts.size() == 0)
        insertItem(cameraItem, 0);

      // At the root, with no root listed and no camera, there is no way to reach a photo.
      if (size() == 0)
        showMessage("Sorry, your phone is not capable to upload a photo!");
    }
    else if (sender == MainCanvas.getInstance().getErrorBox())
      MainCanvas.getInstance().pushScreen(this, 0);
    else if (sender == messageBox)
      onCommand(Commands.backCommand);
  }

  private void showMessage(String text)
  {
    messageBox.setIconAndTitle(Icons.folderIcon, getTitle());
    messageBox.setLines(new String[] {text});
    // The message box reports back to callBack, where closing it acts as back.
    messageBox.setListener(this);
    MainCanvas.getInstance().pushScreen(messageBox, 1);
  }

  private boolean isFolder(String fileName)
  {
    return fileName.endsWith("/");
  }

  private boolean isImage(String fileName)
  {
    int len = extensions.length;

    for (int i = 0; i < len; i ++)
    {
      if (fileName.toLowerCase().endsWith(extensions[i]))
        return true;
    }

    return false;
  }
}
