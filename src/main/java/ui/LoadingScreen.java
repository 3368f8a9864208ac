/*
 * Loading screen that draws a centered logo, three text lines and a progress bar while a task
 * runs. Progress is counted in steps: each callBack call advances the bar one position and
 * repaints. run executes the task, then shows the full bar for one second and calls the listener
 * with this screen as caller.
 */
package ui;

import javax.microedition.lcdui.Graphics;

import app.core.Callback;
import app.core.GameMidlet;
import app.core.Log;

public class LoadingScreen extends BaseScreen implements Callback {
    public static final int barY = MainCanvas.SCREEN_HEIGHT - 10 - 5;
    public static final int barWidth = MainCanvas.SCREEN_WIDTH - 2 * 10;
    private int[] stepPositions;
    private int currentStep = 0;
    private final Callback listener;
    private Runnable task;
    private final String[] messages = new String[]{
        "the mobile community", "", ""
    };


    public LoadingScreen(int maxSteps, Runnable task, Callback listener) {


        this.task = task;
        this.listener = listener;


        if (maxSteps > barWidth) {
            maxSteps = barWidth;
        }

        stepPositions = new int[maxSteps];
        stepPositions[0] = 10 + 2;
        stepPositions[stepPositions.length - 1] = 10 + barWidth - 1;
        // Positions run from two pixels inside the bar's left edge to its last inner pixel. For
        // example, barWidth 156 and 10 steps give increment (165 - 12) / 10 = 15, so the positions
        // are 12, 27, and so on up to 132, then 165 for the last step.
        int increment = (stepPositions[stepPositions.length - 1] - stepPositions[0]) / maxSteps;
        for (int i = 1; i < stepPositions.length - 1; i++) {

            stepPositions[i] = stepPositions[i - 1] + increment;
        }

        // Starting at step 1 makes a first segment visible before any progress is reported.
        currentStep = 1;

        String version = GameMidlet.getInstance().getAppProperty("MIDlet-Version");
        if (version == null) {
            version = "1.0";
        }
        messages[2] = "Java Client v" + version;

    }


    /**
     * A failure in the task is only logged, so the screen still completes and notifies the
     * listener.
     */
    public void run() {
        if (task != null) {
            try {
                task.run();

            } catch (Throwable e) {
                Log.errorWithTrace(task, "fatal error", e);
            }
            task = null;
        }
        reset();
        listener.callBack(this, null);
    }


    public void drawContent(Graphics g, int offset, int top) {

        int x, y;

        // background
        g.setColor(0x00FFFFFF);
        g.fillRect(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);

        // draw logo
        x = (MainCanvas.SCREEN_WIDTH - TITLE_IMAGE.getWidth()) / 2;
        y = (MainCanvas.SCREEN_HEIGHT - TITLE_IMAGE.getHeight()) / 3;

        g.drawImage(TITLE_IMAGE, x, y, Graphics.LEFT | Graphics.TOP);

        y += TITLE_IMAGE.getHeight();

        BitmapFont font;
        for (int i = 0; i < messages.length; i++) {
            font = BitmapFont.PLAIN;
            if (i == 0) {
                font = BitmapFont.BOLD_BLACK;
            }
            font.drawCentered(g, messages[i], offset, y);
            y += font.height;

        }

        MainCanvas.getInstance().clipToScreen(g);

        offset = 0;
        y = barY;

        // draw frame
        g.setColor(0x00FFFFFF);
        g.fillRect(offset + 10, barY, barWidth, 10);

        g.setColor(0x00000000);
        g.drawRect(offset + 10, barY, barWidth, 10);

        // Keeps the step index inside stepPositions before it is used.
        if (currentStep >= stepPositions.length) {
            currentStep = stepPositions.length - 1;
        }

        y += 2;

        // The fill runs from stepPositions[0] to one pixel before the current step's position and
        // is 7 pixels high inside the 10-pixel frame. At step 0 its width is zero.
        int x2 = offset + stepPositions[currentStep] - 1;
        x = offset + stepPositions[0];
        int w = x2 - x + 1;
        int h = 7;

        g.setColor(0x00BFD7DB);
        g.fillRect(x, y, w, h);

    }


    private void advanceStep() {

        // After the last step the bar wraps back to empty, so more callbacks than steps restart
        // the fill.
        if (currentStep < stepPositions.length - 1) {
            currentStep++;
        } else {
            currentStep = 0;
        }
        refreshCanvas();
        try {
            Thread.sleep(10);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }


    private void reset() {
        task = null;
        // Jumping to the last step shows the bar full during the one-second pause.
        currentStep = stepPositions.length - 1;
        refreshCanvas();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }


    public void callBack(Object caller, Object param) {
        advanceStep();
    }
}
