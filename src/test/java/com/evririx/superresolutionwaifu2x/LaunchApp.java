package com.evririx.superresolutionwaifu2x;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * The app's start here: copies the folder given as -Dstorage into the emulated external storage,
 * starts SdFileListActivity as Android does (create, start, resume), waits for the listing and
 * prints the title and each row as the screen shows it.
 * Run: mvn -q test -Dtest=LaunchApp -Dstorage=FOLDER
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Path source = new File(System.getProperty("storage", ".")).toPath();
        Path storage = Environment.getExternalStorageDirectory().toPath();
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = storage.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
        SdFileListActivity activity = start();
        System.out.println(activity.getTitle());
        for (String[] row : rows(activity)) {
            System.out.println(String.join("  ", row));
        }
    }

    static SdFileListActivity start() throws InterruptedException {
        SdFileListActivity activity = Robolectric.buildActivity(SdFileListActivity.class).create().start().resume().visible().get();
        finishTasks();
        return activity;
    }

    /**
     * Waits for the tasks started so far, which AsyncTask runs one at a time, then runs what they
     * posted to the main thread.
     */
    static void finishTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(120, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Name, size and date of each row. */
    static List<String[]> rows(SdFileListActivity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        List<String[]> rows = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            rows.add(new String[] {text(row, R.id.file_name), text(row, R.id.file_size), text(row, R.id.file_time_stamp)});
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
