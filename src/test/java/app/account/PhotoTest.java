/*
 * Tests the Photos screen in name order on the shared phone. These steps are covered: login on
 * demand, paging backward, caption change, rotation, profile picture, deletion, upload from files
 * and from the camera, and refused uploads. The first test keeps the PhotoScreen, its carousel
 * labels and the server's member record in static fields for the later tests. Each test then
 * checks the photo order that earlier tests left on the server, where list index 0 is photo one.
 */
package app.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import server.CommunityServer.Member;
import ui.IconTextItem;

/**
 * The order matters because each test depends on the photos and the screen left by the test before
 * it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhotoTest {
    /**
     * Set once by the first test and reused by the rest.
     */
    private static PhotoScreen photos;
    private static String[] labels;
    private static Member anna;

    private static Image photo() throws Exception {
        // The image the screen has loaded for the current photo, or null while it loads.
        return (Image) Phone.field(photos, "photoImage");
    }

    @Test
    public void a_photosAskForLoginThenShowPhotoOneWithCaptionAndFlag() throws Exception {
        Phone.start();
        photos = PhotoScreen.getInstance();
        labels = photos.getLabels();
        anna = Phone.server.byNick("Anna");
        Phone.open("Login", LoginScreen.getInstance());
        // Index 4 is the auto-login option; with it turned off, opening Photos after the login is
        // cleared below asks the user through LoginMenu instead of logging in by itself.
        Phone.selectAt(4);
        Phone.fire(); // auto login off
        Phone.enter("anna@picstream.test", "secret1");
        Phone.waitFor(HomeMenu.getInstance());
        RequestQueue.getInstance().setLogin(null); // as after a new start
        HomeMenu.getInstance().buildMenu(0);
        Phone.open("Photos", LoginMenu.getInstance());
        // The right soft key picks the menu's Login choice.
        Phone.ok(); // the Login choice
        Phone.waitFor(LoginScreen.getInstance());
        // The fields are not typed again here; only the Login button at index 5 is fired.
        Phone.selectAt(5);
        Phone.fire();
        Phone.waitFor(photos);
        Phone.waitUntil(() -> "Sunset at the lake".equals(Phone.field(photos, "caption")) && Phone.field(photos, "countryFlag") != null);
        // The first photo is shown 160 pixels wide.
        assertEquals(160, photo().getWidth());
    }

    @Test
    public void b_previousWalksOnAndAMissingPhotoFallsBackToPhotoOne() throws Exception {
        // Phone.choose presses '6' until the carousel's selectedIndex matches the label's place in
        // labels, then fires.
        Phone.choose(photos, labels, "Previous");
        Phone.waitFor(photos);
        Phone.waitUntil(() -> "My cat".equals(Phone.field(photos, "caption")));
        Phone.choose(photos, labels, "Previous");
        Phone.waitFor(photos);
        Phone.waitUntil(() -> "Budapest by night".equals(Phone.field(photos, "caption")));
        Phone.choose(photos, labels, "Previous"); // there is no photo 4
        Phone.waitFor(photos);
        Phone.waitUntil(() -> "Sunset at the lake".equals(Phone.field(photos, "caption")));
        // After the fallback, the screen's photoIndex is back at 1.
        assertEquals(1, Phone.field(photos, "photoIndex"));
    }

    @Test
    public void c_changeCaptionRotateSetAsProfileAndDelete() throws Exception {
        Phone.choose(photos, labels, "Change caption");
        Phone.waitFor(CaptionForm.getInstance());
        Phone.selectAt(1);
        Phone.type("Lake Balaton");
        Phone.ok();
        Phone.waitFor(photos);
        Phone.waitUntil(() -> "Lake Balaton".equals(Phone.field(photos, "caption")));
        // The new caption is also stored on the server's copy of photo one.
        assertEquals("Lake Balaton", anna.photos.get(0).caption);

        Phone.choose(photos, labels, "Rotate left");
        Phone.waitFor(photos);
        // Rotating left turns the 160-pixel-wide photo to a width of 120, and the server records a
        // rotation of 90.
        Phone.waitUntil(() -> photo() != null && photo().getWidth() == 120);
        assertEquals(90, anna.photos.get(0).rotation);

        Phone.choose(photos, labels, "Previous");
        Phone.waitFor(photos);
        Phone.waitUntil(() -> "My cat".equals(Phone.field(photos, "caption")));
        Phone.choose(photos, labels, "Set as profile picture");
        Phone.waitFor(photos);
        // Set as profile picture moves that photo to index 0 on the server.
        assertEquals("My cat", anna.photos.get(0).caption);

        Phone.choose(photos, labels, "Delete"); // photo 2, Lake Balaton since My cat went ahead
        Phone.waitFor(photos);
        // Deleting leaves two photos and returns the screen to photo 1.
        Phone.waitUntil(() -> anna.photos.size() == 2 && (Integer) Phone.field(photos, "photoIndex") == 1);
        assertEquals("Budapest by night", anna.photos.get(1).caption);

        Phone.choose(photos, labels, "Browse");
        Phone.waitFor(BrowseScreen.getInstance());
        Phone.back();
        Phone.waitFor(photos);
    }

    @Test
    public void d_uploadFromFilesListsFoldersSaysEmptyAndUploadsAJpeg() throws Exception {
        Phone.choose(photos, labels, "Upload");
        PhotoBrowser roots = (PhotoBrowser) Phone.waitFor(PhotoBrowser.class);
        // The roots list fills in the background; it needs at least Camera and one file root.
        Phone.waitUntil(() -> roots.size() >= 2);
        assertEquals("Camera", roots.getItem(0).toString());
        Phone.select("c/");
        Phone.ok();
        // The folder c/ holds the two folders that Phone.start created, Photos and Empty.
        Phone.waitUntil(() -> Phone.screen() != roots && Phone.screen() instanceof PhotoBrowser && ((PhotoBrowser) Phone.screen()).size() == 2);
        PhotoBrowser c = (PhotoBrowser) Phone.waitFor(PhotoBrowser.class);
        Phone.select("Empty/");
        Phone.ok();
        Phone.waitFor(ui.MessageBox.class);
        // An empty folder shows this message box instead of a list.
        assertEquals("Empty folder!", Phone.text(Phone.screen()));
        Phone.back();
        Phone.waitFor(c);
        Phone.select("Photos/");
        Phone.ok();
        Phone.waitUntil(() -> Phone.screen() instanceof PhotoBrowser && ((PhotoBrowser) Phone.screen()).size() == 2
                && Phone.screen().getTitle().equals("Photos/"));
        PhotoBrowser folder = (PhotoBrowser) Phone.screen();
        // Phone.start made beach.jpg an hour older, so party.jpg sorts first and gets
        // mostRecentIcon.
        assertEquals("party.jpg", folder.getItem(0).toString()); // newest first
        assertEquals(Icons.mostRecentIcon, ((IconTextItem) folder.getItem(0)).getIcon());
        assertEquals(Icons.imageIcon, ((IconTextItem) folder.getItem(1)).getIcon());
        Phone.select("beach.jpg");
        Phone.ok();
        Phone.waitUntil(() -> anna.photos.size() == 3);
        // The upload becomes photo one on the server, with the file's exact bytes.
        assertArrayEquals(Files.readAllBytes(new File("stubs/photos/beach.jpg").toPath()), anna.photos.get(0).original);
        Phone.waitUntil(() -> Phone.screen() == photos && photo() != null);
    }

    @Test
    public void e_cameraSnapshotIsUploadedAsPhotoOne() throws Exception {
        Phone.choose(photos, labels, "Upload");
        PhotoBrowser roots = (PhotoBrowser) Phone.waitFor(PhotoBrowser.class);
        Phone.waitUntil(() -> roots.size() >= 2);
        // Camera is the first root and is still selected, so OK opens it.
        Phone.ok(); // Camera
        Phone.waitUntil(() -> Phone.displayed() instanceof CameraCanvas && (Boolean) Phone.field(Phone.displayed(), "cameraReady"));
        // The first camera visit only checks that Back returns to the folder list.
        Phone.back(); // back to the folders
        Phone.waitUntil(() -> Phone.displayed() == ui.MainCanvas.getInstance() && Phone.screen() instanceof PhotoBrowser
                && ((PhotoBrowser) Phone.screen()).size() >= 2);
        Phone.selectAt(0);
        Phone.ok(); // Camera
        Phone.waitUntil(() -> Phone.displayed() instanceof CameraCanvas && (Boolean) Phone.field(Phone.displayed(), "cameraReady"));
        Phone.fire(); // takes the snapshot
        Phone.waitUntil(() -> anna.photos.size() == 4);
        // The camera's snapshot comes from the JPEG that Phone.start named, so the bytes match
        // that file.
        assertArrayEquals(Files.readAllBytes(new File("stubs/photos/camera.jpg").toPath()), anna.photos.get(0).original);
        // The snapshot is given a non-empty caption.
        assertTrue(anna.photos.get(0).caption.length() > 0);
    }

    @Test
    public void f_uploadsTheServerRefusesAreErrors() throws Exception {
        RequestQueue.getInstance().setLogin("ser2000000000999"); // a member the server no longer knows
        Phone.waitFor(photos);
        Phone.choose(photos, labels, "Upload");
        PhotoBrowser roots = (PhotoBrowser) Phone.waitFor(PhotoBrowser.class);
        Phone.waitUntil(() -> roots.size() >= 2);
        Phone.select("c/");
        Phone.ok();
        // Each folder level is checked by its title and its two entries before going deeper.
        Phone.waitUntil(() -> Phone.screen().getTitle().equals("c/") && ((PhotoBrowser) Phone.screen()).size() == 2);
        Phone.select("Photos/");
        Phone.ok();
        Phone.waitUntil(() -> Phone.screen().getTitle().equals("Photos/") && ((PhotoBrowser) Phone.screen()).size() == 2);
        Phone.select("party.jpg");
        Phone.ok();
        // A refused upload shows the canvas's error box, whose text starts with "Error!".
        assertTrue(Phone.text(Phone.dialog()).startsWith("Error!"));
        Phone.back(); // to the folder, then up to the roots
        Phone.waitUntil(() -> Phone.screen().getTitle().equals("Photos/"));
        Phone.back();
        Phone.waitUntil(() -> Phone.screen().getTitle().equals("c/"));
        Phone.back();
        // Three Backs climb from the error to Photos/, then c/, then the roots.
        Phone.waitFor(roots);
        Phone.select("Camera");
        Phone.ok();
        Phone.waitUntil(() -> Phone.displayed() instanceof CameraCanvas && (Boolean) Phone.field(Phone.displayed(), "cameraReady"));
        Phone.fire();
        assertTrue(Phone.text(Phone.dialog()).startsWith("Error!"));
        // Neither refused upload adds a photo, so the count stays at the four from earlier tests.
        assertEquals(4, anna.photos.size());
    }
}
