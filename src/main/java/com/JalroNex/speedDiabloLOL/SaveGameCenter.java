/*
 * Keeps a game save file and a per-account list of device IDs in Google Play Games saved
 * snapshots, and also handles sign-in and achievements. Saving and loading go through the same
 * chain: saveGameStart or loadGameStart, then loadDevices, where DeviceLoadTask reads the
 * "gamedevice" snapshot and decides whether this device may join. Next, DeviceSaveTask writes the
 * device list back and saveDeviceOk moves on to saveSnapshot or loadFromSnapshot. While signed
 * out, a request is kept in iStage, sPath1 and sSettings, and onConnected replays it. Each
 * AsyncTask blocks on await() in doInBackground and drives the next step from onPostExecute.
 */
package com.JalroNex.speedDiabloLOL;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.superstickhero.heroported.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance receives the client's connection callbacks, so mIsLogin follows onConnected,
 * onConnectionSuspended and onConnectionFailed, plus the places that clear it after a failed call.
 */
public class SaveGameCenter  implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{
	private static final String            TAG = "SaveGameCenter";	
	/**
	 * Created eagerly and handed out by getInstance; the constructor is private, so this is the
	 * only instance.
	 */
	private static SaveGameCenter           mInstance = new SaveGameCenter();           	
	/**
	 * Passed to resolveConnectionFailure, and matched again in onActivityResult to pick out the
	 * sign-in resolution result.
	 */
	private static final int               RC_SIGN_IN = 90001;	
	/**
	 * Name of the snapshot that holds the JSON array of device IDs; it is separate from the save
	 * snapshot named by mCurrentSaveName.
	 */
	private static final String GAMEDEVICE = "gamedevice";
    /**
     * Worked case for processSnapshotOpenResult, which starts at 0: the results of the first open
     * and of the first two resolveConflict calls are checked. After the third resolveConflict the
     * count reaches 3 and null is returned.
     */
    private static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 3;
    /**
     * The downloaded save is written to path plus this suffix, and is renamed over path only after
     * loadFromSnapshot accepts it.
     */
    private static final String DOWNLOAD_SUFFIX = ".download";
    
	private DiabloLOL                      mActivity = null;
	private boolean                        mIsLogin = false;
	private GoogleApiClient                mGoogleApiClient = null;
	/**
	 * Snapshot name used for the save file by both saveSnapshot and loadFromSnapshot.
	 */
	private String                         mCurrentSaveName = "temp";
	private Dialog                         mProgressDialog = null;
	
	/**
	 * Holds the pending action until onConnected replays it, then onConnected sets it back to -1,
	 * which means nothing is pending.
	 */
	private int                            iStage = -1;  //0 保存， 1加载 2成就
	/**
	 * Local save file path of the pending request.
	 */
	private String                         sPath1 = "";
	/**
	 * JSON object text of a pending save; writeSnapshot later adds version, channel and appkey to
	 * it.
	 */
	private String                         sSettings = "";
	
	//防作弊处理
	private volatile boolean               mCheckExtraDevices = false;
	/**
	 * Server's extra_device flag from checkExtraDevice; when true, a list that already holds
	 * MAX_DEVICE IDs may take one more.
	 */
	private boolean                        mHasExchangeDevice = false;
	
	//构造函数
	private SaveGameCenter() {        

    }       

    public static SaveGameCenter getInstance() {
        return mInstance;
    }
        
    
    /**
     * Builds the client with the Games scope and the Drive app-folder scope that snapshots need,
     * but does not connect. Connecting starts in doLogin. Until this runs, the client is null and
     * the public entry points do nothing.
     */
    public void init(DiabloLOL activity){
    	mActivity = activity;
    	
    	 mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
         .addConnectionCallbacks(this)
         .addOnConnectionFailedListener(this)
         .addApi(Games.API).addScope(Games.SCOPE_GAMES)
         .addApi(Drive.API).addScope(Drive.SCOPE_APPFOLDER) 
         .build();
    }
    
    //登录
    public void signInBtn(){
    	// Already connected or connecting clients are left alone.
    	if (mGoogleApiClient != null && !mGoogleApiClient.isConnected()){
    		// onActivityResult sets this flag once the user turns down the sign-in resolution, so
    		// this button-driven path stops prompting from then on.
    		boolean bSignin = mActivity.getSharedPreferences("GOOGLE", Context.MODE_PRIVATE).getBoolean("signIn", false);
    		
    		if ( !bSignin )
    			doLogin();
    	}
    }
    
    
    private void showDialog(){
    	
    	// Any earlier dialog is closed first, so this field never loses track of a dialog that is
    	// still showing.
    	dismissDialog();
            
            mProgressDialog = createLoadingDialog();           
            mProgressDialog.show();          
        
    }
    
    private void dismissDialog(){
    	if (mProgressDialog != null){
    	       		       
	       if (mProgressDialog.isShowing())
	            mProgressDialog.dismiss();
	       mProgressDialog = null;
    	}
    	
    	// Message 45678 goes to the activity's handler on every call, even when no dialog was
    	// open.
    	if ( mActivity != null && mActivity.aHandler != null ){
    		mActivity.aHandler.sendEmptyMessage(45678);
 	     
    	}
    	
    }
    
    private Dialog createLoadingDialog() {

        LayoutInflater mInflater = LayoutInflater.from(mActivity);
        View v = mInflater.inflate(R.layout.loading_dialog, null);
        
        // Root of the inflated layout; it becomes the dialog's content view.
        LinearLayout layout = v.findViewById(R.id.dialog_view);// 加载布局
        
       
        ImageView loadingImage = v.findViewById(R.id.img);
        TextView tipTextView = v.findViewById(R.id.tipTextView);// 及时信息
        // 加载动画
        Animation loadingAnimation = AnimationUtils.loadAnimation(
        		mActivity, R.anim.loading_animation);
        loadingImage.startAnimation(loadingAnimation);
        // 设置加载信息
        tipTextView.setText(mActivity.getString(R.string.loading_text));

        // The style resource sets the dialog's look; the spinner animation is already running on
        // the image before the dialog is shown.
        Dialog dialog = new Dialog(mActivity, R.style.loading_dialog);
        dialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        dialog.setCancelable(false);// 不可以用“返回键”取消
        return dialog;
    }
    
    
    public void doLogin(){
    	if (mActivity == null || mGoogleApiClient == null)
    		return;
    	
    	// the setup check result is ignored
    	if (!BaseGameUtils.verifySampleSetup(mActivity, R.string.app_id)) {
        }
    	
    	// A connection that is still in progress is not disturbed. When already connected,
    	// reconnect drops and reopens the link, so onConnected fires again and replays any pending
    	// iStage.
    	if (!mGoogleApiClient.isConnecting()) { 
            if (mGoogleApiClient.isConnected()) {
                // you have to drop the connection if it is active. 
                mGoogleApiClient.reconnect();
            } else {
                mGoogleApiClient.connect();
            }
        }
    	
    }
    
    /**
     * Only runs while signed in; signs out of Games first, then disconnects the client.
     */
    public void doSignOut(){
    	try{
	    	if (mActivity == null || mGoogleApiClient == null || !mIsLogin)
	    		return;
	    	
	    	Games.signOut(mGoogleApiClient);
            mGoogleApiClient.disconnect();
            mIsLogin = false;
    	}catch (Exception e) {
    		// The login flag is cleared whether or not signing out throws.
    		mIsLogin = false;
		}
    }
    
    /**
     * First step of every save and every load. The dialog stays up across DeviceLoadTask and
     * DeviceSaveTask, and is closed by whichever later step fails or ends the chain.
     */
    private void loadDevices(final boolean nextDoSaveGame,final String orignalFilePath,final String saveFilePath,final String saveGameJson){
    	showDialog();
        DeviceLoadTask  task = new DeviceLoadTask(nextDoSaveGame, orignalFilePath,saveFilePath, saveGameJson);
  		task.execute();
    }
    
    /**
     * The whole device snapshot is decoded with the platform default charset, the same one
     * writeDeviceSnapshot uses with getBytes.
     */
    private  String  readSavedDevice(Snapshot  snapshot) throws IOException
    {
    	String settings = "";       	        	        	
    	byte[] data = snapshot.getSnapshotContents().readFully();
    	settings = new String(data); 
    	
    	return settings;
    }
    
    
    /**
     * Shows no dialog of its own; it runs inside the chain that loadDevices started, and its
     * result comes back through saveDeviceOk.
     */
    private void saveDevice(String   devices,final boolean nextDoSaveGame,final String orignalFilePath,final String saveFilePath,final String saveGameJson){
    	
    	DeviceSaveTask  task = new DeviceSaveTask(devices, nextDoSaveGame, orignalFilePath,saveFilePath, saveGameJson);
  		task.execute();
    }
    
    /**
     * retCode comes from DeviceSaveTask. 1 means the device list was written and confirmed, so the
     * chain goes on. 0 means open, commit or confirmation failed. Any other value (-1 when open
     * threw) also resets login and reconnects.
     */
    private void saveDeviceOk(Integer retCode, final boolean nextDoSaveGame,final String orignalFilePath,final String saveFilePath,final String saveGameJson){
    	if (retCode == 1) {
 	      		    	    			   	    			   	    			  		   
 		   // nextDoSaveGame decides which set of arguments matters: orignalFilePath and
 		   // saveGameJson for a save, or saveFilePath for a load.
 		   if( nextDoSaveGame )
 		   {
 			  saveGame(orignalFilePath,saveGameJson);
 		   }
 		   else
 		   {
 			  loadGame(saveFilePath);
 		   }
        } else if (retCode == 0) {
        	dismissDialog();
        	Toast.makeText( mActivity, R.string.upno,
            Toast.LENGTH_LONG).show();         
        }
        else
        {
        	dismissDialog();
        	Toast.makeText( mActivity, R.string.upno,
            Toast.LENGTH_LONG).show();      	
        	mIsLogin = false;
            // saveGameStart and loadGameStart set iStage even when already signed in, so a
            // successful reconnect lets onConnected start that request again from loadDevices.
            mGoogleApiClient.reconnect();
        }
    }
    
/**
 * Blocks on await(), so it may only run off the UI thread; DeviceSaveTask calls it from
 * doInBackground. It writes the list, stores the current time in milliseconds as the description,
 * then commits and closes the snapshot. Success also needs a forced reload of the snapshot list to
 * show an entry with the committed last-modified timestamp. Any other outcome, or an exception,
 * gives false.
 */
private boolean  writeDeviceSnapshot(Snapshot  snapshot,String devices){
        	
        	byte[] data =  devices.getBytes();
        	snapshot.getSnapshotContents().writeBytes(data);
        	
        	SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
            
            .setDescription("" +System.currentTimeMillis()).build(); 
        	
        	  Snapshots.CommitSnapshotResult commitResult = 
                      Games.Snapshots.commitAndClose(mGoogleApiClient,
                              snapshot, metadataChange).await();

              boolean bResult = false;
              try
              {
	              if (commitResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
	            	  // The true flag forces a reload of the list, so the check is made against
	            	  // the server's list rather than a local cache.
	            	  Snapshots.LoadSnapshotsResult snapshotResult = Games.Snapshots.load(mGoogleApiClient, true).await();
	            	  if (snapshotResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK){
	        	          if(snapshotResult.getSnapshots().getCount() == 0 )
	        	          {
	        	        	  bResult = false;        	  
	        	          }
	        	          else
	        	          {
	        	        	  Iterator<SnapshotMetadata>  itr = snapshotResult.getSnapshots().iterator();
	        	        	  while( itr.hasNext() )
	        	        	  {
	        	        		  SnapshotMetadata  metadata =  itr.next();
	        	        		  // The match is made on the timestamp alone, against every
	        	        		  // snapshot in the list, whatever its name.
	        	        		  if( commitResult.getSnapshotMetadata().getLastModifiedTimestamp() == metadata.getLastModifiedTimestamp() )
	        	        		  {
	        	        			  bResult = true;
	        	        			  break;
	        	        		  }           		  
	        	        	  }
	        	          }       		          	        	          
	            	  }
	            	  else
	            	  {
	            		  bResult = false;
	            	  }        		  
	              }
              }catch (Exception e) {
            	  
            	  bResult = false;
        	}
        	
        	return bResult;
        	
        }
    
    /**
     * Records the request in iStage, sPath1 and sSettings before anything else, so onConnected can
     * replay it if a sign-in or reconnect follows. When the client exists but is signed out, it
     * only starts login; the save itself then runs from onConnected.
     */
    public void  saveGameStart(String  path,String  settings){
    	iStage = 0;
	   	sPath1 = path;
	   	sSettings = settings;
	   	
	   	if( mGoogleApiClient != null && mIsLogin )
	   	     loadDevices(true, path,"", settings);
	   	else if ( mGoogleApiClient != null ){
	   		doLogin();
	   	}
    }
    
    /**
     * Load counterpart of saveGameStart: it records the path and either starts the device check
     * right away or signs in first.
     */
    public void  loadGameStart(String  path){
    	iStage = 1;
    	sPath1 = path;	
    	
    	if( mGoogleApiClient != null && mIsLogin )
	   	     loadDevices(false, "", path, "");
	   	else if ( mGoogleApiClient != null ){
	   		doLogin();
	   	}
    }
    
    /**
     * Reached from saveDeviceOk once the device list is confirmed. If sign-in was lost in the
     * meantime, the request is parked and login starts, so onConnected runs the device check again
     * before saving.
     */
    private  void  saveGame( String path, String  setting ){
    	    	        	
    	if( mGoogleApiClient != null && mIsLogin )
    	     saveSnapshot( path, setting );
    	else if ( mGoogleApiClient != null ){
    		iStage = 0;
	    	sPath1 = path;
	    	sSettings = setting;
	    	doLogin();
    	}
    }
    
    private void loadGame( String path ){
    	// DeviceLoadTask has asked the server about an extra device before this load got here.
    	doRealLoadGame(path);
    }

	/**
	 * resolveConnectionFailure may start a resolution activity under RC_SIGN_IN, and its result
	 * comes back through onActivityResult. A toast appears only when it returns false.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		
        mIsLogin = false;
        
        
        // Attempt to resolve the connection failure using BaseGameUtils.
        if (!BaseGameUtils.resolveConnectionFailure(mActivity,
                mGoogleApiClient, connectionResult,
                RC_SIGN_IN, mActivity.getString(R.string.signin_other_error))) {
            Toast.makeText( mActivity, R.string.loginno,
                    Toast.LENGTH_LONG).show();

        }
		
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		
		Toast.makeText( mActivity, R.string.loginok,
                Toast.LENGTH_LONG).show();
        // Set before the pending action is replayed, because loadDevices and
        // googleAchievementsShow both need it.
        mIsLogin = true;
        
        // The saved arguments are passed by value into the new task, so clearing the fields below
        // does not affect the request that was just started.
        if (iStage == 0){
        	loadDevices(true, sPath1,"", sSettings);
        }else if( iStage == 1 ){
        	loadDevices(false, "", sPath1, "");
        }else if( iStage == 2 ){
        	googleAchievementsShow();
        }
        iStage = -1;
    	sPath1 = "";
    	sSettings = ""; 
		
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// Only the flag is cleared; no reconnect is started here.
		mIsLogin = false;
		
	}
	
	/**
	 * The activity must forward its results here. On RESULT_OK the client connects again. Any
	 * other result stores signIn=true in the "GOOGLE" preferences, so signInBtn stops offering
	 * automatic login, and an error is shown.
	 */
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
	    if (requestCode == RC_SIGN_IN) {	      
	      if (responseCode == Activity.RESULT_OK) {
	    	mIsLogin = false;
	        mGoogleApiClient.connect();
	      } else {
	        
	        SharedPreferences googlePF = mActivity.getSharedPreferences("GOOGLE", Context.MODE_PRIVATE);  
	        SharedPreferences.Editor editor = googlePF.edit();  
	        editor.putBoolean("signIn", true); 
	        // commit writes the flag synchronously, before the error dialog is shown.
	        editor.commit();
	        
	        Log.e("qiao", "登录问题解决失败=======");
	        
	        BaseGameUtils.showActivityResultError(mActivity,
	                requestCode, responseCode, R.string.signin_other_error);
	      }
	    }
	  }
	
	/**
	 * In the background it reloads the snapshot list, opens or creates the save snapshot, resolves
	 * a conflict if there is one, and copies the contents to path plus DOWNLOAD_SUFFIX. The
	 * description JSON is kept in settings. onPostExecute accepts or rejects that JSON and, only
	 * when it is accepted, moves the downloaded file over path.
	 */
	private  void loadFromSnapshot(final String   path){
        
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
            // Set by readSavedGame on the worker thread and read by onPostExecute, which AsyncTask
            // runs after doInBackground completes.
            private String  settings = "";
            
            
			@Override
			protected Integer doInBackground(Void... params) {  				    				    			
	     	                      	  
	              // load the snapshot list, forcing a reload
	              Snapshots.LoadSnapshotsResult snapshotResult = null;

	              try{
	            	  // An exception here is reported with the code -1464943, and onPostExecute
	            	  // answers that code by clearing login and reconnecting.
	            	  snapshotResult = Games.Snapshots.load(mGoogleApiClient, true).await();
	              }catch (Exception e) {
	            	  return -1464943;
	              }
	        
	              if (snapshotResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
	                  Snapshots.OpenSnapshotResult open = Games.Snapshots.open(mGoogleApiClient,
	                		  mCurrentSaveName, true).await();
	
	                  int status = open.getStatus().getStatusCode();
	
	                  Snapshot snapshot = null;
	                  // For other open statuses, such as not found, the snapshot stays null and
	                  // that status code is returned for onPostExecute to show.
	                  if (status == GamesStatusCodes.STATUS_OK) {
	                      snapshot = open.getSnapshot();
	                  } else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
	                      // resolve the conflict
	                      snapshot = processSnapshotOpenResult(open, 0);
	                      
	                      if ( snapshot != null )
	                    	  status = GamesStatusCodes.STATUS_OK;	                      
	                      
	                  }
	                  
	                  if (snapshot != null) {  
	                	  try{
		                	  settings = readSavedGame( snapshot, path );
		                  }catch(IOException e){	                	 
		                	  // Reported under the same code as a failed device list read, so it
		                	  // reaches the error toast instead of the no-save one.
		                	  status = -1464940;
		                  }
	                	  // The snapshot was only read, so it is closed without committing.
	                	  Games.Snapshots.discardAndClose(mGoogleApiClient, snapshot);
                	  }
	                  return status;
	              } else {
	            	  // A failed list reload returns its own status code, and the save snapshot is
	            	  // never opened.
	            	  return snapshotResult.getStatus().getStatusCode();
	              }
			}
			
			@Override
			protected void onPostExecute(Integer result) {				
					dismissDialog();
					if (result == GamesStatusCodes.STATUS_OK){
						// An empty description means the save carries no version or key data, so
						// nothing is moved over the local file.
						if (TextUtils.isEmpty(settings)){
							Toast.makeText(mActivity, R.string.nosaveerror, Toast.LENGTH_LONG).show();
														
						}
						else{
							try {
								// A missing version, channel or appkey key throws JSONException.
								// The catch below then shows downno, and the local file stays
								// untouched.
								JSONObject jsonObject = new JSONObject(settings);
	    						String version = jsonObject.getString("version");
	    						String channelCode = jsonObject.getString("channel");
	    						String key = jsonObject.getString("appkey");
	    						int    num = getVersionNumber(version);
	    						
	    						// Example: a saved "1.3.0" gives 1003000, which is above 1002009
	    						// for an app at "1.2.9", so the save is refused. Saves of the same
	    						// or an older version pass this check.
	    						if ( num > getVersionNumber(BLHelper.getVersion()) ){
	    							Toast.makeText( mActivity, R.string.nobanben,
    					                    Toast.LENGTH_LONG).show();
	    						}
	    						else if( !key.equals(BLHelper.getAppKey()) ){
	    							Toast.makeText( mActivity, R.string.noappkey,
    					                    Toast.LENGTH_LONG).show();
	    						}
	    						else{
	    							// The downloaded file replaces the local one only now that the
	    							// save is accepted.
	    							if (!new File(path + DOWNLOAD_SUFFIX).renameTo(new File(path)))
	    								throw new IOException(path);
	    							// Receives the description JSON, which holds the game's
	    							// settings along with version, channel and appkey.
	    							BLHelper.downloadSucceed(settings);
	    							Toast.makeText( mActivity, R.string.downok,
    					                    Toast.LENGTH_LONG).show();
	    						}
							}catch(Exception e){
								e.printStackTrace();
								Toast.makeText( mActivity, R.string.downno,
				                        Toast.LENGTH_LONG).show();
							}
							
						}
						
    					
					}
					else if (result == GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND){
						Toast.makeText(mActivity, "Error: Snapshot not found", Toast.LENGTH_SHORT).show();
						
					} else if (result == GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE) {
	                    Toast.makeText(mActivity, "Error: Snapshot contents unavailable",
	                    		Toast.LENGTH_SHORT).show();
	                    
	                } else if (result == GamesStatusCodes.STATUS_SNAPSHOT_FOLDER_UNAVAILABLE) {
	                    Toast.makeText(mActivity, "Error: Snapshot folder unavailable.",
	                    		Toast.LENGTH_SHORT).show();
	                    
	                }
					else if (result == -1464943){
						// loadGameStart left iStage at 1, so a successful reconnect runs this load
						// again through onConnected.
						mIsLogin = false;
			            mGoogleApiClient.reconnect();	
					}
					
					else{					
						// Codes with no branch of their own, including -1464940 from a failed
						// read, are shown as a number after the downno text.
						Toast.makeText( mActivity, mActivity.getString(R.string.downno) + "Error Code:"+result,
                                Toast.LENGTH_LONG).show();
					}

			}
		};
		
		task.execute();
    }
	
	 /**
	  * The snapshot contents, which are the bytes of the save file, replace any earlier download
	  * in path plus DOWNLOAD_SUFFIX. The value returned is the metadata description, which
	  * writeSnapshot filled with the settings JSON.
	  */
	 private String  readSavedGame(Snapshot  snapshot,String path) throws IOException
	 {
     	String settings = "";
     	
     	
     	
     	byte[] data = snapshot.getSnapshotContents().readFully();
     	
     	
     	File   txt = new File(path + DOWNLOAD_SUFFIX);
    	if ( !txt.exists() )
    	{
	    	txt.createNewFile();
    	}
    
    	            	   
    	// The snapshot bytes go to a file beside the local one; onPostExecute moves it over the
    	// local file only once the version and app key are accepted.
    	FileOutputStream streamFile =  new FileOutputStream(txt);
    	try{
    	streamFile.write(data, 0, data.length);
        streamFile.flush();  
    	}finally{
        streamFile.close();
    	}
    	
     	settings = snapshot.getMetadata().getDescription();
        return settings;
	 }
	 
	 /**
	  * Blocks on await(), so it is only called from doInBackground. OK and CONTENTS_UNAVAILABLE
	  * both return the opened snapshot. A conflict is resolved in favour of the newer copy, and
	  * the result of that resolution is checked again. Any other status gives null.
	  */
	 Snapshot processSnapshotOpenResult(Snapshots.OpenSnapshotResult result, int retryCount) {
	        retryCount++;
	        int status = result.getStatus().getStatusCode();
	              
	        Snapshot resolvedSnapshot = null;
	        
	        if (status == GamesStatusCodes.STATUS_OK) {
	            return result.getSnapshot();
	        } else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE) {
	            return result.getSnapshot();
	        } else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
	            Snapshot snapshot = result.getSnapshot();
	            Snapshot conflictSnapshot = result.getConflictingSnapshot();

	            // Resolve between conflicts by selecting the newest of the conflicting snapshots.
	            resolvedSnapshot = snapshot;

	            // The comparison is strictly less-than, so with equal timestamps the snapshot that
	            // was opened wins.
	            if (snapshot.getMetadata().getLastModifiedTimestamp() <
	                    conflictSnapshot.getMetadata().getLastModifiedTimestamp()) {
	                resolvedSnapshot = conflictSnapshot;
	            }

	            Snapshots.OpenSnapshotResult resolveResult = Games.Snapshots.resolveConflict(
	                    mGoogleApiClient, result.getConflictId(), resolvedSnapshot).await();

	            // Trace: the first call raises retryCount to 1 and the recursive calls raise it to
	            // 2 and then 3. At 3, the third resolution's result is not examined and null is
	            // returned.
	            if (retryCount < MAX_SNAPSHOT_RESOLVE_RETRIES) {
	                // Recursively attempt again
	                return processSnapshotOpenResult(resolveResult, retryCount);
	            }
	        } 
	        
	        // Fail, return null.
	        return null;
  }
	    
	    /**
	     * Opens or creates the save snapshot, writes the local file into it, and reports 1 for a
	     * confirmed commit, 0 for any failure after opening, or -1 if open threw. onPostExecute
	     * ends the chain by closing the dialog in every case.
	     */
	    private void saveSnapshot(final String path, final String setting){
	        
	        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
				@Override
				protected Integer doInBackground(Void... params) {  			    			
	        
	              // open the save snapshot, creating it if missing
	              Snapshots.OpenSnapshotResult open = null;
	              try{  
	              open = Games.Snapshots.open(mGoogleApiClient,
	                      mCurrentSaveName, true).await();
	              }catch (Exception e) {
	            	  return -1;
	              }
	              // When this returns null, the status is reported as 0, which shows the same upno
	              // toast as a failed write.
	              Snapshot toWrite = processSnapshotOpenResult(open, 0);

	              
	              if ( toWrite != null ){
	            	  boolean bResult = writeSnapshot(toWrite, path, setting);
	            	  if ( bResult )
	            		  return 1;
	            	  else
	            		  return 0;
	              }  
				  else
					  return 0;
				}
				
				@Override
				protected void onPostExecute(Integer result) {
					// Result -1 is the only case that also resets login and reconnects.
					if (result == 1) {
			    			dismissDialog();	
			    			Toast.makeText( mActivity, R.string.upok,
		                       Toast.LENGTH_LONG).show();
		                   
			        } else if (result == 0) {
			        	dismissDialog();
			        	Toast.makeText( mActivity, R.string.upno,
	                       Toast.LENGTH_LONG).show();   
			           
			        }
			        else
			        {
			        	dismissDialog();
			        	Toast.makeText( mActivity, R.string.upno,
	                       Toast.LENGTH_LONG).show();
			        	
			        	mIsLogin = false;
			            mGoogleApiClient.reconnect();
			        }
				}
			};
			
			task.execute();
	    }
	    
	    /**
	     * Reads the whole local file into memory in 1 KB chunks and makes it the snapshot's
	     * contents. The setting JSON, with version, channel and appkey added or replaced, goes
	     * into the description. A file read or JSON error discards the snapshot and returns false.
	     * Success also needs the commit to be confirmed, just as in writeDeviceSnapshot.
	     */
	    private  boolean  writeSnapshot(Snapshot  snapshot, String path, String setting){
        	InputStream in = null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                in = new FileInputStream(path);
                byte[] b = new byte[1024];
                int n;
                while ((n = in.read(b)) != -1) {
                    out.write(b, 0, n);  
                }
            } catch (Exception e) {
                // The snapshot is still open at this point, so it is discarded to release it
                // before returning.
                Games.Snapshots.discardAndClose(mGoogleApiClient, snapshot);
                return false;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ie) {
                           
                    }
                }
            }
        	
        	byte[] data = out.toByteArray();
        	snapshot.getSnapshotContents().writeBytes(data);
        	
        	
        	JSONObject jsonObject = null;
    		try {
				// setting must be JSON object text; anything else throws and ends in the discard
				// below.
				jsonObject = new JSONObject(setting);
				jsonObject.put("version", BLHelper.getVersion());
				jsonObject.put("channel", BLHelper.getChannelCode());
				jsonObject.put("appkey", BLHelper.getAppKey());
				
	        	
    		}catch (JSONException e) {
				
				e.printStackTrace();
				Games.Snapshots.discardAndClose(mGoogleApiClient, snapshot);
				return false;
			}
        	
        	
        	SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
            .setDescription(jsonObject.toString()).build();   
        	
        	  Snapshots.CommitSnapshotResult commitResult = 
                      Games.Snapshots.commitAndClose(mGoogleApiClient,
                              snapshot, metadataChange).await();
        	  
        	  
        	  
              boolean bResult = false;
              try
              {
	              if (commitResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
	            	  // Forced reload, so the check is made against the server's list rather than
	            	  // a cached one.
	            	  Snapshots.LoadSnapshotsResult snapshotResult = Games.Snapshots.load(mGoogleApiClient, true).await();
	            	  if (snapshotResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK){
	        	          if(snapshotResult.getSnapshots().getCount() == 0 )
	        	          {
	        	        	  bResult = false;        	  
	        	          }
	        	          else
	        	          {
	        	        	  Iterator<SnapshotMetadata>  itr = snapshotResult.getSnapshots().iterator();
	        	        	  while( itr.hasNext() )
	        	        	  {
	        	        		  SnapshotMetadata  metadata =  itr.next();
	        	        		  // Same confirmation as in writeDeviceSnapshot: a matching
	        	        		  // last-modified timestamp in the reloaded list is what makes the
	        	        		  // upload count as done.
	        	        		  if( commitResult.getSnapshotMetadata().getLastModifiedTimestamp() == metadata.getLastModifiedTimestamp() )
	        	        		  {
	        	        			bResult = true;
	        	        	        break;
	        	        		  }           		  
	        	        	  }
	        	          }       		          	        	          
	            	  }
	            	  else
	            	  {
	            		  bResult = false;
	            	  }        		  
	              }
              }catch (Exception e) {
            	  
            	  bResult = false;
        	}        	
    
        	return bResult;
    }
    
    /**
     * The first three dot-separated parts are weighted by powers of 1000 from the left, for example
     * "1.2.3" gives 1002003 and "1.2" gives 1002000; parts from the fourth on are left out, and a
     * part that is not a number throws NumberFormatException.
     */
    private int  getVersionNumber(String versionName){
    	    	
    	int num = 0;
        String[] temps = versionName.split("\\.");
        for (int i = 0; i < temps.length && i < 3; ++i) {
            int temp = Integer.valueOf(temps[i]);
            // The double product is cast back to int by the compound assignment. Parts of 1000 or
            // more spill into the next place, for example "1.1000" gives 2000000, the same as
            // "2.0".
            num += temp * Math.pow(1000,2-i);
        }

        return num;
    }
    
    public  void  googleUnlock(String  ID)
    {  		
    	
    	// Skipped silently while signed out. An exception clears mIsLogin without reconnecting, so
    	// later calls are skipped until the next sign-in.
    	if (mGoogleApiClient != null && mIsLogin) {
            try{
            	Games.Achievements.unlock(mGoogleApiClient, ID);
            }catch (Exception e) {
            	mIsLogin = false;
        	}
        }
    	
    }
    
    public void googleIncrement(String  ID,int  iN)
	{
    	
    	// Works the same way as googleUnlock: skipped while signed out, and an exception clears
    	// mIsLogin.
    	if (mGoogleApiClient != null && mIsLogin) {
            try{
            	Games.Achievements.increment(mGoogleApiClient, ID, iN);
            }catch (Exception e) {
            	mIsLogin = false;
        	}
        } 
	}
    
    public void  googleAchievementsShow()
	{
    	
    	if ( mGoogleApiClient != null && mIsLogin )
    	{
    		try{
    			// Started with request code 10; onActivityResult here only acts on RC_SIGN_IN.
    			mActivity.startActivityForResult(  Games.Achievements.getAchievementsIntent(mGoogleApiClient),10);
    		}catch (Exception e) {
        		
        		 // When no connection is in progress, the request is parked as iStage 2 and the
        		 // client reconnects, so onConnected can try again.
        		 if (!mGoogleApiClient.isConnecting()) {
        			mIsLogin = false;
        			iStage = 2;
     	            mGoogleApiClient.reconnect();
        		 }          
        	}
    	}
    	else if ( mGoogleApiClient != null )
    	{
    		// Parks the request so that onConnected opens the achievements screen after sign-in.
    		iStage = 2;
    		doLogin();
    	}
    	
	}
    

    /**
     * Background half of the device check: it makes sure the server's extra-device answer has been
     * fetched, then reads the device list snapshot. onPostExecute checks this device against the
     * list and then hands the list to saveDevice, or rejects the device.
     */
    private class DeviceLoadTask extends AsyncTask<Void, Void, Integer> {
		/**
		 * A list may hold two device IDs, or three when mHasExchangeDevice is true.
		 */
		private static final int MAX_DEVICE = 2;
		
		private boolean nextDoSaveGame = false;
    	private String  orignalFilePath = "";
    	private String  saveFilePath = "";
    	private String   saveGameJson = "";
		
    	/**
    	 * Raw text of the device snapshot, written on the worker thread and read in onPostExecute.
    	 */
    	private String      settings = "";
		
		public DeviceLoadTask(boolean nextDoSaveGame,final String orignalFilePath,final String saveFilePath,final String saveGameJson)
		{
			this.nextDoSaveGame = nextDoSaveGame;
        	this.orignalFilePath = orignalFilePath;
        	this.saveFilePath = saveFilePath;
        	this.saveGameJson = saveGameJson;
		}

		@Override
		protected Integer doInBackground(Void... params) {  				    				    			
              // The server's answer on an extra device must be in before onPostExecute judges
              // this device; only a successful check is remembered, so after a failure the next save
              // or load asks again.
              if (!mCheckExtraDevices)
            	  mCheckExtraDevices = checkExtraDevice();
      	                      	  
              // load the snapshot list, forcing a reload
              Snapshots.LoadSnapshotsResult snapshotResult = null;
              try{
            	  snapshotResult = Games.Snapshots.load(mGoogleApiClient, true).await();
              }catch (Exception e) {
            	  return -1464943;
              }
        
              if (snapshotResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
                  // Opened with createIfMissing set to true, so on first use the list can come
                  // back empty, and onPostExecute then starts a fresh list.
                  Snapshots.OpenSnapshotResult open = Games.Snapshots.open(mGoogleApiClient,
                		  GAMEDEVICE, true).await();

                  int status = open.getStatus().getStatusCode();

                  Snapshot snapshot = null;
                  if (status == GamesStatusCodes.STATUS_OK) {
                      snapshot = open.getSnapshot();
                  } else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
                      // resolve the conflict
                      snapshot = processSnapshotOpenResult(open, 0);
                      
                      if ( snapshot != null )
                    	  status = GamesStatusCodes.STATUS_OK;
                      
                  }
                  
                  
                  
                  if (snapshot != null) {  
                	  try{
		                	 
	                	  settings = readSavedDevice( snapshot ); 	                    
		                  
                	  }catch(IOException e){
                		  // A read failure is reported as -1464940 and ends in the
                		  // authentication_fail toast.
                		  status = -1464940;
    	            	  settings = "";
                	  }
                	  // Only read here; the updated list is written later by DeviceSaveTask
                	  // through a new open.
                	  Games.Snapshots.discardAndClose(mGoogleApiClient, snapshot);
                  }
                  
                  return status;
              } else {
            	  return snapshotResult.getStatus().getStatusCode();
              }
		}
		
		/**
		 * Starts a new list that holds only this device, throwing away whatever was stored. It is
		 * used when the list is empty or cannot be parsed. If building the list fails, the chain
		 * ends here with a toast.
		 */
		private void doAddNewDevice(){
			try{
			  JSONArray jsonArray = new JSONArray();
			  jsonArray.put(0, BLHelper.getDeviceID());
			  saveDevice(jsonArray.toString(), nextDoSaveGame, orignalFilePath, saveFilePath, saveGameJson);
		  	}catch (Exception e) {
		  		dismissDialog();
		  		Toast.makeText(mActivity, R.string.operation_fail,
	                       Toast.LENGTH_LONG).show();
	        }
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			
			if (result == GamesStatusCodes.STATUS_OK){
				if (TextUtils.isEmpty(settings)){
					doAddNewDevice();
											
				}
				else{
					 try {			        				        				 
		        		   
		        		   JSONArray jsonArray = new JSONArray(settings);
		        		   // A list longer than MAX_DEVICE is rejected before the membership
		        		   // check, even when this device is in it.
		        		   if ( jsonArray.length() > MAX_DEVICE ){	        			  
		        			   dismissDialog();
		        			   Toast.makeText(mActivity, R.string.illegal_device_id,
				                       Toast.LENGTH_LONG).show();
		        		   }
		        		   else{
		        			   boolean  experienced = false;
		        			   for (int i = 0; i < jsonArray.length(); i++) 
				        	   {
		        				   // A non-string entry throws ClassCastException, which the catch
		        				   // below turns into a fresh single-device list.
		        				   String temp = (String)jsonArray.get(i);   					
				        		   if (temp.equals(BLHelper.getDeviceID())){
		        				       experienced = true;
		        				   }
				        	   }
				        	   
		        			   if( experienced )
		        			   {
		        				   // A known device rewrites the same list, and that write still
		        				   // has to be confirmed before the save or load goes ahead.
		        				   saveDevice(jsonArray.toString(), nextDoSaveGame, orignalFilePath, saveFilePath, saveGameJson);
		        			   }
		        			   else
		        			   {
		        				   // Examples: with one ID stored, this device is added. With two
		        				   // stored and mHasExchangeDevice true, it becomes the third.
		        				   // With two stored and the flag false, it is rejected.
		        				   if ( jsonArray.length() < MAX_DEVICE || (mHasExchangeDevice && jsonArray.length() < MAX_DEVICE + 1 )  ){
		        					   jsonArray.put(jsonArray.length(), BLHelper.getDeviceID());
		        					   saveDevice(jsonArray.toString(), nextDoSaveGame,orignalFilePath, saveFilePath, saveGameJson);
			        			   }else{
			        				   dismissDialog();
			        				   Toast.makeText(mActivity, R.string.illegal_device_id,
					                       Toast.LENGTH_LONG).show();
			        				   
			        			   }
		        			   }
		        			   
		        		   }
				 }catch (Exception e) {
					
					// Any parse or cast error throws the stored list away and starts again from
					// this device alone.
					doAddNewDevice();	
					
				}
			}
		}	
		else {
			dismissDialog();
			
			if (result == GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND){
				Toast.makeText(mActivity, "Error: Snapshot not found", Toast.LENGTH_SHORT).show();
				
			} else if (result == GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE) {
                Toast.makeText(mActivity, "Error: Snapshot contents unavailable",
                		Toast.LENGTH_SHORT).show();
                
            } else if (result == GamesStatusCodes.STATUS_SNAPSHOT_FOLDER_UNAVAILABLE) {
                Toast.makeText(mActivity, "Error: Snapshot folder unavailable.",
                		Toast.LENGTH_SHORT).show();
                
            }
			else if(result == -1464943){
				// The pending iStage set by saveGameStart or loadGameStart lets onConnected start
				// the device check again after the reconnect.
				mIsLogin = false;
	            mGoogleApiClient.reconnect();	
			}
			
			else{	
				
				Toast.makeText(mActivity,mActivity.getString(R.string.authentication_fail)  + ",Error Code:"+result,
	                       Toast.LENGTH_LONG).show();
				
	        }
		  } 
			
		}
	}
    
    /**
     * Opens or creates the device snapshot, resolves any conflict, and writes and confirms the
     * given list. It returns 1 on success, 0 on any failure after opening, and -1 if open threw.
     * onPostExecute hands the code to saveDeviceOk on the UI thread.
     */
    private class DeviceSaveTask extends AsyncTask<Void, Void, Integer> {
		
		private boolean nextDoSaveGame = false;
    	private String  orignalFilePath = "";
    	private String  saveFilePath = "";
    	private String  saveGameJson = "";
    	
    	private String  devices= "";
		
		public DeviceSaveTask(String devices,boolean nextDoSaveGame,final String orignalFilePath,final String saveFilePath,final String saveGameJson)
		{
			this.nextDoSaveGame = nextDoSaveGame;
        	this.orignalFilePath = orignalFilePath;
        	this.saveFilePath = saveFilePath;
        	this.saveGameJson = saveGameJson;        	
        	this.devices = devices;
		}
		
		@Override
        protected Integer doInBackground(Void... params) {
			Snapshots.OpenSnapshotResult open = null;

          // Open the device list snapshot using its name.
            
             try{                
                 open = Games.Snapshots.open(mGoogleApiClient,
                     GAMEDEVICE, true).await();
             }catch (Exception e) {
            	 return -1;
             }
           
            Snapshot toWrite = processSnapshotOpenResult(open, 0);

            if (toWrite != null){
            	boolean bResult = writeDeviceSnapshot(toWrite, devices);
            	if ( bResult )
            		return 1;
            	else
            		return 0;
            }  
			 else
				 return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			saveDeviceOk(result, nextDoSaveGame, orignalFilePath, saveFilePath, saveGameJson);
		}	
	}
    
    /**
     * Runs a blocking network POST, so it is only called from DeviceLoadTask.doInBackground. It
     * sends the device ID, app key, channel and version to the URL held in a string resource.
     * Success needs a JSON reply with error 0 and a boolean data.extra_device, which sets
     * mHasExchangeDevice. On any failure it returns false and the flag keeps its previous value.
     */
    private boolean checkExtraDevice() {
    		boolean succeed = false;
    		
    		HashMap<String, String> map = new HashMap<String, String>();
    		map.put("did", BLHelper.getDeviceID());
    		map.put("appkey", BLHelper.getAppKey());
    		map.put("ch", BLHelper.getChannelCode());
    		map.put("ver", BLHelper.getVersion());
    		
    		try{
    			
				String postData = Utils.mapToString(map, true);
				String json = Utils.sendPost(mActivity.getString(R.string.extra_device_release), postData);
		        
				
				if (json != null && !json.equals("") && !json.isEmpty()){
					
					try{
		                JSONObject jsonObject=new JSONObject(json);
		                int error = jsonObject.getInt("error");               
		                if(error == 0){
		                	JSONObject  data=jsonObject.getJSONObject("data");
		                    mHasExchangeDevice=data.getBoolean("extra_device");
		                     
		                  	 succeed = true;
		                }
				    }catch(JSONException e){
			     }
				}
				
    		}catch (Exception e) {
				e.printStackTrace();
    		}
    		
    		return succeed;
    }
    
    /**
     * Reached from saveDeviceOk after the device list is confirmed. If sign-in was lost, the load
     * is parked and login starts, so onConnected runs the device check again before loading.
     */
    private  void  doRealLoadGame( String path ){
    	 if( mGoogleApiClient != null && mIsLogin )
		   	 loadFromSnapshot(path);	   	  
		 else if ( mGoogleApiClient != null ){
		   	 iStage = 1;
		   	 sPath1 = path;
		   	 doLogin();
		 }
    }
}
