/*
 * Shows one image full screen with pinch zoom, lets the user delete it or close it, and reports
 * the choice to the caller. The intent supplies a position into a map of "source@flag" strings,
 * plus the image tag, an offline path and a hide-delete flag. Offline mode, read from shared
 * preferences, decodes the offline path. Online mode decodes the entry's source locally when it
 * contains "false", or downloads it through AQuery when it contains "true". Load failures hide
 * delete and done and reveal a retry button that reruns the download through loadImagefromNetwork.
 * Delete stores the tag in AppController.RemovableImageName and returns RESULT_OK; done and back
 * clear that field.
 */
package project.gynoculart2d.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import project.gynoculart2d.com.utils.TouchImageView_SingleImagePreview;
import project.gynoculart2d.com.volleylibrary.AppController;

public class ImageViewerPinch_Activity extends Activity{
	/**
	 * Static, so the value is shared by every instance of this screen and outlives it; onCreate
	 * rewrites it from the intent each time.
	 */
	private static String sImageTag="";
	private static String offlineImageUri="";
	TouchImageView_SingleImagePreview imgPreview;
	Button btnDelete,btnDone;
	String hideDelButton;
	ArrayList<String> imageURLList = new ArrayList<String>();
	/**
	 * Keys are positions; in each value the part before the first '@' is the image source and the
	 * rest holds the flag that picks how it is loaded.
	 */
	Map<Integer, String> hashMap;
	int position=0;
	boolean isOfflineMode;
	AQuery aq;
	ProgressBar progressBar;
	/**
	 * The URL of the current online image, kept so the retry button can fetch it again.
	 */
	private String OnlineImgURLstr="";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Inflating the Layout
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pinchimageviewer);
		imgPreview = (TouchImageView_SingleImagePreview) findViewById(R.id.imgPreview);
		aq = new AQuery(this);
		try {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			// Full screen brightness for this window only while it is showing.
			lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
			getWindow().setAttributes(lp);
		} catch (Exception e) {
			e.printStackTrace();
		}

		progressBar = (ProgressBar) findViewById(R.id.imageview_progress);
		btnDelete = (Button) findViewById(R.id.BtnDelete);
		btnDone = (Button) findViewById(R.id.BtnShow);
		Intent intent = getIntent();
		if (intent != null)
		{
			// The mode comes from the shared "IsOfflineMode" preference, not from the intent, and
			// defaults to online.
			isOfflineMode = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("IsOfflineMode",false);
			imageURLList = intent.getStringArrayListExtra("OnlineURL");
			hashMap = (HashMap<Integer, String>) intent.getSerializableExtra("hashMap");
			// Defaults to 0 when the caller passes no position.
			position = intent.getIntExtra("position", 0);
			sImageTag = intent.getStringExtra("imageTag");
			offlineImageUri= intent.getStringExtra("offlineImageUri");
			hideDelButton = intent.getStringExtra("HideDeleteButton");

			// Only the exact string "Yes" hides the delete button; a missing extra leaves it shown.
			if ("Yes".equals(hideDelButton))
			{
				btnDelete.setVisibility(View.GONE);
			}

			if (isOfflineMode)
			{
				imgPreview.setBackgroundColor(getResources().getColor(R.color.black));
				// Offline mode does not use the map; it decodes the "offlineImageUri" extra at the
				// app-wide chosen quality.
				imgPreview.setImageBitmap(Utility.compressImage(offlineImageUri,AppController.ImageQualityChoosen));

			} else if (!isOfflineMode)
			{
				// Precondition for online mode: the map must hold an entry at position.
				String str = hashMap.get(position);
				// "false" is tested first, so an entry containing both words is decoded locally,
				// and an entry containing neither leaves the preview empty.
				if (hashMap.get(position).contains("false"))
				{
					imgPreview.setBackgroundColor(getResources().getColor(R.color.black));
					// For "img/a.jpg@false", split gives "img/a.jpg", which is decoded at the
					// chosen quality.
					imgPreview.setImageBitmap(Utility.compressImage(str.split("@")[0], AppController.ImageQualityChoosen));
				} else if (hashMap.get(position).contains("true")) {
					// For "img/a.jpg@true" the field becomes "img/a.jpg"; it is trimmed for this
					// first fetch but stored as split.
					OnlineImgURLstr = hashMap.get(position).split("@")[0];
					try
					{
						// The two true arguments turn on AQuery's memory and file caches; the
						// zeros ask for no target width and no fallback image.
						aq.id(R.id.imgPreview).progress(R.id.imageview_progress).image(OnlineImgURLstr.trim(), true, true, 0, 0, new BitmapAjaxCallback() {
							@Override
							protected void callback(String url, ImageView imageView, Bitmap bm, AjaxStatus status)
							{
								super.callback(url, imageView, bm, status);

								// A non-200 status still counts as loaded when a cached copy of
								// the URL exists, so a cached image keeps the normal buttons.
								if (status.getCode() != HttpURLConnection.HTTP_OK && aq.getCachedImage(url) == null)
								{
										// A network error is treated as a lost connection and shows the
										// no-internet dialog as well as the retry button.
										if (status.getCode() == AjaxStatus.NETWORK_ERROR)
										{
											Utility.showNoInternetDialog(ImageViewerPinch_Activity.this);
											findViewById(R.id.btnRetry).setVisibility(View.VISIBLE);
											findViewById(R.id.btnRetry).setEnabled(true);
											findViewById(R.id.btnRetry).setAlpha(1);
											btnDelete.setVisibility(View.GONE);
											findViewById(R.id.BtnShow).setVisibility(View.GONE);
											findViewById(R.id.imageview_progress).setVisibility(View.GONE);

										} else {
											// Any other failure, such as an HTTP error status,
											// shows retry without the no-internet dialog.
											findViewById(R.id.btnRetry).setVisibility(View.VISIBLE);
											findViewById(R.id.btnRetry).setEnabled(true);
											findViewById(R.id.btnRetry).setAlpha(1);
											btnDelete.setVisibility(View.GONE);
											progressBar.setVisibility(View.GONE);
											findViewById(R.id.BtnShow).setVisibility(View.GONE);
											findViewById(R.id.imageview_progress).setVisibility(View.GONE);
										}

								} else {
									// On success retry is hidden and delete comes back unless the
									// caller asked to hide it.
									findViewById(R.id.btnRetry).setVisibility(View.GONE);
									if ("Yes".equals(hideDelButton))
										btnDelete.setVisibility(View.GONE);
									else
										btnDelete.setVisibility(View.VISIBLE);
									findViewById(R.id.BtnShow).setVisibility(View.VISIBLE);
									findViewById(R.id.imageview_progress).setVisibility(View.GONE);
								}
								// Retry is re-enabled after every outcome, undoing the dimmed
								// state set in loadImagefromNetwork.
								findViewById(R.id.btnRetry).setEnabled(true);
								findViewById(R.id.btnRetry).setAlpha(1);
							}
						});

					} catch (Exception exception)
					{
						// If starting the load throws, retry is only re-enabled here; its
						// visibility stays as it was.
						findViewById(R.id.btnRetry).setEnabled(true);
						findViewById(R.id.btnRetry).setAlpha(1);
						exception.printStackTrace();
					}


				}

			}
			btnDelete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					AlertDialog alertDialog = new AlertDialog.Builder(ImageViewerPinch_Activity.this).create();
					alertDialog.setTitle(getResources().getString(R.string.app_name));
					alertDialog.setMessage(getResources().getString(R.string.strImageDeleteMessage));
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							// Removing the image from the map at the current position
							if (!isOfflineMode)
							{
								// Only online mode has a map entry to drop; in both modes the
								// caller learns of the deletion through RemovableImageName and the
								// result code.
								hashMap.remove(position);
							}
							// storing the removed image name
							AppController.RemovableImageName=sImageTag;
							// When this activity is embedded in a parent, the result is set on the
							// parent instead of on itself.
							if (getParent() == null) {
								setResult(Activity.RESULT_OK);
							} else {
								getParent().setResult(Activity.RESULT_OK);
							}
							finish();
						}
					});

					alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which)
						{
							alertDialog.dismiss();

						}
					});
					alertDialog.show();
				}
			});

			btnDone.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v)
				{	
					// Done clears RemovableImageName, so a tag left by an earlier delete is not
					// reported on this close.
					AppController.RemovableImageName="";
					finish();
				}
			});

			findViewById(R.id.btnRetry).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view)
				{
					loadImagefromNetwork(OnlineImgURLstr);
				}
			});

		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// System.gc is only a hint to run garbage collection after the screen is gone.
		System.gc();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Back reports RESULT_CANCELED, to the parent when embedded, and clears the removal name
		// the same way done does.
		if (getParent() == null) {
			this.setResult(Activity.RESULT_CANCELED);
		} else {
			getParent().setResult(Activity.RESULT_CANCELED);
		}
		AppController.RemovableImageName="";
		finish();
	}

	/**
	 * The parameter has the same name as the field and hides it; the retry button passes the
	 * field's value.
	 */
	private void loadImagefromNetwork(String OnlineImgURLstr)
	{
		try
		{
			// Retry is disabled and dimmed to half opacity while a load is starting, so repeated
			// taps cannot stack requests; every outcome below re-enables it.
			findViewById(R.id.btnRetry).setEnabled(false);
			findViewById(R.id.btnRetry).setAlpha(0.5f);
			// With no connectivity no request is made, and retry stays visible and is re-enabled
			// at once.
			if (!Utility.CheckInternetStatus(ImageViewerPinch_Activity.this))
			{
				AppController.showNoInternetDialog(ImageViewerPinch_Activity.this);
				findViewById(R.id.btnRetry).setVisibility(View.VISIBLE);
				findViewById(R.id.btnRetry).setEnabled(true);
				findViewById(R.id.btnRetry).setAlpha(1);

			} else
			{
				// Any earlier AQuery request is cancelled, and a fresh AQuery object and progress
				// bar lookup are used for this attempt.
				aq.ajaxCancel();
				aq = new AQuery(this);
				progressBar = (ProgressBar) findViewById(R.id.imageview_progress);
				progressBar.setIndeterminate(true);
				progressBar.setVisibility(View.VISIBLE);

				// Same cache arguments as the first load, but here only a 200 status counts as
				// success; a cached copy does not.
				aq.id(imgPreview).progress(progressBar).image(OnlineImgURLstr, true, true, 0, 0, new BitmapAjaxCallback() {
					@Override
					protected void callback(String url, ImageView imageView, Bitmap bm, AjaxStatus status)
					{
						super.callback(url, imageView, bm, status);

						if (status.getCode() == HttpURLConnection.HTTP_OK)
						{
							imgPreview.setVisibility(View.VISIBLE);
							imgPreview.setImageBitmap(bm);
							findViewById(R.id.btnRetry).setVisibility(View.GONE);
							if ("Yes".equals(hideDelButton))
								btnDelete.setVisibility(View.GONE);
							else
								btnDelete.setVisibility(View.VISIBLE);
							findViewById(R.id.BtnShow).setVisibility(View.VISIBLE);


						} else if (status.getCode() == AjaxStatus.NETWORK_ERROR)
						{
							Utility.showNoInternetDialog(ImageViewerPinch_Activity.this);
							findViewById(R.id.btnRetry).setVisibility(View.VISIBLE);
							findViewById(R.id.btnRetry).setEnabled(true);
							findViewById(R.id.btnRetry).setAlpha(1);
							btnDelete.setVisibility(View.GONE);
							progressBar.setVisibility(View.GONE);
							findViewById(R.id.BtnShow).setVisibility(View.GONE);

						} else {
							findViewById(R.id.btnRetry).setVisibility(View.VISIBLE);
							findViewById(R.id.btnRetry).setEnabled(true);
							findViewById(R.id.btnRetry).setAlpha(1);
							btnDelete.setVisibility(View.GONE);
							progressBar.setVisibility(View.GONE);
							findViewById(R.id.BtnShow).setVisibility(View.GONE);
						}
						findViewById(R.id.btnRetry).setEnabled(true);
						findViewById(R.id.btnRetry).setAlpha(1);
					}
				});
			}
		} catch (Exception e)
		{
			findViewById(R.id.btnRetry).setEnabled(true);
			findViewById(R.id.btnRetry).setAlpha(1);
			e.printStackTrace();
		}

	}

}
