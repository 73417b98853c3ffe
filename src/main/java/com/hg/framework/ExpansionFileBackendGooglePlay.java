/*
 * Drives the Google Play APK expansion (OBB) flow for one module: it checks whether the main
 * expansion file is already present, asks for storage permissions, and otherwise starts the
 * downloader service while showing a full-screen progress view. The calls must run in order:
 * constructor, then init() to build the expected file description, register the lifecycle listener
 * and set the service key, then checkForExpansionFiles(). The downloader library reports back
 * through onServiceConnected, onDownloadStateChanged and onDownloadProgress, which update the
 * shared view fields and eventually call onDownloadCompleted. That method removes the view and
 * hands the full file path to ExpansionFileManager.
 */
package com.hg.framework;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Messenger;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

public class ExpansionFileBackendGooglePlay implements ExpansionFileBackend, IDownloaderClient, IActivityLifecycleListener
{
	// Parameter Keys
	private static final String BACKEND_KEY_OBB_VERSION = "googleplay.obb.version";
	/**
	 * Expected size of the OBB file in bytes; read as an int and widened into XAPKFile.mFileSize.
	 */
	private static final String BACKEND_KEY_OBB_FILESIZE = "googleplay.obb.filesize";
	/**
	 * Public key handed to ApkDownloaderService through its static field in init().
	 */
	private static final String BACKEND_KEY_DEVELOPER_KEY = "googleplay.public.key";
	private static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "googleplay.debug.logs";
	
	// Members
	private IStub mDownloaderClientStub = null;
	/**
	 * Identifier passed back to ExpansionFileManager and used as a tag in debug logs.
	 */
	private final String mModuleIdentifier;
	private final boolean mEnableDebugLogs;
	/**
	 * OBB version used in the expected file name; defaults to the app's versionCode when not
	 * configured.
	 */
	private final int mObbVersion;
	/**
	 * Defaults to -1 when no size parameter is given.
	 */
	private final int mObbFileSize;
	private final String mPublicKey;
	/**
	 * Root of the download screen; rebuilt by initializeDownloadUI and removed again on
	 * completion.
	 */
	private RelativeLayout downloaderLayout;
    private TextView mStatusText;
    private ProgressBar mDownloadProgressBar;
    private Button mResumeButton;
    private Button mRetryButton;
    /**
     * Proxy to the downloader service, only set once onServiceConnected has run; the resume button
     * and cellular dialog call through it, so they work only after that point.
     */
    private IDownloaderService mRemoteService;
    /**
     * Kept so the dialog can be dismissed from outside its own buttons, when the download
     * reconnects or the activity pauses.
     */
    private Dialog cellularPermissionDialog = null;
    /**
     * Set by onDownloadStateChanged for roaming and cellular-permission pauses; makes the resume
     * button show the cellular confirmation dialog instead of resuming directly.
     */
    private boolean requiresCellularPermission = false;
    
    // Get expansion file name
    private String getExpansionFileName()
    {
    	// Relies on expansionFile, so this only works after init() has created it.
    	String expFileName = Helpers.getExpansionAPKFileName(FrameworkWrapper.getActivity(),
    														 expansionFile.mIsMain,
    														 expansionFile.mFileVersion);
    	// Builds the absolute path under shared storage, e.g. for package com.example.game the
    	// result is <external storage>/Android/obb/com.example.game/<expansion file name>; this is
    	// the path given to listeners and deleted by the retry button.
    	String expFullPath = Environment.getExternalStorageDirectory() + "/Android/obb/" +
    						 FrameworkWrapper.getActivity().getPackageName() + "/" +
    						 expFileName;
    	return expFullPath;
    }
    
    //------------
    // Constructor
    //------------
    public ExpansionFileBackendGooglePlay(String moduleIdentifier, HashMap<String, String> parameters)
    {
    	// Every option falls back to a default when its key is absent from parameters.
    	mModuleIdentifier = moduleIdentifier;
    	mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(ExpansionFileBackendGooglePlay.BACKEND_KEY_ENABLE_DEBUG_LOGS, parameters, false);
    	// getPackageVersion is called while building the default, so the package manager is
    	// queried even when the version parameter is set.
    	mObbVersion = FrameworkWrapper.getIntegerProperty(ExpansionFileBackendGooglePlay.BACKEND_KEY_OBB_VERSION, parameters, getPackageVersion());
    	mObbFileSize = FrameworkWrapper.getIntegerProperty(ExpansionFileBackendGooglePlay.BACKEND_KEY_OBB_FILESIZE, parameters, -1);
    	mPublicKey = FrameworkWrapper.getStringProperty(ExpansionFileBackendGooglePlay.BACKEND_KEY_DEVELOPER_KEY, parameters, null);
    }

    /**
     * Reads the app's versionCode from the package manager; if the package lookup fails, 1 is
     * returned.
     */
    private int getPackageVersion()
    {
    	int packageVersion = 1;
    	Activity currentActivity = FrameworkWrapper.getActivity();
    	
    	try
    	{
    		PackageInfo packageInfo = currentActivity.getPackageManager().getPackageInfo(currentActivity.getPackageName(), 0);
    		packageVersion = packageInfo.versionCode;
		}
    	catch (PackageManager.NameNotFoundException e)
		{
		}
    	
    	return packageVersion;
    }
    
    /**
     * Builds the full-screen download view and adds it through FrameworkWrapper. Any earlier
     * layout is removed first, so calling this again (after retry or a denied permission) replaces
     * the screen instead of stacking a second one. The progress bar, resume button and retry
     * button share the same spot above the status text; onDownloadStateChanged toggles which is
     * visible.
     */
    private void initializeDownloadUI()
    {
    	// Remove potentially existing layout
    	if(downloaderLayout != null)
    	{
    		// Without this removal, a repeated check would leave the old white layout underneath
    		// the new one.
    		FrameworkWrapper.removeView(downloaderLayout);
    	}
    	
    	downloaderLayout = new RelativeLayout(FrameworkWrapper.getActivity());
    	downloaderLayout.setBackgroundColor(Color.WHITE);
    	downloaderLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        
    	ImageView logoImageView = new ImageView(FrameworkWrapper.getActivity());
    	logoImageView.setImageResource(R.drawable.downloader_logo);
    	RelativeLayout.LayoutParams logoLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        logoLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        downloaderLayout.addView(logoImageView, logoLayoutParams);
        
        mStatusText = new TextView(FrameworkWrapper.getActivity());
        // The id gives the ABOVE rules below an anchor; the progress bar and both buttons are
        // positioned relative to it.
        mStatusText.setId(R.id.apkexpansion_status_text);
        mStatusText.setTextColor(Color.BLACK);
        mStatusText.setText(FrameworkWrapper.getActivity().getResources().getString(R.string.state_connecting));
        mStatusText.setPadding(10, 10, 10, 10);
        RelativeLayout.LayoutParams statusTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);   
        statusTextParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        statusTextParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        downloaderLayout.addView(mStatusText, statusTextParams);
        
        mDownloadProgressBar = new ProgressBar(FrameworkWrapper.getActivity());
        RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressBarParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        progressBarParams.addRule(RelativeLayout.ABOVE, R.id.apkexpansion_status_text);
        downloaderLayout.addView(mDownloadProgressBar, progressBarParams);
        
        mResumeButton = new Button(FrameworkWrapper.getActivity());
        mResumeButton.setText(FrameworkWrapper.getActivity().getResources().getString(R.string.text_button_resume));
        // Hidden at start; shown only for paused or unlicensed states via onDownloadStateChanged.
        mResumeButton.setVisibility(View.GONE);
        RelativeLayout.LayoutParams resumeButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        resumeButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        resumeButtonParams.addRule(RelativeLayout.ABOVE, R.id.apkexpansion_status_text);
        downloaderLayout.addView(mResumeButton, resumeButtonParams);
        mResumeButton.setOnClickListener(new Button.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				// Check if we have to ask permission for cellular download
				if (requiresCellularPermission)
				{
					// The dialog asks whether to download over a mobile connection. Yes enables
					// cellular downloads on the service and resumes; No only closes the dialog, so
					// requiresCellularPermission stays true and the next press asks again.
					AlertDialog.Builder builder = new AlertDialog.Builder(FrameworkWrapper.getActivity());
					builder.setPositiveButton(R.string.dialog_cellular_yes, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							requiresCellularPermission = false;
							// The flag must be set before requestContinueDownload, otherwise the
							// service would pause again for lack of Wi-Fi.
							mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
							mRemoteService.requestContinueDownload();
							dialog.dismiss();
							// Clearing the field tells onPause and onDownloadStateChanged there is
							// no dialog left to dismiss.
							cellularPermissionDialog = null;
						}
					});
					builder.setNegativeButton(R.string.dialog_cellular_no, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							cellularPermissionDialog = null;
						}
					});
					
					builder.setTitle(R.string.dialog_cellular_title);
					builder.setMessage(R.string.dialog_cellular_text);
					// Stored in the field before show() so it can be dismissed from onPause or a
					// state change.
					cellularPermissionDialog = builder.create();
					cellularPermissionDialog.show();
					
				}
				else
				{
					// No permission question needed, so the paused download is simply resumed.
					mRemoteService.requestContinueDownload();
				}
			}
        });
        
        // Hidden at start; shown for failures, validation errors and denied storage permission.
        mRetryButton = new Button(FrameworkWrapper.getActivity());
        mRetryButton.setText(FrameworkWrapper.getActivity().getResources().getString(R.string.text_button_retry));
        mRetryButton.setVisibility(View.GONE);
        RelativeLayout.LayoutParams retryButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        retryButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        retryButtonParams.addRule(RelativeLayout.ABOVE, R.id.apkexpansion_status_text);
        downloaderLayout.addView(mRetryButton, retryButtonParams);
        mRetryButton.setOnClickListener(new Button.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				
				//Delete OBB file
			   	File expansionFile = new File(getExpansionFileName());
			   	if(expansionFile != null)
			   	{
			   		expansionFile.delete();
			   	}
				
				
				// The old stub is disconnected and cleared so checkForExpansionFiles creates and
				// connects a fresh one.
				if(mDownloaderClientStub != null)
				{
					mDownloaderClientStub.disconnect(FrameworkWrapper.getActivity());
					mDownloaderClientStub = null;
				}
				
				// Restarts the whole flow, including the permission requests and rebuilding the
				// UI.
				checkForExpansionFiles();
			}
        });
        
        FrameworkWrapper.addView(downloaderLayout);
    }
    
    /**
     * Switches to the UI thread because it is reached from permission callbacks and from a delayed
     * Handler; removes the download screen and reports the full OBB path to ExpansionFileManager.
     */
    private void onDownloadCompleted()
    {
    	FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
    	{
    	     @Override
    	     public void run()
    	     {
    	    	 if(downloaderLayout != null)
    	    	 {
    	    		 FrameworkWrapper.removeView(downloaderLayout);
    	    	 }
    			 ExpansionFileManager.fireOnExpansionFileAvailable(mModuleIdentifier, getExpansionFileName());
    	     }
    	});
    }
    
    //------------------------------------------------------------------
    // Google Play Internal Structures, Members and Functions
    //------------------------------------------------------------------
    private static class XAPKFile 
    {
        /**
         * Describes the expected expansion file; init() always creates it as a main file with the
         * configured version and size.
         */
        public final boolean mIsMain;
        public final int mFileVersion;
        public final long mFileSize;

        XAPKFile(boolean isMain, int fileVersion, long fileSize)
        {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
        }
    }
    /**
     * Null until init() runs; every name lookup and validation reads it.
     */
    private XAPKFile expansionFile;
    
    /**
     * Checks the expected file name against the expected size through the downloader Helpers,
     * passing false so a mismatched file is kept rather than deleted.
     */
    private boolean validateExpansionFile()
    {
    	Activity activity = FrameworkWrapper.getActivity();
    	String fileName =	Helpers.getExpansionAPKFileName(activity,
									    				expansionFile.mIsMain,
									    				expansionFile.mFileVersion);
    	return Helpers.doesFileExist(activity, fileName, expansionFile.mFileSize, false);
    }
    
    //--------------------------------
    // ExpansionFileBackend Interfaces
    //--------------------------------
    @Override
    public void dispose()
    {
    	// Debug logging only; has no effect on behaviour.
    	if(mEnableDebugLogs)
    	{
    		StringBuffer messageBuilder = new StringBuffer();
    		messageBuilder.append("ExpansionFileBackendGooglePlay(").append(mModuleIdentifier).append("): dispose()").append("\n");
    		messageBuilder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
    		FrameworkWrapper.logDebug(messageBuilder.toString());
    	}
    
    	// Remove listener for activity lifecycle events
    	PluginRegistry.unregisterActivityLifecycleListener(this);
    	
    	// Clear members
    	downloaderLayout = null;
		// Only the references are cleared; the layout is not removed from the activity here.
		mStatusText = null;
	    mDownloadProgressBar = null;
	    mResumeButton = null;
	    mRetryButton = null;
	    
    	// The stub field itself is not cleared, so a later onStart would still see it if the
    	// listener had not been unregistered above.
    	if(mDownloaderClientStub != null)
    	{
    		mDownloaderClientStub.disconnect(FrameworkWrapper.getActivity());
    	}
    }

    @Override
    public void init()
    {
    	// Logs the configuration, including the public key, only when debug logs are enabled.
    	if(mEnableDebugLogs)
    	{
    		StringBuffer messageBuilder = new StringBuffer();
    		messageBuilder.append("ExpansionFileBackendGooglePlay(").append(mModuleIdentifier).append("): init()").append("\n");
    		messageBuilder.append("    OBB Version: ").append(mObbVersion).append("\n");
    		messageBuilder.append("    OBB Size: ").append(mObbFileSize).append("\n");
    		messageBuilder.append("    Developer Key: ").append(mPublicKey).append("\n");
    		FrameworkWrapper.logDebug(messageBuilder.toString());
    	}

    	// Create expansion file representation
    	expansionFile = new XAPKFile(true, mObbVersion, mObbFileSize);
    	
    	// Set public key of the class we use
    	ApkDownloaderService.sPublicKey = mPublicKey;
    	
    	// Register activity lifecycle callback
    	PluginRegistry.registerActivityLifecycleListener(this);
    }

    @Override
	public void checkForExpansionFiles()
    {
    	// Debug logging only.
    	if(mEnableDebugLogs)
    	{
    		StringBuffer messageBuilder = new StringBuffer();
    		messageBuilder.append("ExpansionFileBackendGooglePlay(").append(mModuleIdentifier).append("): checkForExpansionFiles()").append("\n");
    		messageBuilder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
    		FrameworkWrapper.logDebug(messageBuilder.toString());
    	}
    	
    	// Continue on the UI thread
    	FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
    	{
    	     @Override
    	     public void run()
    	     {
    	    	 // Callback on Runtime permission request
    	    	 IPermissionCallback permissionCallback = new IPermissionCallback()
    	    	 {
    	    		 @Override
    	    		 public void OnPermissionGranted(String aPermission)
    	    		 {
    	    		     // Get the expansion file name
    	    		     String expFullName = Helpers.getExpansionAPKFileName(FrameworkWrapper.getActivity(),
    	    					   											  expansionFile.mIsMain,
    	    					   											  expansionFile.mFileVersion);

    	    		     // Check if the file exists already
    	    		     boolean fileExist = Helpers.doesFileExist(FrameworkWrapper.getActivity(),
    	    		     										   expFullName,
    	    		     										   expansionFile.mFileSize,
    	    		     										   false);
    	    		     // A missing file or a failed size check both lead to a download.
    	    		     if ( ! fileExist || ! validateExpansionFile())
    	    		     {
    	    		    	 if(mEnableDebugLogs)
    	    		    	 {
    	    		    		 StringBuffer messageBuilder = new StringBuffer();
    	    		    		 messageBuilder.append("ExpansionFileBackendGooglePlay(").append(mModuleIdentifier).append("): checkForExpansionFiles()").append("\n");
    	    		    		 messageBuilder.append("    Expansion File: ").append(expFullName).append("\n");
    	    		    		 messageBuilder.append("    Request Expansion File.").append("\n");
    	    		    		 messageBuilder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
    	    		    		 FrameworkWrapper.logDebug(messageBuilder.toString());
    	    		    	 }
    	    		    	 
    	    		    	 // Initialize UI
    	    				 initializeDownloadUI();
    	    		    	 
    	    		    	 // Request Permission for writing to file system
    	    			     IPermissionCallback permissionCallback = new IPermissionCallback()
    	    			     {
								@Override
								public void OnPermissionGranted(String aPermission)
								{
    	    			    	    // Create and connect the downloader stub
    	    						mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(ExpansionFileBackendGooglePlay.this, ApkDownloaderService.class);
    	    						mDownloaderClientStub.connect(FrameworkWrapper.getActivity());
    	    					
    	    						
    	    						// This intent relaunches the current activity and is handed to
    	    						// the downloader service as a PendingIntent, typically used by
    	    						// its notification to bring the app to the front.
    	    						Intent launchIntent = new Intent(Intent.ACTION_MAIN);
    	    						launchIntent.setComponent(FrameworkWrapper.getActivity().getComponentName());
    	        	                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
    	        	       	                          Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	        	                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    	        	                PendingIntent pendingIntent = PendingIntent.getActivity(FrameworkWrapper.getActivity(), 0,
    	        	                														launchIntent,
    	        	                														PendingIntent.FLAG_UPDATE_CURRENT);              	                
    	        	                

    	        	                
    	    						// Request expansion file download if required
    	    						try
    	    						{
    	    							// Returns NO_DOWNLOAD_REQUIRED when the library finds
    	    							// nothing to fetch; any other result means the service was
    	    							// started and progress will arrive through
    	    							// onDownloadStateChanged and onDownloadProgress.
    	    							int value = DownloaderClientMarshaller.startDownloadServiceIfRequired(FrameworkWrapper.getActivity(),
    	    																								  pendingIntent,
    	    																								  ApkDownloaderService.class);
    	    							if(value == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
    	    							{
		    	    				 	    // See if the file is now there
		    	    		    	 		boolean fileExist = validateExpansionFile();
		    	    		    	 		if (fileExist)
		    	    		    	 		{
		        	    				 		onDownloadCompleted();
		    	    		    	 		}
		    	    		    	 		else
		    	    		    	 		{
		    	    		    	 		    // Validation still failing leaves the user with the
		    	    		    	 		    // retry button, which deletes the file and starts
		    	    		    	 		    // over.
		    	    		    	 		    mStatusText.setText(FrameworkWrapper.getActivity().getResources().getString(R.string.text_validation_failed));
		    	    		    	 		    
		    	    		    		    // show appropriate UI
		    	    		    	 		if (mDownloadProgressBar != null)
		    	    		    	 		{
		    	    		    	 			mDownloadProgressBar.setVisibility(View.GONE);
		    	    		    	 		}
		    	    		    	 		
		    	    		    	 		if (mResumeButton != null)
		    	    		    	 		{
		    	    		    	 			mResumeButton.setVisibility(View.GONE);
		    	    		    	 		}	        	    		    	
		        	    		    	 	if (mRetryButton != null)
		        	    		    	 	{
		        	    		    	 		mRetryButton.setVisibility(View.VISIBLE);
		        	    		    	 	}
		    	    		    	 		
		    	    		    	 	    // Stops here so the download screen stays up with the
		    	    		    	 	    // error.
		    	    		    	 	    return;
		    	    		    	 	}
    	    							}
    	    						} 
    	    						catch (PackageManager.NameNotFoundException e)
    	    						{
		    		               	    // The package lookup inside the library failed; the same
		    		               	    // failure UI with a retry button is shown.
		    		               	    mStatusText.setText(FrameworkWrapper.getActivity().getResources().getString(R.string.state_failed));
		    		            	    
		    		                   	// show appropriate UI
		    		            	 	if (mDownloadProgressBar != null)
		    		            	 	{
		    		            	 		mDownloadProgressBar.setVisibility(View.GONE);
		    		            	 	}
		    		            	 	
		    		            	 	if (mResumeButton != null)
		    		            	 	{
		    		            	 		mResumeButton.setVisibility(View.GONE);
		    		            	 	}	        	    		            	
		        	    		    	 if (mRetryButton != null)
		        	    		    	 {
		        	    		    	 	mRetryButton.setVisibility(View.VISIBLE);
		        	    		    	 }
		    		            	 	
		    		            	 	return;
		    		            	 }
								}

								@Override
								public void OnPermissionDenied(String aPermission)
								{
									 // 20 is the state value onDownloadStateChanged handles as a
									 // denied storage permission, showing the retry button.
									 onDownloadStateChanged(20);
								}
								
								@Override
								public String getExplanation()
								{
									// Text shown to the user to justify the write permission
									// request.
									return FrameworkWrapper.getActivity().getString(R.string.T_ANDROIDM_PERMISSION_OBB_TEXT) + " " + FrameworkWrapper.getActivity().getString(R.string.T_ANDROIDM_PERMISSION_SURE);
								}
    	    			     };
    	    			     // Nothing more happens until the user answers; the callback above
    	    			     // continues the flow.
    	    			     FrameworkWrapper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, permissionCallback);
    	    		     }
    	    		     else
    	    		     {
    	    		    	 if(mEnableDebugLogs)
    	    		    	 {
    	    		    		 StringBuffer messageBuilder = new StringBuffer();
    	    		    		 messageBuilder.append("ExpansionFileBackendGooglePlay(").append(mModuleIdentifier).append("): checkForExpansionFiles()").append("\n");
    	    		    		 messageBuilder.append("    Expansion File: ").append(expFullName).append("\n");
    	    		    		 messageBuilder.append("    File is valid.").append("\n");
    	    		    		 messageBuilder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
    	    		    		 FrameworkWrapper.logDebug(messageBuilder.toString());
    	    		    	 }
    	    			
    	         	         // Call function
    	         	         onDownloadCompleted();
    	    		    }
    	    		 }

    	    		 @Override
    	    		 public void OnPermissionDenied(String aPermission)
    	    		 {
    	    		     // The views must exist before the state change writes to mStatusText.
    	    		     initializeDownloadUI();
    	    		     onDownloadStateChanged(20);
	             	 }
    	    		 
    	    		 @Override
					 public String getExplanation()
    	    		 {
    	    			 // Text shown to the user to justify the read permission request.
    	    			 return FrameworkWrapper.getActivity().getString(R.string.T_ANDROIDM_PERMISSION_OBB_READ) + " " + FrameworkWrapper.getActivity().getString(R.string.T_ANDROIDM_PERMISSION_SURE);
    	    		 }
    	    	 };
    	    	 
    	    	 // Check permission
    	    	 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
    	    	 {
		    		 FrameworkWrapper.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, permissionCallback);
    	    	 }
    	    	 else
    	    	 {
    	    		 permissionCallback.OnPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE);
    	    	 }
    	     }
    	});
    }
    
    //-----------------------------
    // IDownloaderClient interface
    //-----------------------------
    @Override
    public void onDownloadStateChanged(int newState)
    {
    	// Visibility flags
        boolean showDashboard = true;
        boolean showCellMessage = false;
        boolean showRetry = false;
        
        // Get the resources
        Resources resources = FrameworkWrapper.getActivity().getResources();
        
        switch (newState)
        {
            case IDownloaderClient.STATE_IDLE:
                mStatusText.setText( resources.getString(R.string.state_idle) );
                break;
            case IDownloaderClient.STATE_FETCHING_URL:
                mStatusText.setText( resources.getString(R.string.state_fetching_url) );
                break;
            case IDownloaderClient.STATE_CONNECTING:
                mStatusText.setText( resources.getString(R.string.state_connecting) );
        		// Once the service is connecting or downloading again, any open cellular question
        		// is no longer relevant and is closed.
        		if(cellularPermissionDialog != null)
        		{
        			cellularPermissionDialog.dismiss();
        			cellularPermissionDialog = null;
        		}
                break;
            case IDownloaderClient.STATE_DOWNLOADING:
                mStatusText.setText( resources.getString(R.string.state_downloading) );
        		if(cellularPermissionDialog != null)
        		{
        			cellularPermissionDialog.dismiss();
        			cellularPermissionDialog = null;
        		}
                break;

            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
                mStatusText.setText( resources.getString(R.string.state_failed_fetching_url) );
                showDashboard = false;
                showRetry = true;
                break;

            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                mStatusText.setText( resources.getString(R.string.state_failed_unlicensed) );
                // The unlicensed state shows the resume button rather than retry.
                showCellMessage = true;
                showDashboard = false;
                break;

            case IDownloaderClient.STATE_FAILED:
                mStatusText.setText( resources.getString(R.string.state_failed) );
                showDashboard = false;
                showRetry = true;
                break;

            case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
                mStatusText.setText( resources.getString(R.string.state_failed_sdcard_full) );
                showDashboard = false;
                showRetry = true;
                break;

            case IDownloaderClient.STATE_FAILED_CANCELED:
                mStatusText.setText( resources.getString(R.string.state_failed_cancelled) );
                showDashboard = false;
                showRetry = true;
                break;

            case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
                mStatusText.setText( resources.getString(R.string.state_paused_network_unavailable) );
            	showCellMessage = true;
                showDashboard = false;
                break;

            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                mStatusText.setText( resources.getString(R.string.state_paused_by_request) );
            	showCellMessage = true;
                showDashboard = false;
                break;

            case IDownloaderClient.STATE_PAUSED_ROAMING:
                mStatusText.setText( resources.getString(R.string.state_paused_roaming) );
            	showCellMessage = true;
                // Roaming needs explicit consent, so the next resume press shows the cellular
                // dialog.
                requiresCellularPermission = true;
                showDashboard = false;
                break;

            case IDownloaderClient.STATE_PAUSED_NETWORK_SETUP_FAILURE:
                mStatusText.setText( resources.getString(R.string.state_paused_network_setup_failure) );
            	showCellMessage = true;
                showDashboard = false;
                break;

            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                mStatusText.setText( resources.getString(R.string.state_paused_sdcard_unavailable) );
            	showCellMessage = true;
                showDashboard = false;
                break;
                
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED:
                mStatusText.setText( resources.getString(R.string.state_paused_wifi_disabled) );
            	showCellMessage = true;
                showDashboard = false;
                break;

            case IDownloaderClient.STATE_PAUSED_NEED_WIFI:
                mStatusText.setText( resources.getString(R.string.state_paused_wifi_unavailable) );
                showCellMessage = true;
                showDashboard = false;
                break;
                
            case IDownloaderClient.STATE_COMPLETED:
                showDashboard = false;
                
                // validate the expansion file
                if (validateExpansionFile())
                {
                    mStatusText.setText( resources.getString(R.string.state_completed) );
                    showDashboard = false;

                    // wait one second! and call Completed UI handler
                    Runnable finalizeDownload = new Runnable()
                    {
						@Override
						public void run()
						{
		                    onDownloadCompleted();
						}
                    };
                    // The Handler posts to the looper of the thread running this callback; after
                    // the 1000 ms delay onDownloadCompleted removes the view and notifies
                    // listeners.
                    Handler updateAfterDownloadTimer = new Handler();
                    updateAfterDownloadTimer.postDelayed(finalizeDownload, 1000);
                }
                else
                {
                    // Failed validation keeps the screen up with the retry button.
                    mStatusText.setText( resources.getString(R.string.text_validation_failed) );
                    showRetry = true;
                    break;
                }
                
                break;
            
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            	showCellMessage = true;
                showDashboard = false;
                // Both cellular-permission states share this branch; the resume button will ask
                // before resuming.
                requiresCellularPermission = true;
                mStatusText.setText( resources.getString(R.string.state_require_cellular_permission) );
                break;

            // Not a library state; passed by the OnPermissionDenied callbacks in
            // checkForExpansionFiles.
            case 20:
                // Storage permission was denied
                mStatusText.setText( resources.getString(R.string.T_ANDROIDM_PERMISSION_DOWNLOAD_FAILED) );
                showDashboard = false;
                showRetry = true;
                break;

            default:
                mStatusText.setText( resources.getString(R.string.state_unknown) );
                break;
        }

        // Change visibility
        if (mDownloadProgressBar != null)
        {
        	// Null checks guard against views cleared by dispose().
        	mDownloadProgressBar.setVisibility(showDashboard ? View.VISIBLE : View.GONE);
        }
        if (mResumeButton != null)
        {
        	mResumeButton.setVisibility(showCellMessage ? View.VISIBLE : View.GONE);
        }
        if (mRetryButton != null)
        {
        	mRetryButton.setVisibility(showRetry ? View.VISIBLE : View.GONE);
        }
        
    }
    
    @Override
    public void onDownloadProgress(DownloadProgressInfo progress)
    {
    	// Converts bytes to megabytes with one decimal; e.g. 15728640 of 52428800 bytes gives 15.0
    	// and 50.0, so the text reads the downloading string followed by (15.0 MB / 50.0 MB).
    	// Locale.US keeps a dot as the decimal separator on every device.
    	float FLOAT_1MB = 1024*1024;
    	Resources resources = FrameworkWrapper.getActivity().getResources();
        String formatString = "%.1f";
        String overallProgress = String.format(Locale.US, formatString, ((float)progress.mOverallProgress / FLOAT_1MB));
        String overallTotal = String.format(Locale.US, formatString, ((float)progress.mOverallTotal / FLOAT_1MB));

        // Fill in progress dashboard info
        StringBuilder messageBuilder = new StringBuilder(resources.getString(R.string.state_downloading));
        messageBuilder.append(" (")
        			  .append(overallProgress)
        			  .append(" MB")
        			  .append(" / ")
        			  .append(overallTotal)
        			  .append(" MB)");

        // Refresh the text
        mStatusText.setText(messageBuilder.toString());
    }
    
    @Override
    public void onServiceConnected(Messenger m)
    {
    	// Wraps the service messenger and registers this client's messenger so the service sends
    	// its state and progress updates here; mDownloaderClientStub must already be set, which
    	// checkForExpansionFiles does before connecting.
    	mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }
    
    //----------------------------
    // IActivityLifecycleListener
    //----------------------------
    @Override
	public void onPause()
    {
    	// The dialog belongs to the activity window, so it is closed when the activity pauses; the
    	// user can reopen it with the resume button.
    	if(cellularPermissionDialog != null)
    	{
    		cellularPermissionDialog.dismiss();
    		cellularPermissionDialog = null;
    	}
	}

	@Override
	public void onResume()
	{
	}

	@Override
	public void onDestroy()
	{
	}
	
	@Override
	public void onStart()
	{
		// Reconnects to the downloader service when the activity becomes visible again; before a
		// download was started the stub is null and nothing happens.
		if(mDownloaderClientStub != null)
		{
			mDownloaderClientStub.connect(FrameworkWrapper.getActivity());
		}
		
	}

	@Override
	public void onStop()
	{
		// Pairs with onStart so the service connection only exists while the activity is visible.
		if(mDownloaderClientStub != null)
		{
			mDownloaderClientStub.disconnect(FrameworkWrapper.getActivity());
		}
	}

	@Override
	public void onRestart()
	{	
	}

	@Override
	public void onCreate()
	{
	}
	
}
