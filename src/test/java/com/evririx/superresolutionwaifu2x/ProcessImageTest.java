/*
 * Runs image processing end to end through the UI. Each test writes a PNG into emulated storage,
 * starts the list activity and taps the row. It picks one of five processes from the dialog and
 * waits with finishTasks. It then inspects the "Result" dialog, the PNG under Pictures/waifu2x and
 * what was inserted into the media store. Free memory reported by ActivityManager is set per test
 * to steer between a whole-image run, a tiled run and a refusal. MediaStoreProvider's static
 * fields carry state between a test and the provider, and each test sets the ones it relies on.
 */
package com.evririx.superresolutionwaifu2x;

import static com.evririx.superresolutionwaifu2x.LaunchApp.finishTasks;
import static com.evririx.superresolutionwaifu2x.LaunchApp.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

/** Processing an image, from a tap in the list or from the gallery, from the app's own start. */
@RunWith(RobolectricTestRunner.class)
public class ProcessImageTest {

    /**
     * By luminance() LIGHT is about 214.6 and DARK about 39.7, so the edge is plain in the luma
     * channel.
     */
    private static final int LIGHT = Color.rgb(240, 220, 120);
    private static final int DARK = Color.rgb(20, 40, 90);

    private final File root = Environment.getExternalStorageDirectory();
    /**
     * Output folder expected for every result PNG.
     */
    private final File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "waifu2x");

    @Before
    public void setUp() {
        // setUp runs before each test, so every test starts with 1 GiB free even if an earlier one
        // lowered it.
        setFreeMemory(1L << 30);
        // Registers the provider under the media store authority, so both gallery lookups and
        // output inserts reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    private static void setFreeMemory(long bytes) {
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = bytes;
        shadowOf(am).setMemoryInfo(info);
    }

    /**
     * Parent folders are created so names like "sub/pic.png" work; PNG is lossless, so the decoded
     * pixels equal the bitmap's.
     */
    private File png(String name, Bitmap bitmap) throws Exception {
        File file = new File(root, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Light on the left half, dark on the right: a hard edge down the middle. */
    private static Bitmap edge(int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                bitmap.setPixel(x, y, x < w / 2 ? LIGHT : DARK);
            }
        }
        return bitmap;
    }

    /**
     * The fixed seed gives the same image on every call, which the tile comparison depends on.
     * OR-ing 0xFF000000 makes each pixel opaque.
     */
    private static Bitmap noise(int w, int h) {
        Random random = new Random(1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                bitmap.setPixel(x, y, random.nextInt() | 0xFF000000);
            }
        }
        return bitmap;
    }

    /**
     * BT.601 luma weights on 0-255 channels.
     */
    private static double luminance(int c) {
        return 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c);
    }

    /**
     * Allows up to 2 per channel, each channel checked separately.
     */
    private static void assertNear(int expected, int actual) {
        assertTrue(Math.abs(Color.red(expected) - Color.red(actual)) <= 2
                && Math.abs(Color.green(expected) - Color.green(actual)) <= 2
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 2);
    }

    /** Taps the row at position and chooses the process. */
    private static void choose(SdFileListActivity activity, int position, int which) {
        ((ListView) activity.findViewById(android.R.id.list)).performItemClick(null, position, 0);
        // which indexes the process list; 0 and 1 are the noise-only steps, 2 and 3 noise plus
        // scale, and 4 scale only, matching the suffixes below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
    }

    /**
     * Fails unless the latest dialog is titled "Result".
     */
    private static CharSequence resultMessage() {
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Result", shadowOf(result).getTitle().toString());
        return shadowOf(result).getMessage();
    }

    /**
     * Row-major ARGB pixels, used to compare two outputs exactly.
     */
    private int[] pixels(File file) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    @Test
    public void eachProcessWritesItsPngFromTheInput() throws Exception {
        // Columns 0-7 are LIGHT and 8-15 are DARK.
        png("pic.png", edge(16, 12));
        String[] suffixes = {"_noise1", "_noise2", "_noise1_scale2x", "_noise2_scale2x", "_scale2x"};
        for (int which = 0; which < 5; which++) {
            SdFileListActivity activity = start();
            choose(activity, 0, which);
            // The progress dialog must already be showing before finishTasks runs the queued task.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            finishTasks();

            String path = "Pictures/waifu2x/pic" + suffixes[which] + ".png";
            // For which=0 the message reads "<n> ms" then "Written to:
            // Pictures/waifu2x/pic_noise1.png".
            assertTrue(resultMessage().toString().matches("\\d+ ms\nWritten to: " + path));
            File png = new File(pictures, "pic" + suffixes[which] + ".png");
            // The media store must receive the absolute output path in DATA.
            assertEquals(png.getAbsolutePath(), MediaStoreProvider.inserted.getAsString(MediaStore.Images.Media.DATA));
            Bitmap out = BitmapFactory.decodeFile(png.getAbsolutePath());
            // The first two processes keep 16x12; the rest must give 32x24.
            int scale = which < 2 ? 1 : 2;
            assertEquals(16 * scale, out.getWidth());
            assertEquals(12 * scale, out.getHeight());
            // The far corners must keep their colour within 2 per channel.
            assertNear(LIGHT, out.getPixel(0, 0));
            assertNear(DARK, out.getPixel(16 * scale - 1, 12 * scale - 1));
            // the last light column and the first dark one move toward each other
            assertTrue(luminance(out.getPixel(8 * scale - 1, 5)) < luminance(LIGHT) - 10);
            // With scale 2 the columns checked are 15 and 16 on row 5. The light side must fall
            // below about 204.6 and the dark side rise above about 49.7.
            assertTrue(luminance(out.getPixel(8 * scale, 5)) > luminance(DARK) + 10);
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
    }

    @Test
    public void tilesMatchTheWholeImageRun() throws Exception {
        // 130x130 noise gives no smooth areas, so a seam between tiles would change pixels.
        png("pic.png", noise(130, 130));
        // Only the two processes that scale are compared here.
        for (int which : new int[] {2, 4}) {
            File out = new File(pictures, which == 2 ? "pic_noise1_scale2x.png" : "pic_scale2x.png");
            choose(start(), 0, which);
            finishTasks();
            int[] whole = pixels(out);
            // Deleting the first result means a stale file cannot satisfy the second comparison.
            assertTrue(out.delete());

            // below the whole-image estimate, above one 64 block, above processImage's estimate
            setFreeMemory(18_000_000L);
            choose(start(), 0, which);
            finishTasks();
            // The tiled run must match the whole-image run pixel for pixel.
            assertArrayEquals(whole, pixels(out));
            setFreeMemory(1L << 30);
        }
    }

    @Test
    public void tooLargeImageShowsToastAndWritesNothing() throws Exception {
        png("pic.png", edge(16, 12));
        // 16*1024*1024 = 16,777,216 bytes free is enough to refuse even this 16x12 image, as the
        // toast shows.
        setFreeMemory(16 * 1024 * 1024);
        SdFileListActivity activity = start();
        choose(activity, 0, 0);
        finishTasks();
        assertEquals("The image is too large for the free memory.", ShadowToast.getTextOfLatestToast());
        // Neither a result dialog nor an output file is produced.
        assertFalse(new File(pictures, "pic_noise1.png").exists());
        // no task is left for the next resume to show
        activity.onPause();
        activity.onResume();
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void imageThatCannotBeReadShowsAToast() throws Exception {
        // An empty file with a .png name cannot be decoded. The toast appears without finishTasks,
        // so no task is queued for it.
        new File(root, "broken.png").createNewFile();
        choose(start(), 0, 0);
        assertEquals("Failed to load the image.", ShadowToast.getTextOfLatestToast());

        // a gallery pick whose content can no longer be opened
        ShadowToast.reset();
        // The provider reports no DATA path and tries to open a file that does not exist, so
        // opening the content fails.
        MediaStoreProvider.file = new File(root, "gone.png");
        MediaStoreProvider.withPath = false;
        SdFileListActivity activity = start();
        activity.findViewById(R.id.pick_button).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
        // Position 4 is scale only.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        assertEquals("Failed to load the image.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void outputThatCannotBeWrittenIsReportedAsAnError() throws Exception {
        png("pic.png", edge(16, 12));
        // A plain file named "waifu2x" occupies the output folder's path, so writing the result
        // fails and is reported in the Result dialog.
        pictures.getParentFile().mkdirs();
        assertTrue(pictures.createNewFile());
        choose(start(), 0, 0);
        finishTasks();
        assertTrue(resultMessage().toString().startsWith("Error: "));
    }

    @Test
    public void cancelStopsTheTask() throws Exception {
        png("pic.png", noise(130, 130));
        choose(start(), 0, 4);
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancel is pressed before finishTasks lets the queued task run, so the result must read
        // "Canceled.".
        finishTasks();
        assertEquals("Canceled.", resultMessage().toString());
    }

    @Test
    public void nextStartOpensAtTheLastImagesFolder() throws Exception {
        // The image sits in a subfolder, so the folder it opens from differs from the storage
        // root.
        File image = png("sub/pic.png", edge(16, 12));
        SdFileListActivity activity = start();
        ((ListView) activity.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        // Waits for the listing of "sub", whose only entry, at position 0, is pic.png.
        finishTasks();
        choose(activity, 0, 0);
        finishTasks();

        // A new activity instance must open in the folder of the last processed image.
        assertEquals(image.getParent(), start().getTitle().toString());
    }

    /**
     * The host's media store: answers the DATA query, opens the file, and keeps what is inserted
     * (Robolectric's own refuses an insert that sets DATA).
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * file is what query reports and openFile opens. withPath chooses between reporting its
         * path and reporting null. inserted keeps the values of the latest insert.
         */
        static File file;
        static boolean withPath;
        static ContentValues inserted;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One row with only the DATA column, whatever the URI or projection.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {withPath ? file.getAbsolutePath() : null});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Throws FileNotFoundException when file does not exist, which is the failure
            // imageThatCannotBeReadShowsAToast relies on.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returns no URI; only the values are kept.
            inserted = values;
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void galleryPickRunsTheSameChoice() throws Exception {
        // The same file serves the DATA path and the opened content.
        MediaStoreProvider.file = png("DCIM/shot.png", edge(16, 12));
        SdFileListActivity activity = start();
        Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
        // named after the file the media store gives, else after the URI's last segment
        for (boolean withPath : new boolean[] {true, false}) {
            MediaStoreProvider.withPath = withPath;
            activity.findViewById(R.id.pick_button).performClick();
            Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
            // The pick button must start an ACTION_PICK request for a result.
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
            finishTasks();

            // With a path the output is named "shot_scale2x.png"; without one it is named
            // "7_scale2x.png". The width 32 is 16 doubled.
            String name = (withPath ? "shot" : "7") + "_scale2x.png";
            assertTrue(resultMessage().toString().endsWith(" Pictures/waifu2x/" + name));
            assertEquals(32, BitmapFactory.decodeFile(new File(pictures, name).getAbsolutePath()).getWidth());
        }
    }
}
