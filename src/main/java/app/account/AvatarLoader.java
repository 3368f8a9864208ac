/*
 * A single shared screen that edits one avatar part. load fills a choice list from a resource of
 * "n name" lines and, when the part has a colour, adds a swatch with red, green and blue sliders;
 * onItemChanged rebuilds the swatch colour from the three sliders. The OK command adds the chosen
 * line's leading number to partCode, builds the avatar request address with login, gender, part
 * and an optional six-digit hex colour, shows the wait screen and queues operation 29. The answer
 * comes back to callBack, which hands it to the listener given to load and then returns to the
 * back screen. load has to run before any command, because onCommand reads parts and choice.
 */
package app.account;

import app.core.Callback;
import app.core.ResourceReader;
import ui.BaseScreen;
import ui.ChoiceItem;
import ui.ColorSwatch;
import ui.MainCanvas;
import ui.IconTextItem;
import ui.LabelItem;
import ui.SelectionList;
import ui.SliderItem;
import ui.Widget;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * Edits one part of the avatar: its choice and, for some parts, its colour.
 */
public final class AvatarLoader extends SelectionList implements Callback {
    private static final AvatarLoader instance = new AvatarLoader();
    private final ColorSwatch swatch = new ColorSwatch(0x808080);
    /**
     * The three sliders start at 128 within 0..255, which matches the swatch's starting colour
     * 0x808080, so swatch and sliders agree before any change.
     */
    private final SliderItem red = new SliderItem(Icons.colorRedIcon, 0, 255, 128, 17, this);
    private final SliderItem green = new SliderItem(Icons.colorGreenIcon, 0, 255, 128, 17, this);
    private final SliderItem blue = new SliderItem(Icons.colorBlueIcon, 0, 255, 128, 17, this);
    private ChoiceItem choice;
    private String[] parts;
    private String gender;
    private int partCode;
    private boolean hasColor;
    private BaseScreen back;
    private Callback listener;

    protected static final AvatarLoader getInstance() {
        return instance;
    }

    private AvatarLoader() {
        super(null, null);
        red.setFillColor(0xFF0000);
        green.setFillColor(0x00FF00);
        blue.setFillColor(0x0000FF);
        addCommand(Commands.backCommand);
        addCommand(Commands.okCommand);
    }

    /** Lists the choices of a part, read from the resource partKey.txt ("n name" lines). */
    protected void load(Image icon, String label, String partKey, String gender, int partCode,
            boolean hasColor, BaseScreen back, Callback listener) {
        setIconAndTitle(icon, label);
        this.gender = gender;
        this.partCode = partCode;
        this.hasColor = hasColor;
        this.back = back;
        this.listener = listener;
        // Each line holds a number, a space and a name, and the name shown is everything after the
        // first space, e.g. "3 Curly" shows "Curly"; a line with no space is shown whole because
        // indexOf gives -1 and the substring starts at 0.
        parts = ResourceReader.readResourceLines(partKey + ".txt");
        String[] names = new String[parts.length];
        for (int i = 0; i < parts.length; i++) {
            names[i] = parts[i].substring(parts[i].indexOf(' ') + 1);
        }
        // A new choice item is made on each load and set to the first entry, so the selection from
        // an earlier part does not carry over.
        choice = new ChoiceItem(icon, null, label, this);
        choice.setItems(names);
        choice.select(0);
        // The list is rebuilt from empty so the colour widgets appear only when hasColor is set;
        // the swatch and sliders are shared fields, so their values stay the same from one load to
        // the next.
        clearItems();
        append(new LabelItem(label));
        append(choice);
        if (hasColor) {
            append(new IconTextItem(Icons.colorIcon, "Color"));
            append(swatch);
            append(red);
            append(green);
            append(blue);
        }
        selectItem(choice);
        MainCanvas.getInstance().pushScreen(this, 1);
    }

    protected void handleKeys() {
        super.handleKeys();
        // While a slider has focus, a held left or right key steps it once on every handleKeys
        // pass, after the base list has handled its own keys.
        if (getSelectedItem() instanceof SliderItem) {
            if (leftHeld) {
                ((SliderItem) getSelectedItem()).decrease();
            } else if (rightHeld) {
                ((SliderItem) getSelectedItem()).increase();
            }
        }
    }

    protected void onItemChanged(Widget item) {
        // The slider values are packed as 0xRRGGBB, e.g. 255, 128 and 0 give 0xFF8000; any item
        // change runs this, including a change of part choice, which leaves the colour as it was.
        swatch.setColor((red.getValue() << 16) | (green.getValue() << 8) | blue.getValue());
    }

    protected void onItemActivated(Widget item) {
        if (item == choice) {
            // Activating the choice opens its own list as a new screen on top.
            MainCanvas.getInstance().pushScreen(choice.getList(), 1);
        }
    }

    protected void onCommand(Command c) {
        if (c == Commands.backCommand) {
            MainCanvas.getInstance().pushScreen(back, 0);
            return;
        }
        // The number at the start of the chosen line is an offset added to partCode, e.g. line "3
        // Curly" with partCode 200 sends part 203.
        String line = parts[choice.getSelectedIndex()];
        int part = partCode + Integer.parseInt(line.substring(0, line.indexOf(' ')));
        String url = "http://www.mobile.example/w/v140/widget.asp?command=avatar&login="
                + RequestQueue.getInstance().getLogin() + "&gender=" + gender + "&part=" + part;
        if (hasColor) {
            // OR-ing in 0x1000000 forces seven hex digits, and dropping the first leaves exactly
            // six with any leading zeros kept, e.g. 0x00FF00 gives "100ff00" and then "00ff00".
            url += "&color=" + Integer.toHexString(0x1000000 | swatch.getColor()).substring(1);
        }
        // The editor's avatar is cleared before the wait screen appears and before the request is
        // queued, with this screen as the receiver.
        AvatarEditor.getInstance().clearAvatar();
        WaitScreen.getInstance().show(back, getIcon(), getTitle());
        MainCanvas.getInstance().pushScreen(WaitScreen.getInstance(), 1);
        RequestQueue.getInstance().enqueue(29, url, this, true);
    }

    public void callBack(Object sender, Object data) {
        // The listener is told first and back is pushed after; the answer data is passed on
        // unchanged.
        listener.callBack(this, data);
        MainCanvas.getInstance().pushScreen(back, 0);
    }
}
