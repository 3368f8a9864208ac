package app.account;

import ui.BaseScreen;
import ui.MainCanvas;
import ui.LabelItem;
import ui.SelectionList;
import ui.TextFieldItem;
import ui.Widget;

import app.core.Callback;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

/**
 * User interface screen for changing a photo's caption.
 */
public final class CaptionForm extends SelectionList implements Callback {
    /** Singleton instance of this class. */
    private static final CaptionForm instance = new CaptionForm();
    /** The caption text field. */
    private final TextFieldItem captionField;
    /** The screen to return to once done. */
    private BaseScreen backScreen;

    /**
     * Returns the single instance of this class.
     * @return the CaptionForm instance.
     */
    protected static final CaptionForm getInstance() {
        return instance;
    }

    /** Constructor. */
    private CaptionForm() {
        super(Icons.captionIcon, "Change caption");
        // Holds at most 128 characters; "???" is only the initial text until setCaption replaces
        // it.
        captionField = new TextFieldItem(Icons.captionIcon, "Title", "???", 128, TextField.ANY, this);
        append(new LabelItem("Title"));
        append(captionField);
        addCommand(Commands.backCommand);
        addCommand(Commands.okCommand);
    }

    /**
     * Sets the screen to return to once done.
     * @param backScreen the screen to return to.
     */
    protected void setBackScreen(BaseScreen backScreen) {
        this.backScreen = backScreen;
    }

    /**
     * Responds to the user selecting a command.
     * @param command the command selected.
     */
    protected void onCommand(Command command) {
        if (command == Commands.okCommand) {
            // A blank or whitespace-only caption does nothing and keeps the form open; the
            // untrimmed text is what gets sent.
            if (captionField.getText().trim().length() > 0) {
                WaitScreen.getInstance().show(this, getIcon(), getTitle());
                MainCanvas.getInstance().pushScreen(WaitScreen.getInstance(), 1);
                // The result arrives in callBack with RequestQueue as the source.
                RequestQueue.getInstance().enqueue(9, captionField.getText(), this, true);
            }
        } else {
            MainCanvas.getInstance().pushScreen(backScreen, 0);
        }
    }

    /**
     * Responds to the user activating a UI component.
     * @param item the component.
     */
    protected void onItemActivated(final Widget item) {
        // Assumes the activated widget is the caption field, the only TextFieldItem appended; any
        // other widget type would throw ClassCastException.
        TextFieldItem tf = (TextFieldItem)item;
        MainCanvas.getInstance().show(tf.getEditor());
    }

    /**
     * Returns the entered photo caption.
     * @return the photo caption.
     */
    protected String getCaption() {
        return captionField.getText();
    }

    /**
     * Sets the caption to be edited.
     * @param caption the caption.
     */
    protected void setCaption(final String caption) {
        captionField.setText(caption);
    }

    /**
     * Responds to notification events. This form is added to a
     * service queue to listen for the completion of caption
     * updating event.
     * @param source the source of the event.
     * @param data the data associated with the event.
     */
    public void callBack(final Object source, final Object data) {
        if (source == RequestQueue.getInstance()) {
            // Null data means no result, so the user is sent to photo upload instead of updating
            // the caption.
            if (data == null) {
                PhotoBrowser browser = new PhotoBrowser("Upload photo", null, HomeMenu.getInstance());
                MainCanvas.getInstance().pushScreen(browser, 1);
            } else {
                // PhotoScreen copies the caption from the field, not from the response.
                PhotoScreen.getInstance().setCaption(captionField.getText());
                PhotoScreen.getInstance().showDefaultPhoto();
            }
        } else if (source == MainCanvas.getInstance().getErrorBox()) {
            MainCanvas.getInstance().pushScreen(HomeMenu.getInstance(), 0);
        } else {
            // Any other source returns to this form.
            MainCanvas.getInstance().pushScreen(this, 0);
        }
    }
}
