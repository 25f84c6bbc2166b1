/*
 * Shows up to six images as the children of a ViewFlipper, lets the user swipe between them, and
 * reports a confirmed delete through AppController.RemovableImageName and the activity result.
 * onCreate reads the intent. In offline mode it decodes the six paths of an ImageUriModel from
 * disk with compressImage. In online mode it walks hashMap slots 0 to 5 and either decodes each
 * slot from disk or fetches it with AQuery, depending on the slot's flag. The lists imageFlipper
 * and imageFlipperDelete are appended in step with the children, so the displayed child index
 * selects their entries. The fling handler keeps removePosition and sImageTag on the shown child;
 * Delete, Show, Retry and Back read that state, and Retry rebuilds everything through
 * loadImagefromNetwork.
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
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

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
 * A single activity owns all of the viewer's state. The network callbacks, the gesture listener
 * and the button listeners are inner classes, and they read and write the fields below directly
 * rather than passing values between each other.
 */
public class ImageViewer_Activity extends Activity {
    /**
     * Holds one child per image in slot order. A child is a plain ImageView for disk images, or a
     * RelativeLayout wrapping an ImageView and a spinner for network images. The child index is
     * the shared key into imageUriList, imageFlipper and imageFlipperDelete.
     */
    private ViewFlipper mViewFlipper;

    /**
     * Created in onCreate with a CustomGestureDetector. It sees touches only when onTouchEvent
     * passes them on, which the activity receives for touches that no child view handled.
     */
    private GestureDetector mGestureDetector;
    ImageView view;

    /**
     * The Delete button. Its visibility is set in onCreate from HideDeleteButton and changed again
     * by every network load callback, so its final state depends on which callback ran last.
     */
    Button btnDelete;
    ProgressBar progressBar;
    /**
     * Keys are slots 0 to 5. Online setup and every rebuild call get(...).contains on all six
     * keys, so each key must be present there or a NullPointerException follows.
     */
    Map<Integer, String> hashMap;
    /**
     * Bound to this activity. It starts every network image request and is asked for cached
     * bitmaps inside the callbacks to decide success.
     */
    AQuery aq;
    ImageView imageView1, imageView2, imageView3, imageView4, imageView5, imageView6;
    LinearLayout layout1, layout2, layout3, layout4, layout5, layout6;

    /**
     * Read from the default SharedPreferences key "IsOfflineMode", defaulting to false. It selects
     * the ImageUriModel path or the hashMap path in onCreate, and it gates the imageFlipper access
     * in the fling handler and in Delete.
     */
    boolean isOfflineMode;
    /**
     * During a build, each flagged slot branch overwrites this with its slot number, so afterwards
     * it holds the highest flagged slot. A horizontal fling then replaces it with the displayed
     * child index. Delete removes this key from hashMap.
     */
    int removePosition = 0;
    /**
     * Receives the imageFlipper URI during each horizontal fling in online mode. On a right swipe
     * it is read before showPrevious, so it names the child that was left rather than the one now
     * shown.
     */
    private String OnlineImgURLstr = "";

    /**
     * Offline mode only. Holds the non-empty paths from the ImageUriModel in field order, one per
     * flipper child.
     */
    ArrayList<String> imageUriList = new ArrayList<String>();
    ArrayList<String> imageURLList = new ArrayList<String>();

    /**
     * Online mode only. Holds the URI part of each hashMap value that produced a flipper child, in
     * slot order, so entry i belongs to child i as built.
     */
    ArrayList<String> imageFlipper = new ArrayList<String>();
    /**
     * Holds the tag string for each flipper child in both modes. Each tag is appended in the same
     * step that adds its child, and the fling handler copies the shown child's entry into
     * sImageTag.
     */
    ArrayList<String> imageFlipperDelete = new ArrayList<String>();


    /**
     * Static, so it is shared across instances and outlives this one. It starts as the intent's
     * "imageTag", is replaced on every horizontal fling, and Delete hands it to
     * AppController.RemovableImageName.
     */
    private static String sImageTag = "";
    /**
     * Offline mode only. Holds the path from the intent's "offlineImageUri", which is matched
     * against imageUriList to choose the first child shown.
     */
    private static String offlineImageUri = "";

    int existPosition = 0;
    /**
     * The child index shown first after setup. It stays 0 when no entry matches the requested
     * image.
     */
    int flipperPosition = 0;
    /**
     * The hashMap key from the intent's "position", defaulting to 0. In online mode its URI
     * decides which child is shown first.
     */
    int position = 0;
    /**
     * Holds the intent's "HideDeleteButton" value. Only the exact string "Yes" hides Delete, both
     * at setup and in every load callback.
     */
    String hideDelButton = "";
    /**
     * Online mode only. Holds the URI part of hashMap.get(position), which is compared with
     * imageFlipper entries to find the first child to show.
     */
    String imageUri = "";


    /**
     * Decodes the file at a path into a bitmap no larger than 2625 wide by 3500 high, keeping the
     * aspect ratio, then rotates it by its EXIF orientation. For example, a 4000x3000 file is
     * wider than the limit and its ratio of 1.33 exceeds maxRatio 0.75. The target therefore
     * becomes 2625x1968, calculateInSampleSize returns 2, and the file decodes at 2000x1500 before
     * being scaled up onto a 2625x1968 bitmap. It returns null when the full decode or the target
     * allocation yields nothing.
     */
    public static Bitmap compressImage(String imageUri) {
        String filePath = imageUri;
        Bitmap scaledBitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass only fills options.outWidth and options.outHeight with the raw size. No
        // pixels are allocated and the returned bitmap is null.
        options.inJustDecodeBounds = true;
        Bitmap bmp = BitmapFactory.decodeFile(filePath, options);

        int actualHeight = options.outHeight;
        int actualWidth = options.outWidth;
        float imgRatio = (float) actualWidth / (float) actualHeight; // find the ratio from actual Height and width

        //Maximum image height and width
        float maxHeight = 3500.0f;
        float maxWidth = 2625.0f;
        float maxRatio = maxWidth / maxHeight;

        // Images within both limits keep their raw size as the target. Below maxRatio the image is
        // narrower than the limit's shape, so the height is pinned to 3500 and the width is scaled
        // by the same factor; above it, the width is pinned to 2625. For example, 2000x5000 has
        // ratio 0.4 and factor 3500/5000 = 0.7, which gives a target of 1400x3500.
        if (actualHeight > maxHeight || actualWidth > maxWidth) {
            if (imgRatio < maxRatio) {
                //adjust width according to maxHeight
                imgRatio = maxHeight / actualHeight;
                actualWidth = (int) (imgRatio * actualWidth);
                actualHeight = (int) maxHeight;
            } else if (imgRatio > maxRatio) {
                //adjust height according to maxWidth
                imgRatio = maxWidth / actualWidth;
                actualHeight = (int) (imgRatio * actualHeight);
                actualWidth = (int) maxWidth;
            } else {
                // When the ratio exactly equals maxRatio, both sides are pinned to the limits.
                actualHeight = (int) maxHeight;
                actualWidth = (int) maxWidth;

            }
        }

        options.inSampleSize = ImageViewer_Activity.calculateInSampleSize(options, actualWidth, actualHeight);
        // Bounds-only mode is switched off so the second decode returns pixels, reduced by the
        // sample factor just computed from the raw size. inTempStorage gives the decoder a 32 KB
        // scratch buffer.
        options.inJustDecodeBounds = false;
        options.inTempStorage = new byte[32 * 1024];
        try {
            // If memory runs out, the error is only logged, and bmp keeps the null from the bounds
            // pass; no image is returned then.
            bmp = BitmapFactory.decodeFile(filePath, options);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
        }
        try {
            // The target bitmap has exactly the computed size. ARGB_8888 uses 4 bytes per pixel,
            // so the largest target of 2625x3500 takes 36,750,000 bytes.
            scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
        }
        // Either a failed decode or a failed allocation makes the method return null. Callers pass
        // the result straight to setImageBitmap.
        if (bmp == null || scaledBitmap == null) {
            return null;
        }

        // After the full decode, options.outWidth and outHeight hold the sampled size, so these
        // ratios stretch the decoded bitmap to the target. In the 4000x3000 example, ratioX is
        // 2625/2000 = 1.3125 and ratioY is 1968/1500 = 1.312.
        float ratioX = actualWidth / (float) options.outWidth;
        float ratioY = actualHeight / (float) options.outHeight;
        float middleX = actualWidth / 2.0f;
        float middleY = actualHeight / 2.0f;

        Matrix scaleMatrix = new Matrix();
        // The scale pivots on the target's centre, and the bitmap is drawn centred on that same
        // point. Together these make the drawn image span the full target: the left edge lands at
        // middleX minus ratioX times half the width, which is 0.
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        // FILTER_BITMAP_FLAG smooths pixels while they are scaled.
        canvas.drawBitmap(bmp, middleX - bmp.getWidth() / 2, middleY - bmp.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

//		check the rotation of the image and display it properly
        ExifInterface exif;
        try {
            exif = new ExifInterface(filePath);

            // Any orientation other than the three rotations, including a missing tag, leaves the
            // matrix as identity and so adds no rotation.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            Matrix matrix = new Matrix();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
            }
            // A 90 or 270 rotation swaps the width and height of the result. If reading EXIF
            // throws IOException, this step is skipped and the unrotated scaled bitmap is
            // returned.
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
        } catch (IOException e) {
            e.printStackTrace();
        }


        return scaledBitmap;
    }

    /**
     * Chooses a decode sample factor from the raw size in options and a requested size. It takes
     * the smaller of the two rounded side ratios, then raises it one step at a time while the
     * sampled pixel count exceeds twice the requested count. For 4000x3000 against 2625x1968, both
     * ratios round from 1.52 to 2; 12,000,000/4 = 3,000,000 is under the cap of 10,332,000, so it
     * returns 2. It returns 1 when the image already fits.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        int inSampleSize = 1;
        try {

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

            // Sampling by n shrinks each side by n, so the pixel count is divided by n squared in
            // the loop below.
            final float totalPixels = width * height;

            // Anything more than 2x the requested pixels we'll sample down further
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;

            // For example, a 3000x3000 image against a 1000x1000 request starts at 3; 9,000,000/9
            // = 1,000,000 is not above the 2,000,000 cap, so the loop adds nothing.
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return inSampleSize;
    }


    /**
     * Builds the whole flipper synchronously from the intent. Disk images are decoded with
     * compressImage on this thread, while online images arrive later through AQuery callbacks that
     * also set the Retry, Delete and Show buttons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        aq = new AQuery(this);
        mViewFlipper = (ViewFlipper) this.findViewById(R.id.viewFlipper);

        try {
            // Sets this window's brightness to full, where 1F is the maximum. A failure here is
            // only logged.
            WindowManager.LayoutParams layout = getWindow().getAttributes();
            layout.screenBrightness = 1F;
            getWindow().setAttributes(layout);
        } catch (Exception e) {
            e.printStackTrace();
        }

        btnDelete = (Button) findViewById(R.id.BtnDelete);

        Intent intent = getIntent();
        // Without an intent no children are built, but the animations, detector and listeners
        // below are still set up.
        if (intent != null) {

            SharedPreferences preferenceRetrive = PreferenceManager.getDefaultSharedPreferences(this);
            // With no stored flag the default is false, so the online hashMap path runs.
            isOfflineMode = preferenceRetrive.getBoolean("IsOfflineMode", false);

            // Read only in offline mode. Each of its six image fields is compared with "", so none
            // of them may be null on that path.
            ImageUriModel model = (ImageUriModel) intent.getSerializableExtra("ImageUri");

            imageURLList = intent.getStringArrayListExtra("OnlineURL");
            hashMap = (HashMap<Integer, String>) intent.getSerializableExtra("hashMap"); // values are "<uri>@<flag>"; "true" entries are loaded over the network
            position = intent.getIntExtra("position", 0);
            sImageTag = intent.getStringExtra("imageTag");
            offlineImageUri = intent.getStringExtra("offlineImageUri");
            hideDelButton = intent.getStringExtra("HideDeleteButton");

            // Only the whole string "Yes" hides Delete. A missing extra leaves it shown.
            if ("Yes".equals(hideDelButton)) {
                btnDelete.setVisibility(View.GONE);
            }
            // Retry starts hidden. Only a network error while loading shows it again.
            findViewById(R.id.btnRetry).setVisibility(View.GONE);
            // The six model fields map in order to the tags Right_Od_One_Bmp to Right_Od_Three_Bmp
            // and Left_Od_One_Bmp to Left_Od_Three_Bmp. A tag is added only together with its
            // path, so imageUriList and imageFlipperDelete share indices.
            if (isOfflineMode) {
                imageFlipperDelete.clear();
                if (!model.Image_One.equals("")) {
                    imageUriList.add(model.Image_One);
                    imageFlipperDelete.add("Right_Od_One_Bmp");
                }
                if (!model.Image_two.equals("")) {
                    imageUriList.add(model.Image_two);
                    imageFlipperDelete.add("Right_Od_Two_Bmp");
                }
                if (!model.Image_three.equals("")) {
                    imageUriList.add(model.Image_three);
                    imageFlipperDelete.add("Right_Od_Three_Bmp");
                }
                if (!model.Image_four.equals("")) {
                    imageUriList.add(model.Image_four);
                    imageFlipperDelete.add("Left_Od_One_Bmp");
                }
                if (!model.Image_five.equals("")) {
                    imageUriList.add(model.Image_five);
                    imageFlipperDelete.add("Left_Od_Two_Bmp");
                }
                if (!model.Image_six.equals("")) {
                    imageUriList.add(model.Image_six);
                    imageFlipperDelete.add("Left_Od_Three_Bmp");
                }

                // Every entry here is already non-empty, so each path becomes exactly one child
                // and indices stay aligned with imageFlipperDelete. compressImage runs once per
                // path on this thread, and a null result leaves an empty black view.
                for (int i = 0; i < imageUriList.size(); i++) {
                    if (!imageUriList.get(i).isEmpty()) {
                        ImageView view = new ImageView(this);
                        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        view.setBackgroundColor(getResources().getColor(R.color.black));
                        view.setImageBitmap(compressImage(imageUriList.get(i)));
                        mViewFlipper.addView(view);
                    }
                }
                // The last match wins. With no match the first child is shown. offlineImageUri
                // must not be null here.
                for (int i = 0; i < imageUriList.size(); i++) {
                    if (offlineImageUri.equals(imageUriList.get(i))) {
                        flipperPosition = i;
                    }
                }

                mViewFlipper.setDisplayedChild(flipperPosition);

            } else if (!isOfflineMode) {
                imageFlipperDelete.clear();

                // Both branches keep the text before the first "@". A value with neither flag
                // leaves imageUri as "", and hashMap must contain the key position.
                if (hashMap.get(position).contains("false")) {
                    imageUri = hashMap.get(position).split("@")[0];
                } else if (hashMap.get(position).contains("true")) {
                    imageUri = hashMap.get(position).split("@")[0];
                }

                // Slot 0 carries the tag Right_Od_One_Bmp. Flags are detected with contains on the
                // whole value and "false" is tested first, so that text anywhere in the value
                // selects the disk branch. A "false" slot is decoded now and added as a child,
                // while a value with neither flag adds no child at all.
                if (hashMap.get(0).contains("false")) {
                    imageView1 = new ImageView(this);
                    imageView1.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageView1.setBackgroundColor(getResources().getColor(R.color.black));

                    imageView1.setImageBitmap(compressImage(hashMap.get(0).split("@")[0]));
                    // Every flagged branch overwrites removePosition, so after setup it names the
                    // last flagged slot, not the displayed one.
                    removePosition = 0;
                    mViewFlipper.addView(imageView1);
                    imageFlipper.add(hashMap.get(0).split("@")[0]);
                    imageFlipperDelete.add("Right_Od_One_Bmp");
                } else if (hashMap.get(0).contains("true")) {

                    // For a network slot, a black RelativeLayout gets a centred 100x100
                    // indeterminate spinner and a full-size ImageView. The ImageView is added
                    // after the spinner, so the picture draws on top of it once loaded.
                    imageView1 = new ImageView(this);
                    RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    RelativeLayout layout = new RelativeLayout(this);
                    layout.setBackgroundColor(getResources().getColor(R.color.black));
                    ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
                    progressBar.setIndeterminate(true);
                    progressBar.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams Params = new RelativeLayout.LayoutParams(100, 100);
                    Params.addRule(RelativeLayout.CENTER_IN_PARENT);
                    layout.addView(progressBar, Params);
                    String imgURL = hashMap.get(0).split("@")[0];
                    removePosition = 0;
                    // An empty URL starts no request. The check after the request then also keeps
                    // this layout out of the flipper.
                    if (!imgURL.isEmpty()) {
                        // progress() hands the spinner to AQuery for the duration of the load. The
                        // two true flags enable AQuery's memory and file caches, and the zeros
                        // request no target width and no fallback image.
                        aq.id(imageView1).progress(progressBar).image(imgURL, true, true, 0, 0, new BitmapAjaxCallback() {
                            @Override
                            protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                                // super.callback places the fetched bitmap into iv. The rest only
                                // changes the shared buttons, so whichever slot's callback runs
                                // last decides their final state.
                                super.callback(url, iv, bm, status);
                                // A bitmap found in AQuery's cache counts as success even when the
                                // status code is not HTTP 200.
                                if (status.getCode() == HttpURLConnection.HTTP_OK || aq.getCachedImage(url) != null) {
                                    findViewById(R.id.btnRetry).setVisibility(View.GONE);
                                    // In onCreate's callbacks Delete is never made visible again;
                                    // it is only hidden here for "Yes" or on a network error.
                                    if ("Yes".equals(hideDelButton)) {
                                        btnDelete.setVisibility(View.GONE);
                                    }
                                    findViewById(R.id.BtnShow).setVisibility(View.VISIBLE);
                                } else {
                                    // Only a network error brings up Retry and hides Delete and
                                    // Show. Other failures leave the buttons as they are.
                                    if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
                                        mViewFlipper.stopFlipping();
                                        // Retry is enabled and made fully opaque so the user can
                                        // start loadImagefromNetwork.
                                        findViewById(R.id.btnRetry).setVisibility(View.VISIBLE);
                                        findViewById(R.id.btnRetry).setEnabled(true);
                                        findViewById(R.id.btnRetry).setAlpha(1f);
                                        btnDelete.setVisibility(View.GONE);
                                        findViewById(R.id.BtnShow).setVisibility(View.GONE);
                                    }
                                }
                            }
                        });
                    }

                    // The ImageView is added after the spinner and fills the layout through
                    // imageViewParams.
                    imageView1.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    layout.addView(imageView1, imageViewParams);
                    // Only a non-empty URL adds the layout and both list entries together, which
                    // keeps child i aligned with imageFlipper and imageFlipperDelete entry i.
                    if (!imgURL.equals("")) {
                        mViewFlipper.addView(layout);
                        imageFlipper.add(hashMap.get(0).split("@")[0]);
                        imageFlipperDelete.add("Right_Od_One_Bmp");
                    }
                }

                // Slot 1 carries the tag Right_Od_Two_Bmp. It uses the same disk and network
                // branches as slot 0, checked in the same order.
                if (hashMap.get(1).contains("false")) {
                    imageView2 = new ImageView(this);
                    imageView2.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageView2.setBackgroundColor(getResources().getColor(R.color.black));

                    imageView2.setImageBitmap(compressImage(hashMap.get(1).split("@")[0]));


                    removePosition = 1;
                    mViewFlipper.addView(imageView2);
                    imageFlipper.add(hashMap.get(1).split("@")[0]);
                    imageFlipperDelete.add("Right_Od_Two_Bmp");
                } else if (hashMap.get(1).contains("true")) {

                    // The network branch for slot 1 builds its own layout, spinner and callback,
                    // which are independent of slot 0's except for the shared buttons.
                    imageView2 = new ImageView(this);
                    RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    RelativeLayout layout = new RelativeLayout(this);
                    layout.setBackgroundColor(getResources().getColor(R.color.black));
                    ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
                    progressBar.setIndeterminate(true);
                    progressBar.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams Params = new RelativeLayout.LayoutParams(100, 100);
                    Params.addRule(RelativeLayout.CENTER_IN_PARENT);
                    layout.addView(progressBar, Params);
                    String imgURL = hashMap.get(1).split("@")[0];
                    removePosition = 1;
                    if (!imgURL.isEmpty()) {
                        aq.id(imageView2).progress(progressBar).image(imgURL, true, true, 0, 0, new BitmapAjaxCallback() {
                            @Override
                            protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                                super.callback(url, iv, bm, status);
                                // The handling matches slot 0: this slot's outcome also sets the
                                // one Retry, Delete and Show shared by every slot.
                                if (status.getCode() == HttpURLConnection.HTTP_OK || aq.getCachedImage(url) != null) {
                                    findViewById(R.id.btnRetry).setVisibility(View.GONE);
                                    if ("Yes".equals(hideDelButton)) {
                                        btnDelete.setVisibility(View.GONE);
                                    }
                                    findViewById(R.id.BtnShow).setVisibility(View.VISIBLE);
                                } else {
                                    if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
                                        mViewFlipper.stopFlipping();
                                        findViewById(R.id.btnRetry).setVisibility(View.VISIBLE);
                                        findViewById(R.id.btnRetry).setEnabled(true);
                                        findViewById(R.id.btnRetry).setAlpha(1f);
                                        btnDelete.setVisibility(View.GONE);
                                        findViewById(R.id.BtnShow).setVisibility(View.GONE);
                                    }
                                }
                            }
                        });
                    }
                    imageView2.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    layout.addView(imageView2, imageViewParams);
                    if (!imgURL.equals("")) {
                        mViewFlipper.addView(layout);
                        imageFlipper.add(hashMap.get(1).split("@")[0]);
                        imageFlipperDelete.add("Right_Od_Two_Bmp");
                    }
                }
                // Slot 2 carries the tag Right_Od_Three_Bmp. It is appended after any children
                // from slots 0 and 1.
                if (hashMap.get(2).contains("false")) {
                    imageView3 = new ImageView(this);
                    imageView3.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageView3.setBackgroundColor(getResources().getColor(R.color.black));

                    imageView3.setImageBitmap(compressImage(hashMap.get(2).split("@")[0]));


                    removePosition = 2;
                    mViewFlipper.addView(imageView3);
                    imageFlipper.add(hashMap.get(2).split("@")[0]);
                    imageFlipperDelete.add("Right_Od_Three_Bmp");
                } else if (hashMap.get(2).contains("true")) {

                    // The network branch for slot 2. Unlike the other slots, its network error
                    // handler below also writes flipperPosition.
                    imageView3 = new ImageView(this);
                    RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    RelativeLayout layout = new RelativeLayout(this);
                    layout.setBackgroundColor(getResources().getColor(R.color.black));
                    ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
                    progressBar.setIndeterminate(true);
                    progressBar.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams Params = new RelativeLayout.LayoutParams(100, 100);
                    Params.addRule(RelativeLayout.CENTER_IN_PARENT);
                    layout.addView(progressBar, Params);
                    String imgURL = hashMap.get(2).split("@")[0];
                    removePosition = 2;
                    if (!imgURL.isEmpty()) {
                        aq.id(imageView3).progress(progressBar).image(imgURL, true, true, 0, 0, new BitmapAjaxCallback() {
                            @Override
                            protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                                super.callback(url, iv, bm, status);
                                if (status.getCode() == HttpURLConnection.HTTP_OK || aq.getCachedImage(url) != null) {
                                    findViewById(R.id.btnRetry).setVisibility(View.GONE);
                                    if ("Yes".equals(hideDelButton)) {
                                        btnDelete.setVisibility(View.GONE);
                                    }
                                    findViewById(R.id.BtnShow).setVisibility(View.VISIBLE);
                                } else {
                                    if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
                                        flipperPosition = 2;
                                        mViewFlipper.stopFlipping();
                                        findViewById(R.id.btnRetry).setVisibility(View.VISIBLE);
                                        findViewById(R.id.btnRetry).setEnabled(true);
                                        findViewById(R.id.btnRetry).setAlpha(1f);
                                        btnDelete.setVisibility(View.GONE);
                                        findViewById(R.id.BtnShow).setVisibility(View.GONE);
                                    }
                                }
                            }
                        });
                    }
                    imageView3.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    layout.addView(imageView3, imageViewParams);
                    if (!imgURL.equals("")) {
                        mViewFlipper.addView(layout);
                        imageFlipper.add(hashMap.get(2).split("@")[0]);
                        imageFlipperDelete.add("Right_Od_Three_Bmp");
                    }
                }
                // Slot 3 carries the tag Left_Od_One_Bmp, the first of the three Left tags.
                if (hashMap.get(3).contains("false")) {
                    imageView4 = new ImageView(this);
                    imageView4.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageView4.setBackgroundColor(getResources().getColor(R.color.black));

                    imageView4.setImageBitmap(compressImage(hashMap.get(3).split("@")[0]));

                    removePosition = 3;
                    mViewFlipper.addView(imageView4);
                    imageFlipper.add(hashMap.get(3).split("@")[0]);
                    imageFlipperDelete.add("Left_Od_One_Bmp");

                } else if (hashMap.get(3).contains("true")) {

                    // The network branch for slot 3. The URL is kept in imgURL3 and is checked the
                    // same way for the request and for adding the child.
                    imageView4 = new ImageView(this);
                    RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    RelativeLayout layout = new RelativeLayout(this);
                    layout.setBackgroundColor(getResources().getColor(R.color.black));
                    ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
                    progressBar.setIndeterminate(true);
                    progressBar.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams Params = new RelativeLayout.LayoutParams(100, 100);
                    Params.addRule(RelativeLayout.CENTER_IN_PARENT);
                    layout.addView(progressBar, Params);
                    String imgURL3 = hashMap.get(3).split("@")[0];
                    removePosition = 3;
                    if (!imgURL3.isEmpty()) {
                        aq.id(imageView4).progress(progressBar).image(imgURL3, true, true, 0, 0, new BitmapAjaxCallback() {
                            @Override
                            protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                                super.callback(url, iv, bm, status);
                                if (status.getCode() == HttpURLConnection.HTTP_OK || aq.getCachedImage(url) != null) {
                                    findViewById(R.id.btnRetry).setVisibility(View.GONE);
                                    if ("Yes".equals(hideDelButton)) {
                                        btnDelete.setVisibility(View.GONE);
                                    }
                                    findViewById(R.id.BtnShow).setVisibility(View.VISIBLE);
                                } else {
                                    if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
                                        mViewFlipper.stopFlipping();
                                        findViewById(R.id.btnRetry).setVisibility(View.VISIBLE);
                                        findViewById(R.id.btnRetry).setEnabled(true);
                                        findViewById(R.id.btnRetry).setAlpha(1f);
                                        btnDelete.setVisibility(View.GONE);
                                        findViewById(R.id.BtnShow).setVisibility(View.GONE);
                                    }
                                }
                            }
                        });
                    }
                    imageView4.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    layout.addView(imageView4, imageViewParams);
                    if (!imgURL3.equals("")) {
                        mViewFlipper.addView(layout);
                        imageFlipper.add(hashMap.get(3).split("@")[0]);
                        imageFlipperDelete.add("Left_Od_One_Bmp");
                    }
                }
                // Slot 4 carries the tag Left_Od_Two_Bmp.
                if (hashMap.get(4).contains("false")) {
                    imageView5 = new ImageView(this);
                    imageView5.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageView5.setBackgroundColor(getResources().getColor(R.color.black));

                    imageView5.setImageBitmap(compressImage(hashMap.get(4).split("@")[0]));

                    removePosition = 4;
                    mViewFlipper.addView(imageView5);
                    imageFlipper.add(hashMap.get(4).split("@")[0]);
                    imageFlipperDelete.add("Left_Od_Two_Bmp");

                } else if (hashMap.get(4).contains("true")) {

                    // The network branch for slot 4, built and checked the same way as the earlier
                    // slots.
                    imageView5 = new ImageView(this);
                    RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    RelativeLayout layout = new RelativeLayout(this);
                    layout.setBackgroundColor(getResources().getColor(R.color.black));
                    ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
                    progressBar.setIndeterminate(true);
                    progressBar.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams Params = new RelativeLayout.LayoutParams(100, 100);
                    Params.addRule(RelativeLayout.CENTER_IN_PARENT);
                    layout.addView(progressBar, Params);
                    String imgURL = hashMap.get(4).split("@")[0];
                    removePosition = 4;
                    if (!imgURL.isEmpty()) {
                        aq.id(imageView5).progress(progressBar).image(imgURL, true, true, 0, 0, new BitmapAjaxCallback() {
                            @Override
                            protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                                super.callback(url, iv, bm, status);
                                if (status.getCode() == HttpURLConnection.HTTP_OK || aq.getCachedImage(url) != null) {
                                    findViewById(R.id.btnRetry).setVisibility(View.GONE);
                                    if ("Yes".equals(hideDelButton)) {
                                        btnDelete.setVisibility(View.GONE);
                                    }
                                    findViewById(R.id.BtnShow).setVisibility(View.VISIBLE);
                                } else {
                                    if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
                                        mViewFlipper.stopFlipping();
                                        findViewById(R.id.btnRetry).setVisibility(View.VISIBLE);
                                        findViewById(R.id.btnRetry).setEnabled(true);
                                        findViewById(R.id.btnRetry).setAlpha(1f);
                                        btnDelete.setVisibility(View.GONE);
                                        findViewById(R.id.BtnShow).setVisibility(View.GONE);
                                    }
                                }
                            }
                        });
                    }
                    imageView5.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    layout.addView(imageView5, imageViewParams);
                    if (!imgURL.equals("")) {
                        mViewFlipper.addView(layout);
                        imageFlipper.add(hashMap.get(4).split("@")[0]);
                        imageFlipperDelete.add("Left_Od_Two_Bmp");
                    }
                }
                // Slot 5 carries the tag Left_Od_Three_Bmp. After it the flipper holds at most six
                // children.
                if (hashMap.get(5).contains("false")) {
                    imageView6 = new ImageView(this);

                    imageView6.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageView6.setBackgroundColor(getResources().getColor(R.color.black));

                    imageView6.setImageBitmap(compressImage(hashMap.get(5).split("@")[0]));

                    removePosition = 5;
                    mViewFlipper.addView(imageView6);
                    imageFlipper.add(hashMap.get(5).split("@")[0]);
                    imageFlipperDelete.add("Left_Od_Three_Bmp");
                } else if (hashMap.get(5).contains("true")) {

                    // The network branch for slot 5, the last one whose callback can change the
                    // shared buttons.
                    imageView6 = new ImageView(this);
                    RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    RelativeLayout layout = new RelativeLayout(this);
                    layout.setBackgroundColor(getResources().getColor(R.color.black));
                    ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
                    progressBar.setIndeterminate(true);
                    progressBar.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams Params = new RelativeLayout.LayoutParams(100, 100);
                    Params.addRule(RelativeLayout.CENTER_IN_PARENT);
                    layout.addView(progressBar, Params);
                    String imgURL = hashMap.get(5).split("@")[0];
                    removePosition = 5;
                    if (!imgURL.isEmpty()) {
                        aq.id(imageView6).progress(progressBar).image(imgURL, true, true, 0, 0, new BitmapAjaxCallback() {
                            @Override
                            protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {


                                super.callback(url, iv, bm, status);
                                if (status.getCode() == HttpURLConnection.HTTP_OK || aq.getCachedImage(url) != null) {
                                    findViewById(R.id.btnRetry).setVisibility(View.GONE);
                                    if ("Yes".equals(hideDelButton)) {
                                        btnDelete.setVisibility(View.GONE);
                                    }
                                    findViewById(R.id.BtnShow).setVisibility(View.VISIBLE);
                                } else {
                                    if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
                                        mViewFlipper.stopFlipping();
                                        findViewById(R.id.btnRetry).setVisibility(View.VISIBLE);
                                        findViewById(R.id.btnRetry).setEnabled(true);
                                        findViewById(R.id.btnRetry).setAlpha(1f);
                                        btnDelete.setVisibility(View.GONE);
                                        findViewById(R.id.BtnShow).setVisibility(View.GONE);
                                    }
                                }

                            }
                        });
                    }
                    imageView6.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    layout.addView(imageView6, imageViewParams);
                    if (!imgURL.equals("")) {
                        mViewFlipper.addView(layout);
                        imageFlipper.add(hashMap.get(5).split("@")[0]);
                        imageFlipperDelete.add("Left_Od_Three_Bmp");
                    }
                }
                for (int i = 0; i < imageFlipper.size(); i++) {
                    if (imageFlipper.get(i).equals("")) {
                        imageFlipper.remove(i);
                    }
                }
                // The last match wins. The index is used as a child index, so the first child
                // shown is the one whose URI equals imageUri, or child 0 when none does.
                for (int i = 0; i < imageFlipper.size(); i++) {
                    if (imageUri.equals(imageFlipper.get(i))) {
                        flipperPosition = i;
                    }
                }

                mViewFlipper.setDisplayedChild(flipperPosition);
            }
        }

        // Null animations make child changes instant, both from flings and from setDisplayedChild.
        mViewFlipper.setInAnimation(null);
        mViewFlipper.setOutAnimation(null);

        // Gesture detection
        mGestureDetector = new GestureDetector(this, new CustomGestureDetector());

        // Show clears the removal name and closes the viewer without setting a result.
        findViewById(R.id.BtnShow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppController.RemovableImageName = "";
                finish();
            }
        });
        // Delete first asks for confirmation; only the positive button changes any state.
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog alertDialog = new AlertDialog.Builder(ImageViewer_Activity.this).create();
                alertDialog.setTitle(getResources().getString(R.string.app_name));
                alertDialog.setMessage(getResources().getString(R.string.strImageDeleteMessage));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();

                        // In online mode the entry keyed by removePosition is removed from
                        // hashMap, and the displayed child's entry is removed from imageFlipper.
                        // Offline mode skips both steps because hashMap and imageFlipper are not
                        // filled there.
                        if (!isOfflineMode) {

                            // The removal uses removePosition, which setup or the last swipe
                            // left behind.
                            hashMap.remove(removePosition);
                            // The argument is an int, so ArrayList removes by index; the displayed
                            // child must have an imageFlipper entry.
                            imageFlipper.remove(mViewFlipper.getDisplayedChild());
                        }
                        // The removal signal is the tag of the child last reached by a fling, or
                        // the intent's imageTag if no fling happened.
                        AppController.RemovableImageName = sImageTag;

                        // An embedded activity sets RESULT_OK on its parent, which delivers the
                        // result. Otherwise the result is set on this activity.
                        if (getParent() == null) {
                            setResult(Activity.RESULT_OK);
                        } else {
                            getParent().setResult(Activity.RESULT_OK);
                        }

                        finish();
                    }
                });

                // Cancel only dismisses the dialog, and the viewer stays open.
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        });
        // Retry rebuilds every child, not only the one that failed. It passes the displayed index
        // so the same position is shown afterwards.
        findViewById(R.id.btnRetry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When Utility.CheckInternetStatus returns false, Utility.showNoInternetDialog is
                // called instead and nothing is rebuilt.
                if (Utility.CheckInternetStatus(ImageViewer_Activity.this)) {
                    loadImagefromNetwork(mViewFlipper.getDisplayedChild());
                } else {
                    Utility.showNoInternetDialog(ImageViewer_Activity.this);
                }
            }
        });
    }

    /**
     * After the framework teardown this only requests a garbage collection; System.gc is a hint to
     * the runtime.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
    }

    /**
     * Rebuilds the flipper from hashMap in the same slot order, with the same tags and flag rules
     * as onCreate, then shows the child at the given index. removePosition ends at the last
     * flagged slot again, discarding any value left by a fling. imageUri, flipperPosition and
     * sImageTag are not touched.
     */
    private void loadImagefromNetwork(int position) {

        try {
            // All children and both lists are cleared first, so after the rebuild child i again
            // matches imageFlipper and imageFlipperDelete entry i.
            mViewFlipper.removeAllViews();
            imageFlipperDelete.clear();
            imageFlipper.clear();


            // Disk slots are decoded again with compressImage on every retry, on this thread.
            if (hashMap.get(0).contains("false")) {
                imageView1 = new ImageView(this);
                imageView1.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView1.setBackgroundColor(getResources().getColor(R.color.black));

                imageView1.setImageBitmap(compressImage(hashMap.get(0).split("@")[0]));

                removePosition = 0;
                mViewFlipper.addView(imageView1);
                imageFlipper.add(hashMap.get(0).split("@")[0]);
                imageFlipperDelete.add("Right_Od_One_Bmp");
            } else if (hashMap.get(0).contains("true")) {

                // Each network slot gets a fresh spinner, layout and ImageView. Its request goes
                // through AQuery with caching enabled, and a cached copy passes the success check.
                imageView1 = new ImageView(this);
                RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                RelativeLayout layout = new RelativeLayout(this);
                layout.setBackgroundColor(getResources().getColor(R.color.black));
                ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
                progressBar.setIndeterminate(true);
                progressBar.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams Params = new RelativeLayout.LayoutParams(100, 100);
                Params.addRule(RelativeLayout.CENTER_IN_PARENT);
                layout.addView(progressBar, Params);
                String imgURL = hashMap.get(0).split("@")[0];
                removePosition = 0;
                if (!imgURL.isEmpty()) {
                    aq.id(imageView1).progress(progressBar).image(imgURL, true, true, 0, 0, new BitmapAjaxCallback() {
                        @Override
                        protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                            super.callback(url, iv, bm, status);
                            // On success Retry is hidden and Show is made visible, and Delete is
                            // set from hideDelButton as the comment below describes.
                            if (status.getCode() == HttpURLConnection.HTTP_OK || aq.getCachedImage(url) != null) {
                                findViewById(R.id.btnRetry).setVisibility(View.GONE);

                                // A successful retry shows Delete again, unless HideDeleteButton
                                // hid it.
                                btnDelete.setVisibility("Yes".equals(hideDelButton) ? View.GONE : View.VISIBLE);
                                findViewById(R.id.BtnShow).setVisibility(View.VISIBLE);
                            } else {
                                // Another network error shows Retry again, so the user can repeat
                                // the rebuild as often as needed.
                                if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
                                    mViewFlipper.stopFlipping();
                                    findViewById(R.id.btnRetry).setVisibility(View.VISIBLE);
                                    findViewById(R.id.btnRetry).setEnabled(true);
                                    findViewById(R.id.btnRetry).setAlpha(1f);
                                    btnDelete.setVisibility(View.GONE);
                                    findViewById(R.id.BtnShow).setVisibility(View.GONE);
                                }
                            }
                        }
                    });
                }

                imageView1.setScaleType(ImageView.ScaleType.FIT_CENTER);
                layout.addView(imageView1, imageViewParams);
                if (!imgURL.equals("")) {
                    mViewFlipper.addView(layout);
                    imageFlipper.add(hashMap.get(0).split("@")[0]);
                    imageFlipperDelete.add("Right_Od_One_Bmp");
                }

            }
            // Slot 1 carries the tag Right_Od_Two_Bmp and follows the same branches as slot 0
            // above.
            if (hashMap.get(1).contains("false")) {
                imageView2 = new ImageView(this);
                imageView2.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView2.setBackgroundColor(getResources().getColor(R.color.black));

                imageView2.setImageBitmap(compressImage(hashMap.get(1).split("@")[0]));

                removePosition = 1;
                mViewFlipper.addView(imageView2);
                imageFlipper.add(hashMap.get(1).split("@")[0]);
                imageFlipperDelete.add("Right_Od_Two_Bmp");
            } else if (hashMap.get(1).contains("true")) {

                // The network branch for slot 1 during a rebuild.
                imageView2 = new ImageView(this);
                RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                RelativeLayout layout = new RelativeLayout(this);
                layout.setBackgroundColor(getResources().getColor(R.color.black));
                ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
                progressBar.setIndeterminate(true);
                progressBar.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams Params = new RelativeLayout.LayoutParams(100, 100);
                Params.addRule(RelativeLayout.CENTER_IN_PARENT);
                layout.addView(progressBar, Params);
                String imgURL = hashMap.get(1).split("@")[0];
                removePosition = 1;
                if (!imgURL.isEmpty()) {
                    aq.id(imageView2).progress(progressBar).image(imgURL, true, true, 0, 0, new BitmapAjaxCallback() {
                        @Override
                        protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {

                            super.callback(url, iv, bm, status);

                            if (status.getCode() == HttpURLConnection.HTTP_OK || aq.getCachedImage(url) != null) {
                                findViewById(R.id.btnRetry).setVisibility(View.GONE);

                                btnDelete.setVisibility("Yes".equals(hideDelButton) ? View.GONE : View.VISIBLE);
                                findViewById(R.id.BtnShow).setVisibility(View.VISIBLE);
                            } else {
                                if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
                                    mViewFlipper.stopFlipping();
                                    findViewById(R.id.btnRetry).setVisibility(View.VISIBLE);
                                    findViewById(R.id.btnRetry).setEnabled(true);
                                    findViewById(R.id.btnRetry).setAlpha(1f);
                                    btnDelete.setVisibility(View.GONE);
                                    findViewById(R.id.BtnShow).setVisibility(View.GONE);
                                }
                            }
                        }
                    });
                }
                imageView2.setScaleType(ImageView.ScaleType.FIT_CENTER);
                layout.addView(imageView2, imageViewParams);
                if (!imgURL.equals("")) {
                    mViewFlipper.addView(layout);
                    imageFlipper.add(hashMap.get(1).split("@")[0]);
                    imageFlipperDelete.add("Right_Od_Two_Bmp");
                }
            }
            // Slot 2 carries the tag Right_Od_Three_Bmp.
            if (hashMap.get(2).contains("false")) {
                imageView3 = new ImageView(this);
                imageView3.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView3.setBackgroundColor(getResources().getColor(R.color.black));

                imageView3.setImageBitmap(compressImage(hashMap.get(2).split("@")[0]));

                removePosition = 2;
                mViewFlipper.addView(imageView3);
                imageFlipper.add(hashMap.get(2).split("@")[0]);
                imageFlipperDelete.add("Right_Od_Three_Bmp");
            } else if (hashMap.get(2).contains("true")) {

                // The network branch for slot 2. Here its error handler leaves flipperPosition
                // alone.
                imageView3 = new ImageView(this);
                RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                RelativeLayout layout = new RelativeLayout(this);
                layout.setBackgroundColor(getResources().getColor(R.color.black));
                ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
                progressBar.setIndeterminate(true);
                progressBar.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams Params = new RelativeLayout.LayoutParams(100, 100);
                Params.addRule(RelativeLayout.CENTER_IN_PARENT);
                layout.addView(progressBar, Params);
                String imgURL = hashMap.get(2).split("@")[0];
                removePosition = 2;
                if (!imgURL.isEmpty()) {
                    aq.id(imageView3).progress(progressBar).image(imgURL, true, true, 0, 0, new BitmapAjaxCallback() {
                        @Override
                        protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                            super.callback(url, iv, bm, status);
                            if (status.getCode() == HttpURLConnection.HTTP_OK || aq.getCachedImage(url) != null) {
                                findViewById(R.id.btnRetry).setVisibility(View.GONE);

                                btnDelete.setVisibility("Yes".equals(hideDelButton) ? View.GONE : View.VISIBLE);
                                findViewById(R.id.BtnShow).setVisibility(View.VISIBLE);
                            } else {
                                if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
                                    mViewFlipper.stopFlipping();
                                    findViewById(R.id.btnRetry).setVisibility(View.VISIBLE);
                                    findViewById(R.id.btnRetry).setEnabled(true);
                                    findViewById(R.id.btnRetry).setAlpha(1f);
                                    btnDelete.setVisibility(View.GONE);
                                    findViewById(R.id.BtnShow).setVisibility(View.GONE);
                                }
                            }
                        }
                    });
                }
                imageView3.setScaleType(ImageView.ScaleType.FIT_CENTER);
                layout.addView(imageView3, imageViewParams);
                if (!imgURL.equals("")) {
                    mViewFlipper.addView(layout);
                    imageFlipper.add(hashMap.get(2).split("@")[0]);
                    imageFlipperDelete.add("Right_Od_Three_Bmp");
                }
            }
            // Slot 3 carries the tag Left_Od_One_Bmp.
            if (hashMap.get(3).contains("false")) {
                imageView4 = new ImageView(this);
                imageView4.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView4.setBackgroundColor(getResources().getColor(R.color.black));

                imageView4.setImageBitmap(compressImage(hashMap.get(3).split("@")[0]));

                removePosition = 3;
                mViewFlipper.addView(imageView4);
                imageFlipper.add(hashMap.get(3).split("@")[0]);
                imageFlipperDelete.add("Left_Od_One_Bmp");

            } else if (hashMap.get(3).contains("true")) {

                // The network branch for slot 3, keyed by imgURL3 as in onCreate.
                imageView4 = new ImageView(this);
                RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                RelativeLayout layout = new RelativeLayout(this);
                layout.setBackgroundColor(getResources().getColor(R.color.black));
                ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
                progressBar.setIndeterminate(true);
                progressBar.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams Params = new RelativeLayout.LayoutParams(100, 100);
                Params.addRule(RelativeLayout.CENTER_IN_PARENT);
                layout.addView(progressBar, Params);
                String imgURL3 = hashMap.get(3).split("@")[0];
                removePosition = 3;
                if (!imgURL3.isEmpty()) {
                    aq.id(imageView4).progress(progressBar).image(imgURL3, true, true, 0, 0, new BitmapAjaxCallback() {
                        @Override
                        protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {


                            super.callback(url, iv, bm, status);

                            if (status.getCode() == HttpURLConnection.HTTP_OK || aq.getCachedImage(url) != null) {
                                findViewById(R.id.btnRetry).setVisibility(View.GONE);

                                btnDelete.setVisibility("Yes".equals(hideDelButton) ? View.GONE : View.VISIBLE);
                                findViewById(R.id.BtnShow).setVisibility(View.VISIBLE);
                            } else {
                                if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
                                    mViewFlipper.stopFlipping();
                                    findViewById(R.id.btnRetry).setVisibility(View.VISIBLE);
                                    findViewById(R.id.btnRetry).setEnabled(true);
                                    findViewById(R.id.btnRetry).setAlpha(1f);
                                    btnDelete.setVisibility(View.GONE);
                                    findViewById(R.id.BtnShow).setVisibility(View.GONE);
                                }
                            }
                        }
                    });
                }
                imageView4.setScaleType(ImageView.ScaleType.FIT_CENTER);
                layout.addView(imageView4, imageViewParams);
                if (!imgURL3.equals("")) {
                    mViewFlipper.addView(layout);
                    imageFlipper.add(hashMap.get(3).split("@")[0]);
                    imageFlipperDelete.add("Left_Od_One_Bmp");
                }
            }
            // Slot 4 carries the tag Left_Od_Two_Bmp.
            if (hashMap.get(4).contains("false")) {
                imageView5 = new ImageView(this);
                imageView5.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView5.setBackgroundColor(getResources().getColor(R.color.black));

                imageView5.setImageBitmap(compressImage(hashMap.get(4).split("@")[0]));

                removePosition = 4;
                mViewFlipper.addView(imageView5);
                imageFlipper.add(hashMap.get(4).split("@")[0]);
                imageFlipperDelete.add("Left_Od_Two_Bmp");

            } else if (hashMap.get(4).contains("true")) {

                // The network branch for slot 4.
                imageView5 = new ImageView(this);
                RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                RelativeLayout layout = new RelativeLayout(this);
                layout.setBackgroundColor(getResources().getColor(R.color.black));
                ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
                progressBar.setIndeterminate(true);
                progressBar.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams Params = new RelativeLayout.LayoutParams(100, 100);
                Params.addRule(RelativeLayout.CENTER_IN_PARENT);
                layout.addView(progressBar, Params);
                String imgURL = hashMap.get(4).split("@")[0];
                removePosition = 4;
                if (!imgURL.isEmpty()) {
                    aq.id(imageView5).progress(progressBar).image(imgURL, true, true, 0, 0, new BitmapAjaxCallback() {
                        @Override
                        protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {


                            super.callback(url, iv, bm, status);
                            if (status.getCode() == HttpURLConnection.HTTP_OK || aq.getCachedImage(url) != null) {
                                findViewById(R.id.btnRetry).setVisibility(View.GONE);

                                btnDelete.setVisibility("Yes".equals(hideDelButton) ? View.GONE : View.VISIBLE);
                                findViewById(R.id.BtnShow).setVisibility(View.VISIBLE);
                            } else {
                                if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
                                    mViewFlipper.stopFlipping();
                                    findViewById(R.id.btnRetry).setVisibility(View.VISIBLE);
                                    findViewById(R.id.btnRetry).setEnabled(true);
                                    findViewById(R.id.btnRetry).setAlpha(1f);
                                    btnDelete.setVisibility(View.GONE);
                                    findViewById(R.id.BtnShow).setVisibility(View.GONE);
                                }
                            }
                        }
                    });
                }
                imageView5.setScaleType(ImageView.ScaleType.FIT_CENTER);
                layout.addView(imageView5, imageViewParams);
                if (!imgURL.equals("")) {
                    mViewFlipper.addView(layout);
                    imageFlipper.add(hashMap.get(4).split("@")[0]);
                    imageFlipperDelete.add("Left_Od_Two_Bmp");
                }
            }
            // Slot 5 carries the tag Left_Od_Three_Bmp, the last slot rebuilt.
            if (hashMap.get(5).contains("false")) {
                imageView6 = new ImageView(this);


                imageView6.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView6.setBackgroundColor(getResources().getColor(R.color.black));

                imageView6.setImageBitmap(compressImage(hashMap.get(5).split("@")[0]));

                removePosition = 5;
                mViewFlipper.addView(imageView6);
                imageFlipper.add(hashMap.get(5).split("@")[0]);
                imageFlipperDelete.add("Left_Od_Three_Bmp");
            } else if (hashMap.get(5).contains("true")) {

                // The network branch for slot 5.
                imageView6 = new ImageView(this);
                RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                RelativeLayout layout = new RelativeLayout(this);
                layout.setBackgroundColor(getResources().getColor(R.color.black));
                ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
                progressBar.setIndeterminate(true);
                progressBar.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams Params = new RelativeLayout.LayoutParams(100, 100);
                Params.addRule(RelativeLayout.CENTER_IN_PARENT);
                layout.addView(progressBar, Params);
                String imgURL = hashMap.get(5).split("@")[0];
                removePosition = 5;
                if (!imgURL.isEmpty()) {
                    aq.id(imageView6).progress(progressBar).image(imgURL, true, true, 0, 0, new BitmapAjaxCallback() {
                        @Override
                        protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {


                            super.callback(url, iv, bm, status);
                            if (status.getCode() == HttpURLConnection.HTTP_OK || aq.getCachedImage(url) != null) {
                                findViewById(R.id.btnRetry).setVisibility(View.GONE);

                                btnDelete.setVisibility("Yes".equals(hideDelButton) ? View.GONE : View.VISIBLE);
                                findViewById(R.id.BtnShow).setVisibility(View.VISIBLE);
                            } else {
                                if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
                                    mViewFlipper.stopFlipping();
                                    findViewById(R.id.btnRetry).setVisibility(View.VISIBLE);
                                    findViewById(R.id.btnRetry).setEnabled(true);
                                    findViewById(R.id.btnRetry).setAlpha(1f);
                                    btnDelete.setVisibility(View.GONE);
                                    findViewById(R.id.BtnShow).setVisibility(View.GONE);
                                }
                            }
                        }
                    });
                }
                imageView6.setScaleType(ImageView.ScaleType.FIT_CENTER);
                layout.addView(imageView6, imageViewParams);
                if (!imgURL.equals("")) {
                    mViewFlipper.addView(layout);
                    imageFlipper.add(hashMap.get(5).split("@")[0]);
                    imageFlipperDelete.add("Left_Od_Three_Bmp");
                }
            }
            // Only imageFlipper is pruned of empty strings here; the children and
            // imageFlipperDelete are left as built.
            for (int i = 0; i < imageFlipper.size(); i++) {
                if (imageFlipper.get(i).equals("")) {
                    imageFlipper.remove(i);
                }
            }
            // The argument is the child index shown before the rebuild. ViewFlipper maps an index
            // past the last child to 0.
            mViewFlipper.setDisplayedChild(position);

        } catch (Exception e) {
            // Any exception leaves whatever children were added before it and re-enables Retry for
            // another attempt.
            findViewById(R.id.btnRetry).setEnabled(true);
            findViewById(R.id.btnRetry).setAlpha(1f);
            e.printStackTrace();
        }
    }

    /**
     * Back sets RESULT_CANCELED on the top-level activity, clears the removal name and finishes,
     * without calling super.
     */
    @Override
    public void onBackPressed() {
        if (getParent() == null) {
            setResult(Activity.RESULT_CANCELED);
        } else {
            getParent().setResult(Activity.RESULT_CANCELED);
        }
        AppController.RemovableImageName = "";
        finish();
    }

    /**
     * Turns a fling into next or previous navigation once the horizontal travel exceeds 50 pixels.
     * It then points removePosition and sImageTag at the newly shown child.
     */
    class CustomGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            String swipe = "";
            float sensitvity = 50;
            // A positive e1 minus e2 on x means the finger moved left. For example, down at x=300
            // and up at x=200 gives 100, which is over 50 and counts as a left swipe; a 40-pixel
            // move counts as neither direction.
            if ((e1.getX() - e2.getX()) > sensitvity) {
                swipe += "Swipe Left\n";
            } else if ((e2.getX() - e1.getX()) > sensitvity) {
                swipe += "Swipe Right\n";
            } else {
                swipe += "\n";
            }

            // The vertical direction is recorded too, but only the horizontal words are tested
            // below, so a diagonal fling still navigates by its horizontal part.
            if ((e1.getY() - e2.getY()) > sensitvity) {
                swipe += "Swipe Up\n";
            } else if ((e2.getY() - e1.getY()) > sensitvity) {
                swipe += "Swipe Down\n";
            } else {
                swipe += "\n";
            }

            if (swipe.contains("Swipe Left")) {
                // showNext wraps from the last child back to the first.
                mViewFlipper.showNext();

                if (!isOfflineMode) {
                    // This runs in online mode only, where imageFlipper is filled. The new child
                    // index must have an entry in it.
                    OnlineImgURLstr = imageFlipper.get(mViewFlipper.getDisplayedChild());

                }
                // From here on, removePosition is a child index, while Delete uses it as a hashMap
                // key. The two match only while every lower slot produced a child.
                removePosition = mViewFlipper.getDisplayedChild();
                // imageFlipperDelete is filled in both modes, so this tag lookup also works
                // offline.
                sImageTag = imageFlipperDelete.get(mViewFlipper.getDisplayedChild());
            }
            if (swipe.contains("Swipe Right")) {

                if (!isOfflineMode) {
                    // This is read before showPrevious, so on a right swipe it holds the URI of
                    // the child being left.
                    OnlineImgURLstr = imageFlipper.get(mViewFlipper.getDisplayedChild());

                }
                // showPrevious wraps from the first child to the last.
                mViewFlipper.showPrevious();
                removePosition = mViewFlipper.getDisplayedChild();
                sImageTag = imageFlipperDelete.get(mViewFlipper.getDisplayedChild());
            }
            // Returning true marks every fling as handled, including one shorter than 50 pixels.
            return true;
        }
    }

    /**
     * Every touch that reaches the activity is passed to the detector. The value returned is the
     * default handling's result, not the detector's.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }
}
