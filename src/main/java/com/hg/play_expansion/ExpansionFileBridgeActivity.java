package com.hg.play_expansion;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.hg.coreframework.ExpansionFileManager;
import com.hg.coreframework.IPermissionCallback;
import com.hg.coreframework.NotificationActivity;
import com.hg.coreframework.PermissionManager;

import java.util.Locale;

/**
 * <p>
 * <b>important:</b> sole responsibility of this class is to check if the expansion files are
 * available and if not to download them. It shall not be used for any other purpose.
 */
public final class ExpansionFileBridgeActivity extends Activity implements IDownloaderClient {

  /**
   * Set only when the service reports that a download is needed; retry drops it and connects the
   * new one, and onResume and onStop touch it only when it is set.
   */
  private IStub downloaderClientStub;
  /**
   * Assigned in onServiceConnected; the pause and resume handlers call it directly, so they rely
   * on the service having connected first.
   */
  private IDownloaderService downloaderRemoteService;

  private TextView statusText;

  private ProgressBar progressBar;

  private Button pauseButton;

  private Button resumeButton;

  private Button retryButton;

  private Button settingsButton;

  /**
   * Dialog asking the user for permission to download over a cellular network.
   */
  private Dialog cellularPermissionDialog;

  /**
   * true if the user has to allow downloading over cellular before the download is resumed
   */
  private boolean requiresCellularPermission = false;

  /**
   * Called when the activity is first created.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d("ExpansionFileManager", "ExpansionFileBridgeActivity::onCreate");

    // setup the layout
    setContentView(R.layout.activity_expansion_file_brige);

    this.statusText = findViewById(R.id.expansion_file_status_text);
    this.progressBar = findViewById(R.id.expansion_file_progress_bar);
    this.pauseButton = findViewById(R.id.expansion_file_pause_button);
    this.pauseButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        ExpansionFileBridgeActivity.this.downloaderRemoteService.requestPauseDownload();
      }
    });

    // create a reference to this activity so it can be used in dialogs the click listener
    final Activity activity = this;
    this.resumeButton = findViewById(R.id.expansion_file_resume_button);
    this.resumeButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // ask for cellular permission first if it is required
        if (requiresCellularPermission) {
          AlertDialog.Builder builder = new AlertDialog.Builder(activity);
          builder.setPositiveButton(R.string.dialog_cellular_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              // The flag is cleared first, so the next resume tap goes straight to
              // requestContinueDownload.
              ExpansionFileBridgeActivity.this.requiresCellularPermission = false;
              // Cellular downloading is allowed before the continue request, so the service
              // resumes with that permission in place.
              ExpansionFileBridgeActivity.this.downloaderRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
              ExpansionFileBridgeActivity.this.downloaderRemoteService.requestContinueDownload();
              dialog.dismiss();
              // Dropping the reference keeps the connecting and downloading states from dismissing
              // a dialog that is already gone.
              ExpansionFileBridgeActivity.this.cellularPermissionDialog = null;
            }
          });
          builder.setNegativeButton(R.string.dialog_cellular_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              // Declining leaves requiresCellularPermission set, so the next resume tap asks
              // again.
              dialog.dismiss();
              ExpansionFileBridgeActivity.this.cellularPermissionDialog = null;
            }
          });
          builder.setTitle(R.string.dialog_cellular_title);
          builder.setMessage(R.string.dialog_cellular_text);
          // Kept in a field so the state handler can close it if the download proceeds on its own.
          ExpansionFileBridgeActivity.this.cellularPermissionDialog = builder.create();
          ExpansionFileBridgeActivity.this.cellularPermissionDialog.show();
        } else {
          ExpansionFileBridgeActivity.this.downloaderRemoteService.requestContinueDownload();
        }
      }
    });

    this.retryButton = findViewById(R.id.expansion_file_retry_button);
    this.retryButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Retry discards existing files and the stub before running the full check again, so a new
        // stub is created only if a download is still needed. The activity is already resumed, so
        // the new stub is connected here.
        ExpansionFileManager.deleteExistingFiles();
        if (ExpansionFileBridgeActivity.this.downloaderClientStub != null) {
          ExpansionFileBridgeActivity.this.downloaderClientStub.disconnect(activity);
          ExpansionFileBridgeActivity.this.downloaderClientStub = null;
        }
        ExpansionFileBridgeActivity.this.checkForExpansionFiles();
        if (ExpansionFileBridgeActivity.this.downloaderClientStub != null) {
          ExpansionFileBridgeActivity.this.downloaderClientStub.connect(activity);
        }
      }
    });

    // opens the native android settings for this app
    this.settingsButton = findViewById(R.id.expansion_file_settings_button);
    this.settingsButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Opens the settings page for this package, where storage permissions denied earlier can
        // be granted.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
      }
    });

    // check if we have all the expansion files, and start the download if required
    checkForExpansionFiles();
  }

  @Override
  public void onDestroy() {
    Log.d("ExpansionFileManager", "ExpansionFileBridgeActivity::onDestroy");
    super.onDestroy();
  }

  @Override
  public void onResume() {
    Log.d("ExpansionFileManager", "ExpansionFileBridgeActivity::onResume");
    // Resume the download service if it was in the background previously by calling its
    // connect(Context) method in onResume().
    if (this.downloaderClientStub != null) {
      // Connecting here and disconnecting in onStop keeps the client attached only while the
      // activity is between those two callbacks.
      this.downloaderClientStub.connect(this);
    }
    super.onResume();
  }

  @Override
  public void onStop() {
    Log.d("ExpansionFileManager", "ExpansionFileBridgeActivity::onStop");
    if (this.downloaderClientStub != null) {
      this.downloaderClientStub.disconnect(this);
    }
    super.onStop();
  }

  /**
   * The user is forced to wait - download cannot be stopped.
   */
  @Override
  public void onBackPressed() {
    // Not calling super swallows the back press, so this activity leaves only through
    // onDownloadCompleted.
    Log.d("ExpansionFileManager", "ExpansionFileBridgeActivity::onBackPressed");
  }

  /**
   * check if we have all the expansion files, and start the download if they are missing.
   */
  private void checkForExpansionFiles() {
    // if we have all files we can continue
    if (ExpansionFileManager.areAllFilesValid()) {
      // Files are already valid, so permissions and the download service are skipped entirely.
      onDownloadCompleted();
      return; // finished
    }

    // runtime permissions {
    final boolean isPermitted = PermissionManager.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
        && PermissionManager.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (isPermitted) {
      onWritePermissionGranted();
    } else {
      PermissionManager.requestPermissionsWithExplanation(this, -1,
          new IPermissionCallback() {
            @Override
            public void handle(int requestCode, String[] permissions, boolean[] grantResults) {
              // An empty result counts as a denial; only the first result is checked, which is the
              // read permission in the array below.
              if (grantResults.length == 0
                  || !grantResults[0]) {
                // State 20 is fed in directly to show the permission-failed text with the retry
                // and settings buttons.
                ExpansionFileBridgeActivity.this.onDownloadStateChanged(20);
              } else {
                onWritePermissionGranted();
              }
            }
          },
          new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
          R.string.T_ANDROIDM_PERMISSION_OBB_TEXT);
    }
    // runtime permissions }
  }

  /**
   * if user accepted to write to the file system we can download files.
   */
  private void onWritePermissionGranted() {
    // tell the java api which activity shall be started when the user taps the download notification
    Intent intent = new Intent(this, NotificationActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Newer Android releases require a mutability flag on pending intents; FLAG_UPDATE_CURRENT
    // replaces the extras of an earlier intent with request code 0.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    // Start the download service (if required)
    try {
      // A NameNotFoundException from this call leads to the failed state with only the retry
      // button shown.
      int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, ObbDownloaderService.class);

      // If download has started, initialize UI to show a download progress indicator
      if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
        // Instantiate a member instance of IStub
        this.downloaderClientStub = DownloaderClientMarshaller.CreateStub(this, ObbDownloaderService.class);

        // inform user that validation failed and we must download files again.
        this.statusText.setText(this.getResources().getString(R.string.text_validation_failed));
        this.progressBar.setVisibility(View.GONE);
        this.pauseButton.setVisibility(View.GONE);
        this.resumeButton.setVisibility(View.GONE);
        this.retryButton.setVisibility(View.VISIBLE);
      } else {
        onDownloadCompleted();
      }
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
      this.statusText.setText(this.getResources().getString(R.string.state_failed));
      this.progressBar.setVisibility(View.GONE);
      this.pauseButton.setVisibility(View.GONE);
      this.resumeButton.setVisibility(View.GONE);
      this.retryButton.setVisibility(View.VISIBLE);
    }
  }

  /**
   * called once we have all the expansion files and can continue.
   */
  private void onDownloadCompleted() {
    Log.d("ExpansionFileManager", "ExpansionFileBridgeActivity::onDownloadCompleted");

    // check the read permission for all the files
    ExpansionFileManager.checkReadPermissions();

    // exit this activity
    finish();

  }

  @Override
  public void onServiceConnected(Messenger m) {
    Log.d("ExpansionFileManager", "ExpansionFileBridgeActivity::onServiceConnected");
    this.downloaderRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
    this.downloaderRemoteService.onClientUpdated(this.downloaderClientStub.getMessenger());
  }

  @Override
  public void onDownloadStateChanged(int newState) {
    Log.d("ExpansionFileManager", "ExpansionFileBridgeActivity::onDownloadStateChanged\nNew State: " + newState + "\n");

    // Every control starts hidden; each case switches on only what its state needs, and the block
    // after the switch applies all five.
    boolean showProgress = false;
    boolean showRetryButton = false;
    boolean showPauseButton = false;
    boolean showResumeButton = false;
    boolean showSettingsButton = false;

    Resources res = this.getResources();
    switch (newState) {
      case STATE_IDLE:
        this.statusText.setText(res.getString(R.string.state_idle));
        showProgress = true;
        break;
      case STATE_FETCHING_URL:
        this.statusText.setText(res.getString(R.string.state_fetching_url));
        showProgress = true;
        break;
      case STATE_CONNECTING:
        this.statusText.setText(res.getString(R.string.state_connecting));
        showProgress = true;

        // dismiss permission dialog if it is still on-screen
        if (this.cellularPermissionDialog != null) {
          // Reaching this state means the service continued without the dialog, so it is closed.
          this.cellularPermissionDialog.dismiss();
          this.cellularPermissionDialog = null;
        }
        break;
      case STATE_DOWNLOADING:
        this.statusText.setText(res.getString(R.string.state_downloading));
        showProgress = true;
        showPauseButton = true;

        // dismiss permission dialog if it is still on-screen
        if (this.cellularPermissionDialog != null) {
          this.cellularPermissionDialog.dismiss();
          this.cellularPermissionDialog = null;
        }
        break;

      case STATE_COMPLETED:
        // A completed state is accepted only if the files validate; otherwise the user is offered
        // retry.
        if (ExpansionFileManager.areAllFilesValid()) {
          this.statusText.setText(res.getString(R.string.state_completed));
          // insert a short delay because its not so nice to just quickly exit.
          Runnable onDownloadCompleteTask = new Runnable() {
            @Override
            public void run() {
              ExpansionFileBridgeActivity.this.onDownloadCompleted();
            }
          };
          // The one-second delay (1000 ms) leaves the completed text visible before finish() runs.
          new Handler().postDelayed(onDownloadCompleteTask, 1000);
        } else {
          this.statusText.setText(res.getString(R.string.text_validation_failed));
          showRetryButton = true;
        }
        break;

      case STATE_PAUSED_NETWORK_UNAVAILABLE:
        this.statusText.setText(res.getString(R.string.state_paused_network_unavailable));
        showResumeButton = true;
        break;
      case STATE_PAUSED_BY_REQUEST:
        this.statusText.setText(res.getString(R.string.state_paused_by_request));
        showResumeButton = true;
        break;
      case STATE_PAUSED_ROAMING:
        this.statusText.setText(res.getString(R.string.state_paused_roaming));
        // Setting the flag makes the next resume tap show the cellular dialog first; only
        // accepting that dialog clears it.
        this.requiresCellularPermission = true;
        showResumeButton = true;
        break;
      case STATE_PAUSED_SDCARD_UNAVAILABLE:
        this.statusText.setText(res.getString(R.string.state_paused_sdcard_unavailable));
        showResumeButton = true;
        break;
      case STATE_PAUSED_WIFI_DISABLED:
        this.statusText.setText(res.getString(R.string.state_paused_wifi_disabled));
        showResumeButton = true;
        break;
      case STATE_PAUSED_NEED_WIFI:
        this.statusText.setText(res.getString(R.string.state_paused_wifi_unavailable));
        showResumeButton = true;
        break;
      case STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
      case STATE_PAUSED_NEED_CELLULAR_PERMISSION:
        this.statusText.setText(res.getString(R.string.state_require_cellular_permission));
        // Same rule as the roaming state: resume asks for cellular permission first.
        this.requiresCellularPermission = true;
        showResumeButton = true;
        break;
      case STATE_PAUSED_NETWORK_SETUP_FAILURE:
        this.statusText.setText(res.getString(R.string.state_paused_network_setup_failure));
        showResumeButton = true;
        break;
      case 20:
        this.statusText.setText(res.getString(R.string.T_ANDROIDM_PERMISSION_DOWNLOAD_FAILED));
        // allow the user to manually change permissions or retry
        showRetryButton = true;
        showSettingsButton = true;
        break;
      case STATE_FAILED:
        this.statusText.setText(res.getString(R.string.state_failed));
        showRetryButton = true;
        break;
      case STATE_FAILED_CANCELED:
        this.statusText.setText(res.getString(R.string.state_failed_cancelled));
        showRetryButton = true;
        break;
      case STATE_FAILED_FETCHING_URL:
        this.statusText.setText(res.getString(R.string.state_failed_fetching_url));
        showRetryButton = true;
        break;
      case STATE_FAILED_UNLICENSED:
        this.statusText.setText(res.getString(R.string.state_failed_unlicensed));
        showResumeButton = true;
        break;
      case STATE_FAILED_SDCARD_FULL:
        this.statusText.setText(res.getString(R.string.state_failed_sdcard_full));
        showRetryButton = true;
        break;
      default:
        this.statusText.setText(res.getString(R.string.state_unknown));
        // Unrecognised states keep the progress bar visible rather than offering an action.
        showProgress = true;
        break;
    }

    this.progressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
    this.pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
    this.resumeButton.setVisibility(showResumeButton ? View.VISIBLE : View.GONE);
    this.retryButton.setVisibility(showRetryButton ? View.VISIBLE : View.GONE);
    this.settingsButton.setVisibility(showSettingsButton ? View.VISIBLE : View.GONE);
  }

  @Override
  public void onDownloadProgress(DownloadProgressInfo progress) {
    // Bytes become megabytes with one decimal: 157286400 bytes gives 150.0. Locale.US keeps the
    // decimal separator a dot.
    String progressInMB = String.format(Locale.US, "%.1f", progress.mOverallProgress / 1024f / 1024f);
    String sizeInMB = String.format(Locale.US, "%.1f", progress.mOverallTotal / 1024f / 1024f);

    StringBuilder progressString = new StringBuilder(this.getResources().getString(R.string.state_downloading));
    progressString.append(" (");
    progressString.append(progressInMB);
    progressString.append(" MB");
    progressString.append(" / ");
    progressString.append(sizeInMB);
    progressString.append(" MB");
    progressString.append(")");

    Log.d("ExpansionFileManager", "ExpansionFileBridgeActivity::onDownloadProgres");
    Log.d("ExpansionFileManager", progressString.toString());

    // Only the text changes; the progress bar's value is not set here.
    this.statusText.setText(progressString.toString());
  }
}
