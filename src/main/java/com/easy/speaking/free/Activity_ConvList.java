/*
 * Shows one lesson's conversation units in an expandable list filled by loaders, and plays the
 * lesson's audio either streamed from remote URLs or read from files under external storage.
 * onCreate reads the lesson id, audio names and downloaded flag from the intent, sets the static
 * AudioPaths.streamingEnabled flag, and starts loader -1 for the group cursor; loadCursorData then
 * routes group and per-group child cursors into the adapter. Playback runs through playClick,
 * playAudio and playStreamed, which replace the single MediaPlayer and then either start it
 * directly or hand off to StreamAudioTask or DownloadAudioTask, whose UI-thread callbacks call
 * startPlayback. DownloadLessonTask fetches every unit's files and marks the lesson as downloaded.
 * The fields isPaused, firstPlay, prepared, seekBarReady and currentAudio are shared across these
 * paths, so the play button's behaviour depends on the order of calls.
 */
package com.easy.speaking.free;

import android.Manifest;
import android.app.Activity;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

/**
 * Implements the raw LoaderCallbacks type, so onLoadFinished receives an Object and casts it to
 * Cursor before passing it on.
 */
public class Activity_ConvList extends Activity implements LoaderManager.LoaderCallbacks{


	private UnitGroupAdapter adapter; 
	private ExpandableListView listView = null; 
	/**
	 * Number of groups the scroll listener has expanded so far, grown in batches of 50 and capped
	 * at the adapter's group count.
	 */
	private int loadedGroupCount = 0;
	/**
	 * Index where the next batch of expansions starts; the scroll listener sets it equal to
	 * loadedGroupCount after each batch.
	 */
	private int previousGroupCount = 0;
	private static final String TAG = null;
	
	/**
	 * fileName is written as a side effect of getLocalPath and read afterwards by
	 * resolveExistingPath and downloadTo. currentAudio is the remote URL that a stream or download
	 * fetches, or a local path after a whole-lesson download.
	 */
	private String fileName, currentAudio, normalAudio, slowAudio;
	private TextView titleView;
	private int lessonId;
	private ProgressDialog progressDialog;
	private boolean downloaded,firstPlay = true;

	
	private AdView adView;
	
	  private AsyncTask<String, String, String> loadTask;
	    private MyProgressBar progressBar;
	    private SeekBar seekBar;
	    private ImageButton playButton, downloadButton, hideButton, normalListenButton, slowListenButton;
	    private MediaPlayer mediaPlayer;
	    /**
	     * Both values are in milliseconds, as read from the player; progressUpdater compares them
	     * to decide when to stop.
	     */
	    private double duration = 0, currentPosition;
	    /**
	     * isPaused is flipped on each playClick. prepared tells playStreamed that the current
	     * player already holds a prepared stream and only needs starting.
	     */
	    private boolean isPaused = true, prepared;
    /**
     * 0 means the next startPlayback must set the seek bar's max and attach its listener.
     * playAudio resets it so the max follows the newly loaded file.
     */
    private int seekBarReady = 0;
	    private Handler handler = new Handler();
	    /**
	     * Appends the relative resource path to the external storage root, e.g. "x/y.mp3" becomes
	     * "<root>/x/y.mp3", and stores the name AudioPaths extracts from that path in fileName.
	     */
	    private String getLocalPath(String remoteResource){
			fileName = AudioPaths.getFileNameFromPath(remoteResource);
			return  Environment.getExternalStorageDirectory() + "/" + remoteResource;
		}

		/**
		 * Each button points currentAudio at the remote URL of the normal or slow audio before
		 * playing the matching local path, so a missing local file is downloaded or streamed from
		 * the right source.
		 */
		private void setupListenButtons(){
			normalListenButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View view){
					currentAudio = AudioPaths.getGoogleDriveUrl(normalAudio);
					playAudio(AudioPaths.getLessonMp3Path(lessonId));
				}
			});
			slowListenButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View view){
					currentAudio = AudioPaths.getGoogleDriveUrl(slowAudio);
					playAudio(AudioPaths.getSlowLessonMp3Path(lessonId));
				}
			});
		}
		/**
		 * Must run after getLocalPath, which sets fileName as a side effect; an empty fileName
		 * makes substring throw. When the file does not exist, it retries with fileName's first
		 * letter upper-cased, e.g. "aria.mp3" becomes "Aria.mp3". If that file does not exist
		 * either, the original path is returned.
		 */
		private String resolveExistingPath(String audioPath){
			String resolvedPath = audioPath;
			File file = new File(audioPath);
			if(!file.exists() && !file.isFile()){
				String root = fileName.substring(0,1);
				String alternateName = root.toUpperCase() + fileName.substring(1);
				file = new File(audioPath.replace(fileName,alternateName ));
				if(file.exists() || file.isFile()){
					resolvedPath = audioPath.replace(fileName,alternateName);
				}
			}
			return resolvedPath;
		}
		
	    /**
	     * Stops and replaces the player so nothing plays while files are written. The play button
	     * stays disabled until onLessonDownloaded or onCancelled in DownloadLessonTask re-enables
	     * it.
	     */
	    private void downloadLesson(){
			/* 
			 * downloading the whole lesson audios
			 */
	    	recreatePlayer();
			seekBar.setEnabled(false);
			progressBar.setVisibility(View.VISIBLE);
			playButton.setEnabled(false);
			new DownloadLessonTask().execute(currentAudio);
		}
    /**
     * Used by playClick for the first play in downloaded mode; plays the lesson's normal mp3 from
     * local storage, or downloads it to its path first and leaves the playing to DownloadAudioTask.
     */
    private void prepareAndPlay(){
        // Does nothing in streaming mode; playClick only calls it in local mode.
        if(AudioPaths.streamingEnabled == false){
            File file = new File(getLocalPath(AudioPaths.getLessonMp3Path(lessonId)));
            if(!file.exists() && !file.isFile()){

                progressBar.setVisibility(View.VISIBLE);
                playButton.setEnabled(false);
                // currentAudio is the download source and the lesson mp3 path is the destination;
                // DownloadAudioTask starts playback itself once the file is written.
                new DownloadAudioTask().execute(currentAudio, AudioPaths.getLessonMp3Path(lessonId));
                return;
            }
            progressBar.setVisibility(View.GONE);
        	try{
        		// The player must be in the idle state for setDataSource, so it is replaced first.
        		recreatePlayer();
        		mediaPlayer.setDataSource(getLocalPath(AudioPaths.getLessonMp3Path(lessonId)));
        		mediaPlayer.prepare();
        		startPlayback();
        	}catch(IOException e){
        		e.printStackTrace();
        	}
        }
    }
    /**
     * In local mode this resolves the stored file (including the capitalised-name retry),
     * downloads it if absent, or otherwise prepares it synchronously and starts it. In streaming
     * mode it leaves the work to playStreamed.
     */
    private void playAudio(String path){
        seekBarReady = 0;
    	recreatePlayer();
		seekBar.setEnabled(false);
    	if(AudioPaths.streamingEnabled == false){
            // getLocalPath runs first because it sets fileName, which resolveExistingPath needs.
            String audioPath = resolveExistingPath(getLocalPath(path));
            File file = new File(audioPath);
            if(!file.exists() && !file.isFile()){
                progressBar.setVisibility(View.VISIBLE);
                playButton.setEnabled(false);
                new DownloadAudioTask().execute(currentAudio,path);
                return; //download and play
            }
    		progressBar.setVisibility(View.GONE);
    		try{
    			mediaPlayer.setDataSource(audioPath);
    			mediaPlayer.prepare();
    			// When playback was paused this marks it playing, so the next playClick pauses it.
    			if(isPaused)
    				isPaused = false;
    			else 
    				isPaused = true;
    			startPlayback();
    		}catch(Exception e){
    		}
    	}else{
    		progressBar.setVisibility(View.GONE);
    		try{
    			// The player was just replaced and has no data source, so prepared is cleared to
    			// make playStreamed fetch currentAudio again.
    			prepared = false;
    			playStreamed();
    		}catch(Exception e){
    		}
    	}
    }
    private void pausePlayback(){
    	mediaPlayer.pause();
    }

	/**
	 * Polls the player every 100 ms and mirrors its position on the seek bar; the loop ends once
	 * onDestroy nulls the player.
	 */
	private Runnable progressUpdater = new Runnable(){
		public void run(){
	    	if(mediaPlayer != null){
	    		currentPosition = mediaPlayer.getCurrentPosition();
	    		double stopPosition = duration - 1000*2.4;
	    		// Conversation mp3 sources are cut 2.4 s before their end, e.g. duration 60000
	    		// gives stopPosition 57600. Replacing the player stops the sound, and because
	    		// nothing is re-posted the loop ends.
	    		if(currentAudio.contains("conversations/mp3") && currentPosition > stopPosition){
	    			recreatePlayer();
	    			seekBar.setProgress((int)duration);
	    		}else{
		    		seekBar.setProgress((int)currentPosition);
		    		handler.postDelayed(this, 100); //Looping the thread after 0.1 second
	    		}
	    	}
	    }
	};

    /**
     * Precondition: the player is prepared. Shows the pause icon, starts playback, reads the
     * duration, and once per new file sets the seek bar's range and listener; each call then
     * schedules progressUpdater.
     */
    private void startPlayback(){
    	playButton.setImageResource(R.drawable.ic_pause_actioin);
    	mediaPlayer.start();
    	duration = mediaPlayer.getDuration();
    	currentPosition = mediaPlayer.getCurrentPosition();
        if(seekBarReady == 0){
            seekBar.setMax((int)duration);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { 
            public void onStopTrackingTouch(SeekBar seekBar) { 
            	
            }
            public void onStartTrackingTouch(SeekBar seekBar) { 
            	
            }
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { 
            	// fromUser is checked so that progress set by progressUpdater does not seek the
            	// player back onto itself.
            	if(mediaPlayer != null && fromUser)
            		mediaPlayer.seekTo( progress);
            } 
        }); 
            seekBarReady = 1;
        }
    	seekBar.setEnabled(true);
    	seekBar.setProgress((int)currentPosition);
    	handler.postDelayed(progressUpdater,100);
    }
    /**
     * The first call after a player replacement prepares the stream off the UI thread, and
     * StreamAudioTask starts playback when it finishes. Later calls resume the already prepared
     * player. loadTask is kept so the dialog's cancel listener can stop it.
     */
    private void playStreamed(){
    	if(!prepared){
    		loadTask = new StreamAudioTask();
    		loadTask.execute(currentAudio);
    	}else
    		startPlayback();
    }
    /**
     * Builds a non-looping player and uses the music stream in streaming mode; unlike
     * recreatePlayer, it attaches no completion listener.
     */
    private void initPlayer(){
    	mediaPlayer = new MediaPlayer();
		mediaPlayer.setLooping(false);
		if(AudioPaths.streamingEnabled){
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}
    }
    /**
     * Releases the old player and leaves a fresh idle one so setDataSource can be called again;
     * does nothing once onDestroy has nulled the player. Only players made here get the completion
     * listener that resets the play button.
     */
    private void recreatePlayer(){
    	if(mediaPlayer != null){
    		if(mediaPlayer.isPlaying())
    			mediaPlayer.stop();
    		mediaPlayer.release();
    		mediaPlayer = new MediaPlayer();
    		mediaPlayer.setLooping(false);
    		if(AudioPaths.streamingEnabled){
    			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    		}
    		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					// Resetting isPaused means the next playClick starts playback instead of
					// pausing.
					isPaused = true;
					playButton.setImageResource(R.drawable.ic_play_action);
					playButton.setEnabled(true);
				}
	    	});

    	}
    }



    /**
     * Loader -1 delivers the group cursor. Any other id belongs to one group's child loader and is
     * mapped to a group position through adapter.getGroupPositions. Cursors that are already
     * closed are ignored.
     */
    public void loadCursorData( Loader<Cursor> loader, Cursor data )
    {
    	int loaderId = loader.getId();
        Log.d( TAG, "onLoadFinished() for loader_id " + loaderId );
        if ( loaderId != -1 )
        {
        	if(!data.isClosed()){
        		Log.d( TAG, "data.getCount() " + data.getCount() );
    			HashMap<Integer, Integer> groupMaps = adapter.getGroupPositions();
    			try{
        			// When the id has no mapping, unboxing the null Integer throws
        			// NullPointerException; the catch below logs it and drops that cursor.
        			int groupPos = groupMaps.get( loaderId );
                    Log.d( TAG, "onLoadFinished() for groupPos " + groupPos );
        		    adapter.setChildrenCursor( groupPos, data );

    			}catch( NullPointerException e ) {
    				Log.w( TAG, "Adapter expired, try again on the next query: " + e.getMessage() );
    				
    			}
        	}
        }
        else{
        	adapter.setGroupCursor( data );
        }
    }
    
    /**
     * Clearing firstPlay afterwards makes the next playClick in local mode resume this audio
     * instead of calling prepareAndPlay.
     */
    protected void playUrl(String url,String path){
    	currentAudio = url;
    	playAudio(path);
    	firstPlay = false;
    }
    
    /**
     * Finishing here keeps this activity off the back stack once Activity_List is shown.
     */
    public void goMainClick(View view){
    	Intent intent = new Intent(Activity_ConvList.this, Activity_List.class);
    	startActivity(intent);
    	finish();
    }
    @Override 
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

             this.requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView( R.layout.act_conlist );

      MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

      adView = (AdView) findViewById(R.id.ad_view);
      // A stored premium flag of 1 hides the ad view and skips the ad request.
      if(PreferenceManager.getDefaultSharedPreferences(this).getInt("mIsPremium",0) == 1)
    	  adView.setVisibility(View.GONE);
      else{
          AdRequest adRequest =
                  new AdRequest.Builder()
          .build();
          adView.loadAd(adRequest);
      }
      
          // The intent must carry extras with lessonId, normal, slow, title and downloaded;
          // without extras, getExtras returns null and these calls throw.
          lessonId = getIntent().getExtras().getInt("lessonId");
          normalAudio = getIntent().getExtras().getString("normal");
          slowAudio = getIntent().getExtras().getString("slow");
          firstPlay = true;
          progressBar = (MyProgressBar) findViewById(R.id.progressBar);
          seekBar = (SeekBar) findViewById(R.id.seekBar);
          playButton = (ImageButton) findViewById(R.id.btnPlay);
          progressBar.setVisibility(View.GONE);
          prepared = false;
          progressBar.setMax(100);
          progressBar.setIndeterminate(false);
      	 	// This first player has no completion listener; only the players made by
      	 	// recreatePlayer get one.
      	 	mediaPlayer = new MediaPlayer();
      		mediaPlayer.setLooping(false);
          titleView = (TextView) findViewById(R.id.txtTitle);
          titleView.setText(getIntent().getExtras().getString("title"));
          
          downloaded = getIntent().getExtras().getBoolean("downloaded");
          // The flag is static and is read by the tasks and by every playback path, so the lesson
          // opened most recently decides the mode.
          AudioPaths.streamingEnabled = !downloaded;
          if(AudioPaths.streamingEnabled == true){	
      		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
          }
          
          progressDialog= new ProgressDialog(this);
	      progressDialog.setCancelable(true);
	      progressDialog.setMessage("Loading Audio. Please wait...");
	      // Cancelling the loading dialog cancels StreamAudioTask, whose onCancelled undoes the
	      // isPaused flip and replaces the player.
	      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() { 
	            public void onCancel(DialogInterface dialog) { 
	            	
	            	if(loadTask != null)
	            		loadTask.cancel(true);
	            } 
	        });
	        
	      downloadButton = (ImageButton) findViewById(R.id.btnDownload);
	      // Already downloaded lessons show the downloaded icon and cannot be downloaded again.
	      if(!AudioPaths.streamingEnabled){
	    	  downloadButton.setImageResource(R.drawable.ic_downloaded_action);
	    	  downloadButton.setEnabled(false);
	      }
	      downloadButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View view){
                    // A download needs a connection, and on API 23 and above it also needs the
                    // runtime write-storage permission.
                    if(!NetworkChecker.isConnected(Activity_ConvList.this)){
                        Toast.makeText(Activity_ConvList.this,"!Network Error",Toast.LENGTH_LONG).show();
                    }
                    else if (Build.VERSION.SDK_INT >= 23) {
                        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            downloadLesson();
                        } else
                            Toast.makeText(Activity_ConvList.this, getString(R.string.no_storage_permisson), Toast.LENGTH_LONG).show();

                    } else //permission is automatically granted on sdk<23 upon installation
                        downloadLesson();
				}
			});
          normalListenButton = (ImageButton) findViewById(R.id.btnNormalListen);
          slowListenButton = (ImageButton) findViewById(R.id.btnSlowlisten);

          // Lessons above 100 get no whole-lesson listen buttons and currentAudio stays null, so
          // playClick returns at once until something sets currentAudio. Lessons up to 100 default
          // to the normal audio URL.
          if( lessonId > 100){
        	  normalListenButton.setVisibility(View.GONE);
        	  slowListenButton.setVisibility(View.GONE);

          }
          else{
        	  currentAudio = AudioPaths.getGoogleDriveUrl(normalAudio);
              normalListenButton.setVisibility(View.VISIBLE);
              slowListenButton.setVisibility(View.VISIBLE);
        	  setupListenButtons();
          }

        hideButton = (ImageButton) findViewById(R.id.btnHide);
        hideButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                // The tag "Hide" marks the expanded state. Clicking collapses every group and
                // switches the tag to "Show"; the scroll listener only expands groups while the
                // tag is "Hide".
                if (hideButton.getTag().equals("Hide")) {
                    hideButton.setImageResource(R.drawable.ic_hide_action);
                    hideButton.setTag("Show");
                    for(int i = 0; i < adapter.getGroupCount(); i ++){
                        listView.collapseGroup(i);
                    }
                } else {
                    hideButton.setTag("Hide");
                    hideButton.setImageResource(R.drawable.ic_show_action);
                for(int i = 0; i < adapter.getGroupCount(); i ++){
                    listView.expandGroup(i);
                }
                }
            }
            });
      adapter = new UnitGroupAdapter( this, 
              R.layout.item_convlist_group,
              new int[] {R.id.item_unitgroup_name},  
              
              R.layout.item_convlist_entry
              );
      listView = (ExpandableListView) this.findViewById(R.id.unitlist_listview);
      listView.setGroupIndicator(null); //remove the expand icon on the left of the group view
      listView.setAdapter(adapter);
      // Returning true consumes the click, so the list does not toggle the group a second time
      // after this handler.
      listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener(){
      public boolean onGroupClick(ExpandableListView parent, View v,
                  int groupPosition, long id){
                  if(parent.isGroupExpanded(groupPosition)){
              parent.collapseGroup (groupPosition);

                  }else{
                      parent.expandGroup(groupPosition, true);
                  }
          return true;
      }
      });

          listView.setOnScrollListener(new AbsListView.OnScrollListener() {

              @Override
              public void onScrollStateChanged(AbsListView view, int scrollState) {

              }

              @Override
              public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                  if( hideButton.getTag().equals("Hide")){
                      // Groups are expanded lazily in batches of 50. With loadedGroupCount 50,
                      // scrolling the first visible item to 25 expands groups 50 to 99. With 70
                      // groups, the count is capped at 70 and only groups 50 to 69 are expanded.
                      if( firstVisibleItem >= loadedGroupCount * 0.5 && loadedGroupCount < adapter.getGroupCount()){
                          loadedGroupCount += 50;
                          if(loadedGroupCount > adapter.getGroupCount())
                              loadedGroupCount = adapter.getGroupCount();
                          for( int g = previousGroupCount; g < loadedGroupCount; g ++){
                              listView.expandGroup(g);
                          }
                          previousGroupCount = loadedGroupCount;
                      }
                  }
              }
          });

          // An existing loader that has not been reset is restarted so it queries again with this
          // lessonId; otherwise a new one is created.
          Loader loader = getLoaderManager().getLoader( -1 );
          if ( loader != null && !loader.isReset() )
          {
              getLoaderManager().restartLoader( -1, null, this );
          }
          else
          {
              getLoaderManager().initLoader( -1, null, this );
          }

    }
    /**
     * Id -1 queries every group of the lesson whose NormalAudio is not null, including a column
     * named by the "font" preference. Any other id queries the single group row with that _id,
     * with its audio columns, through a URI that ends in the id.
     */
    @Override
    public Loader<Cursor> onCreateLoader( int loaderId, Bundle args )
    {
        Log.d( TAG, "onCreateLoader for loader_id " + loaderId );
        CursorLoader cursorLoader = null;
        if ( loaderId != -1 )
        {
            String[] selectionArgs_group = { String.valueOf( lessonId ), String.valueOf( loaderId )  };

            String[] projection = {
                    "_id",
                    "name",
                    "NormalAudio",
                    "SlowAudio",
                    "oldNormal",
                    "oldSlow"};

            Uri uri = Uri.parse(MyContentProvider.convGroupUri + "/" + loaderId);
            cursorLoader = new CursorLoader(this, uri, projection, "(( lessonId = ? ) AND ( _id = ? ) )", selectionArgs_group, null);


        }
        else
        {

            String[] selectionArgs_group = { String.valueOf( lessonId )  };

            String[] projection = {
                    "_id",
                    "name",
                    "first",
                    getApplicationContext().getSharedPreferences("SpeakEnglish", MODE_PRIVATE).getString("font", "WinInnwa"),
                    "lessonId"};
            cursorLoader = new CursorLoader(this,MyContentProvider.convGroupUri,projection,"( lessonId = ? ) AND (NormalAudio NOTNULL) ",selectionArgs_group,null);
        }

        return cursorLoader;

    }
    /**
     * Nulling the player ends the progressUpdater loop and turns later recreatePlayer calls into
     * no-ops.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        seekBar = null;
        if(mediaPlayer != null){
        	if(mediaPlayer.isPlaying())
        		mediaPlayer.stop();
        	mediaPlayer.release();
        	mediaPlayer = null;
        }
    }
     
    @Override
	public void onLoadFinished(Loader loader, Object data) {
		loadCursorData( loader, (Cursor)data );
		
	}


    /**
     * Detaches the reset cursor from the adapter; a group id with no mapped position hits the same
     * caught NullPointerException as in loadCursorData.
     */
    @Override
    public void onLoaderReset( Loader loader )
    {
    	int loaderId = loader.getId();
    	 Log.d( TAG, "onLoaderReset() for loader_id " + loaderId );
    	if ( loaderId != -1 )
        {
    		 try
             {
                 adapter.setChildrenCursor( adapter.getGroupPositions().get( loaderId ), null );
             }
             catch( NullPointerException e )
             {
                 Log.w( TAG, "Adapter expired, try again on the next query: " + e.getMessage() );
             }
             }
    	else
        {
    		adapter.setGroupCursor( null );            
        }
    }

    /**
     * Polling stops being rescheduled only through its own checks, so it is restarted here when
     * the player is still playing, beginning from the last stored position.
     */
    @Override
    public void onResume(){
    	super.onResume();

    	if(mediaPlayer != null && mediaPlayer.isPlaying()){
    		seekBar.setProgress((int)currentPosition);
    		handler.postDelayed(progressUpdater,100);
    	}
    }

    /**
     * Flips isPaused and then acts on the new state. In streaming mode, playing goes through
     * playStreamed. In local mode the first play loads the lesson file through prepareAndPlay and
     * later plays resume the player. Every pause path shows the play icon and pauses.
     */
    public void playClick(View view){
    	if(currentAudio == null) return;
        if(isPaused)
            isPaused = false;
        else
            isPaused = true;
        if(AudioPaths.streamingEnabled){
            if(!isPaused){
                playStreamed();
                return;
            }
        }
        else if(!isPaused){
            playButton.setImageResource(R.drawable.ic_pause_actioin);
            if(firstPlay){
                // Inside this branch firstPlay is true, so the toggle always clears it before
                // prepareAndPlay runs.
                if(firstPlay)
                    firstPlay = false;
                else
                    firstPlay = true;
                prepareAndPlay();
            }
            else
                startPlayback();
            return;
        }
        playButton.setImageResource(R.drawable.ic_play_action);
        pausePlayback();

    }

    /**
     * Prepares the player on a background thread from params[0], which is currentAudio, behind the
     * progress dialog. When the task is cancelled, AsyncTask calls onCancelled instead of
     * onPostExecute.
     */
    class StreamAudioTask extends AsyncTask<String, String, String> {
		
		protected void onPreExecute() {
	        super.onPreExecute();
	        progressDialog.show();
	    }

	  protected String doInBackground(String... params) {
	      return prepareStream(params);
	  }
	  protected void onPostExecute(String result) {
	      onStreamPrepared(result);
	  }
	
	 protected String prepareStream(String... params){
	 	try {
	        // Skips preparing if the dialog was already cancelled; a failure cancels the task, so
	        // onCancelled runs in place of onStreamPrepared.
	        if(!isCancelled()){
        		mediaPlayer.setDataSource(params[0]);
	        	mediaPlayer.prepare();
	        }
	    } catch (Exception e) {
           cancel(true);
	    }
	    return null;
	 }
	 protected void onStreamPrepared(String result){
    	 progressDialog.dismiss();
		 prepared = true;
		 	     startPlayback();
	 }
	 protected void onStreamProgress(String... progress){
		 
	 }
	 
	 protected void onProgressUpdate(String... progress) {
	      onStreamProgress(progress);
	  }
	 
	 protected void onCancelled (){
		 progressDialog.dismiss();
		 // Undoes the flip playClick made, and gives the next attempt a fresh idle player.
		 isPaused = isPaused ? false:true;
		 recreatePlayer();
	 }
	 
	}
    
    /**
     * params[0] is the remote URL and params[1] the relative destination path. The file is written
     * under external storage and its full path is kept in localPath for onFileDownloaded, which
     * plays it.
     */
    class DownloadAudioTask extends AsyncTask<String, String, String> {
		private String localPath;
		
		protected void onPreExecute() {
	        super.onPreExecute();
            seekBar.setEnabled(false);
            // Resets the player to idle so onFileDownloaded can call setDataSource on it.
            mediaPlayer.reset();
			playButton.setEnabled(false);
			Toast.makeText(Activity_ConvList.this, "Please wait for downloading audio file...",Toast.LENGTH_LONG).show();
	    }
		
	  protected String doInBackground(String... params) {
	      return downloadFile(params);
	  }
	  protected void onPostExecute(String result) {
	      onFileDownloaded(result);
	  }
	
		 protected String downloadFile(String... params){
		    int count;
			 try {
				URL url = new URL(params[0]);
				URLConnection connection = url.openConnection();
				connection.connect();

				// The content length drives the percentage sent with each chunk, e.g. 512000 of
				// 1024000 bytes publishes "50", "512000", "1024000".
				int lengthOfFile = connection.getContentLength();

				// download the file
				InputStream input = new BufferedInputStream(url.openStream(),
						8192);

				// The assignment inside the call records the path, and getLocalPath also sets
				// fileName.
				OutputStream output = new FileOutputStream(localPath = getLocalPath(params[1]));

				byte data[] = new byte[1024];

				long total = 0;

				while ((count = input.read(data)) != -1) {
					total += count;
					// publishing the progress....
					this.publishProgress(String.valueOf((int) (total * 100 / lengthOfFile)), String.valueOf(total), String.valueOf(lengthOfFile));
	                output.write(data, 0, count);
	            }
	            output.flush();
	            output.close();
	            input.close();
	            
		    } catch (Exception e) {
		       // Cancelling routes completion to onCancelled, which shows the error toast and
		       // re-enables the play button.
		       cancel(false);
               return fileName;
		    }
		    return null;
		 }
		 /**
		  * Re-enables the play button, loads the file just written and starts it, marking the
		  * state as playing.
		  */
		 protected void onFileDownloaded(String result){
			
			progressBar.setVisibility(View.GONE);
			playButton.setEnabled(true);
			 Toast.makeText(Activity_ConvList.this, "Audio Downloaded. Now let's get started.",Toast.LENGTH_LONG).show();
			 try{
	    			if(mediaPlayer != null){
	    				// Plays the file that downloadFile has just written.
	    				mediaPlayer.setDataSource(localPath);
	    				mediaPlayer.prepare();
	    			}
	    			isPaused = false;
	    			startPlayback();
             }catch(IOException e){
                   Toast.makeText(Activity_ConvList.this, "Audio Download Error! Please try again.|",Toast.LENGTH_LONG).show();
	    	  	}
                 catch(IllegalStateException e){

                 }
             catch(SecurityException e){}
             catch(IllegalArgumentException e){return;}
	    			
		 }
		 /**
		  * progress[0] is the percentage for the bar; progress[1] and progress[2] are the bytes
		  * done and the total, shown as text.
		  */
		 protected void onFileProgress(String... progress){
			    // Setting progress percentage
			    progressBar.setProgress(Integer.parseInt(progress[0]));
			    progressBar.setText(progress[1] + " / " + progress[2]);
			 }
		 protected void onProgressUpdate(String... progress) {
		      onFileProgress(progress);
		  }
		 
		 protected void onCancelled (){
			 progressBar.setVisibility(View.GONE);
			 playButton.setEnabled(true);
			 Toast.makeText(Activity_ConvList.this, "Audio Download Error! Please try again.",Toast.LENGTH_LONG).show();
		 }
		 
	}

    /**
     * The constructor creates the base audio directory under external storage. doInBackground
     * downloads the lesson files and every unit's files, reporting counts, and returns the path to
     * play first, or "Error".
     */
    class DownloadLessonTask extends AsyncTask<String, String, String>{
		private boolean started = false;
		private String firstFileName = null;

		DownloadLessonTask(){
			File file = new File(Environment.getExternalStorageDirectory() + "/" + AudioPaths.sourceUrl);
			if(!file.exists())
				file.mkdirs();
		}

		protected void onPreExecute() {
	        super.onPreExecute();
		}
		
	    protected String doInBackground(String... params) {
	      return downloadLessonFiles(params);
	  }
	  protected void onPostExecute(String result) {
	      onLessonDownloaded(result);
	  }
	
	 /**
	  * Multiplies as long before dividing, e.g. done 3 of total 12 gives 25.
	  */
	 private void reportProgress( int done, int total ){
		 publishProgress(String.valueOf((int) (done * 100L / total)), String.valueOf(done), String.valueOf(total));
	 }

		/**
		 * Copies the URL's body to the local path in 1 KB chunks. The parent directory is found by
		 * removing "/" + fileName, which getLocalPath has just set, from the full path.
		 */
		private void downloadTo(String from, String to) throws Exception{
			int count;
			URL url = new URL(from);
			url.openConnection().connect();
			// download the file
			InputStream input = new BufferedInputStream(url.openStream(),8192);
			String localPath = getLocalPath(to);
			File f = new File(localPath.replace("/" + fileName,""));
			if (!f.exists()) {
				f.mkdirs();
			}
			OutputStream output = new FileOutputStream(localPath);
			byte data[] = new byte[1024];

			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
			}
			output.flush();
			output.close();
			input.close();
		}
	 protected String downloadLessonFiles(String... params){
	 	try {
			 // With 10 groups and lesson 5, total is 12: the two lesson files report 2/12 and
			 // 3/12, and the units then report 3 through 12.
			 int total = adapter.getGroupCount() + 1;
			 int nCounter = 1;
			 if(lessonId <= 100 ){
                 total += 1; firstFileName = getLocalPath(AudioPaths.getLessonMp3Path(lessonId));
                 downloadTo(AudioPaths.getGoogleDriveUrl(normalAudio),AudioPaths.getLessonMp3Path(lessonId));
                 reportProgress(++nCounter,total);
                 downloadTo(AudioPaths.getGoogleDriveUrl(slowAudio),AudioPaths.getSlowLessonMp3Path(lessonId));
                 reportProgress(++nCounter,total);
             }
             else{
                 // Lessons above 100 have no lesson mp3, so the first file is a path read from
                 // column 4 of the adapter's first child.
                 firstFileName = getLocalPath(adapter.getChild(0,0).getString(4));
             }

             // Reads the units from the app database file. By use, columns 1 and 2 are remote
             // normal and slow names and columns 3 and 4 their local paths; a null slow name skips
             // the slow file.
             AppDatabaseHelper db = new AppDatabaseHelper(getApplicationContext(), getApplicationContext().getFilesDir().getPath() + File.separator + "app.db", null, 2);
             Cursor data = db.getConvUnitsCursor(lessonId);
             if(data.moveToFirst()) {
                 do{
                     String normal = data.getString(1);
                     String slow = data.getString(2);
                     String normal_mp3 = data.getString(3);
                     String slow_mp3 = data.getString(4);
                     downloadTo(AudioPaths.getGoogleDriveUrl(normal), normal_mp3);
                     if(slow != null)
                         downloadTo(AudioPaths.getGoogleDriveUrl(slow),slow_mp3);
                     reportProgress(nCounter,total);
                     nCounter++;
                 } while(data.moveToNext());
             }

             data.close();
             db.close();

        } catch (Exception e) {
            // Any failure stops the whole batch and cancels the task, so onCancelled runs in place
            // of onLessonDownloaded.
            cancel(false);
            return "Error";
	    }
	    return firstFileName;
	 }
	 protected void onLessonDownloaded(String result){
		 if(!result.equals("Error")){
			 downloadButton.setImageResource(R.drawable.ic_downloaded_action);
              ContentValues contentValues = new ContentValues();
              contentValues.put("download", "true");
              getContentResolver().update(MyContentProvider.todosUri, contentValues, "_id=" + lessonId, null);

			 	AudioPaths.streamingEnabled = false;
	             progressBar.setVisibility(View.GONE);
				 playButton.setEnabled(true);
				 Toast.makeText(Activity_ConvList.this, "Audios Downloaded. Now let's get started.",Toast.LENGTH_LONG).show();
		    	 try{
		    			if(mediaPlayer != null){
		    				// currentAudio now holds a local file path instead of a remote URL.
		    				currentAudio = result;
		    				mediaPlayer.setDataSource(currentAudio);
		    				mediaPlayer.prepare();
		    			}
		    			isPaused = false;
		    			startPlayback();
                 }catch(IOException e){
                     Toast.makeText(Activity_ConvList.this, "Audios Download Error! Please try again.|",Toast.LENGTH_LONG).show();
		    	  	}
                     catch(IllegalStateException e){}
                     catch(SecurityException e){return;}
                     catch(IllegalArgumentException e){return;}
		 }
	 }
		 /**
		  * Uses the same string format as DownloadAudioTask: percentage, done count and total.
		  */
		 protected void onLessonProgress(String... progress){

                     progressBar.setProgress(Integer.parseInt(progress[0]));
                     progressBar.setText(progress[1] + " / " + progress[2]);

		 }
		 protected void onProgressUpdate(String... progress) {
		      onLessonProgress(progress);
		  }

		 /**
		  * Hides the bar and re-enables the play button; the seek bar stays disabled until the
		  * next startPlayback.
		  */
		 protected void onCancelled (){
             progressBar.setVisibility(View.GONE);
             playButton.setEnabled(true);
             Toast.makeText(Activity_ConvList.this, "Audios Download Error! Please try again.",Toast.LENGTH_SHORT).show();
		 }
		 
	}

}
