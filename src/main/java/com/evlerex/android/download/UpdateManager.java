/*
 * Runs a notice and update check. checkForUpdate starts a NoticeFetcher for the configured URL.
 * setUpdates takes a list, drops the lower app versions and flags each item that matches the
 * device SDK, the installed app version and the stored answer and deferral state.
 * finishIfNoPending then tries the types in a fixed order and opens one non-cancelable dialog for
 * the first flagged item with content; each button handler unflags its item, records it in
 * NoticeStore and calls finishIfNoPending again, so the chain moves one dialog per press. The
 * static mandatory flags carry a required update past the chain so the showPending dialog methods
 * can show it again later.
 */
package com.evlerex.android.download;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.evlerex.android.base.AppResources;
import com.evlerex.android.configuration.AppPrefs;
import com.evlerex.android.kpoptube.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Holds the list from one fetch and shows it as a chain of dialogs, one item at a time. Types 2, 5
 * and 6 are app, data and config updates, and types 1 and 3 open a link.
 */
public class UpdateManager 
{
	/**
	 * Bound to the looper of the thread that creates the singleton; any message sent to it,
	 * whatever its contents, runs finishIfNoPending on that thread to show the next dialog or end
	 * the flow.
	 */
	private final Handler handler = new Handler() 
	{
        @Override
        public void handleMessage(Message msg) 
        {
        	finishIfNoPending();
        }
	};

	/**
	 * Created lazily by getInstance, so every caller shares one manager with its list and its
	 * context.
	 */
	private static UpdateManager instance = null;
	
	/**
	 * Set when checkForUpdate starts a fetch and cleared only when the flow ends, in
	 * finishIfNoPending or finishUpdateFlow; while it is set, further checks return false.
	 */
	private boolean checking = false;
	/**
	 * Fired when the flow ends and then cleared, so a callback that is set once runs at most once.
	 */
	private UpdateCallback callback;
	private boolean paused = false;
	/**
	 * createInstance sets this to false; finishUpdateFlow reads it to choose between continuing
	 * the dialog chain and ending at once.
	 */
	protected boolean autoDismiss = false;
	public UpdateViewListener appListener = null;
	public UpdateStateListener stateListener = null;
	public UpdateFilter filter = null;
	private UpdateRequestListener requestListener = null;
	private DownloadDialogs.ResultCallback appDownloadListener = null;
	private DownloadDialogs.InstallCallback configDownloadListener = null;
	private DownloadDialogs.UpdateCallback dataDownloadListener = null;
	/**
	 * Stored by checkForUpdate and by the showPending dialog methods. refreshUpdateStates flags
	 * nothing while it is null, and dialogs and NoticeStore calls use whichever context was stored
	 * last.
	 */
	protected Context context;
	/**
	 * Entries are flagged by refreshUpdateStates and unflagged as their dialogs are answered;
	 * removeUpdate deletes entries from this same list.
	 */
	protected List<Sequence> updates;
	private static long lastCheckTime;
	/**
	 * Written only by configure; checkForUpdate starts no fetch while configUrl is empty or
	 * productKey is null.
	 */
	static String configUrl;
	static String updateUrl;
	static int buildNumber;
	static String productName;
	static String productKey;
	/**
	 * Each is set by its update button when the pressed item has Required "Y", and cleared by the
	 * matching showPending dialog method just before it shows that item again.
	 */
	private static boolean appMandatory;
	private static boolean configMandatory;
	private static boolean dataMandatory;

	/**
	 * Returns the shared manager and creates it on the first call.
	 */
	public static UpdateManager getInstance()
	{
		if ( instance == null )
			return createInstance();
		else
			return instance;
	}
	
	private static UpdateManager createInstance()
	{
		instance = new UpdateManager();
		instance.setAutoDismiss( false );
		// Makes XMLReaderFactory build the XmlPull SAX2 driver when it is asked for a reader
		// without a class name.
		System.setProperty( "org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver" );
		return instance;
	}

	// check update once per day
	private boolean isAppUpdateDue()
	{
		// A saved time of 0 means no deferral, which is what the update button stores. If a
		// deferral was saved at noon, a check at 11:00 the next day gives 23 hours and returns
		// false, and one at 12:00:01 returns true. A negative interval, from a clock moved back,
		// also returns false.
		long saveTime = NoticeStore.getSavedUpdateTime( context );
		
		if ( saveTime != 0 ) 
		{
			Date currentDate = Calendar.getInstance().getTime();
			long interval = currentDate.getTime() - saveTime;
			if ( interval < 0 || interval <= 24 * 60 * 60 * 1000 )
				return false;
		}

		return true;
	}

	/**
	 * Compares the installed versionCode with the item's version. Installed 40 against an item of
	 * 41 gives true, and against 40 gives false; a null context or a failed package lookup gives
	 * false.
	 */
	private boolean isAppVersionNewer( Sequence appUpdate )
	{
		try {
			if ( context != null )
			{
				PackageInfo info = context.getPackageManager().getPackageInfo( context.getPackageName(), 0 );
				if ( info.versionCode < appUpdate.getUpdateVersion() )
					return true;
			}
		} catch( Exception e ) { }

		return false;
	}

	/**
	 * Removes only the first entry with this seq. The break ends the loop right after the removal,
	 * so the iterator is not advanced over the changed list.
	 */
	private void removeUpdate( int seq )
	{
		if ( updates != null )
		{
			for ( Sequence update : updates )
			{
				if ( update.getSeq() == seq )
				{
					updates.remove( update );
					break;
				}
			}
		}
	}

	// keeps only the app update (type 2) with the highest version
	private void removeDuplicateUpdates()
	{
		if ( updates != null && updates.size() > 0 )
		{
			Sequence lastUpdate = null;
			// Seqs are gathered first and removed after the scan, so the indexed loop never sees
			// the list shrink under it.
			ArrayList<Integer> toRemove = new ArrayList<Integer>();

			for ( int i = 0; i < updates.size(); i++ )
			{
				Sequence update = updates.get( i );
				if ( update.getType() == 2 )
				{
					int version = update.getUpdateVersion();
					if ( lastUpdate != null )
					{
						// Keeps the higher version, and on a tie the later entry is dropped. For
						// versions 5, 7, 6 in that order, the seqs of 5 and 6 are queued for removal
						// and 7 is kept.
						if ( lastUpdate.getUpdateVersion() < version )
							toRemove.add( lastUpdate.getSeq() );
						else
						{
							toRemove.add( update.getSeq() );
							// Skipping the assignment below keeps lastUpdate on the higher version
							// already seen.
							continue;
						}
					}

					lastUpdate = update;
				}
			}

			for ( int i = 0; i < toRemove.size(); i++ )
				removeUpdate( toRemove.get( i ) );
		}
	}

	/**
	 * Later saves the current time as the app deferral, so isAppUpdateDue stays false for 24 hours
	 * and refreshUpdateStates keeps skipping the answered item until then.
	 */
	private void addAppLaterButton( AlertDialog.Builder builder, final Sequence item ) 
	{
		builder.setPositiveButton( AppResources.Strings.later, new DialogInterface.OnClickListener() 
		{ 
			public void onClick( DialogInterface dialog, int which ) 
			{ 
				dialog.cancel();

				Date currentDate = Calendar.getInstance().getTime();
				long currentTime = currentDate.getTime();
				NoticeStore.saveUpdateTime( context, currentTime );

				suppressUpdate( item );
				finishIfNoPending(); 
				Tracker.track( "upd.later" );
			} 
		});
	}

	/**
	 * Unflagging hides the item from hasPendingUpdate in this flow. The stored flag makes
	 * refreshUpdateStates skip its seq in later flows, except for a type 2, 5 or 6 item whose
	 * deferral has run out.
	 */
	private void suppressUpdate( final Sequence item )
	{
		item.setFlagged( false );
		NoticeStore.setNoticeFlag( context, item.getSeq(), true );
	}

	private void addAppUpdateButton( AlertDialog.Builder builder, final Sequence item )
	{
		String downloadFlag = item.getDownload();
		// Download "Y" downloads the link URL in-app. Otherwise the link URL is opened in
		// a viewer.
		final boolean download = ( downloadFlag != null && downloadFlag.equals( "Y" ) );
		// The button label follows the same flag that later picks between the in-app download and
		// the viewer.
		int id = download ? AppResources.Strings.download_now : AppResources.Strings.update_now;

		builder.setNeutralButton( id, new DialogInterface.OnClickListener() 
		{ 
			public void onClick( DialogInterface dialog, int which ) 
			{ 
				dialog.cancel();
				// Saving 0 clears any deferral, so isAppUpdateDue counts as due on the next
				// refresh.
				NoticeStore.saveUpdateTime( context, 0 );
				suppressUpdate( item );

				if ( item.getRequired() != null ) 
				{
					if ( item.getRequired().equals( "Y" ) )
						appMandatory = true;
					else
						appMandatory = false;
				} 
				else 
					appMandatory = false;

				// The chain moves on, opening the next dialog or ending the flow, before the
				// download or viewer starts.
				finishIfNoPending();
				if ( download )
					DownloadDialogs.downloadWithResult( context, appDownloadListener, item.getLinkUrl() );
				else
				{
					Intent intent = new Intent( Intent.ACTION_VIEW );
					intent.setData(Uri.parse( item.getLinkUrl() ) );
					// The new-task flag lets startActivity work when the stored context is not an
					// Activity.
					intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
					context.startActivity( intent );
				}

				if ( appMandatory )
					Tracker.track( "upd.mandatory" );
				else
					Tracker.track( "upd.update" );
			} 
		});
	}

	/**
	 * Returns true when a dialog for this type was shown or a type-4 item is flagged.
	 */
	private boolean hasPendingUpdate( int type ) 
	{
		if ( updates == null )
			return false;

		// When the filter suppresses this type, it is given the current list and the type is
		// treated as empty.
		if ( filter != null && filter.isUpdateSuppressed( type ) )
		{
			filter.onUpdatesChanged( updates );
			return false;
		}

		for ( int i = 0; i < updates.size(); i++ ) 
		{
			final Sequence item = updates.get( i );
			if ( !item.isFlagged() || item.getType() != type )
				continue;

			// A type-4 item has no dialog of its own, so it never holds the flow.
			if ( type == 4 )
				continue;

			// An item with content shows its dialog and ends the scan with true. An item without
			// content is only saved to NoticeStore for the getPending methods and stays flagged,
			// so each later call saves it again, and the scan goes on.
			if ( !TextUtils.isEmpty( item.getContent() ) )
			{
				showUpdateDialog( item );
				return true;
			}
			else if ( type == 2 )
				NoticeStore.saveUpdate( context, item );
			else if ( type == 5 )
				NoticeStore.saveDataUpdate( context, item );
			else if ( type == 6 )
				NoticeStore.saveConfigUpdate( context, item );
		}

		return false;
	}

	/**
	 * Any exception while the dialog is built or shown is caught, and the method returns without
	 * showing anything.
	 */
	@SuppressWarnings( "deprecation" )
	private void showUpdateDialog( final Sequence item )
	{
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder( context );
			builder.setIcon( android.R.drawable.ic_dialog_info );
			builder.setTitle( item.getTitle() );
			builder.setMessage( item.getContent() );
			// With cancel disabled, the dialog closes only through its buttons, and each of them
			// calls finishIfNoPending, so Back cannot stop the chain.
			builder.setCancelable( false );
			String url = item.getLinkUrl();

			// Without a link, every type, an app update included, gets only an OK button.
			if ( TextUtils.isEmpty( url ) )
			{
				builder.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() 
				{ 
					public void onClick( DialogInterface dialog, int which ) 
					{ 
						dialog.cancel();
						suppressUpdate( item );
						finishIfNoPending();
						if ( item.getType() == 3 )
							Tracker.track( "evt.ok" );
						else
							Tracker.track( "nrm.ok" );
					} 
				});
			}
			else 
			{
				// A type other than 1, 2, 3, 5 or 6 that has a URL shows no dialog.
				int type = item.getType();
				if ( type == 1 ) 
				{
					final Intent intent = new Intent();
					intent.setAction( Intent.ACTION_VIEW );
					intent.setData( Uri.parse( url ) );

					// The positive button opens the link and the neutral one only dismisses; both
					// mark the item answered before the chain goes on.
					builder.setPositiveButton( AppResources.Strings.shortcut, new DialogInterface.OnClickListener() 
					{ 
						public void onClick( DialogInterface dialog, int which ) 
						{ 
							dialog.cancel();
							suppressUpdate( item );
							context.startActivity( intent );
							finishIfNoPending();
							Tracker.track( "nrm.go" );
						} 
					});

					builder.setNeutralButton( android.R.string.cancel, new DialogInterface.OnClickListener() 
					{ 
						public void onClick( DialogInterface dialog, int which ) 
						{ 
							dialog.cancel();
							suppressUpdate( item );
							finishIfNoPending(); 
							Tracker.track( "nrm.cancel" );
						} 
					});
				}
				else if ( type == 3 ) 
				{
					final Intent intent = new Intent();
					intent.setAction( Intent.ACTION_VIEW );
					intent.setData( Uri.parse( url ) );

					// Same two buttons as type 1, but with the event label and the event tracking
					// names.
					builder.setPositiveButton( AppResources.Strings.event_shortcut, new DialogInterface.OnClickListener() 
					{ 
						public void onClick( DialogInterface dialog, int which ) 
						{ 
							dialog.cancel();
							suppressUpdate( item );
							context.startActivity( intent );
							finishIfNoPending();
							Tracker.track( "evt.go" );
						} 
					});

					builder.setNeutralButton( android.R.string.cancel, new DialogInterface.OnClickListener() 
					{ 
						public void onClick( DialogInterface dialog, int which ) 
						{ 
							dialog.cancel();
							suppressUpdate( item );
							finishIfNoPending();
							Tracker.track( "evt.cancel" );
						} 
					});
				}
				else if ( type == 2 ) 
				{
					// Saved so that getPendingAppUpdate and showPendingAppDialog can find this
					// item after the chain.
					NoticeStore.saveUpdate( context, item );

					// Required "Y" marks the update mandatory, so only the update button is offered
					// and it cannot be deferred.
					if ( item.getRequired() != null )
					{
						if ( item.getRequired().equals( "Y" ) ) 
							addAppUpdateButton( builder, item );
						else 
						{
							addAppLaterButton( builder, item );
							addAppUpdateButton( builder, item );
						}
					} 
					else 
					{
						// Later takes the positive slot and the update button the neutral one, as
						// the add methods set them.
						addAppLaterButton( builder, item );
						addAppUpdateButton( builder, item );
					}
				}
				else if ( type == 5 )
				{
					NoticeStore.saveDataUpdate( context, item );

					if ( item.getRequired() != null )
					{
						if ( item.getRequired().trim().equals( "Y" ) ) 
							addDataUpdateButton( builder, item );
						else 
						{
							addDataLaterButton( builder, item );
							addDataUpdateButton( builder, item );
						}
					} 
					else 
					{
						addDataLaterButton( builder, item );
						addDataUpdateButton( builder, item );
					}
				}
				else if ( type == 6 )
				{
					NoticeStore.saveConfigUpdate( context, item );

					if ( item.getRequired() != null )
					{
						if ( item.getRequired().trim().equals( "Y" ) ) 
							addConfigUpdateButton( builder, item );
						else 
						{
							addConfigLaterButton( builder, item );
							addConfigUpdateButton( builder, item );
						}
					} 
					else 
					{
						addConfigLaterButton( builder, item );
						addConfigUpdateButton( builder, item );
					}
				}
				else
					return;
			}

			builder.show();
		} catch ( Exception e ) { }
	}

	/**
	 * Returns the stored app update only while it is still newer than the installed build, so it
	 * drops out once the app is upgraded; it returns null while no context is stored.
	 */
	public Sequence getPendingAppUpdate()
	{
		if ( context != null )
		{
			Sequence update = NoticeStore.getSavedUpdate( context );
			if ( update != null && isAppVersionNewer( update ) )
				return update;
		}

		return null;
	}

	/**
	 * Sets the shared settings that the check reads. It must run before checkForUpdate, which
	 * starts nothing while productKey is null.
	 */
	public void configure( int buildNum, String key, String name, String updateUrl, String configUrl ) 
	{
		UpdateManager.buildNumber = buildNum;
		UpdateManager.productKey = key;
		UpdateManager.productName = name;
		UpdateManager.updateUrl = updateUrl;
		UpdateManager.lastCheckTime = 0;
		UpdateManager.configUrl = configUrl;
	}

	/**
	 * Acts only after the update button was pressed on a required app update. If the stored update
	 * is still newer and required, it shows a dialog with the update button alone; the flag is
	 * cleared first, so each press leads to at most one such dialog, and a failed show is only
	 * printed.
	 */
	public void showPendingAppDialog( Context context )
	{
		if ( appMandatory )
		{
			this.context = context;
			Sequence update = getPendingAppUpdate();
			if ( update != null )
			{
				if ( update.getRequired() != null && update.getRequired().equals( "Y" ) ) 
				{
					AlertDialog.Builder builder = new AlertDialog.Builder( context );
					builder.setIcon( android.R.drawable.ic_dialog_info );
					builder.setTitle( update.getTitle() );
					builder.setMessage( update.getContent() );
					builder.setCancelable( false );
					appMandatory = false;
					addAppUpdateButton( builder, update );
					try {
						builder.show();
					} catch ( Exception e ) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	protected boolean matchesSdkList( Sequence item )
	{
		int level = android.os.Build.VERSION.SDK_INT;
		// The OS versions are a comma-separated list of SDK levels or "ALL". For example, "21,23"
		// matches only API 21 and 23. An empty list matches nothing.
		StringTokenizer st = new StringTokenizer( item.getOsVersions(), "," );
		while ( st.hasMoreTokens() )
		{
			String token = st.nextToken();
			if ( token.equalsIgnoreCase( "ALL" ) || level == AppUtils.parseIntSafe( token ) )
				return true;
		}

		return false;
	}

	/**
	 * Replacing the list recomputes all flags. With no stored context, only the duplicate app
	 * updates are removed and the flags are left as they were.
	 */
	public void setUpdates( List<Sequence> updates ) 
	{
		this.updates = updates;
		refreshUpdateStates();
	}

	private void refreshUpdateStates()
	{
		removeDuplicateUpdates();

		if ( updates != null && updates.size() > 0 && context != null )
		{
			for ( int i = 0; i < updates.size(); i++ ) 
			{
				Sequence item = updates.get( i );
				// Every item starts unflagged, so an item that fails any check below is not shown.
				item.setFlagged( false );

				int type = item.getType();
				if ( type == 4 )
				{
					// Every type-4 item goes through dismissNotice before its stored time is read.
					NoticeStore.dismissNotice( context, item.getSeq() );
					long time = NoticeStore.getNoticeTime( context, String.valueOf( item.getSeq() ) );

					// A type-4 item whose stored time lies in the future is skipped and stays
					// unflagged.
					if ( time != -1 && time > 0 )
					{
						long timeCur = System.currentTimeMillis();
						long dur = timeCur - time;
						if ( dur < 0 )
							continue;
					}
				}
				else 
				{
					// An item already answered is skipped. The exception is type 2, 5 or 6 once
					// its 24-hour deferral has run out; that item is evaluated again.
					if ( NoticeStore.getNoticeFlag( context, item.getSeq() ) &&
						  ( type != 2 || !isAppUpdateDue() ) &&
						  ( type != 5 || !isDataUpdateDue() ) &&
						  ( type != 6 || !isConfigUpdateDue() ) )
						continue;
				}

				// All types must match the device SDK list; types 5 and 6 also need the installed
				// app version to be in their app-version list.
				if ( matchesSdkList( item ) )
				{
					if ( type == 2 )
					{
						if ( isAppVersionNewer( item ) ) 
							item.setFlagged( true );
					}
					else if ( type == 5 )
					{
						if ( matchesVersionList( item ) ) 
						{
							if ( isDataVersionNewer( item ) )
								item.setFlagged( true );
						}
					}
					else if ( type == 6 )
					{
						if ( matchesVersionList( item ) ) 
						{
							if ( isConfigVersionNewer( item ) )
								item.setFlagged( true );
						}
					}
					else if ( type == 4 )
					{
						// A type-4 item is flagged when a notice time is stored, -1 meaning none;
						// if the lookup throws, the stored answered flag decides instead. A
						// flagged type-4 item still opens no dialog.
						try {
							long noticeTime = NoticeStore.getNoticeTime( context, String.valueOf( item.getSeq() ) );
							if ( noticeTime == -1 )
								item.setFlagged( false );
							else
								item.setFlagged( true );
						} catch ( Exception e ) {
							if ( NoticeStore.getNoticeFlag( context, item.getSeq() ) )
								item.setFlagged( false );
							else
								item.setFlagged( true );
						}
					}
					else
						item.setFlagged( true );
				}
			}
		}
	}

	/**
	 * With autoDismiss false this continues the dialog chain. With it true the flow ends at once,
	 * firing the callback, dropping the list and clearing checking even if flagged items remain.
	 */
	void finishUpdateFlow() 
	{ 
		if ( !this.autoDismiss )
			finishIfNoPending();
		else
		{
			if ( callback != null )
			{
				callback.onFinished();
				callback = null;
			}

			this.updates = null;
			this.checking = false;
		}
	}

	/**
	 * Returns true only when this call starts a fetch: configure must have set a key and a
	 * non-empty config URL, and no flow may be running. The context is stored first, so later
	 * dialogs use it even when no fetch starts.
	 */
	public boolean checkForUpdate( Context context, boolean zipMode ) 
	{ 
		boolean result = false;
		this.context = context;

		if ( productKey != null ) 
		{	
			if ( !this.checking && !TextUtils.isEmpty( UpdateManager.configUrl ) )
			{
				result = true;
				this.checking = true; 
				NoticeFetcher fetcher = new NoticeFetcher( zipMode );
				fetcher.fetch( UpdateManager.configUrl, context, this );
			}
		}

		return result;
	}

	public void setCallback( UpdateCallback callback )
	{
		this.callback = callback;
	}

	public void setAutoDismiss( boolean autoDismiss ) 
	{
		this.autoDismiss = autoDismiss; 
	}

	// shows the next pending dialog; when none is left the flow is finished
	protected void finishIfNoPending()
	{
		// Types are tried in the order 2, 1, 3, 4, 5, 6, and the && stops at the first type with
		// something pending. So at most one dialog is open at a time, and app updates come first.
		// Each button handler calls back here to show the next dialog.
		if ( !hasPendingUpdate( 2 ) && !hasPendingUpdate( 1 ) && !hasPendingUpdate( 3 ) &&
			 !hasPendingUpdate( 4 ) && !hasPendingUpdate( 5 ) && !hasPendingUpdate( 6 ) )
		{
			// Clearing the callback after it fires keeps a second end-of-flow pass from firing it
			// again.
			if ( callback != null )
			{
				callback.onFinished();
				callback = null;
			}

			this.checking = false;
		}
	}

	public void setAppDownloadListener( DownloadDialogs.ResultCallback callback ) 
	{
		appDownloadListener = callback;
	}

	public void setConfigDownloadListener( DownloadDialogs.InstallCallback callback ) 
	{
		configDownloadListener = callback;
	}

	// check update once per day
	private boolean isConfigUpdateDue()
	{
		// Same 24-hour rule as isAppUpdateDue, applied to the saved config deferral time.
		long saveTime = NoticeStore.getSavedConfigUpdateTime( context );
		
		if ( saveTime != 0 ) 
		{
			Date currentDate = Calendar.getInstance().getTime();
			long interval = currentDate.getTime() - saveTime;
			if ( interval < 0 || interval <= 24 * 60 * 60 * 1000 )
				return false;
		}

		return true;
	}

	/**
	 * Same as getPendingAppUpdate, but it compares with the stored current config version instead
	 * of the installed build.
	 */
	public Sequence getPendingConfigUpdate()
	{
		if ( context != null )
		{
			Sequence update = NoticeStore.getSavedConfigUpdate( context );
			if ( update != null && isConfigVersionNewer( update ) )
				return update;
		}
			
		return null;
	}

	private boolean isConfigVersionNewer( Sequence update )
	{
		try {
			if ( context != null )
			{
				SharedPreferences prefs = AppPrefs.INSTANCE.getPrefs( context );
				// A missing value reads as 0, so any positive version counts as newer. Any failure
				// returns false.
				int currentVersion = prefs.getInt( "current_config_version_code", 0 );
				if ( currentVersion < update.getUpdateVersion() )
					return true;
			}
		} catch( Exception e ) { }

		return false;
	}

	/**
	 * Mirrors showPendingAppDialog for config updates and is driven by configMandatory.
	 */
	public void showPendingConfigDialog( Context context )
	{
		if ( configMandatory )
		{
			this.context = context;
			Sequence update = getPendingConfigUpdate();
			if ( update != null )
			{
				if ( update.getRequired() != null && update.getRequired().equals( "Y" ) ) 
				{
					AlertDialog.Builder builder = new AlertDialog.Builder( context );
					builder.setIcon( android.R.drawable.ic_dialog_info );
					builder.setTitle( update.getTitle() );
					builder.setMessage( update.getContent() );
					builder.setCancelable( false );
					configMandatory = false;
					addConfigUpdateButton( builder, update );
					try {
						builder.show();
					} catch ( Exception e ) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private void addConfigLaterButton( AlertDialog.Builder builder, final Sequence item ) 
	{
		builder.setPositiveButton( AppResources.Strings.later, new DialogInterface.OnClickListener() 
		{ 
			public void onClick( DialogInterface dialog, int which ) 
			{ 
				dialog.cancel();

				Date currentDate = Calendar.getInstance().getTime();
				long currentTime = currentDate.getTime();
				NoticeStore.saveConfigUpdateTime( context, currentTime );

				suppressUpdate( item );
				finishIfNoPending(); 
				Tracker.track( "upd.later" );
			} 
		});
	}

	/**
	 * Same steps as the app update button, but it clears the config deferral and always downloads
	 * through downloadAndInstall with the config listener.
	 */
	private void addConfigUpdateButton( AlertDialog.Builder builder, final Sequence item )
	{
		builder.setNeutralButton( AppResources.Strings.update_now, new DialogInterface.OnClickListener() 
		{ 
			public void onClick( DialogInterface dialog, int which ) 
			{ 
				dialog.cancel();
				NoticeStore.saveConfigUpdateTime( context, 0 );
				suppressUpdate( item );

				if ( item.getRequired() != null ) 
				{
					if ( item.getRequired().equals( "Y" ) )
						configMandatory = true;
					else
						configMandatory = false;
				} 
				else 
					configMandatory = false;

				finishIfNoPending();

				DownloadDialogs.downloadAndInstall( UpdateManager.this.context, configDownloadListener, item.getLinkUrl() );
				if ( configMandatory )
					Tracker.track( "upd.mandatory" );
				else
					Tracker.track( "upd.update" );
			} 
		});
	}

	// check update once per day
	private boolean isDataUpdateDue()
	{
		// Same 24-hour rule, applied to the saved data deferral time.
		long saveTime = NoticeStore.getSavedDataUpdateTime( context );
		
		if ( saveTime != 0 ) 
		{
			Date currentDate = Calendar.getInstance().getTime();
			long interval = currentDate.getTime() - saveTime;
			if ( interval < 0 || interval <= 24 * 60 * 60 * 1000 )
				return false;
		}

		return true;
	}

	/**
	 * Compares against the stored current data version, where a missing value reads as 0; stored 3
	 * against an item of 4 gives true, and any failure gives false.
	 */
	private boolean isDataVersionNewer( Sequence update )
	{
		try {
			if ( this.context != null )
			{
				SharedPreferences prefs = AppPrefs.INSTANCE.getPrefs( this.context );
				int currentVersion = prefs.getInt( "current_data_version_code", 0 );
				if ( currentVersion < update.getUpdateVersion() )
					return true;
			}
		} catch( Exception e ) { }

		return false;
	}

	public Sequence getPendingDataUpdate()
	{
		if ( context != null )
		{
			Sequence update = NoticeStore.getSavedDataUpdate( context );
			if ( update != null && isDataVersionNewer( update ) )
				return update;
		}
			
		return null;
	}

	/**
	 * Mirrors showPendingAppDialog for data updates and is driven by dataMandatory.
	 */
	public void showPendingDataDialog( Context context )
	{
		if ( dataMandatory )
		{
			this.context = context;
			Sequence update = getPendingDataUpdate();
			if ( update != null )
			{
				if ( update.getRequired() != null && update.getRequired().equals( "Y" ) ) 
				{
					AlertDialog.Builder builder = new AlertDialog.Builder( context );
					builder.setIcon( android.R.drawable.ic_dialog_info );
					builder.setTitle( update.getTitle() );
					builder.setMessage( update.getContent() );
					builder.setCancelable( false );
					dataMandatory = false;
					addDataUpdateButton( builder, update );
					try {
						builder.show();
					} catch ( Exception e ) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public void setDataDownloadListener( DownloadDialogs.UpdateCallback callback ) 
	{
		dataDownloadListener = callback;
	}

	private void addDataLaterButton( AlertDialog.Builder builder, final Sequence item ) 
	{
		builder.setPositiveButton( AppResources.Strings.later, new DialogInterface.OnClickListener() 
		{ 
			public void onClick( DialogInterface dialog, int which ) 
			{ 
				dialog.cancel();

				Date currentDate = Calendar.getInstance().getTime();
				long currentTime = currentDate.getTime();
				NoticeStore.saveDataUpdateTime( context, currentTime );

				suppressUpdate( item );
				finishIfNoPending(); 
				Tracker.track( "upd.later" );
			} 
		});
	}

	/**
	 * Same steps as the config button, but it uses the data deferral time, dataMandatory and
	 * downloadAndUpdate with the data listener.
	 */
	private void addDataUpdateButton( AlertDialog.Builder builder, final Sequence item )
	{
		builder.setNeutralButton( AppResources.Strings.update_now, new DialogInterface.OnClickListener() 
		{ 
			public void onClick( DialogInterface dialog, int which ) 
			{ 
				dialog.cancel();
				NoticeStore.saveDataUpdateTime( context, 0 );
				suppressUpdate( item );

				if ( item.getRequired() != null ) 
				{
					if ( item.getRequired().equals( "Y" ) )
						dataMandatory = true;
					else
						dataMandatory = false;
				} 
				else 
					dataMandatory = false;

				finishIfNoPending();

				DownloadDialogs.downloadAndUpdate( UpdateManager.this.context, dataDownloadListener, item.getLinkUrl() );
				if ( dataMandatory )
					Tracker.track( "upd.mandatory" );
				else
					Tracker.track( "upd.update" );
			} 
		});
	}

	private boolean matchesVersionList( Sequence item )
	{
		// If the package lookup fails, level stays 100, so only a "100" or "ALL" token can match.
		int level = 100;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo( context.getPackageName(), 0 );
			level = info.versionCode;
		} catch ( PackageManager.NameNotFoundException e ) {
			e.printStackTrace();
		}

		// The app versions are a comma-separated list of versionCodes or "ALL".
		StringTokenizer st = new StringTokenizer( item.getAppVersions(), "," );
		while( st.hasMoreTokens() )
		{
			String token = st.nextToken();
			if ( token.equalsIgnoreCase( "ALL" ) || level == AppUtils.parseIntSafe( token ) )
				return true;
		}

		return false;
	}

	/**
	 * onFinished runs when a flow ends, from finishIfNoPending or finishUpdateFlow.
	 */
	public interface UpdateCallback 
	{
		public void onFinished();
	}

	/**
	 * hasPendingUpdate asks isUpdateSuppressed for each type it tries on every pass; a suppressed
	 * type is not shown, and onUpdatesChanged receives the current list instead.
	 */
	public interface UpdateFilter
	{
		void onUpdatesChanged( List<Sequence> updates );
		boolean isUpdateSuppressed( int type );
	}

	public interface UpdateViewListener { }
	public interface UpdateStateListener { }
	public interface UpdateRequestListener { }
}
