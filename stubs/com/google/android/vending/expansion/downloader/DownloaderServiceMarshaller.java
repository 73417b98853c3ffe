// Stand-in for the APK-expansion downloader library's service proxy: sends the client's requests to the service.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {
    public static final int MSG_REQUEST_PAUSE_DOWNLOAD = 2;
    public static final int MSG_SET_DOWNLOAD_FLAGS = 3;
    public static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 4;
    public static final int MSG_REQUEST_CLIENT_UPDATE = 6;

    private DownloaderServiceMarshaller() {}

    public static IDownloaderService CreateProxy(final Messenger service) {
        return new IDownloaderService() {
            // Arguments travel in arg1 and replyTo here; the real proxy sends them in the
            // message's Bundle.
            private void send(int what, int arg1, Messenger replyTo) {
                Message message = Message.obtain(null, what, arg1, 0);
                message.replyTo = replyTo;
                try {
                    service.send(message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            public void requestPauseDownload() {
                send(MSG_REQUEST_PAUSE_DOWNLOAD, 0, null);
            }

            public void requestContinueDownload() {
                send(MSG_REQUEST_CONTINUE_DOWNLOAD, 0, null);
            }

            public void setDownloadFlags(int flags) {
                send(MSG_SET_DOWNLOAD_FLAGS, flags, null);
            }

            public void onClientUpdated(Messenger clientMessenger) {
                send(MSG_REQUEST_CLIENT_UPDATE, 0, clientMessenger);
            }
        };
    }
}
