/*
 * Checks browsing by driving SdFileListActivity through LaunchApp.start against Robolectric's
 * emulated external storage. Each test first creates folders and files under that storage root. It
 * then reads the screen back through rows(), which gives name, size and date per row. The listing
 * comes from an asynchronous task, so every tap or Back that reloads a folder is followed by
 * finishTasks before anything is asserted. The tests cover sort order and row text, going into
 * folders and back out, and the options menu.
 */
package com.evririx.superresolutionwaifu2x;

import static com.evririx.superresolutionwaifu2x.LaunchApp.finishTasks;
import static com.evririx.superresolutionwaifu2x.LaunchApp.rows;
import static com.evririx.superresolutionwaifu2x.LaunchApp.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/** Start, browse and the options menu, from the app's own start. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * The folder start() opens first, as the title assertion shows.
     */
    private final File root = Environment.getExternalStorageDirectory();

    /**
     * The content is zero bytes; only the length matters, so 1500 bytes shows as "1.5KB".
     */
    private File file(String name, int bytes) throws Exception {
        File file = new File(root, name);
        Files.write(file.toPath(), new byte[bytes]);
        return file;
    }

    /**
     * Column 0 of each row is the displayed name.
     */
    private static List<String> names(SdFileListActivity activity) {
        return rows(activity).stream().map(row -> row[0]).toList();
    }

    @Test
    public void startListsFoldersThenImagesByNameWithSizeAndDate() throws Exception {
        // Folders "b" and "A" plus images with mixed-case names give the order A, b, a.jpg,
        // B.webp, c.PNG. The ".txt" file must not appear at all.
        new File(root, "b").mkdirs();
        new File(root, "A").mkdirs();
        file("c.PNG", 10);
        File jpg = file("a.jpg", 1500);
        file("B.webp", 10);
        file("notes.txt", 10);

        SdFileListActivity activity = start();

        assertEquals(root.getAbsolutePath(), activity.getTitle().toString());
        assertEquals(List.of("A", "b", "a.jpg", "B.webp", "c.PNG"), names(activity));
        // The expected date is built with the same LONG/LONG formatter from the file's own
        // modification time, so it follows the default locale.
        String date = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(new Date(jpg.lastModified()));
        assertArrayEquals(new String[] {"a.jpg", "1.5KB", date}, rows(activity).get(2));
        // Folder rows carry an empty size column.
        assertEquals("", rows(activity).get(0)[1]);
    }

    @Test
    public void tapOpensFolderBackClimbsAndClosesAtRoot() throws Exception {
        File sub = new File(root, "sub");
        File empty = new File(sub, "empty");
        empty.mkdirs();
        file("sub/x.png", 10);
        SdFileListActivity activity = start();
        ListView list = activity.findViewById(android.R.id.list);
        View emptyText = activity.findViewById(android.R.id.empty);

        // At the root the only entry is "sub", so position 0 opens it. Inside "sub", folders come
        // first, so the next tap at position 0 opens "empty".
        list.performItemClick(null, 0, 0);
        finishTasks();
        assertEquals(sub.getAbsolutePath(), activity.getTitle().toString());
        assertEquals(List.of("empty", "x.png"), names(activity));

        list.performItemClick(null, 0, 0);
        finishTasks();
        assertEquals(empty.getAbsolutePath(), activity.getTitle().toString());
        // A folder with no entries shows the list's empty view.
        assertEquals(View.VISIBLE, emptyText.getVisibility());

        // Back climbs one level and relists the parent, which hides the empty view again.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        finishTasks();
        assertEquals(sub.getAbsolutePath(), activity.getTitle().toString());
        assertEquals(List.of("empty", "x.png"), names(activity));
        assertEquals(View.GONE, emptyText.getVisibility());

        // Back from "sub" reaches the root but leaves the activity open.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        finishTasks();
        assertEquals(root.getAbsolutePath(), activity.getTitle().toString());
        assertTrue(!activity.isFinishing());

        // Back at the root finishes the activity; no listing is started, so no finishTasks is
        // needed.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuShowsLicenseAndExits() throws Exception {
        SdFileListActivity activity = start();

        // Menu item 2 opens a dialog whose message must equal the raw license resource. That
        // resource is read by a path relative to the working directory, so the test must run from
        // the module folder.
        assertTrue(shadowOf(activity).clickMenuItem(2));
        String license = new String(Files.readAllBytes(new File("src/main/res/raw/license").toPath()));
        assertEquals(license, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Menu item 3 finishes the activity.
        assertTrue(shadowOf(activity).clickMenuItem(3));
        assertTrue(activity.isFinishing());
    }
}
