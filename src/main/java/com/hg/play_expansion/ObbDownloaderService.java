/*
 * Configures the expansion-file download service with a licensing public key from
 * ExpansionFileManager, a salt derived from the package name, and the alarm receiver class.
 */
package com.hg.play_expansion;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.hg.coreframework.ExpansionFileManager;

public final class ObbDownloaderService extends DownloaderService {

  @Override
  public String getPublicKey() {
    return ExpansionFileManager.getPublicKey();
  }

  @Override
  public byte[] getSALT() {
    // The salt is the package name encoded in the platform default charset, so it changes if the
    // package name changes.
    return this.getPackageName().getBytes();
  }

  @Override
  public String getAlarmReceiverClassName() {
    return ObbAlarmReceiver.class.getName();
  }
}
