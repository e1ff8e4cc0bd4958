/*
 * Acts as a screenless launcher for the floating player. If overlay permission is missing, it
 * opens the system settings page for this package and closes. Otherwise it copies the type,
 * position and video extras into a bundle and starts YouTubeWindow through ActivityStarter. It
 * then closes and sends the user to the home screen.
 */
package com.evlerex.android.kpoptube.window;

import overlay.window.core.ActivityStarter;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import com.evlerex.android.kpoptube.R;
import com.evlerex.android.kpoptube.model.VideoItem;

public class YouTubeWindowActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    checkOverlayPermission();
  }

  private void checkOverlayPermission() {
    // Before Android M, overlay permission needs no runtime check, so the window is launched
    // directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (!Settings.canDrawOverlays(getApplicationContext())) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
        startActivity(intent);
        finish();
      } else {
        launchWindow();
      }
    } else {
      launchWindow();
    }
  }

  private void launchWindow() {
    Intent rcvIntent = getIntent();
    // A missing type defaults to the favorites string resource id and a missing position to 0; the
    // video is null if its extra is absent.
    int type = rcvIntent.getIntExtra("atp", R.string.favorites);
    int position = rcvIntent.getIntExtra("aidx", 0);
    VideoItem video = rcvIntent.getParcelableExtra("avd");

    Bundle bundle = new Bundle();
    bundle.putInt("atp", type);
    bundle.putInt("aidx", position);
    bundle.putParcelable("avd", video);

    ActivityStarter.start(this, YouTubeWindow.class, 0, bundle);

    finish();
    // Opening the home screen leaves only the floating window in view.
    goToHome();
  }

  private void goToHome() {
    Intent intent = new Intent(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_HOME);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);
  }
}
