// Stand-in for the APK-expansion downloader library's DownloaderService. A download starts with the
// licence check; the licence server can't be reached here and always refuses, so every download
// ends in STATE_FAILED_UNLICENSED, which the service reports to its client.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

public abstract class DownloaderService extends Service {
    private int state = IDownloaderClient.STATE_IDLE;
    private int flags;
    private Messenger client;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
        switch (msg.what) {
            case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
                client = msg.replyTo;
                setState(state);
                break;
            case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
                setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
                break;
            case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
                checkLicence();
                break;
            case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
                // The flags are only stored; in the real service, the cellular flag allows
                // downloads over mobile data.
                flags = msg.arg1;
                break;
        }
        return true;
    }));

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent's pending intent and the key and salt go unused here; the real service uses
        // them for its notification and its licence check.
        checkLicence();
        return START_NOT_STICKY;
    }

    /** Asks the licence server for the files to download; it refuses. */
    private void checkLicence() {
        setState(IDownloaderClient.STATE_FETCHING_URL);
        setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
    }

    private void setState(int newState) {
        state = newState;
        if (client != null) {
            try {
                client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, newState, 0));
            } catch (RemoteException e) {
                client = null;
            }
        }
    }
}
