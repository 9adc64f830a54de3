/*
 * Broadcasts a media-scanner request for one saved image file from its own thread, which runs at
 * the lowest priority, so the file is added to the device's media index.
 */
package com.cyvono.RCCDroid;

import android.content.Intent;
import android.net.Uri;
import android.os.Process;

import java.io.File;

class MediaScanThread extends Thread {
  final  MainActivity activity;
  private File file;

  public MediaScanThread(MainActivity mainActivity, File file) {
    super();
    this.activity = mainActivity;
    this.file = file;
  }

  @Override
  public void run() {
    activity.logMsg(activity.logTag, "ScanMediaThread ");
    Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
    Uri imguri = Uri.fromFile(file);
    Intent imgIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imguri);
    activity.sendBroadcast(imgIntent);
  }
}
