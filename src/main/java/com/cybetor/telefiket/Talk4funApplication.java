/*
 * Sets up the application: it points java.io.tmpdir at an emptied cache subfolder, starts tracking
 * and, when a user is stored, refreshes parameters into SessionState. It also keeps static
 * references to the application context and the current activity, which GcmBroadcastReceiver reads
 * to decide whether to post a notification.
 */
package com.cybetor.telefiket;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.cybetor.telefiket.communication.UserService;
import com.cybetor.telefiket.communication.framework.ServerException;
import com.cybetor.telefiket.communication.framework.ServiceCallback;
import com.cybetor.telefiket.logic.BitmapManager;
import com.cybetor.telefiket.logic.SessionState;
import com.cybetor.telefiket.logic.Tracking;
import com.cybetor.telefiket.model.Parameters;

import java.io.File;

public class Talk4funApplication extends Application {
	private final static String TAG = "Talk4funApplication";

	private static Activity sActivity;
	private static Context sContext;

	@Override
	public void onCreate() {
		// Set before super.onCreate so that getContext returns the application even to code that
		// runs during startup.
		sContext = this;
		super.onCreate();

		configureAndClearTmpDir();
		registerGcm();
		Tracking.appStarting(this);

		// A refresh failure is only logged, leaving the previously stored parameters in place.
		if (SessionState.getInstance().getUser() != null) {
			refreshParameters();
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Must run in attachBaseContext, before onCreate, so that classes in secondary dex files
		// can load when first used.
		MultiDex.install(this);
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// Passes each trim level on to BitmapManager.
		BitmapManager.onTrimMemory(level);
	}

	public static Activity getCurrentActivity() {
		return sActivity;
	}

	public static void setCurrentActivity(Activity activity) {
		sActivity = activity;
	}

	public static Context getContext() {
		return sContext;
	}

	private void registerGcm() {
		if (SessionState.getInstance().getGcmRegistrationId() != null) {
		}
	}

	private void configureAndClearTmpDir() {
		File tmpDir = new File(getCacheDir(), "tmp");
		tmpDir.mkdir();

		// Temporary files created later through File.createTempFile land in this folder, which
		// each start empties.
		System.setProperty("java.io.tmpdir", tmpDir.getPath());

		// Remove old temporary files.
		for (String file : tmpDir.list()) {
			new File(tmpDir, file).delete();
		}
	}

	private void refreshParameters() {
		UserService service = new UserService();
		service.getParameters(this, new ServiceCallback<Parameters>() {
			@Override
			public void onSuccess(Parameters result) {
				SessionState.getInstance().setParameters(result);
			}

			@Override
			public void onError(ServerException ex) {
				Log.e(TAG, "Failed to refresh parameters", ex);
			}
		});
	}


}
