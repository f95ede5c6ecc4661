/*
 * Uploads the user's own profile picture to a server and downloads other users' pictures from it,
 * and also provides local bitmap helpers for sampling, scaling and locating picture files on
 * external storage. Each transfer runs in an AsyncTask that first posts a getNonce request, then
 * signs a second multipart POST with the lowercase hex MD5 of nonce + username + password. Server
 * replies are comma-separated key=value text whose values are read by position, the first being a
 * numeric status code. An upload first shrinks the picture into temp.jpg and sends a checksum, so
 * the server can skip the file body when it already holds that image. A download writes the raw
 * reply bytes to a file when the reply does not parse as status text, then broadcasts the change.
 */
package com.elvalio.itelmobiledialer.ims;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.karumi.dexter.R;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.itelmobiledialer.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ProfilePicUploadDownloadHelper {
    /**
     * Target size for the upload copy. decodeSampledBitmapFromFile only samples by a whole factor,
     * so the result is near 200 by 200, not exactly that size.
     */
    private static final int COMPRESSED_IMAGE_APPROX_HEIGHT = 200;
    private static final int COMPRESSED_IMAGE_APPROX_WIDTH = 200;

    public static final String DEFAULT_APP_NAME = "ItelMobileDialer";
    private static final String REQUEST_TYPE_NONCE = "getNonce";
    public static final String DOWNLOAD_COMPLETE = "downloadComplete";
    public static final String UPLOAD_COMPLETE = "uploadComplete";
    private static final String REQUEST_TYPE_UPLOAD = "uploadImage";
    private static final String REQUEST_TYPE_DOWNLOAD = "downloadImage";
    /**
     * Status codes read from the first value of a server reply. 0 is also the success code the
     * download path returns after writing image bytes, and 111/112 decide whether an upload
     * carries the file.
     */
    private static final int RESPONSE_TYPE_UPLOAD_SUCCESSFULL = 0;
    private static final int RESPONSE_TYPE_INTERNAL_SERVER_ERROR = 101;
    private static final int RESPONSE_TYPE_INVALID_NONCE = 106;
    private static final int RESPONSE_TYPE_INVALID_PASSWORD = 108;
    private static final int RESPONSE_TYPE_INVALID_USER = 109;
    private static final int RESPONSE_TYPE_NEW_NONCE_CREATED = 110;
    private static final int RESPONSE_TYPE_HASH_MATCH_FOUND = 111;
    private static final int RESPONSE_TYPE_HASH_MATCH_NOT_FOUND = 112;
    private static final int RESPONSE_TYPE_INSUFFICIENT_PARAM = 113;
    private static final int RESPONSE_TYPE_INVALID_PARAM = 114;
    private static final int RESPONSE_TYPE_PRO_PIC_NOT_YET_SET = 115;
    /**
     * Local result for any failure that has no server status, such as a null parameter, a thrown
     * exception or an unparseable reply.
     */
    private static final int OPERATION_FAILED = -1;
    private static final String TAG = "ProfilePicHelper";
    /**
     * File name used for the signed-in user's own picture, when getProfilePictureFile is given a
     * null username.
     */
    public static final String OWN_PROPIC_FILENAME = "OwnPropic.jpg";
    private Context mContext;
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * temp.jpg on external storage, holding the shrunken copy. Each uploadImage call overwrites
     * it, so overlapping uploads share one file.
     */
    private File mTempCompressedFile;
    private String mDownloadLinkUrl = null;

    /**
     * Keeps the context for dialogs, toasts, preferences and resources, plus a
     * LocalBroadcastManager so download results are broadcast only inside this app process.
     */
    public ProfilePicUploadDownloadHelper(Context context) {
        mContext = context;
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);
    }

    /**
     * Null or empty URLs are ignored without any message. Only the resize runs on the calling
     * thread; the rest of the work runs on the upload task.
     */
    public void uploadImage(String upload_url, ImageView imageView, String username, String password, String sourcefilepath) {
        if (upload_url == null || upload_url.length() == 0) {
            return;
        }

        mTempCompressedFile = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
        // Deleting first means a resize that cannot decode the source leaves no older temp.jpg
        // behind. The task's file read then throws, and the upload ends as OPERATION_FAILED
        // instead of sending a stale picture.
        mTempCompressedFile.delete();
        resizeImageFile(sourcefilepath, mTempCompressedFile.getAbsolutePath(), COMPRESSED_IMAGE_APPROX_WIDTH,
                COMPRESSED_IMAGE_APPROX_HEIGHT);

        // The task gets the temp path, not sourcefilepath, so the hash, the uploaded bytes and the
        // copy saved as the own picture all come from the compressed image.
        new ImageUploadAsyncTask(imageView).execute(upload_url, username, password, mTempCompressedFile.getAbsolutePath());
    }

    /**
     * Does nothing when the URL is empty or no target file is given. targetUsername may be null,
     * in which case the download request carries no targetUsername part.
     */
    public void downloadImage(File downLoadedFile, ImageView imageViewDownload, String download_url, String username, String password,
            String targetUsername) {
        if (download_url == null || download_url.length() == 0 || downLoadedFile == null) {
            return;
        }
        new ImageDownloadAsyncTask(downLoadedFile, imageViewDownload).execute(download_url, username, password, targetUsername);
    }

    /**
     * Picks a whole-number sample factor, not limited to powers of two. It starts from the smaller
     * of the rounded height and width ratios, then raises it one at a time until the sampled pixel
     * count is at most twice the requested area. Images already within both bounds keep 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        // Example with a 200x200 request. A 1000x800 image gives ratios 5 and 4, so 4; 800000/16 =
        // 50000 is under the 80000 cap, so 4 stays. A 3000x300 image gives ratios 15 and 2, so 2;
        // 900000/4 and 900000/9 both exceed 80000, and 4 gives 56250, so 4 is returned.
        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

            // Keep increasing the sample size until the decoded image uses at most
            // twice the requested number of pixels.
            final float totalPixels = width * height;

            final float totalReqPixelsCap = (float) (reqWidth * reqHeight * 2);

            while ((totalPixels / (inSampleSize * inSampleSize)) > totalReqPixelsCap) {
                inSampleSize++;
            }

        }
        return inSampleSize;
    }

    /**
     * Makes two passes over the same file. The bounds-only pass fills outWidth/outHeight without
     * allocating pixels, and the second pass decodes at the chosen factor. Returns null when the
     * file cannot be decoded, and the result is only roughly the requested size.
     */
    public static Bitmap decodeSampledBitmapFromFile(String imagepath, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagepath, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(imagepath, options);
    }

    /**
     * Writes a sampled copy of oldfilepath to newfilepath as JPEG at quality 100. When the source
     * cannot be decoded or the target cannot be opened, it returns without writing and without
     * telling the caller.
     */
    public static void resizeImageFile(String oldfilepath, String newfilepath, int width, int height) {
        Bitmap image = decodeSampledBitmapFromFile(oldfilepath, width, height);
        if (image == null) {
            return;
        }
        FileOutputStream out = null;
        try {
            File file = new File(newfilepath);
            out = new FileOutputStream(file);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        try {
            image.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the whole file into memory 1 KB at a time. A missing file throws FileNotFoundException
     * to the caller. A read error part-way through is only logged, and the bytes read up to then
     * are returned.
     */
    public static byte[] getByteArrayFromImage(String imagepath) throws FileNotFoundException, IOException {
        File mFile = new File(imagepath);
        FileInputStream fis = new FileInputStream(mFile);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] b = new byte[1024];

        try {
            int bytesRead;
            while ((bytesRead = fis.read(b)) != -1) {
                bos.write(b, 0, bytesRead);
            }
        } catch (IOException e) {
            Log.d("error", "error");
        } finally {
            fis.close();
        }
        return bos.toByteArray();
    }

    /**
     * Computes a Fletcher-32 style checksum over big-endian 16-bit words, returned with sum2 in
     * the high 16 bits and sum1 in the low 16. The sums are folded back to 16 bits after each
     * block of at most 359 words, the usual Fletcher-32 block length. Its decimal string is what
     * is sent as the hash field and kept in preferences.
     */
    public static long computeHash(byte[] bytesarry) {

        // check for odd length
        int len = bytesarry.length;
        // An odd length gets one zero byte appended so every word has two bytes. For example,
        // {1,2,3} is hashed as the words 0x0102 and 0x0300.
        if (len % 2 == 1) {
            // pad with zero bytes
            ByteBuffer bb = ByteBuffer.allocate(len + 1);
            bb.put(bytesarry);
            bb.put((byte) 0);
            bytesarry = bb.array();
        }

        int count = 0;
        // Both sums start at 0xFFFF, so an empty array returns 0xFFFFFFFF.
        long sum1 = 0xFFFF;
        long sum2 = sum1;

        count = bytesarry.length / 2;

        int currpos = 0;
        // Trace for {1,2,3}: sum1 = 0xFFFF+0x0102 = 0x10101 and sum2 = 0x20100; then sum1 =
        // 0x10401 and sum2 = 0x30501. Folding gives sum1 0x0402 and sum2 0x0504, so the result is
        // 0x05040402.
        while (count > 0) {
            int bytesToHash = 359;
            if (count <= 359) {
                bytesToHash = count;
            }
            count -= bytesToHash;

            // A do-while fits here because bytesToHash is at least 1 whenever count > 0.
            do {
                // Shifts bind tighter than &, and & binds tighter than |, so this is (high byte <<
                // 8) | low byte. The & 0xFF undoes Java's sign extension of bytes.
                sum1 += (bytesarry[currpos] & 0xFF) << 8 | bytesarry[currpos + 1] & 0xFF;
                sum2 += sum1;
                currpos += 2;
            } while ((--bytesToHash) > 0);

            sum1 = (sum1 & 0xFFFF) + (sum1 >> 16);
            sum2 = (sum2 & 0xFFFF) + (sum2 >> 16);
        }

        // A second fold catches any carry that the per-block fold can leave above 16 bits.
        sum1 = (sum1 & 0xFFFF) + (sum1 >> 16);
        sum2 = (sum2 & 0xFFFF) + (sum2 >> 16);
        return sum2 << 16 | sum1;

    }

    /**
     * Builds <external storage>/<app_name>/media/<username>.jpg, or OwnPropic.jpg for a null
     * username, creating the media directory if needed. Returns null only when that path does not
     * end up as a directory. The file itself is not created.
     */
    public static File getProfilePictureFile(Context context, String username) {

        String mAppName = context.getResources().getString(R.string.app_name);
        if (mAppName == null) {
            mAppName = DEFAULT_APP_NAME;
        }

        String picturePath = mAppName + File.separator + "media";
        File mMediaDirectory = new File(Environment.getExternalStorageDirectory(), picturePath);
        if (!mMediaDirectory.exists()) {
            mMediaDirectory.mkdirs();
        }
        File fileforuser = null;
        if (mMediaDirectory.isDirectory()) {
            if (username == null) {
                username = OWN_PROPIC_FILENAME;
            } else {
                username += ".jpg";
            }
            fileforuser = new File(mMediaDirectory, username);

        }
        return fileforuser;
    }

    /**
     * Splits a reply such as "status=112,nonce=abc" into its values by position, giving ["112",
     * "abc"]. The keys are dropped, so callers rely on field order. Any field without exactly one
     * '=' makes the whole result null, and that includes an empty reply and a value that itself
     * contains '='.
     */
    private String[] parseResponse(String response) {
        Log.d(TAG, "Trying to parse server response");
        String[] all_parts = response.split(",");
        String[] all_paramvalues = new String[all_parts.length];
        String[] parts;
        for (int i = 0; i < all_parts.length; i++) {
            parts = all_parts[i].split("=");
            if (parts.length == 2) {
                Log.d(TAG, all_parts[i].trim());
                all_paramvalues[i] = parts[1];
            } else {
                return null;
            }
        }
        return all_paramvalues;
    }

    @SuppressLint("InlinedApi")
    private class ImageUploadAsyncTask extends AsyncTask {

        public ProgressDialog dialog;
        public ImageView imageView;

        /**
         * imageHash and sourceFilePath are set in doInBackground and read in onPostExecute.
         * AsyncTask orders those two calls, so the UI thread sees the values.
         */
        private String imageHash;
        private String sourceFilePath;

        private ImageUploadAsyncTask(ImageView imageView) {
            this.imageView = imageView;
            // Honeycomb and later get the borderless dialog style; older releases use the default
            // ProgressDialog.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                dialog = new ProgressDialog(mContext, com.elvalio.mobiledialer.dialer.R.style.Dialog_No_Border);
            } else {
                dialog = new ProgressDialog(mContext);
            }
            dialog.setMessage("Uploading File...");
            dialog.setCancelable(true);
            dialog.setIndeterminate(true);
            mDownloadLinkUrl = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

        @Override
        protected void onPostExecute(Object result) {
            handleUploadResult((Integer) result);
        }

        /**
         * Runs only after status 0. It stores the hash under mypichash with a synchronous commit,
         * copies temp.jpg over the own-picture file through Util.copyDirectory, then redraws the
         * view at its current size.
         */
        private void onSuccessfullyUpdate() {
            // store hash in settings
            mContext.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString("mypichash", imageHash).commit();
            File file = getProfilePictureFile(mContext, null);
            if (file == null) {
                return;
            }
            try {
                // A copy failure is only logged. By then the preference already holds the new
                // hash, and the view is redrawn from whatever file exists.
                Util.copyDirectory(new File(sourceFilePath), file);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (file.exists() && imageView != null) {
                imageView.setImageBitmap(decodeSampledBitmapFromFile(file.getAbsolutePath(), imageView.getWidth(), imageView.getHeight()));
            }
        }

        /**
         * Codes with no case, such as 110, 111, 112 or 115, dismiss the dialog and show nothing.
         * result comes from doInBackground, which always returns a boxed int, so the unboxing
         * switch has a value.
         */
        protected void handleUploadResult(Integer result) {
            dialog.dismiss();
            switch (result) {
                case OPERATION_FAILED: {
                    Toast.makeText(mContext, com.elvalio.mobiledialer.dialer.R.string.uploading_failed, Toast.LENGTH_SHORT).show();
                    break;
                }
                case RESPONSE_TYPE_UPLOAD_SUCCESSFULL: {
                    onSuccessfullyUpdate();
                    Toast.makeText(mContext, com.elvalio.mobiledialer.dialer.R.string.upload_successfull, Toast.LENGTH_SHORT).show();
                    break;
                }
                case RESPONSE_TYPE_INTERNAL_SERVER_ERROR: {
                    Toast.makeText(mContext, com.elvalio.mobiledialer.dialer.R.string.failed_internal_server_error, Toast.LENGTH_SHORT).show();
                    break;
                }
                case RESPONSE_TYPE_INVALID_NONCE: {
                    Toast.makeText(mContext, com.elvalio.mobiledialer.dialer.R.string.failed_invalid_nonce, Toast.LENGTH_SHORT).show();
                    break;
                }
                case RESPONSE_TYPE_INVALID_USER: {
                    Toast.makeText(mContext, com.elvalio.mobiledialer.dialer.R.string.failed_invalid_user, Toast.LENGTH_SHORT).show();
                    break;
                }
                case RESPONSE_TYPE_INVALID_PASSWORD: {
                    Toast.makeText(mContext, com.elvalio.mobiledialer.dialer.R.string.failed_invalid_password, Toast.LENGTH_SHORT).show();
                    break;
                }
                case RESPONSE_TYPE_INSUFFICIENT_PARAM: {
                    Toast.makeText(mContext, com.elvalio.mobiledialer.dialer.R.string.failed_insufficient_parameters, Toast.LENGTH_SHORT).show();
                    break;
                }
                case RESPONSE_TYPE_INVALID_PARAM: {
                    Toast.makeText(mContext, com.elvalio.mobiledialer.dialer.R.string.failed_invalid_parameter, Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            int result = OPERATION_FAILED;

            try {
                String upload_url = (String) params[0];
                String username = (String) params[1];
                String password = (String) params[2];
                sourceFilePath = (String) params[3];

                if (upload_url == null || username == null || password == null || sourceFilePath == null) {
                    Log.d(TAG, "ImageUploader params not properly set");
                    return OPERATION_FAILED;
                }

                byte[] imgByte = getByteArrayFromImage(sourceFilePath);
                long ImageHashLong = computeHash(imgByte);
                imageHash = String.valueOf(ImageHashLong);
                Log.d(TAG, "Image Hash " + imageHash);
                // The hash is sent with the nonce request so the server can say whether it already
                // has this exact image.
                ResponseHolder responseHolder = getNonceHttpPost(upload_url, username, imageHash);
                if (responseHolder.nonce != null) {
                    String md5 = createMD5Password(responseHolder.nonce, username, password);
                    // 112 means the server lacks the image, so the file is sent. 111 means it
                    // already has the image, so only the signed request with the hash is sent. Any
                    // other status leaves result at OPERATION_FAILED.
                    if (responseHolder.statusCode == RESPONSE_TYPE_HASH_MATCH_NOT_FOUND) {
                        result = uploadFile(upload_url, username, md5, responseHolder.nonce, imageHash, sourceFilePath);
                    } else if (responseHolder.statusCode == RESPONSE_TYPE_HASH_MATCH_FOUND) {
                        result = uploadFile(upload_url, username, md5, responseHolder.nonce, imageHash, null);
                    }
                } else {
                    Log.d(TAG, "Nonce was not properly recieved");
                    return OPERATION_FAILED;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "Exeption inside do in background");
                return OPERATION_FAILED;
            }
            return result;
        }

        /**
         * With a path, the file must be a regular file, or nothing is posted and OPERATION_FAILED
         * is returned. A null path posts the request without an image part.
         */
        private int uploadFile(String upload_url, String username, String md5, String nonce, String imageHash,
                               String sourceFilePath) {
            int result = OPERATION_FAILED;
            if (sourceFilePath != null) {
                File sourceFile = new File(sourceFilePath);

                if (!sourceFile.isFile()) {

                    dialog.dismiss();

                    Log.e(TAG, "Source File not exist :" + sourceFilePath);

                } else {
                    if (sourceFile.exists()) {
                        String filePathSource = sourceFile.getAbsolutePath();

                        result = fileUploadRequestHttpPost(upload_url, username, md5, nonce, imageHash, filePathSource);
                    }
                }
            } else {
                result = fileUploadRequestHttpPost(upload_url, username, md5, nonce, imageHash, null);
            }
            return result;
        }

        /**
         * Posts requesttype, username, the MD5 signature as password, nonce and hash, plus
         * imageFile as image/jpeg when a path is given. The result is the integer in the first
         * reply value. An unparseable reply, or any error thrown while reading it, leaves
         * OPERATION_FAILED.
         */
        private int fileUploadRequestHttpPost(String upload_url, String username, String md5, String nonce,
                                              String imageHash, String image_file_path) {
            int result = OPERATION_FAILED;

            Log.d(TAG, "*******Inside uploadfile*******");
            HttpResponse response = null;
            try {
                Log.d(TAG, "Username : " + username);
                HttpClient mHttpClient = new DefaultHttpClient();
                HttpPost post = new HttpPost(upload_url);
                MultipartEntity multiPartEntity = new MultipartEntity();

                multiPartEntity.addPart("requesttype", new StringBody(REQUEST_TYPE_UPLOAD));
                multiPartEntity.addPart("username", new StringBody(username));
                multiPartEntity.addPart("password", new StringBody(md5));
                multiPartEntity.addPart("nonce", new StringBody(nonce));
                multiPartEntity.addPart("hash", new StringBody(imageHash));
                if (image_file_path != null) {
                    File imagefile = new File(image_file_path);
                    multiPartEntity.addPart("imageFile", new FileBody(imagefile, "image/jpeg"));
                }
                post.setEntity(multiPartEntity);

                response = mHttpClient.execute(post);

            } catch (Exception e) {
                Log.d(TAG, "Exeption during httpExecute " + e);
            }
            HttpEntity responseEntity = response.getEntity();
            if (responseEntity == null) {
                Log.d(TAG, "responseEntity is null");
            } else {
                String[] parsedResponse;
                try {
                    String stringResponse = EntityUtils.toString(response.getEntity());
                    Log.d(TAG, "Response before parsing " + stringResponse.trim());
                    parsedResponse = parseResponse(stringResponse.trim());
                    if (parsedResponse != null) {
                        // The status is taken from the first value, whatever key the server gives
                        // it.
                        String sstatusCode = parsedResponse[0];
                        int statusCode = Integer.parseInt(sstatusCode);
                        result = statusCode;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

    }

    @SuppressLint("InlinedApi")
    private class ImageDownloadAsyncTask extends AsyncTask {
        public ProgressDialog dialog;

        private ImageView imageViewDownload;
        private File downLoadedFile;

        private String targetUsername;
        /**
         * Creates the output file up front when it is missing, so the file exists, possibly empty,
         * even if the download fails. A creation error is only logged.
         */
        private ImageDownloadAsyncTask(File outputFile, ImageView imageViewDownload) {
            this.imageViewDownload = imageViewDownload;
            downLoadedFile = outputFile;
            if (!downLoadedFile.exists()) {
                try {
                    downLoadedFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            handleDownloadResult((Integer) result);
        }

        /**
         * Runs whatever the result code. The view is redrawn from the file if it exists, a
         * messageintent broadcast carries targetUsername under image_updated, and both picture
         * lists mark that user for reload.
         */
        protected void handleDownloadResult(Integer result) {
            if (downLoadedFile.exists() && imageViewDownload != null) {
                imageViewDownload.setImageBitmap(decodeSampledBitmapFromFile(downLoadedFile.getAbsolutePath(),
                        imageViewDownload.getWidth(), imageViewDownload.getHeight()));
            }
            Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
            intent.putExtra("image_updated", targetUsername);
            mLocalBroadcastManager.sendBroadcast(intent);
            IMSGroupMembersDialogFragment.addToImageReloadSet(targetUsername);
            IMSPeopleSelectionActivity.addToImageReloadSet(targetUsername);
        }

        /**
         * params are the download URL, the username, the plain password and the target username;
         * only the first three must be non-null. targetUsername is kept in a field for the
         * broadcast in onPostExecute.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            int result = OPERATION_FAILED;

            try {
                String download_url = (String) params[0];
                String username = (String) params[1];
                String password = (String) params[2];
                targetUsername = (String) params[3];
                if (download_url == null || username == null || password == null) {
                    Log.d(TAG, "ImageUploader params not properly set");
                    return OPERATION_FAILED;
                }

                // No hash is sent, so the status in this reply is only logged. The download goes
                // ahead whenever a nonce came back.
                ResponseHolder responseHolder = getNonceHttpPost(download_url, username, null);
                if (responseHolder.nonce != null) {
                    String md5 = createMD5Password(responseHolder.nonce, username, password);
                    result = fileDownloadRequestHttpPost(download_url, username, md5, targetUsername,
                            responseHolder.nonce, downLoadedFile.getAbsolutePath());
                } else {
                    Log.d(TAG, "Nonce was not properly recieved");
                    return OPERATION_FAILED;
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "Exeption inside do in background");
                return OPERATION_FAILED;
            }

            return result;
        }

        /**
         * Sends requesttype, username, nonce and the MD5 signature, plus targetUsername when
         * given. A reply that parses as key=value text is a status, such as 115. Anything else is
         * taken as the image, written over downLoadedFile, and 0 is returned. Any failure returns
         * OPERATION_FAILED.
         */
        private int fileDownloadRequestHttpPost(String download_url, String username, String md5, String targetUsername,
                                                String nonce, String downloadableFilePath) {
            Log.d(TAG, "*******Inside download file*******");

            HttpResponse response = null;
            try {
                Log.d(TAG, "Username : " + username + " Target User " + targetUsername);
                HttpClient mHttpClient = new DefaultHttpClient();
                HttpPost post = new HttpPost(download_url);
                MultipartEntity multiPartEntity = new MultipartEntity();

                multiPartEntity.addPart("requesttype", new StringBody(REQUEST_TYPE_DOWNLOAD));
                multiPartEntity.addPart("username", new StringBody(username));
                multiPartEntity.addPart("nonce", new StringBody(nonce));
                multiPartEntity.addPart("password", new StringBody(md5));
                if (targetUsername != null) {
                    multiPartEntity.addPart("targetUsername", new StringBody(targetUsername));

                }
                post.setEntity(multiPartEntity);

                response = mHttpClient.execute(post);

            } catch (Exception e) {
                Log.d(TAG, "Exeption during httpExecute " + e);
            }

            HttpEntity responseEntity = response.getEntity();
            if (responseEntity == null) {
                Log.d(TAG, "responseEntity is null");
            } else {
                String[] parsedResponse;
                try {
                    // The reply is read as bytes first so the same buffer can be written to the
                    // file unchanged if it turns out not to be status text. The String built from
                    // it uses the platform charset and serves only the parse.
                    byte[] responseData = EntityUtils.toByteArray(responseEntity);
                    String responseString = new String(responseData);
                    parsedResponse = parseResponse(responseString.trim());
                    if (parsedResponse != null) {
                        String sstatusCode = parsedResponse[0];
                        return Integer.parseInt(sstatusCode);
                    } else {
                        // The response is not a status line, so it is the image itself
                        Log.d(TAG, "Write image data");
                        // The file is replaced only in this branch, so a status reply leaves the
                        // previous picture in place.
                        FileOutputStream fos = new FileOutputStream(downLoadedFile);
                        fos.write(responseData);
                        fos.close();
                        return RESPONSE_TYPE_UPLOAD_SUCCESSFULL;
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            return OPERATION_FAILED;

        }
    }

    /**
     * Signs a request as the MD5 of nonce + username + password in UTF-8, written as 32 lowercase
     * hex digits.
     */
    private String createMD5Password(String nonce, String username, String password) {
        String toBeHashed = nonce + username + password;
        Log.d(TAG, "Creating md5 password");
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(toBeHashed.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] digest = md.digest();

        // Hex-encode the digest, two lowercase digits per byte
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < digest.length; i++) {
            // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1 while
            // keeping zero padding. For example, byte 0x0A gives "10a", then "0a".
            sb.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
        }

        return sb.toString();
    }

    /**
     * Posts requesttype getNonce with the username and, for uploads, the image hash. From a parsed
     * reply it takes the status from the first value and the nonce from the second; a reply with
     * only one value throws past these catches to the caller. Returns null when the reply has no
     * entity, cannot be parsed or cannot be read.
     */
    private ResponseHolder getNonceHttpPost(String requestUrl, String username, String imageHash)
    {
        Log.d(TAG,"**********Inside get nonce new************");

        HttpResponse response=null;
        try
        {
            HttpClient mHttpClient = new DefaultHttpClient();
            HttpPost post = new HttpPost(requestUrl);
            MultipartEntity multiPartEntity = new MultipartEntity();

            multiPartEntity.addPart("requesttype",new StringBody(REQUEST_TYPE_NONCE));
            multiPartEntity.addPart("username",new StringBody(username));
            if (imageHash!=null)
            {
                multiPartEntity.addPart("hash",new StringBody(imageHash));
            }
            post.setEntity(multiPartEntity);
            response = mHttpClient.execute(post);
        }
        catch(Exception e)
        {
            Log.d(TAG, "Exeption while http execute of get nonce"+ e);
            e.printStackTrace();
        }
        HttpEntity responseEntity =  response.getEntity();
        if (responseEntity==null)
        {
            Log.d(TAG, "responseEntity is null");
        }
        else
        {
            String[] all_parsedResponse;
            try
            {
                String stringResponse = EntityUtils.toString(response.getEntity());
                Log.d(TAG, "Response before parsing "+stringResponse.trim());
                all_parsedResponse = parseResponse(stringResponse.trim());
                if (all_parsedResponse!=null)
                {
                    String sstatusCode=all_parsedResponse[0];
                    int status_code = Integer.parseInt(sstatusCode);
                    Log.d(TAG, "Status code :"+status_code+" Description :"+describeStatusCode(status_code));
                    String nonce=all_parsedResponse[1];
                    ResponseHolder holder = new ResponseHolder();
                    holder.nonce = nonce;
                    holder.statusCode = status_code;
                    return holder;
                }
                else
                {
                    Log.d(TAG, "Response can not be parsed properly");
                }
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Nonce and status from a getNonce reply. For uploads, the status tells whether the server
     * already holds the hashed image.
     */
    private static class ResponseHolder {
        public String nonce;
        public int statusCode;
    }

    /**
     * Prefers the saved <username>.jpg from the media directory, sampled and then scaled so its
     * longer side fits. Falls back to ContactEngine.loadContactPhoto when the file is missing or
     * cannot be decoded.
     */
    public static Bitmap getContactThumbnailImage(Context context, String targetusername, int width, int height) {
        File file = getProfilePictureFile(context, targetusername);
        Bitmap bitmap = null;
        if (file != null && file.exists()) {
            String thumbnailFilePath = file.getAbsolutePath();
            bitmap = decodeSampledBitmapFromFile(thumbnailFilePath, width, height);
            if (bitmap == null) {
                bitmap = ContactEngine.loadContactPhoto(context, targetusername);
            } else {
                bitmap = decodeScaledBitmap(bitmap, width, height);
            }
        } else {
            bitmap = ContactEngine.loadContactPhoto(context, targetusername);
        }
        return bitmap;
    }

    /**
     * Prefers OwnPropic.jpg. Otherwise it decodes the owner photo from ContactEngine's URI, or
     * returns null when there is none. The URI path is scaled inside decodeScaledBitmapFromUri and
     * then scaled again here.
     */
    public static Bitmap getOwnThumbnailImage(Context context, int width, int height) {
        File file = getProfilePictureFile(context, null);
        if (file != null && file.exists()) {
            String thumbnailFilePath = file.getAbsolutePath();
            Bitmap bitmap = decodeSampledBitmapFromFile(thumbnailFilePath, width, height);
            if (bitmap != null) {
                bitmap = decodeScaledBitmap(bitmap, width, height);
                return bitmap;
            }
        }
        Uri ownerProPicUri = ContactEngine.getOwnerPhotouri(context);
        if (ownerProPicUri == null) {
            return null;
        }

        Bitmap bitmap = decodeScaledBitmapFromUri(context, ownerProPicUri, width, height);
        bitmap = decodeScaledBitmap(bitmap, width, height);

        return bitmap;
    }

    /**
     * Decodes the whole stream at full size before scaling. Returns null when the URI cannot be
     * opened (FileNotFoundException is an IOException) or the data cannot be decoded, since
     * decodeScaledBitmap passes null through.
     */
    public static Bitmap decodeScaledBitmapFromUri(Context context, Uri imageuri, int width, int height) {
        Bitmap bitmap = null;
        try {
            InputStream is = context.getContentResolver().openInputStream(imageuri);
            try {
                bitmap = BitmapFactory.decodeStream(is);
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        bitmap = decodeScaledBitmap(bitmap, width, height);
        return bitmap;
    }

    /**
     * Scales so the longer side of the bitmap equals the larger of width and height, keeping the
     * aspect ratio with integer division. For width 100 and height 150 the target is 150: a
     * 400x200 bitmap becomes 150x75, a 200x400 one becomes 75x150, and a square one becomes
     * 150x150. The scaled copy is made without filtering.
     */
    public static Bitmap decodeScaledBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }
        if (width <= height) {
            width = height;
        }

        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();
        int newWidth = -1;
        int newHeight = -1;

        if (originalWidth > originalHeight) {
            newWidth = width;
            newHeight = originalHeight * width / originalWidth;
        } else {
            newHeight = width;
            newWidth = originalWidth * width / originalHeight;
        }
        bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
        return bitmap;
    }

    /**
     * Gives a name for a status code, used only in the nonce log line. Codes outside the list,
     * such as -1, give null.
     */
    private String describeStatusCode(int statusCode) {
        String description = null;
        switch (statusCode) {
            case RESPONSE_TYPE_INTERNAL_SERVER_ERROR: {
                description = "RESPONSE_TYPE_INTERNAL_SERVER_ERROR";
                break;
            }
            case RESPONSE_TYPE_INVALID_NONCE: {
                description = "RESPONSE_TYPE_INVALID_NONCE";
                break;
            }
            case RESPONSE_TYPE_INVALID_USER: {
                description = "RESPONSE_TYPE_INVALID_USER";
                break;
            }
            case RESPONSE_TYPE_INVALID_PASSWORD: {
                description = "RESPONSE_TYPE_INVALID_PASSWORD";
                break;
            }
            case RESPONSE_TYPE_NEW_NONCE_CREATED: {
                description = "RESPONSE_TYPE_NEW_NONCE_CREATED";
                break;
            }
            case RESPONSE_TYPE_HASH_MATCH_FOUND: {
                description = "RESPONSE_TYPE_HASH_MATCH_FOUND";
                break;
            }
            case RESPONSE_TYPE_HASH_MATCH_NOT_FOUND: {
                description = "RESPONSE_TYPE_HASH_MATCH_NOT_FOUND";
                break;
            }
            case RESPONSE_TYPE_INSUFFICIENT_PARAM: {
                description = "RESPONSE_TYPE_INSUFFICIENT_PARAM";
                break;
            }
            case RESPONSE_TYPE_INVALID_PARAM: {
                description = "RESPONSE_TYPE_INVALID_PARAM";
                break;
            }
            case RESPONSE_TYPE_UPLOAD_SUCCESSFULL: {
                description = "RESPONSE_TYPE_UPLOAD_SUCCESSFULL";
                break;
            }
            case RESPONSE_TYPE_PRO_PIC_NOT_YET_SET: {
                description = "RESPONSE_TYPE_PRO_PIC_NOT_YET_SET";
                break;
            }
        }
        return description;
    }
}
