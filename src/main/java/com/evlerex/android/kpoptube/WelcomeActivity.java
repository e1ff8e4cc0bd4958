/*
 * Runs the app's startup steps on top of HandlerActivity. Each overridden hook does one step and
 * posts a numbered message to messageHandler. onResume closes any open YouTube windows and posts
 * 1, and onCancel checks the installed version code and posts 2. setLoading loads configuration,
 * preferences and playlists, then posts 3 or shows a closing dialog. setProgressVisible records
 * versions, sets up the update check and posts 4 two seconds later; onRefresh opens MainActivity
 * and finishes.
 */
package com.evlerex.android.kpoptube;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;

import com.evlerex.android.base.AppVersion;
import com.evlerex.android.base.HandlerActivity;
import com.evlerex.android.configuration.AppConfiguration;
import com.evlerex.android.configuration.AppPrefs;
import com.evlerex.android.download.Sequence;
import com.evlerex.android.download.UpdateManager;
import com.evlerex.android.download.VersionPrefs;
import com.evlerex.android.kpoptube.window.YouTubeWindow;

public class WelcomeActivity extends HandlerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
    }

    @Override
    protected void onRetry() {
    }

    @Override
    protected void onCancel() {
        final Context context = this.context;

        // 119 is used only if the package lookup fails.
        int versionCode = 119;
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        final boolean versionOk = AppConfiguration.checkVersion(context, versionCode);

        final Message message = messageHandler.obtainMessage();
        message.what = 2;
        // arg1 carries the version check result as 1 or 0.
        message.arg1 = versionOk ? 1 : 0;
        message.arg2 = 0;
        message.obj = null;

        messageHandler.sendMessage(message);
    }

    @Override
    protected void setLoading(final boolean loading) {
        final Context context = this.context;
        // Short-circuit order: preferences are copied only if the configuration loaded, and
        // playlists are saved only if both of those succeeded. Any false leads to the init error
        // dialog.
        if (AppConfiguration.loadConfiguration(context, KPOPTubeConfiguration.INSTANCE, loading) &&
                AppPrefs.INSTANCE.copyPrefs(context, loading) && PlaylistType.saveAll(context, false)) {
            // At end of service, a dialog whose button finishes the activity is shown, and no
            // message is posted.
            if (AppConfiguration.Config.instance.endOfService) {
                // 서비스 종료
                AppConfiguration.showEndOfServiceDialog(context, R.string.app_name,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
            } else {

                // 저장된 플레이 리스트 복구
                PlaylistPrefs.restorePlaylist(context);

                final Message message = messageHandler.obtainMessage();
                message.what = 3;
                // Passes the loading flag on as 1 or 0.
                message.arg1 = loading ? 1 : 0;
                message.arg2 = 0;
                message.obj = null;

                messageHandler.sendMessage(message);
            }
        } else {
            AppConfiguration.showInitErrorDialog(context, R.string.app_name,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Clears the stored version before finishing.
                            AppConfiguration.clearVersion(context);
                            finish();
                        }
                    });
        }
    }

    @Override
    protected void setProgressVisible(boolean visible) {
        // The visible argument is not used; the same work runs either way.
        final Context context = this.context;
        fetchRemoteConfig();
        // Message 4 is posted 2000 ms later, whether or not the update callback has run.
        messageHandler.sendEmptyMessageDelayed(4, 2000);
    }

    @Override
    protected void onRefresh() {
        final Intent intent = new Intent(context, MainActivity.class);
        // Tells MainActivity that it was launched from this screen.
        intent.putExtra("isStartedByWelcomeActivity", true);
        startActivity(intent);
        finish();
    }

    private void fetchRemoteConfig() {
        final Context context = this.context;

        String[] versionInfo = AppVersion.getVersionInfo(context);
        // versionInfo[0] must be a decimal version code, since Integer.parseInt throws otherwise.
        VersionPrefs.saveCurrentAppVersion(context, Integer.parseInt(versionInfo[0]), versionInfo[1]);

        VersionPrefs.saveCurrentConfigVersion(context, AppConfiguration.Config.instance.versionCode, AppConfiguration.Config.instance.versionName);

        final UpdateManager updateManager = UpdateManager.getInstance();
        updateManager.configure(0, getString(R.string.app_name), null, null, AppConfiguration.Url.instance.notice);
        // When the check finishes, each pending update found (app, config, data) has its version
        // and name recorded; null means there is no update of that kind.
        updateManager.setCallback( new UpdateManager.UpdateCallback() {
            @Override
            public void onFinished() {
                Sequence update = updateManager.getPendingAppUpdate();
                if (update != null) {
                    VersionPrefs.saveUpdatedAppVersion(context, update.getUpdateVersion(), update.getUpdateVersionName());
                }
                update = updateManager.getPendingConfigUpdate();
                if (update != null) {
                    VersionPrefs.saveUpdatedConfigVersion(context, update.getUpdateVersion(), update.getUpdateVersionName());
                }
                update = updateManager.getPendingDataUpdate();
                if (update != null) {
                    VersionPrefs.saveUpdatedDataVersion(context, update.getUpdateVersion(), update.getUpdateVersionName());
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        YouTubeWindow.closeAllWindows(context);

        messageHandler.sendEmptyMessage(1);
    }
}
