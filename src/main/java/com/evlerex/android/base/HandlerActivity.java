package com.evlerex.android.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public abstract class HandlerActivity extends Activity {

	protected Context context;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		context = this;
	}

	@Override
	public void onBackPressed() {
		return;
	}

	/**
	 * Called when the operation should be retried.
	 */
	protected abstract void onRetry();

	/**
	 * Called when the operation is cancelled.
	 */
	protected abstract void onCancel();

	/**
	 * Called when this activity is required to refresh its content.
	 */
	protected abstract void onRefresh();

	/**
	 * Sets the loading state.
	 */
	protected abstract void setLoading( boolean isLoading );

	/**
	 * Sets the visibility of the progress.
	 */
	protected abstract void setProgressVisible( boolean visible );

	// Dispatches by message.what; arg1 carries the boolean flag for messages 2 and 3.
	protected Handler messageHandler = new Handler() {
		@Override
		public void handleMessage( Message msg ) {
			switch( msg.what ) {
			case 0:
				onRetry();
				break;
			case 1:
				onCancel();
				break;
			case 2:
				setLoading( msg.arg1 != 0 );
				break;
			case 3:
				setProgressVisible( msg.arg1 != 0 );
				break;
			case 4:
				onRefresh();
				break;
			}
		}
	};

}
