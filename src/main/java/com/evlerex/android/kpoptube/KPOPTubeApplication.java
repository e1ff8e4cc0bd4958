/*
 * Configures process-wide networking, image caching and crash reporting at application start, and
 * saves the playlist when resources are released. onCreate runs the base setup and then each step
 * in turn. createImageLoaderConfiguration turns its megabyte arguments into byte sizes for the
 * image loader.
 */
package com.evlerex.android.kpoptube;

import com.crashlytics.android.Crashlytics;
import com.evlerex.android.base.BaseApplication;
import com.evlerex.android.kpoptube.lib.TlsSocketFactory;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.fabric.sdk.android.Fabric;

import java.net.CookieHandler;
import java.net.CookieManager;

public class KPOPTubeApplication extends BaseApplication {
	@Override
	public void onCreate() {
		super.onCreate();
		TlsSocketFactory.init();
		// A CookieManager as the default handler makes java.net HTTP connections keep cookies
		// between requests, held in memory for the life of the process.
		CookieHandler.setDefault(new CookieManager());

		// Init ImageLoader with configuration
		ImageLoader.getInstance().init(createImageLoaderConfiguration(10, 50));

		// Crashlytics
		Fabric.with(this.getApplicationContext(), new Crashlytics());
	}

	private ImageLoaderConfiguration createImageLoaderConfiguration(int memCacheSizeMegaBytes,
			int diskCacheSizeMegaBytes) {
		// Sizes are given in megabytes and multiplied by 1024*1024, so the call with 10 and 50
		// gives a 10,485,760-byte LRU memory cache and a 52,428,800-byte disk cache.
		return new ImageLoaderConfiguration.Builder(this)
				.memoryCache(new LRULimitedMemoryCache(memCacheSizeMegaBytes * 1024 * 1024))
				.diskCacheSize(diskCacheSizeMegaBytes * 1024 * 1024)
				.imageDownloader(DefaultConfigurationFactory.createImageDownloader(getApplicationContext())).build();
	}

	@Override
	public void releaseResources() {
		PlaylistPrefs.savePlaylist(getApplicationContext());
	}
}
