package com.tutk.mediasdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.tutk.mediasdk.R;
import com.tutk.mediasdk.base.MediaSDKApplication;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;

/**
 * Window, screen and image helpers, and the activity currently in front.
 */
public class WindowUtils {

    /**
     * Longest side, in pixels, of an image prepared for upload.
     */
    private static final int MAX_IMAGE_SIZE = 1024;

    /**
     * The reference is weak, so a stopped activity that was never cleared can still be collected.
     * It is volatile, so a reference set on one thread is seen by readers on others.
     */
    private static volatile WeakReference<Activity> sActivity = new WeakReference<>(null);

    /**
     * Kept by MediaSDKApplication's lifecycle callbacks: the resumed activity, null once it stops.
     */
    public static void setActivity(Activity activity) {
        sActivity = new WeakReference<>(activity);
    }

    /**
     * @return the activity in front, or null when the app is in the background
     */
    public static Activity getActivity() {
        return sActivity.get();
    }

    /**
     * @return the newest live activity, which may be in the background; null when none
     */
    public static Activity getTopActivity() {
        MediaSDKApplication application = getMediaSDKApplication();
        return application != null ? application.getTopActivity() : null;
    }

    public static MediaSDKApplication getMediaSDKApplication() {
        return (MediaSDKApplication) MediaSDKApplication.mediaSDKApplication;
    }

    public static int getStatusHeight(Context context) {
        // Looks the platform's status bar dimension up by name. The result is 0 when the resource
        // is missing.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static int getDefaultDisplayWidth(Context context) {
        return getDisplayMetrics(context).widthPixels;
    }

    public static int getDefaultDisplayHeight(Context context) {
        return getDisplayMetrics(context).heightPixels;
    }

    private static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    public static int dp2Px(Context context, int dp) {
        // Rounds to the nearest pixel: 10 dp at density 2.75 is 27.5, plus 0.5, so 28 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Loads url into view, showing the default photo until it arrives; listener may be null.
     */
    public static void setImage(Context context, String url, ImageView view, RequestListener listener) {
        Glide.with(context).load(url).dontAnimate().placeholder(R.drawable.ic_photo).listener(listener).into(view);
    }

    /**
     * Opens the system gallery; the picked image comes back to onActivityResult with requestCode.
     */
    public static void openSystemImage(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * @return the file path of an image picked from the gallery, or null when it has none
     */
    public static String getSystemImagePath(Context context, Uri uri) {
        // A file URI already holds the path; other URIs are looked up through the content
        // resolver.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        // Only the first row's DATA column is read. No cursor or no row gives null.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }

    /**
     * @return the image scaled down to at most MAX_IMAGE_SIZE pixels a side, as JPEG bytes
     */
    public static byte[] compressImage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode fills only outWidth and outHeight; no pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Doubles in power-of-two steps until the longest side fits. For example, 4000x3000 needs
        // 4, which gives 1000x750.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_IMAGE_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG at quality 80. The bitmap is recycled right after, since only the bytes are
        // returned.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        bitmap.recycle();
        return stream.toByteArray();
    }
}
