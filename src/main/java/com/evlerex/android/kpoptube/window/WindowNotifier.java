/*
 * Builds the notification for a YouTubeWindow, titled with the current playback's title.
 * buildNotification only returns it; showNotification posts it under the window's notification id,
 * which replaces any earlier notification that has the same id. Both go through createBuilder,
 * which on Android O and later first makes sure the channel exists, because the builder refers to
 * that channel id.
 */
package com.evlerex.android.kpoptube.window;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.evlerex.android.kpoptube.R;
import com.evlerex.android.youtubeplayer.player.PlaybackSource;

class WindowNotifier {

  private final YouTubeWindow window;
  private final NotificationManagerCompat notificationManager;

  public WindowNotifier(YouTubeWindow window, NotificationManagerCompat notificationManager) {
    this.window = window;
    this.notificationManager = notificationManager;
  }

  public Notification buildNotification(@NonNull PlaybackSource playback) {
    return createBuilder(playback).build();
  }

  public void showNotification(@NonNull PlaybackSource playback) {
    Notification notification = createBuilder(playback).build();
    notificationManager.notify(window.getNotificationId(), notification);
  }

  private NotificationCompat.Builder createBuilder(@NonNull PlaybackSource playback) {
    if (supportsChannels()) {
      createChannel();
    }

    // The window serves as the Context, and the channel id must match the one createChannel
    // registers.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(window,
        "com.evlerex.android.kpoptube.window.YouTubeWindow");

    builder.setSmallIcon(R.drawable.ic_music_grey600_24dp)
        .setContentTitle(playback.getTitle())
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .setOnlyAlertOnce(true);

    return builder;
  }

  @RequiresApi(Build.VERSION_CODES.O)
  private void createChannel() {
    NotificationManager systemManager = (NotificationManager) window.getSystemService(Context.NOTIFICATION_SERVICE);

    // The lookup means the channel is created only once; the settings of an existing channel are
    // left untouched here.
    NotificationChannel mChannel = systemManager.getNotificationChannel("com.evlerex.android.kpoptube.window.YouTubeWindow");
    if (mChannel == null) {
      mChannel = new NotificationChannel("com.evlerex.android.kpoptube.window.YouTubeWindow", "YouTubeWindow",
          NotificationManager.IMPORTANCE_LOW);

      mChannel.setDescription("KPOPTube and YouTubeWindow");
      mChannel.enableLights(true);
      mChannel.setLightColor(Color.RED);
      mChannel.enableVibration(true);
      mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
      systemManager.createNotificationChannel(mChannel);
    }
  }

  private boolean supportsChannels() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
  }
}
