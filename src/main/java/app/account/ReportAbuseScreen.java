/*
 * A single shared form with one reason field for reporting a widget page. setWidgetId stores the
 * target and empties the field, so it has to run before each use. OK with a blank reason does
 * nothing; otherwise the wait screen shows and operation 60 is queued with the id and the trimmed
 * reason. Any answer returns to the widget page, and Back returns there too without sending.
 */
package app.account;

import app.core.Callback;
import ui.MainCanvas;
import ui.LabelItem;
import ui.SelectionList;
import ui.TextFieldItem;
import ui.Widget;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

/**
 * Reports a profile, with a reason.
 */
public final class ReportAbuseScreen extends SelectionList implements Callback {
    private static final ReportAbuseScreen instance = new ReportAbuseScreen();
    private final TextFieldItem reasonField = new TextFieldItem(Icons.reportIcon, "Reason", "", 256, TextField.ANY, this);
    private String widgetId;

    protected static final ReportAbuseScreen getInstance() {
        return instance;
    }

    private ReportAbuseScreen() {
        super(Icons.reportIcon, "Report abuse");
        append(new LabelItem("Reason"));
        append(reasonField);
        addCommand(Commands.backCommand);
        addCommand(Commands.okCommand);
    }

    protected void setWidgetId(String widgetId) {
        this.widgetId = widgetId;
        reasonField.setText("");
    }

    protected void onItemActivated(Widget item) {
        // Whichever item is activated, the reason field's editor is the one that opens.
        MainCanvas.getInstance().show(reasonField.getEditor());
    }

    protected void onCommand(Command c) {
        if (c == Commands.backCommand) {
            MainCanvas.getInstance().pushScreen(WidgetPage.getInstance(), 0);
        } else if (reasonField.getText().trim().length() > 0) {
            WaitScreen.getInstance().show(this, getIcon(), getTitle());
            MainCanvas.getInstance().pushScreen(WaitScreen.getInstance(), 1);
            RequestQueue.getInstance().enqueue(60, new String[] { widgetId, reasonField.getText().trim() }, this, true);
        }
    }

    public void callBack(Object sender, Object data) {
        MainCanvas.getInstance().pushScreen(WidgetPage.getInstance(), 0);
    }
}
