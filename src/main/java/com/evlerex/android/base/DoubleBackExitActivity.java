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
				getApplication().onTerminate();
			} else {
				Toast.makeText( this, AppResources.Strings.exit_remind, Toast.LENGTH_SHORT ).show();
				exitPending = true;
				exitHandler.sendEmptyMessageDelayed( 0, 3000 );
			}
		}
	}

	protected void showUpdateNotification( DownloadDialogs.ResultCallback callback1, DownloadDialogs.InstallCallback callback2, DownloadDialogs.UpdateCallback callback3, boolean appupdate ) {
		if( AppPrefs.INSTANCE.getPrefs( context ).getBoolean( "show_update_notification_popup", true ) ) {
			UpdateManager mUpdateManager = UpdateManager.getInstance();
			if( mUpdateManager.checkForUpdate( context, appupdate ) ) {
				if( callback1 != null ) {
					mUpdateManager.showPendingAppDialog( context );
					mUpdateManager.setAppDownloadListener( callback1 );
				}
				if( callback2 != null ) {
					mUpdateManager.showPendingConfigDialog( context );
					mUpdateManager.setConfigDownloadListener( callback2 );
				}
				if( callback3 != null ) {
					mUpdateManager.showPendingDataDialog( context );
					mUpdateManager.setDataDownloadListener( callback3 );
				}
			}
		}
	}

}
