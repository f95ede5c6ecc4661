/*
 * Loads bitmaps into ImageViews off the UI thread, either decoding an image file downsampled
 * toward a requested size and turned upright from its EXIF orientation, or making a micro video
 * thumbnail. loadBitmap asks cancelPotentialWork whether the view's tag already holds a task for
 * the same path. If not, it cancels any older task, tags the view with a weak reference to a new
 * BitmapWorkerTask and runs it. setPauseWork and every task share mPauseWorkLock and the paused
 * flag, so tasks block before decoding while paused. On completion a task sets its result only if
 * the view's tag still points to it, cross-fading from the placeholder bitmap.
 */
package com.elvalio.itelmobiledialer.asyncloading;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class BitmapLoad {

    private static final String LOG_TAG = "Jdoe";
    /**
     * These are the values of loadBitmap's option argument; any other value makes the task return
     * null and set nothing.
     */
    static public final int DECODE_IMAGE = 1;
    static public final int DECODE_VIDEO_THUMBNAIL = 2;
    /**
     * setPauseWork and doInBackground touch this flag only while holding mPauseWorkLock.
     */
    protected boolean paused = false;
    /**
     * This is read when a task finishes, so a later setPlaceHolderBitmap also changes the start
     * frame of tasks already running; it is never shown while loading.
     */
    private Bitmap mPlaceHolderBitmap;
    private Context mContext;

    public BitmapLoad(Context context, Bitmap mPlaceHolderBitmap){
        mContext = context;
        this.mPlaceHolderBitmap = mPlaceHolderBitmap;
    }

    public void setPlaceHolderBitmap(Bitmap mPlaceHolderBitmap) {
        this.mPlaceHolderBitmap = mPlaceHolderBitmap;
    }

    /**
     * The sizes and option travel as strings through the task's varargs and are parsed back in
     * doInBackground. Width and height are used only for DECODE_IMAGE.
     */
    public void loadBitmap(String filePath, ImageView imageView, int imageWidthString, int imageHeightString, int option) {
        if (cancelPotentialWork(filePath, imageView)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
            // data is set before execution so that cancelPotentialWork can compare paths even
            // before doInBackground runs.
            task.data = filePath;
            final AsyncWorkerTaskReference asyncWorkerTaskRef = new AsyncWorkerTaskReference(task);
            // Later calls find this task through the tag, both to cancel it and, in onPostExecute,
            // to check that the view still wants its result.
            imageView.setTag(asyncWorkerTaskRef);
            task.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR, filePath, String.valueOf(imageWidthString), String.valueOf(imageHeightString), String.valueOf(option));
        }
    }

    /**
     * Returns null for a null view, for a tag of another type, or when the weak reference no
     * longer holds the task.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Object asyncDrawable = imageView.getTag();
            if (asyncDrawable instanceof AsyncWorkerTaskReference) {
                final AsyncWorkerTaskReference asyncDrawableRef = (AsyncWorkerTaskReference) asyncDrawable;
                return asyncDrawableRef.getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * TextUtils.equals treats two nulls as equal. A matching path returns false for as long as the
     * tag still resolves to that task, even if it has finished. A different path cancels the old
     * task with cancel(true), and its pause loop exits once isCancelled is true.
     */
    public static boolean cancelPotentialWork(String data, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask != null) {
            final String bitmapData = bitmapWorkerTask.data;
            if (!TextUtils.equals(bitmapData, data)) {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }

    /**
     * Unpausing wakes every waiting task. Pausing only holds tasks that have not yet passed the
     * wait loop, not decodes already under way.
     */
    public void setPauseWork(boolean paused) {
        synchronized (mPauseWorkLock) {
            this.paused = paused;
            if (!this.paused) {
                mPauseWorkLock.notifyAll();
            }
        }
    }

    /**
     * This monitor is shared by setPauseWork, doInBackground and onCancelled to guard the paused
     * flag.
     */
    private final Object mPauseWorkLock = new Object();

    /**
     * This object is stored as the ImageView's tag; the weak reference means the view's tag alone
     * does not keep the task alive.
     */
    static class AsyncWorkerTaskReference {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncWorkerTaskReference(BitmapWorkerTask bitmapWorkerTask) {
            bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    /**
     * The class is inner, not static, so it reads the enclosing loader's paused flag, lock,
     * placeholder and loadBitmapFromPath.
     */
    class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * The reference is weak so a discarded view can be collected while the decode runs;
         * onPostExecute drops the result if the view is gone.
         */
        private final WeakReference<ImageView> imageViewReference;
        private String data;
        private int imageWidthString;
        private int ImageHeightString;
        private int option;

        public BitmapWorkerTask(ImageView imageView) {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // params follow the order built in loadBitmap: path, width, height, option.
            data = params[0];
            imageWidthString = Integer.parseInt(params[1]);
            ImageHeightString = Integer.parseInt(params[2]);
            option = Integer.parseInt(params[3]);
            synchronized (mPauseWorkLock) {
                // Interruptions are swallowed and the condition is rechecked, so only unpausing or
                // cancellation ends the wait.
                while (paused && !isCancelled()) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            Bitmap result = null;
            if (option == DECODE_IMAGE) {
                result = loadBitmapFromPath(data, imageWidthString, ImageHeightString);
            } else if (option == DECODE_VIDEO_THUMBNAIL) {
                result = ThumbnailUtils.createVideoThumbnail(data, MediaStore.Video.Thumbnails.MICRO_KIND);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task's result is dropped so it cannot overwrite the view.
            if (isCancelled()) {
                bitmap = null;
            }

            if (imageViewReference == null) {
                Log.d(LOG_TAG, "AsyncTask imageview ref null");
            }
            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
                    BitmapDrawable placedrawable = new BitmapDrawable(imageView.getResources(), mPlaceHolderBitmap);
                    BitmapDrawable drawable = new BitmapDrawable(imageView.getResources(), bitmap);
                    TransitionDrawable td = new TransitionDrawable(new Drawable[]{placedrawable, drawable});
                    // Only the task currently tagged on the view may set the image. A view reused
                    // for another path carries a newer task in its tag, so this older result is
                    // discarded.
                    if (this == bitmapWorkerTask) {
                        imageView.setImageDrawable(td);
                        td.startTransition(300);
                    }
                }
            }
        }

        @Override
        protected void onCancelled(Bitmap bitmap) {
            super.onCancelled(bitmap);
            // Wakes tasks waiting on the pause lock so they recheck their condition; those still
            // paused wait again.
            synchronized (mPauseWorkLock) {
                mPauseWorkLock.notifyAll();
            }
        }
    }

    /**
     * Decodes in two passes: first bounds only, to read the source size, then pixels at a
     * power-of-two sample size, rotated upright afterwards. width and height must be non-zero
     * because they divide the source size.
     */
    private Bitmap loadBitmapFromPath(String data, int width, int height) {
        Bitmap sourceBitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(data, options);

        int sourceWidth = options.outWidth;
        int sourceHeight = options.outHeight;
        int reqWidth = sourceWidth / width;
        int reqHeight = sourceHeight / height;
        // The smaller of the floored ratios is taken, favouring the side that needs less
        // shrinking.
        int desiredScale = Math.min(reqWidth, reqHeight);
        int bitCount = 0;
        // bitCount becomes the bit length of desiredScale. For 5, the values 5, 2 and 1 give
        // bitCount 3, bracketing it between 4 and 8, and 4 is nearer. For 6 both are 2 away, and
        // the tie keeps 8.
        for (int scale = desiredScale; scale > 0; scale >>= 1) {
            bitCount++;
        }
        // Use whichever neighbouring power of two lies closest to the desired scale
        int upperSampleSize = 1 << bitCount;
        // Shift binds looser than minus, so this is 1 << (bitCount - 1).
        int lowerSampleSize = 1 << bitCount - 1;
        int inSampleSize = Math.abs(desiredScale - upperSampleSize) > Math.abs(desiredScale - lowerSampleSize)
                ? lowerSampleSize : upperSampleSize;

        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        options.inPurgeable = true;
        sourceBitmap = BitmapFactory.decodeFile(data, options);
        // Check for image orientation attributes
        int rotate = getRotationFromExif(data);
        if (rotate != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotate);
            // For 90 and 270 degrees the rotated copy has width and height swapped. The source is
            // recycled because only the copy is returned.
            Bitmap rotatedBitmap = Bitmap.createBitmap(sourceBitmap,
                    0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(),
                    matrix, false);

            sourceBitmap.recycle();
            sourceBitmap = rotatedBitmap;
        }
        return sourceBitmap;
    }

    /**
     * Predicts the decoded size without allocating pixels, rounding the scale to the nearer power
     * of two as loadBitmapFromPath does.
     */
    public ImageDimension getScaledSizeofBitmap(String data, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(data, options);

        int sourceWidth = options.outWidth;
        int sourceHeight = options.outHeight;
        int reqWidth = sourceWidth / width;
        int reqHeight = sourceHeight / height;
        int desiredScale = Math.min(reqWidth, reqHeight);
        // Example: desiredScale 7 shifts 7, 3, 1, 0, leaving bitCount 2, so the neighbours are 4
        // and 8; 8 is nearer, and 4000x3000 becomes 500x375.
        int bitCount = -1;
        // The loop consumes desiredScale, which is why the check below recomputes
        // Math.min(reqWidth, reqHeight).
        while (desiredScale > 0) {
            desiredScale = desiredScale >> 1;
            bitCount++;
        }
        // Largest power of two not above the desired scale, doubled when the next one is as near
        int inSampleSize = 1 << Math.max(bitCount, 0);
        // Doubling when the upper power is no farther sends ties upward, as in loadBitmapFromPath:
        // for 6, 8 - 6 equals 6 - 4, so 8 is used. A desired scale of 0 leaves bitCount at -1 and
        // a sample size of 1.
        if (bitCount >= 0 && (inSampleSize << 1) - Math.min(reqWidth, reqHeight) <= Math.min(reqWidth, reqHeight) - inSampleSize) {
            inSampleSize <<= 1;
        }


        ImageDimension imageDimension = new ImageDimension();
        // EXIF is read here separately from any decode, so the predicted size follows the same
        // orientation that loadBitmapFromPath applies.
        int rotate = getRotationFromExif(data);

        // A quarter turn swaps the axes, so 500x375 is reported as 375x500.
        if (rotate == 90 || rotate == 270) {
            imageDimension.imageWidth = sourceHeight / inSampleSize;
            imageDimension.imageHeight = sourceWidth / inSampleSize;
        } else {
            imageDimension.imageWidth = sourceWidth / inSampleSize;
            imageDimension.imageHeight = sourceHeight / inSampleSize;
        }
        return imageDimension;
    }

    /**
     * Only the three pure rotation orientations map to degrees. Flipped, transposed or missing
     * orientations, and unreadable files, give 0.
     */
    private int getRotationFromExif(String data) {
        int rotation = 0;

        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            ExifInterface exif = new ExifInterface(data);

            final String attribute = ExifInterface.TAG_ORIENTATION;
            orientation = exif.getAttributeInt(attribute, ExifInterface.ORIENTATION_NORMAL);

        } catch (IOException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "Exeption in reading exif");
            return 0;
        }
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            rotation = 90;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            rotation = 180;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            rotation = 270;
        }
        return rotation;
    }


}
