package app.account;

import java.io.File;
import java.net.ServerSocket;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import app.core.GameMidlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import server.CommunityServer;
import ui.BaseScreen;
import ui.MainCanvas;
import ui.ScrollList;
import ui.SoftKeys;
import ui.TextInputBox;

/**
 * Test helper: the replacement server and the MIDlet under MicroEmulator's Headless
 * host, in this JVM (one per test class), and a user's keys.
 */
public final class Phone {
    /**
     * One server and one MIDlet per JVM; start() creates them once.
     */
    public static CommunityServer server;
    public static File sms, contacts;

    private Phone() {
    }

    /** Starts the server and the MIDlet, and waits for the Home menu. */
    public static void start(String... extraArgs) throws Exception {
        // Later calls, from later test methods, reuse the phone that is already running.
        if (server != null) {
            return;
        }
        server = new CommunityServer();
        // Port 0 lets the system pick a free port; the socket is then closed so the server can
        // take that port.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        server.start(port);
        // All of the MIDlet's HTTP goes through the server as a proxy, so the server answers
        // whatever host a URL names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
        sms = File.createTempFile("sms", ".txt");
        contacts = new File("stubs/contacts.txt");
        System.setProperty("wauwwee.sms.file", sms.getPath());
        System.setProperty("wauwwee.contacts", contacts.getPath());
        System.setProperty("wauwwee.camera.jpeg", "stubs/photos/camera.jpg");
        System.setProperty("supports.video.capture", "true");
        // the phone's files: c/Photos with two JPEGs, an empty c/Empty
        File home = java.nio.file.Files.createTempDirectory("phone").toFile();
        // MicroEmulator keeps its file system under user.home, so this must be set before
        // Headless.main.
        System.setProperty("user.home", home.getPath());
        File photos = new File(home, ".microemulator/filesystem/c/Photos");
        photos.mkdirs();
        new File(home, ".microemulator/filesystem/c/Empty").mkdirs();
        for (String name : new String[] { "beach.jpg", "party.jpg" }) {
            java.nio.file.Files.copy(new File("stubs/photos/" + name).toPath(), new File(photos, name).toPath());
        }
        // Makes beach.jpg an hour older than party.jpg, which the browser then lists first as the
        // most recent.
        new File(photos, "beach.jpg").setLastModified(System.currentTimeMillis() - 3600000); // party.jpg is the newest
        String[] args = { "--appclassloader", "system", "--resizableDevice", "240", "320",
                "--impl", "org.microemu.cldc.file.FileSystem", "--impl", "org.microemu.cldc.file.ReadGranted", "fm.wauwwee.Wauwwee",
                "--propertiesjad", "src/main/jad/wauwwee.jad" };
        Headless.main(args);
        // an exiting MIDlet ends the host's JVM: keep it for the test runner
        java.lang.reflect.Field common = org.microemu.app.Common.class.getDeclaredField("instance");
        common.setAccessible(true);
        java.lang.reflect.Field quit = org.microemu.app.Common.class.getDeclaredField("exitOnMIDletDestroy");
        quit.setAccessible(true);
        quit.set(common.get(null), false);
        // Touch the MIDlet's classes only once it has loaded them: its threads
        // initialise them, and a class initialised from here too could deadlock.
        while (!loaded()) {
            Thread.sleep(100);
        }
        waitFor(HomeMenu.getInstance());
    }

    /**
     * Compares class names, so HomeMenu is not initialised from this thread before the MIDlet has
     * done it.
     */
    private static boolean loaded() throws Exception {
        Displayable d = GameMidlet.getInstance() == null ? null : Display.getDisplay(GameMidlet.getInstance()).getCurrent();
        if (d == null || !d.getClass().getName().equals("ui.MainCanvas")) {
            return false;
        }
        for (String name : new String[] { "currentScreen", "nextScreen" }) {
            java.lang.reflect.Field f = d.getClass().getDeclaredField(name);
            f.setAccessible(true);
            Object screen = f.get(d);
            if (screen != null && screen.getClass().getName().equals("app.account.HomeMenu")) {
                return true;
            }
        }
        return false;
    }

    /** What the display shows: the canvas, a text box or the camera. */
    public static Displayable displayed() {
        return Display.getDisplay(GameMidlet.getInstance()).getCurrent();
    }

    public static BaseScreen screen() {
        return MainCanvas.getInstance().getCurrentScreen();
    }

    /** Waits until the screen is shown and its transition is over. */
    public static void waitFor(BaseScreen screen) throws InterruptedException {
        // Gives up after 300 × 100 ms = 30 s. The canvas must be current too, not a text box or
        // the camera.
        for (int i = 0; i < 300; i++) {
            if (screen() == screen && !MainCanvas.getInstance().isTransitioning()
                    && Display.getDisplay(GameMidlet.getInstance()).getCurrent() == MainCanvas.getInstance()) {
                // Lets the shown screen settle before any keys are sent.
                Thread.sleep(300);
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("not shown: " + describe(screen) + ", showing " + describe(screen()));
    }

    /** Waits until the screen showing is one of the class given. */
    public static BaseScreen waitFor(Class type) throws InterruptedException {
        for (int i = 0; i < 300 && !(type.isInstance(screen()) && !MainCanvas.getInstance().isTransitioning()); i++) {
            Thread.sleep(100);
        }
        // Applies the same wait as for an instance, to whichever screen turned up.
        waitFor(screen());
        if (!type.isInstance(screen())) {
            throw new AssertionError("not shown: " + type.getName() + ", showing " + describe(screen()));
        }
        return screen();
    }

    private static String describe(BaseScreen s) {
        return s == null ? "null" : s.getClass().getName() + " '" + s.getTitle() + "'";
    }

    /** The host's key events go to the current Displayable, as a user's do. */
    private static DisplayAccess display() throws InterruptedException {
        // Keys pressed during a transition are held back for up to 5 s.
        for (int i = 0; i < 50 && MainCanvas.getInstance().isTransitioning(); i++) {
            Thread.sleep(100);
        }
        // Returns null once the MIDlet has ended.
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    private static void press(int code) throws InterruptedException {
        display().keyPressed(code);
        Thread.sleep(50);
        if (display() != null) { // an Exit ends the MIDlet
            display().keyReleased(code);
        }
    }

    /** Presses and releases a key: '2' up, '8' down, '4' left, '6' right, '5' fire. */
    public static void key(char key) throws InterruptedException {
        // The char is sent as its key code: '5' is 53, MIDP's KEY_NUM5.
        press(key);
        Thread.sleep(150);
    }

    public static void down(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            key('8');
        }
    }

    public static void fire() throws InterruptedException {
        key('5');
    }

    /** The right soft key: OK. */
    public static void ok() throws InterruptedException {
        press(SoftKeys.RIGHT_KEY);
        Thread.sleep(200);
    }

    /** The left soft key: Back, Cancel or Exit. */
    public static void back() throws InterruptedException {
        press(SoftKeys.LEFT_KEY);
        Thread.sleep(200);
    }

    /** Selects the item whose text starts so, as the arrow keys would. */
    public static void select(String text) throws InterruptedException {
        ScrollList list = (ScrollList) screen();
        for (int i = 0; i < list.size(); i++) {
            // The first match wins: "Friend requests" also selects "Friend requests (1)".
            if (String.valueOf(list.getItem(i)).startsWith(text)) {
                list.selectItem(list.getItem(i));
                return;
            }
        }
        throw new AssertionError("no item " + text + " on " + describe(screen()));
    }

    /** Selects the item at the index, as the arrow keys would. */
    public static void selectAt(int index) {
        ScrollList list = (ScrollList) screen();
        // Sets the selection directly; no key events are sent.
        list.selectItem(list.getItem(index));
    }

    /** Selects the item, fires it, and waits for the screen it opens. */
    public static void open(String item, BaseScreen screen) throws InterruptedException {
        select(item);
        fire();
        waitFor(screen);
    }

    /** Logs in from the Home menu of a visitor. */
    public static void login(String email, String password) throws Exception {
        open("Login", LoginScreen.getInstance());
        enter(email, password);
    }

    /** Fills the login screen and presses its Login. */
    public static void enter(String email, String password) throws Exception {
        // Login screen items: 1 is the email, 3 the password and 5 Login; 4 is the auto-login
        // check box.
        selectAt(1);
        type(email);
        selectAt(3);
        type(password);
        selectAt(5);
        fire();
    }

    /** A private field of the object, as the screen holds it. */
    public static Object field(Object o, String name) throws Exception {
        Class c = o.getClass();
        while (true) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
    }

    /** Turns the carousel to the label with the arrow keys, and fires it. */
    public static void choose(ui.Carousel carousel, String[] labels, String label) throws Exception {
        int target = java.util.Arrays.asList(labels).indexOf(label);
        // Each '6' turns the carousel one step on.
        while ((Integer) field(carousel, "selectedIndex") != target) {
            key('6');
        }
        fire();
    }

    /** Waits until the condition holds. */
    public static void waitUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Waits 30 s at most; the check after the loop decides the outcome.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        if (!condition.call()) {
            throw new AssertionError("condition not met, showing " + describe(screen()));
        }
    }

    /** The text a message box shows. */
    public static String text(BaseScreen box) throws Exception {
        java.lang.reflect.Field f = ui.MessageBox.class.getDeclaredField("lines");
        f.setAccessible(true);
        // The box keeps one string per line; " " stands for an empty line.
        return String.join("\n", (String[]) f.get(box));
    }

    /** The error or dialog box of the canvas. */
    public static BaseScreen dialog() throws InterruptedException {
        waitFor(MainCanvas.getInstance().getErrorBox());
        return screen();
    }

    /** Types into the text box that FIRE opened, and confirms it. */
    public static void type(String text) throws InterruptedException {
        // FIRE opens a TextInputBox over the canvas; this waits up to 5 s for it.
        fire();
        Displayable d = null;
        for (int i = 0; i < 50 && !((d = Display.getDisplay(GameMidlet.getInstance()).getCurrent()) instanceof TextInputBox); i++) {
            Thread.sleep(100);
        }
        TextInputBox box = (TextInputBox) d;
        box.setString(text);
        // Confirms through the box's own command, not through a soft key.
        box.commandAction(Commands.okCommand, box);
        Thread.sleep(300);
    }
}
