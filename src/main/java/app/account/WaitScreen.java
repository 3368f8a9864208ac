/*
 * Shows an animated spinner and an optional percentage while queued requests run, and returns to a
 * target screen on cancel or timeout. show sets the return target and resets progress and the
 * inactivity timer; touch keeps the timer alive, and run cancels all requests once a minute passes
 * without a touch. drawContent and the static drawSpinner draw the same trail of dots, advancing
 * one position per call.
 */
package app.account;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.core.ImageCache;
import app.core.TickScheduler;
import app.core.Util;
import ui.BaseScreen;
import ui.BitmapFont;
import ui.FrameImage;
import ui.MainCanvas;

public final class WaitScreen extends BaseScreen
{
  private static final WaitScreen INSTANCE = new WaitScreen();
  /**
   * Centers the wait icon; vertically it is never placed higher than the title area.
   */
  private final int offsetX = (MainCanvas.SCREEN_WIDTH - Icons.waitIcon.getWidth()) / 2;
  private final int offsetY = Math.max((MainCanvas.SCREEN_HEIGHT - Icons.waitIcon.getHeight()) / 2,
                                        TOP_Y + menuFont.height);
  /**
   * Its columns are the dot images drawn along the trail.
   */
  private static final FrameImage spinner = new FrameImage(ImageCache.load("wait_points"), 3);
  // Dot offsets around the wait icon, clockwise from the top
  private static final int[][] dotPositions = new int[][] {
     {21,  2},
     {34,  8},
     {40, 21},
     {34, 34},
     {21, 40},
     { 8, 34},
     { 2, 21},
     { 8,  8},
    };
  public static final int DOT_COUNT = dotPositions.length;
        /**
         * Screen restored on cancel, or on timeout when cancelling fails.
         */
        private BaseScreen returnTo;
            /**
             * Tick time of the last activity; run compares it with the current tick.
             */
            private long lastTouchTime;
            private boolean started;
  private final BitmapFont textStyle = BitmapFont.BOLD_BLACK;
  private int frame;
  private int percent;

  public static final WaitScreen getInstance()
  {
    return INSTANCE;
  }

  private WaitScreen()
  {
    setIconAndTitle(Icons.mostRecentWidgetIcon, "Please Wait!");
    addCommand(Commands.cancelCommand);
  }

  protected void show(BaseScreen target, Image icon, String title)
  {
    returnTo = target;
    setIconAndTitle(icon, title);
    percent = 0;
    lastTouchTime = TickScheduler.lastTickTime;
    started = false;
  }

  public void touch()
  {
                lastTouchTime = TickScheduler.lastTickTime;
  }

  public void drawContent(Graphics g, int offset, int count)
  {
    int center = MainCanvas.HALF_HEIGHT;
    int left = offset + offsetX;
    g.drawImage(Icons.waitIcon, left, offsetY, Graphics.TOP | Graphics.LEFT);

    for (int i = 0; i < spinner.columns; i ++)
    {
      // Column i is drawn i positions behind the current frame, so with frame 0 and three columns
      // the dots sit at positions 0, 7 and 6.
      int j = Util.modulo(frame - i, dotPositions.length);
      spinner.drawFrameClip(g, left + dotPositions[j][0],
                               offsetY + dotPositions[j][1], i);
    }

    frame ++;

    // frame cycles from 0 to 7, advancing once per draw.
    if (frame >= dotPositions.length)
      frame = 0;

    if (percent > 0)
    {
      int percentY = (MainCanvas.SCREEN_HEIGHT - BitmapFont.PLAIN.height) / 2;
      BitmapFont.PLAIN.drawCentered(g, percent + "%", offset + 1, percentY);
    }
  }

  public void run()
  {
    super.run();

    // time out after a minute without activity
    if (TickScheduler.lastTickTime - lastTouchTime > 60000L)
    {
      checkTimeout(1);
    }
  }

  public void setProgress(int total, int value)
  {
    int p = 0;

    try
    {
      // Example: total 200 and value 50 give 25. A zero total throws and leaves 0.
      p = (value * 100) / total;
    }
    catch (Exception e)
    {
      // no total known, progress stays 0
    }

    // Negative results, including ones from an overflowing product, and values of 100 or more show
    // no percentage.
    if (p < 0 || p >= 100)
      p = 0;

    percent = p;
  }

  protected void onCommand(Command cmd)
  {
    // Any command, in practice cancel, returns to the target first and then cancels all requests
    // in mode 0.
    MainCanvas.getInstance().pushScreen(returnTo, 0);
    checkTimeout(0);
  }

  // mode 1: timed out, mode 0: cancelled by the user
  private synchronized void checkTimeout(final int mode)
  {
    lastTouchTime = TickScheduler.lastTickTime;
    boolean success = RequestQueue.getInstance().cancelAll(mode);

    // On timeout, a failed cancel sends the user back. A successful one sets lastTouchTime 59000
    // ms back, so run, which needs more than 60000 ms, checks again about one second later.
    if (mode == 1)
    {
      if (!success)
        MainCanvas.getInstance().pushScreen(returnTo, 0);
      else
        // Push timer close to its end
        lastTouchTime = TickScheduler.lastTickTime - 59000L;
    }
  }

  /**
   * Same drawing as drawContent at a given position. The caller keeps the frame and stores the
   * returned next value, so 7 returns 0.
   */
  public static int drawSpinner(Graphics g, int x, int y, int frame)
  {
    g.drawImage(Icons.waitIcon, x, y, Graphics.TOP | Graphics.LEFT);

    for (int i = 0; i < spinner.columns; i ++)
    {
      int j = Util.modulo(frame - i, dotPositions.length);
      spinner.drawFrameClip(g, x + dotPositions[j][0],
                               y + dotPositions[j][1], i);
    }

    frame ++;

    if (frame >= dotPositions.length)
      frame = 0;

    return frame;
  }
}
