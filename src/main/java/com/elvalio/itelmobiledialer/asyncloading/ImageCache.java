package com.elvalio.itelmobiledialer.asyncloading;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.util.LruCache;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Thumbnail cache: bitmaps in memory (a share of the app's heap, sized in kilobytes) and files in
 * a cache folder kept below a size limit. One instance lives in a retained fragment, so it
 * outlasts a configuration change of its activity.
 */
public class ImageCache {
	private static final String TAG = "ImageCache";
	private static final long DISK_CACHE_SIZE = 10 * 1024 * 1024;

	private final LruCache<String, Bitmap> memoryCache;
	private final File diskCacheDir;

	public static class ImageCacheParams {
		public File diskCacheDir;
		/**
		 * Kilobytes.
		 */
		public int memCacheSize = 5 * 1024;

		/**
		 * The folder is named diskCacheDirectoryName, on the external cache where it is mounted.
		 */
		public ImageCacheParams(Context context, String diskCacheDirectoryName) {
			File cacheRoot = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
					&& context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
			diskCacheDir = new File(cacheRoot, diskCacheDirectoryName);
		}

		/**
		 * Memory cache size as a share (0.01 to 0.8) of the heap the app may use.
		 */
		public void setMemCacheSizePercent(float percent) {
			if (percent < 0.01f || percent > 0.8f) {
				throw new IllegalArgumentException("setMemCacheSizePercent - percent must be between 0.01 and 0.8");
			}
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}

	private ImageCache(ImageCacheParams params) {
		memoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return Math.max(1, bitmap.getByteCount() / 1024);
			}
		};
		diskCacheDir = params.diskCacheDir;
		diskCacheDir.mkdirs();
	}

	/**
	 * The cache kept by the retained fragment of this fragment manager, made on first use.
	 */
	public static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams params) {
		RetainFragment retainFragment = (RetainFragment) fragmentManager.findFragmentByTag(TAG);
		if (retainFragment == null) {
			retainFragment = new RetainFragment();
			fragmentManager.beginTransaction().add(retainFragment, TAG).commitAllowingStateLoss();
		}
		if (retainFragment.imageCache == null) {
			retainFragment.imageCache = new ImageCache(params);
		}
		return retainFragment.imageCache;
	}

	/**
	 * Deletes the oldest files of the cache folder until it is below its size limit.
	 */
	public void flush() {
		File[] files = diskCacheDir.listFiles();
		if (files == null) {
			return;
		}
		long total = 0;
		for (File file : files) {
			total += file.length();
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		for (int i = 0; i < files.length && total > DISK_CACHE_SIZE; i++) {
			total -= files[i].length();
			files[i].delete();
		}
	}

	/**
	 * Empties the memory cache and trims the folder.
	 */
	public void close() {
		memoryCache.evictAll();
		flush();
	}

	public static class RetainFragment extends Fragment {
		ImageCache imageCache;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}
	}
}
