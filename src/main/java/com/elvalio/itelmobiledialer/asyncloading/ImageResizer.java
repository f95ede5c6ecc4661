package com.elvalio.itelmobiledialer.asyncloading;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Size helpers for image thumbnails, and the requested thumbnail size of a fetcher.
 */
public class ImageResizer {
	protected Context mContext;
	protected int mImageWidth;
	protected int mImageHeight;

	public ImageResizer(Context context, int imageWidth, int imageHeight) {
		mContext = context;
		mImageWidth = imageWidth;
		mImageHeight = imageHeight;
	}

	public static int getDisplayWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getDisplayHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static int convertDpToPixel(float dp, Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics));
	}

	/**
	 * Pixel size of an image file, read from its header only; 0 x 0 if it cannot be read.
	 */
	public static ImageDimension getImageDimensions(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		ImageDimension dimension = new ImageDimension();
		dimension.imageWidth = Math.max(0, options.outWidth);
		dimension.imageHeight = Math.max(0, options.outHeight);
		return dimension;
	}
}
