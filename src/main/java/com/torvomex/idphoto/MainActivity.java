/*
 * Runs the app's single screen: pick an image, crop it to the selected mode, then save it as one
 * photo or a printable sheet. The picker result leads to doCrop, which starts CropImage with a
 * temp file as output. On return the crop is shown, and the save button builds an ImageSaveAs on a
 * worker thread whose completion is posted to handlerSaveAs. mTempUri doubles as the flag that a
 * cropped image exists, mTemp holds its path for the worker, and mCropMode holds the label used
 * for that crop.
 */
package com.torvomex.idphoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.torvomex.idphoto.crop.CropImage;

import java.io.File;
import java.io.IOException;

public class MainActivity extends Activity {
	public final static String LOG_TAG = "idphoto";
	public enum Saveas {Inch_4_6, Inch_5_7, SinglePhoto};		// order must be same as arrays.xml
	private static boolean TEST = true;
	
	public static final boolean DRAW_REF_CUT_LINE = true;

	private Button btnMode;
	private Button btnOpen;
	private Button btnSave;
	private ImageView imageView;
	
	private AdView adView;
    private AdRequest adRequest;
	private Context mContext;
    private final static int MSG_SAVE_AS_DONE = 0;
    private ProgressDialog mProgressDlg;
    private String[] mAryCropMod;
    private String[] mArySaveas;
    /**
     * Starts at 0 to match the label set on the mode button in onCreate.
     */
    private int mCropModeSelectedIndex;
    /**
     * Position chosen in the save dialog; startSaveAs maps it to Saveas by ordinal and also uses
     * it to label the progress message.
     */
    private int mSaveas;
    private ImageSaveAs mImageSaveAs;
    
	private static final int CROP_DONE = 2;
	private static final int PICK_FROM_FILE = 3;
	private Uri mImageCaptureUri = null;
	/**
	 * Fixed name, so every crop reuses the same file.
	 */
	private String CropTempFile = "idphotoTemp.jpg";
	private String mTemp = "";
	private Uri mTempUri = null;
	/**
	 * Captured when a crop starts; CropFormat parses it, so it must keep the "WxH text" form.
	 */
	private String mCropMode = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		Utility.HasExternalStorage(true);
		
		mContext = this;
		
		mAryCropMod = getResources().getStringArray(R.array.array_mode);
		mArySaveas = getResources().getStringArray(R.array.array_saveas);
		
		btnMode = findViewById(R.id.btnMode);
		btnMode.setText(mAryCropMod[0]);
		btnMode.setOnClickListener(onClickListenerMode);
		
		btnOpen = findViewById(R.id.btnOpen);
		btnOpen.setOnClickListener(onClickListenerOpen);

		btnSave = findViewById(R.id.btnSave);
		btnSave.setOnClickListener(onClickListenerSave);
		
		imageView = findViewById(R.id.imageView);
		
		adView = findViewById(R.id.adView);
	    adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
	}
	
	@Override
	  protected void onStart() {
	  	super.onStart();
	  }
	
	@Override
	protected void onResume() {
		// The ad view is resumed, paused and destroyed together with the activity.
		if (adView != null) {
			adView.resume();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored.
		if (resultCode != Activity.RESULT_OK) {
			// failed
		} else {
			switch (requestCode) {
			case CROP_DONE:	 // returned from crop intend.
				{ 
					Log.d(LOG_TAG, "temp uri= " + mTempUri.getPath());
					
					// show crop result bitmap size
					try {
						// Decoded only to log the result size; a failure is printed and the
						// preview still updates.
						Bitmap bmp = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), mTempUri);
						Log.w(LOG_TAG, String.format("final crop size: %d x %d", bmp.getWidth(), bmp.getHeight()));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					
					// Cleared first, so the ImageView reloads the same temp URI instead of
					// skipping it as unchanged.
					imageView.setImageURI(null);
					imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);		// fit center after cropped
					imageView.setImageURI(mTempUri);
					imageView.invalidate();
				}
				break;
			
			case PICK_FROM_FILE:		// returned from file picker
				{
					mImageCaptureUri = data.getData();
					Log.d(LOG_TAG, "img uri= " + mImageCaptureUri.getPath());
					// Resolved to a file path so readability can be checked before cropping; an
					// unreadable file stops here with a toast.
					String filename = ImageFilePath.getPath(getApplicationContext(), mImageCaptureUri);
					Log.i("--- KIWI DEBUG: Image File Path", ""+ filename);
					
					Log.i(LOG_TAG, "pick image = " + filename);
	        		File file = new File(filename);
					Log.i(LOG_TAG, "pick image = " + filename + ", canRead=" + file.canRead());
					if (!file.canRead()) {
						Toast.makeText(this, R.string.err_open_file, Toast.LENGTH_LONG).show();
						return;
					}
					doCrop();
				}
				break;

		
			}
		}
	}
	
	private void doCrop() {
		// Each crop gets a fresh temp URI, which becomes the crop output and, once set, allows
		// saving.
		mTempUri = getTempUri();
		
		Intent intent = new Intent(mContext, CropImage.class);
		// The mode button's current label is the selected mode.
		mCropMode = (String)btnMode.getText();
		intent.putExtra("cropMode", mCropMode);
		intent.setData(mImageCaptureUri);
		intent.putExtra("crop", "true");
		intent.putExtra("onFaceDetection", true);
		intent.putExtra("return-data", false);
		// With return-data false, CropImage writes its result to this file instead of returning
		// bitmap data.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mTempUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		startActivityForResult(intent, CROP_DONE);
	}
	
	protected Uri getTempUri() {
		File f = getTempFile();
		// getTempFile has just created the file; deleting it keeps only the path and URI, so no
		// old output is left there before the crop writes.
		if (f.exists()) {
			f.delete();
		}
		mTemp = f.getAbsolutePath();
		return Uri.fromFile(f);
	}

	protected File getTempFile() {
		File f = null;
		// Uses external storage when it is available, otherwise the cache directory. If creating
		// the file fails, a toast is shown but the File is still returned.
		if (Utility.HasExternalStorage(true)) {
			f = new File(Environment.getExternalStorageDirectory(), CropTempFile);
			try {
				f.createNewFile();
			} catch (IOException ex) {
				Toast.makeText(this, R.string.err_create_file_ext, Toast.LENGTH_LONG).show();
			}
		} else {
			f = new File(getCacheDir(), CropTempFile);
			try {
				f.createNewFile();
			} catch (IOException ex) {
				Toast.makeText(this, R.string.err_create_file_cache, Toast.LENGTH_LONG).show();
			}
		}
		
		return f;
	}
	
	
	/**
     * Open file browser to select input image file.
     */
	private View.OnClickListener onClickListenerOpen = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
	        
			// call android default file picker
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
	        startActivityForResult(intent, PICK_FROM_FILE);
		}
	};
	
	
	/**
	 * callback for select crop mode
	 */
	private View.OnClickListener onClickListenerMode = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.select_dialog_item, mAryCropMod); 
	
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.select_mode);
	
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					btnMode.setText(mAryCropMod[item]);
					
					// Picking a different mode drops the current crop, since its frame no longer
					// matches, so saving needs a new crop.
					if (item != mCropModeSelectedIndex && mTempUri != null) {
						// have cropped picture and has selected new crop mode, refresh imageview
						mTempUri = null;
						imageView.setImageURI(null);
					}
					mCropModeSelectedIndex = item;
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	};
	
	
	/**
     * Call back for saving image as certain format.
     */
	private View.OnClickListener onClickListenerSave = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			// Nothing has been cropped yet, or the crop was dropped by a mode change.
			if (mTempUri == null) {
				Toast.makeText(mContext, R.string.err_no_image, Toast.LENGTH_LONG).show();
			} else {
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.select_dialog_item, mArySaveas); 

				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle(R.string.select_saveas);
		
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						
						mSaveas = item;
						
						startSaveAs();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
			
		}
	};
	
	
	private void startSaveAs() {
	
		if (!Utility.HasExternalStorage(true)) {
			Toast.makeText(mContext, R.string.err_no_sdcard, Toast.LENGTH_LONG).show();
		} else {
			// start saving image files in folder.
		    String msg = String.format("%s: %s", mContext.getResources().getString(R.string.msg_saveas), mArySaveas[mSaveas]);
		    // Indeterminate and not cancelable, so it stays up until handlerSaveAs dismisses it.
		    mProgressDlg = ProgressDialog.show(mContext, mContext.getResources().getString(R.string.title_please_wait), msg, true, false);
		    
		    Thread aThread = new Thread() {
		    	public void run() {
		  			// Cleared first, so a result from an earlier save is never reported for this
		  			// one.
		  			mImageSaveAs = null;
		  			
	  				// calculate the image size for a single picture user choose.
		  			Point singleSize = CropFormat.GetOutputSize(mCropMode);
		  			
	  				Saveas sa = Saveas.values()[mSaveas];
	  				mImageSaveAs = new ImageSaveAs(mTemp, sa, mContext, singleSize);

	  				// The completion work touches dialogs and views, so it goes back to the main
	  				// thread as a message instead of running here.
	  				handlerSaveAs.sendEmptyMessage(MSG_SAVE_AS_DONE); 
		    	}
		    };
		    aThread.start();			
		}
	}
	
	/**
	 * Created with the default constructor while the activity is built, so messages are handled on
	 * the main thread's looper.
	 */
	private Handler handlerSaveAs = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_SAVE_AS_DONE:
				mProgressDlg.dismiss();
				if (mImageSaveAs != null && mImageSaveAs.outFilename != "") {
					Log.d(LOG_TAG, "save as done: " + mImageSaveAs.outFilename);
					
					// scan file so it will appear in Gallery.
					  Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					  File f = new File(mImageSaveAs.outFilename);
					  Uri contentUri = Uri.fromFile(f);
					  mediaScanIntent.setData(contentUri);
					  mContext.sendBroadcast(mediaScanIntent);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					// Not cancelable, so the dialog closes only through OK, which opens the saved
					// file in an image viewer.
					builder.setMessage(mImageSaveAs.outFilename).setCancelable(false)
					       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
					    	   public void onClick(DialogInterface dialog, int id) {
					    		   
					    		   // clicked OK, open file with default picture viewer.
					    		   Intent intent = new Intent();
					    		   intent.setAction(Intent.ACTION_VIEW);
					    		   intent.setDataAndType(Uri.parse("file://" + mImageSaveAs.outFilename), "image/*");
					    		   startActivity(intent);
					    	   }
					       });
					AlertDialog alert = builder.create();
					alert.show();

				} else {
					Log.e(LOG_TAG, "fail to save file");
					Toast.makeText(mContext, R.string.err_save_fail, Toast.LENGTH_LONG).show();
				}
				
				break;
			
			default:
				break;
			}
		}
	};

		
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

}
