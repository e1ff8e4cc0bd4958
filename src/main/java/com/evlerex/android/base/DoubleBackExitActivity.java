/*
 * Activity base that needs two back presses within three seconds to exit, and gives subclasses a
 * helper that shows pending update dialogs. A back press first pops the fragment back stack. Only
 * when nothing was popped does the exit logic run: it shows a reminder toast and arms a flag that
 * a delayed handler message later clears.
 */
package com.evlerex.android.base;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.evlerex.android.configuration.AppPrefs;
import com.evlerex.android.download.DownloadDialogs;
import com.evlerex.android.download.UpdateManager;

public class DoubleBackExitActivity extends AppCompatActivity {

	private Context context;

	private boolean exitPending = false;

	protected boolean updateShown = false;

	/**
	 * Message 0 is posted three seconds after the first back press and disarms the exit, so a
	 * later press starts the cycle over.
	 */
	private Handler exitHandler = new Handler() {
		@Override
		public void handleMessage( Message msg ) {
			if( msg.what == 0 ) {
				exitPending = false;
			}
			super.handleMessage( msg );
		};
	};

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		context = this;
	}

	@Override
	public void onBackPressed() {
		if( !getSupportFragmentManager().popBackStackImmediate() ) {
			if( exitPending ) {
				// A second press inside the window calls the application's onTerminate directly
				// instead of finishing this activity.
				getApplication().onTerminate();
			} else {
				Toast.makeText( this, AppResources.Strings.exit_remind, Toast.LENGTH_SHORT ).show();
				exitPending = true;
				exitHandler.sendEmptyMessageDelayed( 0, 3000 );
			}
		}
	}

	protected void showUpdateNotification( DownloadDialogs.ResultCallback appCallback, DownloadDialogs.InstallCallback configCallback, DownloadDialogs.UpdateCallback dataCallback, boolean zipMode ) {
		// The preference defaults to true, so dialogs show unless it was turned off. A null
		// callback skips both its dialog and its listener.
		if( AppPrefs.INSTANCE.getPrefs( context ).getBoolean( "show_update_notification_popup", true ) ) {
			UpdateManager updateManager = UpdateManager.getInstance();
			if( updateManager.checkForUpdate( context, zipMode ) ) {
				if( appCallback != null ) {
					updateManager.showPendingAppDialog( context );
					updateManager.setAppDownloadListener( appCallback );
				}
				if( configCallback != null ) {
					updateManager.showPendingConfigDialog( context );
					updateManager.setConfigDownloadListener( configCallback );
				}
				if( dataCallback != null ) {
					updateManager.showPendingDataDialog( context );
					updateManager.setDataDownloadListener( dataCallback );
				}
			}
		}
	}

}
