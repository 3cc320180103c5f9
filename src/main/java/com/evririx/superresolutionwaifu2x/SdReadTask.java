/*
 * Lists one folder on a background thread and hands the result to SdFileListActivity on the main
 * thread. doInBackground reads only paths[0] and splits its entries into folders and images. It
 * sorts each group and appends the images to the folder list. onPostExecute passes that list to
 * the activity, which then refreshes its view.
 */
package com.evririx.superresolutionwaifu2x;

import android.os.AsyncTask;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

/**
 * Lists a folder's subfolders and image files for SdFileListActivity: folders first, then images,
 * each group by name ignoring case. An unreadable folder gives an empty list.
 */
public class SdReadTask extends AsyncTask<String, Void, ArrayList<File>> {

    /**
     * Names are lowercased before this check, so "c.PNG" matches ".png". The entries must
     * therefore stay lowercase. Files with any other ending, such as "notes.txt", are left out.
     */
    private static final String[] IMAGE_EXTENSIONS = {".png", ".jpg", ".jpeg", ".gif", ".bmp", ".webp"};

    /**
     * Held softly so the task does not keep the activity alive.
     */
    private SoftReference<SdFileListActivity> mActivity;

    public SdReadTask(SdFileListActivity activity) {
        mActivity = new SoftReference<SdFileListActivity>(activity);
    }

    @Override
    protected ArrayList<File> doInBackground(String... paths) {
        ArrayList<File> folders = new ArrayList<File>();
        ArrayList<File> images = new ArrayList<File>();
        // listFiles returns null when the path is not a readable directory; both lists then stay
        // empty.
        File[] files = new File(paths[0]).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    folders.add(file);
                } else if (isImage(file.getName())) {
                    images.add(file);
                }
            }
        }
        // Mixed case sorts as one alphabet: "A" comes before "b", and "a.jpg" before "B.webp"
        // before "c.PNG".
        Comparator<File> byName = (a, b) -> a.getName().compareToIgnoreCase(b.getName());
        folders.sort(byName);
        images.sort(byName);
        // The folder list itself becomes the result, with the images after the folders.
        folders.addAll(images);
        return folders;
    }

    private static boolean isImage(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String extension : IMAGE_EXTENSIONS) {
            if (lower.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(ArrayList<File> files) {
        // If the activity has been collected, the list is dropped. onPostExecute runs on the main
        // thread, so touching views here is allowed.
        if (mActivity.get() != null) {
            SdFileListActivity activity = mActivity.get();
            activity.setFileList(files);
            activity.updateFileList();
        }
    }
}
