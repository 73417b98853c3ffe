/*
 * Restarts the expansion file download when its alarm fires. It builds an immutable pending intent
 * that opens NotificationActivity, for the download notification to use, and asks
 * DownloaderClientMarshaller to start ObbDownloaderService only if the download still needs it.
 */
package com.hg.play_expansion;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.hg.coreframework.NotificationActivity;

/**
 * The downloader's alarm: starts the download service again if the download is not finished.
 */
public final class ObbAlarmReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    Intent notificationIntent = new Intent(context, NotificationActivity.class);
    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    try {
      // A NameNotFoundException is only printed, and the receiver then returns without starting
      // anything.
      DownloaderClientMarshaller.startDownloadServiceIfRequired(context, pendingIntent, ObbDownloaderService.class);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
  }
}
