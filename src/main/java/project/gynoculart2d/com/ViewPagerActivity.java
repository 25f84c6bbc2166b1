/*
 * Shows up to six images in a swipeable full-screen pager and lets the user either close it or
 * mark the visible image for deletion. onCreate reads the mode flag from the default shared
 * preferences and the intent extras, then builds two parallel lists: image sources (imageUriList
 * offline, imageFlipper online) and slot tags (imageFlipperDelete). It picks the start page and
 * installs TouchImageAdapter, which decodes local paths through compressImage and loads https
 * addresses through AQuery. The load status switches the retry, delete and show buttons and the
 * progress bar. A page listener keeps sImageTag on the visible slot, and confirming Delete hands
 * that tag to AppController.RemovableImageName before finishing with RESULT_OK.
 */
package project.gynoculart2d.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import project.gynoculart2d.com.model.ImageUriModel;
import project.gynoculart2d.com.volleylibrary.AppController;

/**
 * Full-screen image viewer whose pages and Delete action share the slot lists and the static tag
 * declared below.
 */
public class ViewPagerActivity extends Activity {
	ExtendedViewPager mViewPager;
	ProgressBar progressBar;
	private GestureDetector mGestureDetector;
	Button btnDelete;
	/**
	 * Read once in onCreate; it decides which list the adapter counts and whether pages can come
	 * from the network.
	 */
	boolean isOfflineMode;
	AQuery aq;
	ImageView view;

	private String OnlineImgURLstr = "";
	/**
	 * Being static, these are shared by every instance of the activity in the process; sImageTag
	 * is overwritten from the start page right after the adapter is set.
	 */
	private static String offlineImageUri = "", sImageTag = "";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_pager);

		aq = new AQuery(ViewPagerActivity.this);

		// Show images at full screen brightness
		try {
			// A brightness of 1.0F is the top of the window's 0 to 1 range; a failure here is only
			// logged, so the viewer still opens.
			WindowManager.LayoutParams attrib = getWindow().getAttributes();
			attrib.screenBrightness = 1.0F;
			getWindow().setAttributes(attrib);
		} catch (Exception e) {
			e.printStackTrace();
		}

		mViewPager = (ExtendedViewPager) findViewById(R.id.view_pager);
		progressBar = (ProgressBar) findViewById(R.id.imageview_progress);
		btnDelete = (Button) findViewById(R.id.BtnDelete);

		Intent intent = getIntent();
		if (intent != null) {
			SharedPreferences sharedPrefer = PreferenceManager.getDefaultSharedPreferences(this);
			// With no stored key this defaults to false, so the online branch runs.
			isOfflineMode = sharedPrefer.getBoolean("IsOfflineMode", false);
			// The model is read only by the offline branch below.
			ImageUriModel imageUrimodel = (ImageUriModel) intent.getSerializableExtra("ImageUri");
			imageURLList = intent.getStringArrayListExtra("OnlineURL");

			// Keys 0 to 5 are read directly; each value holds the source before "@" and a "true"
			// or "false" marker after it.
			hashMap = (HashMap<Integer, String>) intent.getSerializableExtra("hashMap");
			position = intent.getIntExtra("position", 0);

			sImageTag = intent.getStringExtra("imageTag");
			offlineImageUri = intent.getStringExtra("offlineImageUri");
			hideDelButton = intent.getStringExtra("HideDeleteButton");

			// Only an exact "Yes" in the optional "HideDeleteButton" extra hides Delete.
			if ("Yes".equals(hideDelButton))
				btnDelete.setVisibility(View.GONE);

			// Retry starts hidden; only a network error in the adapter's load callback shows it.
			findViewById(R.id.btnRetry).setVisibility(View.GONE);

			if (isOfflineMode) {
				// Each source and its slot tag are appended together, so index i means the same
				// image in both lists; the adapter and onPageSelected rely on that pairing.
				imageFlipperDelete.clear();

				// An empty string marks an unused slot; slots are taken in fixed order, three
				// "Right" tags, then three "Left" tags.
				if (!imageUrimodel.Image_One.equals("")) {
					imageUriList.add(imageUrimodel.Image_One);
					imageFlipperDelete.add("Right_Od_One_Bmp");
				}
				if (!imageUrimodel.Image_two.equals("")) {
					imageUriList.add(imageUrimodel.Image_two);
					imageFlipperDelete.add("Right_Od_Two_Bmp");
				}
				if (!imageUrimodel.Image_three.equals("")) {
					imageUriList.add(imageUrimodel.Image_three);
					imageFlipperDelete.add("Right_Od_Three_Bmp");
				}
				if (!imageUrimodel.Image_four.equals("")) {
					imageUriList.add(imageUrimodel.Image_four);
					imageFlipperDelete.add("Left_Od_One_Bmp");
				}
				if (!imageUrimodel.Image_five.equals("")) {
					imageUriList.add(imageUrimodel.Image_five);
					imageFlipperDelete.add("Left_Od_Two_Bmp");
				}
				if (!imageUrimodel.Image_six.equals("")) {
					imageUriList.add(imageUrimodel.Image_six);
					imageFlipperDelete.add("Left_Od_Three_Bmp");
				}

				/*
				 * To delete empty URI's from list which comes from Database
				 */
				for (int i = 0; i < imageUriList.size(); i++) {
					if (imageUriList.get(i).equals("")) {
						imageUriList.remove(i);
					}
				}
				/*
				 * Using this code we will identify given URI and we will set as
				 * position to show image
				 */
				for (int i = 0; i < imageUriList.size(); i++) {
					// The last match wins, and flipperPosition stays 0 when nothing matches; for
					// example, with the list [a, b] and offlineImageUri b, the start page is 1.
					if (offlineImageUri.equals(imageUriList.get(i))) {
						flipperPosition = i;
					}
				}
			} else if (!isOfflineMode) {
				imageFlipperDelete.clear();

				// The entry at the clicked position gives the source to open; if its value
				// contains neither marker, imageUri stays "".
				if (hashMap.get(position).contains("false")) {
					imageUri = hashMap.get(position).split("@")[0];
				} else if (hashMap.get(position).contains("true")) {
					imageUri = hashMap.get(position).split("@")[0];
				}

				// A "false" entry is added even with an empty source (the loop below drops it),
				// while a "true" entry is added only when its source is non-empty; "@true" is
				// skipped here, "@false" is added and then removed.
				if (hashMap.get(0).contains("false")) {
					imageFlipper.add(hashMap.get(0).split("@")[0]);
					imageFlipperDelete.add("Right_Od_One_Bmp");
				} else if (hashMap.get(0).contains("true") && !hashMap.get(0).split("@")[0].equals("")) {
					imageFlipper.add(hashMap.get(0).split("@")[0]);
					imageFlipperDelete.add("Right_Od_One_Bmp");
				}
				if (hashMap.get(1).contains("false")) {
					imageFlipper.add(hashMap.get(1).split("@")[0]);
					imageFlipperDelete.add("Right_Od_Two_Bmp");
				} else if (hashMap.get(1).contains("true") && !hashMap.get(1).split("@")[0].equals("")) {
					imageFlipper.add(hashMap.get(1).split("@")[0]);
					imageFlipperDelete.add("Right_Od_Two_Bmp");
				}
				if (hashMap.get(2).contains("false")) {
					imageFlipper.add(hashMap.get(2).split("@")[0]);
					imageFlipperDelete.add("Right_Od_Three_Bmp");
				} else if (hashMap.get(2).contains("true") && !hashMap.get(2).split("@")[0].equals("")) {
					imageFlipper.add(hashMap.get(2).split("@")[0]);
					imageFlipperDelete.add("Right_Od_Three_Bmp");
				}
				if (hashMap.get(3).contains("false")) {
					imageFlipper.add(hashMap.get(3).split("@")[0]);
					imageFlipperDelete.add("Left_Od_One_Bmp");
				} else if (hashMap.get(3).contains("true") && !hashMap.get(3).split("@")[0].equals("")) {
					imageFlipper.add(hashMap.get(3).split("@")[0]);
					imageFlipperDelete.add("Left_Od_One_Bmp");
				}
				if (hashMap.get(4).contains("false")) {
					imageFlipper.add(hashMap.get(4).split("@")[0]);
					imageFlipperDelete.add("Left_Od_Two_Bmp");
				} else if (hashMap.get(4).contains("true") && !hashMap.get(4).split("@")[0].equals("")) {
					imageFlipper.add(hashMap.get(4).split("@")[0]);
					imageFlipperDelete.add("Left_Od_Two_Bmp");
				}
				if (hashMap.get(5).contains("false")) {
					imageFlipper.add(hashMap.get(5).split("@")[0]);
					imageFlipperDelete.add("Left_Od_Three_Bmp");
				} else if (hashMap.get(5).contains("true") && !hashMap.get(5).split("@")[0].equals("")) {
					imageFlipper.add(hashMap.get(5).split("@")[0]);
					imageFlipperDelete.add("Left_Od_Three_Bmp");
				}

				/*
				 * To delete empty URI's from list which comes from Database
				 */
				for (int i = 0; i < imageFlipper.size(); i++) {
					if (imageFlipper.get(i).equals("")) {
						imageFlipper.remove(i);
						// The post-decrement removes the same index from the tag list and steps i
						// back, so the element that shifted into slot i is checked next; ["", "",
						// x] loses both empties.
						imageFlipperDelete.remove(i--);
					}
				}
				/*
				 * Using this code we will identify given URI and we will set as
				 * position to show image
				 */
				for (int i = 0; i < imageFlipper.size(); i++) {
					// Same rule as offline: the last equal source sets the start page, otherwise
					// it stays 0.
					if (imageUri.equals(imageFlipper.get(i))) {
						flipperPosition = i;
					}
				}

			}
		}
		// The adapter is created only now because getCount reads the lists filled above.
		mViewPager.setAdapter(new TouchImageAdapter());
		mViewPager.setCurrentItem(flipperPosition);
		// The page listener is attached further down, so the tag of the start page has to be set
		// here.
		sImageTag = imageFlipperDelete.get(flipperPosition);

		findViewById(R.id.BtnShow).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Closing without deleting clears any pending removal name.
				AppController.RemovableImageName = "";
				ViewPagerActivity.this.finish();
			}
		});
		btnDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				final AlertDialog alertDialog = new AlertDialog.Builder(
						ViewPagerActivity.this).create();
				alertDialog.setTitle(getResources().getString(
						R.string.app_name));
				alertDialog.setMessage(getResources().getString(
						R.string.strImageDeleteMessage));
				
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
						getResources().getString(R.string.Yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								alertDialog.dismiss();
								// The slot tag of the visible page is handed back through
								// AppController.RemovableImageName, not through the result intent.
								AppController.RemovableImageName = sImageTag;

								// When the activity is hosted inside a parent activity, the result
								// is set on the parent instead.
								if (getParent() == null) {
									setResult(Activity.RESULT_OK);
								} else {
									getParent().setResult(Activity.RESULT_OK);
								}
								finish();
							}
						});

				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
						getResources().getString(R.string.Cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								alertDialog.dismiss();
							}
						});

				alertDialog.show();
			}
		});

		findViewById(R.id.btnRetry).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Retry reloads only when Utility reports a connection; otherwise it shows the
				// no-internet dialog and changes nothing.
				if (Utility.CheckInternetStatus(ViewPagerActivity.this)) {
					loadImagefromNetwork(mViewPager.getCurrentItem());
				} else {
					Utility.showNoInternetDialog(ViewPagerActivity.this);
				}
			}
		});

		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float position0ffSet,
					int positionoffsetPixels) {
				Log.d("PgScrolld", "pos- " + position + " posOffSet- "
						+ position0ffSet + " posoffsetPixles- "
						+ positionoffsetPixels);

			}

			@Override
			public void onPageSelected(int position) {
				// Keeps sImageTag on the page now shown, so Delete always refers to it.
				sImageTag = imageFlipperDelete.get(position);

			}

			@Override
			public void onPageScrollStateChanged(int state) {
				Log.d("onPageScrollStateChanged", "state- " + state);

			}
		});

	}

	/**
	 * Parallel lists: the sources and the slot tags at the same index describe one page.
	 */
	ArrayList<String> imageUriList = new ArrayList<String>();
	ArrayList<String> imageURLList = new ArrayList<String>();
	ArrayList<String> imageFlipper = new ArrayList<String>();
	ArrayList<String> imageFlipperDelete = new ArrayList<String>();
	Map<Integer, String> hashMap;
	/**
	 * Index of the page opened first; 0 when no source matches.
	 */
	int flipperPosition = 0;
	int position = 0;
	int removePosition = 0;
	String hideDelButton = "";
	String imageUri = "";

	/**
	 * Builds one TouchImageView per page, tagged with its slot name, from whichever list the mode
	 * selects.
	 */
	class TouchImageAdapter extends PagerAdapter {
		/**
		 * Holds the most recently created page view; instantiateItem returns it as that page's
		 * key.
		 */
		TouchImageView imageView;

		@Override
		public int getCount() {
			// The page count follows the same list that instantiateItem reads for the mode.
			if (isOfflineMode)
				return imageUriList.size();
			else
				return imageFlipper.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			if (isOfflineMode) {
				imageView = new TouchImageView(container.getContext());
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setBackgroundColor(getResources().getColor(R.color.black));
				/*
				 * To delete imageview from parentlayout and to identify images
				 * based on below imageview tag(name)
				 */
				imageView.setTag(imageFlipperDelete.get(position));
				// compressImage returns null when the file cannot be decoded, which leaves the
				// page blank.
				imageView.setImageBitmap(compressImage(imageUriList.get(position)));

				// Offline pages are added with explicit match-parent size; online pages below use
				// the container's default layout params.
				container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			} else {
				// The shared progress bar is shown for pages loaded over the network; the AQuery
				// callback hides it. Local files decoded directly leave it as it is.
				if (imageFlipper.get(position).contains("https"))
					findViewById(R.id.imageview_progress).setVisibility(View.VISIBLE);
				imageView = new TouchImageView(container.getContext());
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setBackgroundColor(getResources().getColor(R.color.black));
				/*
				 * To delete imageview from parentlayout and to identify images
				 * based on below imageview tag(name)
				 */
				imageView.setTag(imageFlipperDelete.get(position));

				// https entries are loaded through AQuery, anything else is
				// decoded as a local file path
				if (imageFlipper.get(position).contains("https"))
					aq.id(imageView)
							.progress(progressBar)
							.image(imageFlipper.get(position), true, true, 0, 0, new BitmapAjaxCallback() {
								 @Override
							     protected void callback(String url , ImageView iv, Bitmap bm, AjaxStatus status) {
								// The superclass call lets AQuery place the loaded bitmap into the
								// view.
								super.callback(url, iv, bm, status);
								// Success is either HTTP 200 or a bitmap already cached for the
								// url; any other non-network failure leaves the buttons as they
								// are.
								if (status.getCode() == HttpURLConnection.HTTP_OK || aq.getCachedImage(url) != null) {
									 findViewById(R.id.btnRetry).setVisibility(View.GONE);
									 if ("Yes".equals(hideDelButton))
									btnDelete.setVisibility(View.GONE);
									 findViewById(R.id.BtnShow).setVisibility(View.VISIBLE);
									 findViewById(R.id.imageview_progress).setVisibility(View.GONE);
								} else if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
									// network error: offer a retry instead of the image actions
									findViewById(R.id.btnRetry).setVisibility(View.VISIBLE);
									// Retry is enabled and set to full opacity so it can be
									// pressed right away.
									findViewById(R.id.btnRetry).setEnabled(true);
									findViewById(R.id.btnRetry).setAlpha(1f);
									btnDelete.setVisibility(View.GONE);
									findViewById(R.id.BtnShow).setVisibility(View.GONE);
									findViewById(R.id.imageview_progress).setVisibility(View.GONE);
								}
								     }
							});
					
				else
					imageView.setImageBitmap(compressImage(imageFlipper.get(position)));

				container.addView(imageView);
			}

			return imageView;
		}

		/**
		 * The adapter creates only TouchImageView pages, so the key object can be cast and removed
		 * directly.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ExtendedViewPager) container).removeView((TouchImageView) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself as the key, so an identity check is enough.
			return view == ((TouchImageView) object);
		}
	}

	/**
	 * Rebuilds the online lists from hashMap with the same slot rules as onCreate, then sets a
	 * fresh adapter so every page loads again and returns to currentIndex.
	 */
	private void loadImagefromNetwork(int currentIndex) {

		// Old page views are removed before the lists they were built from are cleared and
		// replaced.
		mViewPager.removeAllViews();

		imageFlipperDelete.clear();
		imageFlipper.clear();
		if (hashMap.get(0).contains("false")) {
			imageFlipper.add(hashMap.get(0).split("@")[0]);
			imageFlipperDelete.add("Right_Od_One_Bmp");
		} else if (hashMap.get(0).contains("true") && !hashMap.get(0).split("@")[0].equals("")) {
			imageFlipper.add(hashMap.get(0).split("@")[0]);
			imageFlipperDelete.add("Right_Od_One_Bmp");
		}
		if (hashMap.get(1).contains("false")) {
			imageFlipper.add(hashMap.get(1).split("@")[0]);
			imageFlipperDelete.add("Right_Od_Two_Bmp");
		} else if (hashMap.get(1).contains("true") && !hashMap.get(1).split("@")[0].equals("")) {
			imageFlipper.add(hashMap.get(1).split("@")[0]);
			imageFlipperDelete.add("Right_Od_Two_Bmp");
		}
		if (hashMap.get(2).contains("false")) {
			imageFlipper.add(hashMap.get(2).split("@")[0]);
			imageFlipperDelete.add("Right_Od_Three_Bmp");
		} else if (hashMap.get(2).contains("true") && !hashMap.get(2).split("@")[0].equals("")) {
			imageFlipper.add(hashMap.get(2).split("@")[0]);
			imageFlipperDelete.add("Right_Od_Three_Bmp");
		}
		if (hashMap.get(3).contains("false")) {
			imageFlipper.add(hashMap.get(3).split("@")[0]);
			imageFlipperDelete.add("Left_Od_One_Bmp");
		} else if (hashMap.get(3).contains("true") && !hashMap.get(3).split("@")[0].equals("")) {
			imageFlipper.add(hashMap.get(3).split("@")[0]);
			imageFlipperDelete.add("Left_Od_One_Bmp");
		}
		if (hashMap.get(4).contains("false")) {
			imageFlipper.add(hashMap.get(4).split("@")[0]);
			imageFlipperDelete.add("Left_Od_Two_Bmp");
		} else if (hashMap.get(4).contains("true") && !hashMap.get(4).split("@")[0].equals("")) {
			imageFlipper.add(hashMap.get(4).split("@")[0]);
			imageFlipperDelete.add("Left_Od_Two_Bmp");
		}
		if (hashMap.get(5).contains("false")) {
			imageFlipper.add(hashMap.get(5).split("@")[0]);
			imageFlipperDelete.add("Left_Od_Three_Bmp");
		} else if (hashMap.get(5).contains("true") && !hashMap.get(5).split("@")[0].equals("")) {
			imageFlipper.add(hashMap.get(5).split("@")[0]);
			imageFlipperDelete.add("Left_Od_Three_Bmp");
		}

		mViewPager.setAdapter(new TouchImageAdapter());
		mViewPager.setCurrentItem(currentIndex);
	}

	/**
	 * Decodes a file at most 1968 by 2625 keeping its aspect ratio, then applies EXIF rotation.
	 * Example: a 4000x3000 image gives imgRatio 1.333, which is above maxRatio 0.75, so the target
	 * is 1968x1476 and the sample size is 2. The image is decoded at 2000x1500 and scaled by 0.984
	 * onto the target.
	 */
	public static Bitmap compressImage(String imgPath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only outWidth and outHeight are filled and bmp stays null.
		Bitmap bmp = BitmapFactory.decodeFile(imgPath, options);

		int actualHeight = options.outHeight;
		int actualWidth = options.outWidth;
		int maxHeight = 2625, maxWidth = 1968;
		float imgRatio = (float) actualWidth / actualHeight;
		float maxRatio = (float) maxWidth / maxHeight;

		if (actualHeight > maxHeight || actualWidth > maxWidth) {
			// A narrower image is fitted to maxHeight, a wider one to maxWidth; an equal ratio
			// takes both limits.
			if (imgRatio < maxRatio) {
				// adjust width according to maxHeight
				imgRatio = (float) maxHeight / actualHeight;
				actualWidth = (int) (imgRatio * actualWidth);
				actualHeight = maxHeight;
			} else if (imgRatio > maxRatio) {
				// adjust height according to maxWidth
				imgRatio = (float) maxWidth / actualWidth;
				actualHeight = (int) (imgRatio * actualHeight);
				actualWidth = maxWidth;
			} else {
				actualHeight = maxHeight;
				actualWidth = maxWidth;
			}
		}

		options.inSampleSize = calculateInSampleSize(options, actualWidth, actualHeight);
		options.inJustDecodeBounds = false;
		// 32 KB scratch buffer used by the decoder.
		options.inTempStorage = new byte[32 * 1024];

		try {
			// If this runs out of memory, bmp keeps the null from the bounds pass and the method
			// returns null below.
			bmp = BitmapFactory.decodeFile(imgPath, options);
		} catch (OutOfMemoryError exception) {
			exception.printStackTrace();

		}
		Bitmap scaledBitmap = null;
		try {
			scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError exception) {
			exception.printStackTrace();
		}
		if (bmp == null || scaledBitmap == null)
			return null;

		// After the real decode, outWidth and outHeight hold the sampled size, so these ratios
		// scale the decoded bitmap to the exact target, for example 1968/2000 = 0.984.
		float ratioX = actualWidth / (float) options.outWidth;
		float ratioY = actualHeight / (float) options.outHeight;
		float middleX = actualWidth / 2.0f;
		float middleY = actualHeight / 2.0f;

		Matrix scaleMatrix = new Matrix();
		// Scaling around the centre, then drawing the bitmap centred on that point, keeps the
		// image centred in the target.
		scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

		Canvas canvas = new Canvas(scaledBitmap);
		canvas.setMatrix(scaleMatrix);
		// FILTER_BITMAP_FLAG smooths the image while it is scaled.
		canvas.drawBitmap(bmp, middleX - bmp.getWidth() / 2, middleY - bmp.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

		// check the rotation of the image and display it properly
		ExifInterface exif;
		try {
			exif = new ExifInterface(imgPath);

			// Only 90, 180 and 270 rotate; any other orientation leaves the matrix as identity,
			// and 90 or 270 swaps the result's width and height.
			int orientation = exif.getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

			Matrix matrix = new Matrix();
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				matrix.postRotate(90);
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				matrix.postRotate(180);
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				matrix.postRotate(270);
			}
			scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true); // rotating bitmap

		} catch (IOException e) {
			e.printStackTrace();
		}
		return scaledBitmap;
	}

	/**
	 * Picks a decode sample size from the rounded width and height ratios, taking the smaller one.
	 * It then raises the size until the sampled pixel count is no more than twice the requested
	 * area. Example: 8000x6000 for 1968x1476 gives ratios 4 and 4; 48,000,000 / 16 = 3,000,000 is
	 * under 5,809,536, so 4 is returned.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		try {
			// Raw height and width of image
			final int height = options.outHeight;
			final int width = options.outWidth;

			if (height > reqHeight || width > reqWidth) {

				// Calculate ratios of height and width to requested height and width
				final int heightRatio = Math.round((float) height / (float) reqHeight);
				final int widthRatio = Math.round((float) width / (float) reqWidth);

				// Choose the smallest ratio as inSampleSize value, this will guarantee
				// a final image with both dimensions larger than or equal to the
				// requested height and width.
				inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
			}
			// The cap lets the sampled image hold at most twice the requested pixels, so a very
			// uneven aspect ratio still gets sampled down.
			final float totalPixels = width * height;
			final float totalReqPixelsCap = reqWidth * reqHeight * 2;
			while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
				inSampleSize++;
			}

			return inSampleSize;
		} catch (Exception e) {
			// On any exception the value reached so far is returned, and it is at least 1.
			e.printStackTrace();
		}
		return inSampleSize;
	}

}
