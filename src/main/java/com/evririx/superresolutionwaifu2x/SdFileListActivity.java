/*
 * Browses folders on external storage and runs waifu2x denoise and 2x upscaling on an image the
 * user picks, either from the list or from the system gallery. Folder listings are loaded by
 * SdReadTask, stored with setFileList and shown by updateFileList. A pick sets mTargetFile and/or
 * mTargetUri, then selectProcessType, doWaifu2x and processImage decode the bitmap, choose models
 * and an output name, check memory and start RenderScriptTask. The progress dialog follows that
 * task across pause and resume, and finishRenterScript shows the result and sometimes an
 * interstitial ad. The last folder a file was picked from is saved in default preferences and
 * reopened on the next launch.
 */
package com.evririx.superresolutionwaifu2x;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v8.renderscript.RenderScript;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class SdFileListActivity extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * Request code that ties the gallery pick to its result in onActivityResult.
	 */
	private static int RESULT_PICK_FILENAME = 1;
	private static final int MENU_GROUP_LISENCE = 1;
	private static final int MENU_LISENCE = 2;
	private static final int MENU_EXIT = 3;

	/**
	 * Preference key for the folder that was open when a file was last picked; written in
	 * showImage and read in onCreate.
	 */
	private static final String LAST_EXECUTE_PATH = "key_last_execute_path";
	private File               mTargetFile;
	private Uri                mTargetUri;
	private File               mCurrentFolder;
	private String             mRootPath;
	private SdReadTask         mTask;
	private ListView           mFileListView;
	private TextView           mEmptyTextView;
	private String             mPreviousFolder;
	private ArrayList<File>    mFiles;
	private FileListAdapter    mAdapter;
	private RenderScriptTask   mRSTask;
	private RenderScript       mRS;
	private ProgressDialog     mProgressDialog;
	private static final String TAG = "waifu2x";
	private static final boolean LOGD = false;
	private DateFormat         mFormat;
	private StringBuilder      mBuilder;
	private InterstitialAd	   interstitial;
	private Random             mRng;
	private Button             mGallery;
	private static final String INTER_MY_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
		mBuilder = new StringBuilder();
		setContentView(R.layout.file_list_layout);
		mRS = null;
		mRSTask = null;
		mProgressDialog = null;
		mTask = null;
		// Time-seeded generator used only to give each finished job about a one-in-two chance of
		// showing an ad.
		mRng = new Random(System.currentTimeMillis());

		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(INTER_MY_UNIT_ID);
		AdRequest adRequest = new AdRequest.Builder().build();
		// The ad is requested up front, because displayInterstitial shows it only if it has
		// finished loading by then.
		interstitial.loadAd(adRequest);

		mFileListView = (ListView)findViewById(android.R.id.list);
		mEmptyTextView = (TextView)findViewById(android.R.id.empty);
		mEmptyTextView.setVisibility(View.GONE);
		mGallery = (Button)findViewById(R.id.pick_button);
		mGallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(
						Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

				startActivityForResult(i, RESULT_PICK_FILENAME);
			}});

		mCurrentFolder = Environment.getExternalStorageDirectory();
		mRootPath = mCurrentFolder.getAbsolutePath();
		// When storage sits under /mnt/, for example /mnt/sdcard, browsing starts at /mnt/ so
		// sibling mounts can be reached. mRootPath is also the point where back navigation stops
		// going up.
		if (mRootPath.startsWith("/mnt/")) {
			mCurrentFolder = new File("/mnt/");
			mRootPath = mCurrentFolder.getAbsolutePath();
		}
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String path = sp.getString(LAST_EXECUTE_PATH,mCurrentFolder.getAbsolutePath());
		File file = new File(path);
		// A saved path is used only if it still exists as a directory; otherwise browsing starts
		// at the root.
		if (file.exists() && file.isDirectory()) {
			mCurrentFolder = file;
		}

		if (mCurrentFolder != null) {
			mTask = new SdReadTask(this);
			mTask.execute(mCurrentFolder.getPath());
			setTitle(mCurrentFolder.getAbsolutePath());
		}
	}

	@Override
	protected void
	onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RESULT_PICK_FILENAME && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				// Looks up the MediaStore file path of the picked image. The URI is stored as
				// well, and doWaifu2x decodes from the URI whenever it is set, so the file path is
				// used only to name the output.
				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				cursor.moveToFirst();

				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String picturePath = cursor.getString(columnIndex);
				cursor.close();
				mTargetUri = selectedImage;
				// A null or empty path column leaves mTargetFile null, and the output name is then
				// taken from the URI.
				if (picturePath != null && picturePath.length() > 0) {
					mTargetFile = new File(picturePath);
				} else {
					mTargetFile = null;
				}

				selectProcessType();
			}
		}
	}

	/**
	 * Keeps the screen on for the length of the job. The dialog runs from 0 to 100 and ignores
	 * back and outside touches, so its Cancel button is the only way out; that button cancels
	 * mRSTask with interruption.
	 */
	public void showProgressDialog() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setMessage(getResources().getText(R.string.progress));
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setMax(100);
		mProgressDialog.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				});
		mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
				getResources().getText(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mRSTask != null) {
							mRSTask.cancel(true);
							dialog.cancel();
						}
					}});
		mProgressDialog.show();
	}

	/**
	 * Can be called when no dialog exists; it always clears the keep-screen-on flag.
	 */
	public void dismissProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	}

	public void setProgressValue(int pos) {
		if (mProgressDialog != null){
			mProgressDialog.setProgress(pos);
		}
	}

	/**
	 * Creates one RenderScript context on first use and returns the same one afterwards. Errors
	 * reported through the handler are only logged.
	 */
	public RenderScript getRS() {
		if (mRS == null) {
			mRS = RenderScript.create(this);
			mRS.setErrorHandler(new RenderScript.RSErrorHandler() {
				@Override
				public void run() {
					Log.e(TAG,"RenderScript Error.");
				}
			});
		}
		return mRS;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The listing task is cancelled because its results belong to this visit. mRSTask is not
		// cancelled: only its dialog is closed, so processing keeps running while paused.
		if (mTask != null) {
			mTask.cancel(true);
			mTask = null;
		}
		if (mRSTask != null) {
			dismissProgressDialog();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds the dialog that onPause dismissed and restores the progress the still-running
		// task has reached.
		if (mRSTask != null && !mRSTask.isCancelled()) {
			showProgressDialog();
			setProgressValue(mRSTask.getProgress());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unlike onPause, destruction cancels the processing task too.
		if (mTask != null) {
			mTask.cancel(true);
			mTask = null;
		}
		if (mRSTask != null) {
			mRSTask.cancel(true);
			mRSTask = null;
		}
	}

	/**
	 * Shows the task's message in a result dialog and clears mRSTask so onResume will not reopen
	 * the progress dialog. With no task it only dismisses the progress dialog.
	 */
	public void finishRenterScript() {
		if (mRSTask != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.result);
			builder.setMessage(mRSTask.getMessage());
			AlertDialog dialog = builder.show();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					// nextInt(2) returns 0 or 1, so the ad is offered on about half of the
					// dismissals.
					if ( mRng.nextInt(2) == 1 ) {
						//ランダムにインタースティシャル広告表示
						displayInterstitial();
					}
				}
			});
			mRSTask = null;
		}
		dismissProgressDialog();
	}

	public void displayInterstitial() {
		// An ad that has not loaded yet is skipped without retrying.
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Only stores the list; updateFileList must be called afterwards to show it.
	 */
	public void setFileList(ArrayList<File> files) {
		mFiles = files;
	}

	public void updateFileList() {
		// A null or empty list shows the empty-folder text and keeps the previous adapter.
		if (mFiles == null || mFiles.isEmpty()) {
			mEmptyTextView.setVisibility(View.VISIBLE);
		} else {
			mEmptyTextView.setVisibility(View.GONE);
			mAdapter = new FileListAdapter(this,R.layout.file_list_row,mFiles);

			mFileListView.setAdapter(mAdapter);
			mFileListView.setVerticalScrollBarEnabled(true);
			mFileListView.setOnItemClickListener(this);
			// After going back up, mPreviousFolder holds the child folder's name, so the list
			// scrolls to it; leaving /mnt/sdcard/DCIM, for example, scrolls to "DCIM". It is then
			// cleared so later refreshes do not jump.
			if (mPreviousFolder != null) {
				int count = mFiles.size();
				int index = -1;
				for (int i = 0; i < count; i++) {
					if (mPreviousFolder.equals(mFiles.get(i).getName())) {
						index = i;
						break;
					}
				}
				if (index >= 0) {
					mFileListView.setSelectionFromTop(index, 0);
				}
				mPreviousFolder = null;
			}
		}
	}

	/**
	 * Any listing still running is cancelled before the listing for dir starts, and the title
	 * shows the new path.
	 */
	private void doReadFolder(File dir) {
		mCurrentFolder = dir;
		mEmptyTextView.setVisibility(View.GONE);
		if (mTask != null) {
			mTask.cancel(true);
		}
		mTask = new SdReadTask(this);
		mTask.execute(dir.getAbsolutePath());
		setTitle(dir.getAbsolutePath());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		mPreviousFolder = null;
		File file = mFiles.get(pos);
		if (file.isDirectory()) {
			// ArrayAdapter.clear empties the list it was built with, and that is the same mFiles
			// list, so the activity's list is emptied too until the new listing arrives.
			FileListAdapter tempAdapter = (FileListAdapter)mFileListView.getAdapter();
			tempAdapter.clear();
			doReadFolder(file);
		} else {
			showImage(file);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if ( mFiles != null
				&& mCurrentFolder != null
				&& !mRootPath.equals(mCurrentFolder.getAbsolutePath()) ) {
				// Records the folder being left so updateFileList can scroll back to it in the
				// parent's listing.
				File parent = mCurrentFolder.getParentFile();
				mPreviousFolder = mCurrentFolder.getName();
				doReadFolder(parent);
			} else {
				finish();
			}
			return true;
		}

		return false;
	}

	void showImage(File file) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = sp.edit();
		// Saves the current folder, not the file, so the next launch opens here; commit writes
		// synchronously.
		edit.putString(LAST_EXECUTE_PATH, mCurrentFolder.getAbsolutePath());
		edit.commit();

		mTargetFile = file;
		// The URI is cleared because doWaifu2x prefers a URI over a file.
		mTargetUri = null;
		selectProcessType();
	}

	void selectProcessType() {
		AlertDialog.Builder listDlg = new AlertDialog.Builder(this);
		listDlg.setTitle(R.string.type_of_process);
		// The index of the chosen item in R.array.menuitems is passed unchanged to doWaifu2x and
		// processImage.
		listDlg.setItems(R.array.menuitems, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				doWaifu2x(which);
			}
		});
		AlertDialog dialog = listDlg.create();
		dialog.show();
	}

	void processImage(int which, Bitmap bitmap) {
		if (bitmap == null) {
			Toast.makeText(this, R.string.failed_image_load, Toast.LENGTH_LONG).show();
			return;
		}
		String name;
		// The file name wins over the URI. For a URI, the last path segment is used; then the
		// extension is removed, so "photo.jpg" becomes "photo".
		if (mTargetFile != null) {
			name = mTargetFile.getName();
		} else if (mTargetUri != null) {
			name = mTargetUri.getPath();
			int slash = name.lastIndexOf('/');
			if (slash >= 0) {
				name = name.substring(slash + 1);
			}
		} else {
			return;
		}
		int dot = name.lastIndexOf('.');
		if (dot >= 0) {
			name = name.substring(0,dot);
		}
		int scale = 1;
		mRSTask = new RenderScriptTask(this);
		// "which" is the index of the chosen entry in R.array.menuitems
		switch (which) {
		case 2:
			mRSTask.setDenoiseModelRes(R.raw.noise1_model);
			mRSTask.setScaleModelRes(R.raw.scale2x_model);
			name += "_noise1_scale2x.png";
			scale = 2;
			break;
		case 3:
			mRSTask.setDenoiseModelRes(R.raw.noise2_model);
			mRSTask.setScaleModelRes(R.raw.scale2x_model);
			name += "_noise2_scale2x.png";
			scale = 2;
			break;
		case 0:
			mRSTask.setDenoiseModelRes(R.raw.noise1_model);
			name += "_noise1.png";
			break;
		case 1:
			mRSTask.setDenoiseModelRes(R.raw.noise2_model);
			name += "_noise2.png";
			break;
		case 4:
			mRSTask.setScaleModelRes(R.raw.scale2x_model);
			name += "_scale2x.png";
			scale = 2;
			break;
		default:
			break;
		}


		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		am.getMemoryInfo(info);
		// Estimates 16 MiB plus 16 bytes for each output pixel (4 channels of 4 bytes). A 1000x800
		// image at scale 2 gives 2000*1600*16 = 51,200,000, plus 16,777,216, which is 67,977,216
		// bytes.
		long inbyte =  16 * 1024 * 1024 + bitmap.getWidth() * scale * bitmap.getHeight() * scale * 4 * 4L;

		Log.v(TAG,"availMem: "+ info.availMem);
		Log.v(TAG,"request: "+ inbyte);

		// The job starts only if the estimate is below the memory the system reports as available.
		// Otherwise the task is dropped so onResume shows no progress dialog.
		if (inbyte < info.availMem) {
			mRSTask.setOutputName(name);
			mRSTask.execute(bitmap);
		} else {
			Toast.makeText(this, R.string.too_large_image,Toast.LENGTH_LONG).show();
			mRSTask = null;
		}
	}

	void doWaifu2x(int which) {
		// A URI is always decoded through the content resolver, even when a file path is also
		// known.
		if (mTargetUri != null) {
			Bitmap bitmap = null;
			try {
				ContentResolver contentResolver = getContentResolver();
				InputStream in = contentResolver.openInputStream(mTargetUri);
				bitmap = BitmapFactory.decodeStream(in,null,null);
				in.close();
			} catch (OutOfMemoryError e) {
				Toast.makeText(this, R.string.too_large_image,Toast.LENGTH_LONG).show();
				return;
			} catch (IOException e) {
			}
			processImage(which, bitmap);
		} else if (mTargetFile != null) {
			Bitmap bitmap;
			try {
				bitmap = BitmapFactory.decodeFile(mTargetFile.getAbsolutePath());
			} catch (OutOfMemoryError e) {
				Toast.makeText(this, R.string.too_large_image,Toast.LENGTH_LONG).show();
				return;
			}

			processImage(which, bitmap);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Both menu items share one group and are handled in onOptionsItemSelected.
		menu.add(MENU_GROUP_LISENCE, MENU_LISENCE, 0, R.string.license)
		 .setIcon(android.R.drawable.ic_menu_agenda)
		 .setAlphabeticShortcut('L');

		menu.add(MENU_GROUP_LISENCE, MENU_EXIT, 0, R.string.exit)
		 .setIcon(android.R.drawable.ic_menu_close_clear_cancel)
		 .setAlphabeticShortcut('X');

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_LISENCE: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.license);

				Resources resources = getResources();
				try {
					InputStream in = resources.openRawResource(R.raw.license);
					// The buffer is sized from available() before reading, and the bytes are
					// decoded with the platform default charset.
					byte[] buffer = new byte[in.available()];
					while(in.read(buffer) != -1);
					String value = new String(buffer);
					builder.setMessage(value);
					in.close();
				} catch (IOException e) {
					// On a read error the toast appears and the dialog below is still shown, with
					// only its title.
					Toast.makeText(this, R.string.failed_lisence_load, Toast.LENGTH_LONG).show();
				}
				builder.show();
			} break;

			case MENU_EXIT:
				finish();
				break;

			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

    /**
     * Shares its backing list with the activity's mFiles and reuses convertView rows, binding
     * name, size, timestamp and icon for each position.
     */
    private class FileListAdapter extends ArrayAdapter<File> {
        private ArrayList<File> mFiles;
	    private LayoutInflater  mInflater;

        public FileListAdapter(Context context, int textViewResourceId, ArrayList<File> items) {
                super(context, textViewResourceId, items);
                mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                mFiles = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
                if (itemView == null) {
                    itemView = mInflater.inflate(R.layout.file_list_row, null);
                }

                // Positions past the end of the list return the row without binding any data.
                if (position < mFiles.size()) {
                    File file = mFiles.get(position);

                    TextView tmpTextView;

                    tmpTextView = (TextView) itemView.findViewById(R.id.file_name);
                    if (tmpTextView != null) {
                    	tmpTextView.setText(file.getName());
                    }

                    tmpTextView = (TextView) itemView.findViewById(R.id.file_size);
                    if (tmpTextView != null) {
                    	String text;
                    	if (file.isDirectory()) {
                    		text = "";
                    	} else {
                    		// Sizes use decimal units and are cut off, not rounded: two decimals
                    		// for MB and GB, one for KB, and no fraction when it is zero. For
                    		// example 1,234,567 becomes "1.23MB" and 1500 becomes "1.5KB". Exactly
                    		// 1000 bytes shows as "1000B" because each test is strictly greater
                    		// than.
                    		long filesize = file.length();
                    		if (filesize > 1000) {
                    			if (filesize > 1000 * 1000) {
                    				if (filesize > 1000 * 1000 * 1000) {
                    					// mBuilder is a single activity-wide builder, so it is
                    					// emptied before each use.
                    					mBuilder.delete(0, mBuilder.length());
                    					mBuilder.append(filesize / (1000 * 1000 * 1000));
                    					filesize = (filesize % (1000 * 1000 * 1000)) / (10 * 1000 * 1000);
                    					if (filesize != 0) {
                    						mBuilder.append('.');
                    						mBuilder.append(String.format("%02d", filesize));
                    					}
                    					mBuilder.append("GB");
                    					text = mBuilder.toString();
                    				} else {
                    					mBuilder.delete(0, mBuilder.length());
                    					mBuilder.append(filesize / (1000 * 1000));
                    					filesize = (filesize % (1000 * 1000)) / (10 * 1000);
                    					if (filesize != 0) {
                    						mBuilder.append('.');
                    						mBuilder.append(String.format("%02d", filesize));
                    					}
                    					mBuilder.append("MB");
                    					text = mBuilder.toString();
                    				}
                    			} else {
                    				mBuilder.delete(0, mBuilder.length());
                    				mBuilder.append(filesize / 1000);
                    				filesize = (filesize % 1000) / 100;
                    				if (filesize != 0) {
                    					mBuilder.append('.');
                    					mBuilder.append(filesize);
                    				}
                    				mBuilder.append("KB");
                    				text = mBuilder.toString();
                    			}
                    		} else {
                    			mBuilder.delete(0, mBuilder.length());
                    			mBuilder.append(filesize);
                    			mBuilder.append("B");
                    			text = mBuilder.toString();
                    		}
                    	}
                    	tmpTextView.setText(text);
                    }

                    tmpTextView = (TextView) itemView.findViewById(R.id.file_time_stamp);
                    if (tmpTextView != null) {
                    	// Uses the long date and time format created in onCreate.
                    	tmpTextView.setText(mFormat.format(new Date(file.lastModified())));
                    }

                    ImageView iconImage = (ImageView)itemView.findViewById(R.id.file_icon);
                    if (iconImage != null) {
	                    // Directories get the folder icon; every other entry gets the generic
	                    // gallery icon.
	                    if (file.isDirectory()) {
	                    	iconImage.setImageResource(R.drawable.ic_folder);
	                    } else {
	                    	iconImage.setImageResource(android.R.drawable.ic_menu_gallery);
	                    }
                    }
                }

                return itemView;
        }
    }
}
