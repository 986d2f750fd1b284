/*
 * Binds a list of RingtoneItem rows to a ListView, taking each row's view type from the item's
 * state: locked and unlocked ringtone rows share one layout, and link rows use another. Pressing
 * an unlocked row plays its asset through the shared static MainActivity.mMediaPlayer and records
 * mPlayingPosition. notifyDataSetChanged then rebinds the rows, and getView hands the playing
 * row's progress bar to PlaybackUpdater, which polls the player on mHandler every 100 ms. Locked
 * rows are dimmed and only show a toast when pressed. Link rows load an icon with Universal Image
 * Loader and open a URI in another app.
 */
package com.lorveto;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.marko.lorveto.R;
import com.lorveto.RingtoneItem.State;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.util.ArrayList;

public class CustomListAdapter extends BaseAdapter {

	/**
	 * Cached child views of a ringtone row, stored as the row's tag; ringtoneState is set only for
	 * unlocked rows and stays null otherwise.
	 */
	class RingtoneHolder {
		TextView txtRingtoneTitle, txtRingtoneSize;
		ImageView imgRingtone, btnPlayStop, btnSettings;
		ProgressBar mProgressBar;
		State ringtoneState;
	}
	
	/**
	 * Cached child views of a link row, stored as the row's tag.
	 */
	class AppLinkHolder {
		TextView txtAppTitle;
		ImageView imgAppIcon;
	}

	Context context;
	ArrayList<RingtoneItem> listOfRingtones;
	LayoutInflater mInflater;
	DisplayImageOptions options;
	//mediaplayer
	private static final int NOT_PLAYING = -1;
	ListView listView;
	/**
	 * Position of the row now playing, or NOT_PLAYING; PlaybackUpdater and getView read it to
	 * decide which row shows the stop icon and the progress.
	 */
	int mPlayingPosition = NOT_PLAYING;
	Handler mHandler = new Handler();
	PlaybackUpdater mProgressUpdater = new PlaybackUpdater();
	//progress bar
	ProgressBar progressBar;
	Runnable _progressUpdater;
	CountDownTimer mCountDownTimer;
	int offset;

	  /**
	   * Reposts itself every 100 ms while something plays and a bar is attached; clearing
	   * mPlayingPosition or mBarToUpdate ends the loop on its next run.
	   */
	  private class PlaybackUpdater implements Runnable {

	    public ProgressBar mBarToUpdate = null;
	    public void run() {
	      if (mPlayingPosition != NOT_PLAYING && mBarToUpdate != null && MainActivity.mMediaPlayer != null) {
	        int seekTo = MainActivity.mMediaPlayer.getCurrentPosition();
	        long duration = MainActivity.mMediaPlayer.getDuration();
	        // Progress as a percentage of the duration; for example, 1500 ms of 6000 ms gives 25,
	        // and multiplying as a long first keeps the product from overflowing an int.
	        int barPos = (int)(100L * seekTo / duration);
	        mBarToUpdate.setProgress(barPos);
	        mHandler.postDelayed(this, 100);
	      } 
	    }
	  }
	
	public CustomListAdapter(Context context, 
			ArrayList<RingtoneItem> listOfRingtones, ListView lv) {
		this.context = context;
		this.listOfRingtones = listOfRingtones;
		this.listView = lv;
		
		// Caps the in-memory icon cache at 1,048,576 bytes (1 MB).
		ImageLoaderConfiguration imageLoaderConfig = new ImageLoaderConfiguration.Builder(context).memoryCache(new LruMemoryCache(1048576)).build();
        // Initialize ImageLoader with created configurations.
        ImageLoader.getInstance().init(imageLoaderConfig);
		mInflater = (LayoutInflater) context .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Link icons show the launcher icon while loading, for a missing URI and on failure, and
		// are cached both in memory and on disk.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_launcher)
		.showImageForEmptyUri(R.drawable.ic_launcher)
		.showImageOnFail(R.drawable.ic_launcher)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.build();
	}
	
	/**
	 * Loads the item's resource as an asset into the shared player, reusing the player if it
	 * exists and creating it otherwise. prepare() is synchronous, so start() can follow at once.
	 * On IOException the playback state is cleared without touching any button.
	 */
	public void prepareMelody(int position) {
        if (MainActivity.mMediaPlayer!= null) {
        	MainActivity.mMediaPlayer.reset();
        	try {
        		AssetFileDescriptor afd = context.getAssets().openFd(listOfRingtones.get(position).resource );
        		MainActivity.mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        		MainActivity.mMediaPlayer.prepare();
        		MainActivity.mMediaPlayer.setLooping(false);
        		afd.close();
        	} catch (IOException e) {
        		e.printStackTrace();
        		stopPlayback( null);
        	}
        } else {
        	MainActivity.mMediaPlayer= new MediaPlayer();
        	MainActivity.mMediaPlayer.reset();
        	try {
        		AssetFileDescriptor afd = context.getAssets().openFd(listOfRingtones.get(position).resource );
        		MainActivity.mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        		MainActivity.mMediaPlayer.prepare();
        		MainActivity.mMediaPlayer.setLooping(false);
        		afd.close();
        	} catch (IOException e) {
        		e.printStackTrace();
        		stopPlayback(null);
        	}
        }
    }
	
	/**
	 * Resets mPlayingPosition and detaches the progress bar, so PlaybackUpdater stops at its next
	 * run. The button is reset only when one is passed, and the player is stopped only while it is
	 * playing.
	 */
	private void stopPlayback(final ImageView btnPlayPauseRef) {
        mPlayingPosition= NOT_PLAYING;
        // remove updater
        mProgressUpdater.mBarToUpdate= null;
        if (btnPlayPauseRef != null) btnPlayPauseRef.setImageResource(R.drawable.btn_play_selector);
        if (MainActivity.mMediaPlayer != null && MainActivity.mMediaPlayer.isPlaying()) {
        	MainActivity.mMediaPlayer.stop();
        }
	}

	@Override
	public int getCount() {
		return listOfRingtones.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * ListView recycles views per type, so getItemViewType must return a value from 0 to 2; a
	 * recycled convertView then always carries the holder kind that matches its row's state.
	 */
	@Override
	public int getViewTypeCount() {
		return 3;
	}
	
	@Override
	public int getItemViewType(int position) {
		return listOfRingtones.get(position).state.getValue();
	}
	
	/**
	 * Runs on a new thread: while the player plays, it sets the bar's maximum to the duration in
	 * milliseconds and updates the position once a second until it reaches the end.
	 */
	void trackProgress(final ProgressBar progressBar)
    {
        progressBar.setVisibility(View.VISIBLE);
        _progressUpdater = new Runnable() {
            @Override
            public void run() {

                while (MainActivity.mMediaPlayer.isPlaying()) {

                    if (MainActivity.mMediaPlayer.isPlaying()) {
                        try {
                            int currentPosition = 0;
                            int total = MainActivity.mMediaPlayer.getDuration();
                            progressBar.setMax(total);
                            progressBar.setIndeterminate(false);
                            while (MainActivity.mMediaPlayer!=null && currentPosition < total) {
                                try {
                                    Thread.sleep(1000);
                                    currentPosition = MainActivity.mMediaPlayer.getCurrentPosition();

                                    progressBar.setProgress(currentPosition);
                                } catch (InterruptedException e) {
                                } catch (Exception e) {

                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        };

        Thread thread = new Thread(_progressUpdater);
        thread.start();
    }
	
	/**
	 * Maps the adapter position to a child index by subtracting the first visible position, then
	 * rebinds that child in place through getView.
	 */
	private void updateItemAtPosition(int position) {
		int visiblePosition = listView.getFirstVisiblePosition();
		View view = listView.getChildAt(position - visiblePosition);
		listView.getAdapter().getView(position, view, listView);
	}
	
	/**
	 * Redraws each visible child whose holder marks it as unlocked.
	 */
	private void updateRingtoneViews() {
		    if (listView != null && listView.getChildCount() > 0) {
	            final int count = listView.getCount();
	            for (int i = 0; i < count; i++) {
	                final View v = listView.getChildAt(i);
	                if (v != null && v.getTag() != null && v.getTag() instanceof RingtoneHolder) {
	                    final RingtoneHolder holder = (RingtoneHolder) v.getTag();
	                    if (holder.ringtoneState == State.UNLOCKED) {
							    v.invalidate();
						}
	                }
	            }
	        }
	}
	
	/**
	 * type is the row's view type from getView. Pressing the playing row stops it. Pressing any
	 * other row switches its button to the stop icon, makes it the playing position and starts its
	 * melody from the beginning.
	 */
	void listItemPressedHandler(int type, int position, RingtoneHolder holder) {
		if (type == State.UNLOCKED.getValue()) {
			//mediaplayer
            if (position == mPlayingPosition) {
            	// Stop the currently playing item
            	stopPlayback(holder.btnPlayStop);
            } else {
    			holder.btnPlayStop.setImageResource(R.drawable.btn_stop_selector);
    			mPlayingPosition= position;
    			prepareMelody(position);
    			MainActivity.mMediaPlayer.start();
                // On natural completion the progress bar is reset and the row returns to the play
                // icon; below Honeycomb the whole list is also rebound.
                MainActivity.mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
    			public void onCompletion(MediaPlayer mp) {
    				if (mProgressUpdater != null &&
    					    mProgressUpdater.mBarToUpdate != null) {
    				   mProgressUpdater.mBarToUpdate.setProgress(0);
    				}
    				stopPlayback(holder.btnPlayStop);
    				//refresh the list on old versions
    				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB){
    					notifyDataSetChanged();
    				}
    			}
    		});
            }
            // Rebinding lets getView move the stop icon and progress bar to the new playing row
            // and reset the previous row.
            notifyDataSetChanged();
        } else if (listOfRingtones.get(position).state == State.LOCKED){
        	Toast.makeText(context, context.getString(R.string.ringtone_locked), Toast.LENGTH_SHORT).show();
        }
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final int type = getItemViewType(position);
		
		// Both ringtone types share one layout and holder; the row's type is captured as a final
		// value so the click listeners built below can use it.
		if (type == State.LOCKED.getValue() || type == State.UNLOCKED.getValue()) {
			final RingtoneHolder rHolder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.ringtone_list_item, null);
				rHolder = new RingtoneHolder();
				rHolder.txtRingtoneTitle = (TextView) convertView.findViewById(R.id.txtRingtoneTitle);
				rHolder.txtRingtoneSize = (TextView) convertView.findViewById(R.id.txtRingtoneSize);
				rHolder.imgRingtone = (ImageView) convertView.findViewById(R.id.imgRingtone);
				rHolder.btnPlayStop = (ImageView) convertView.findViewById(R.id.btnPlay);
				rHolder.btnSettings = (ImageView) convertView.findViewById(R.id.btnSettings);
				rHolder.mProgressBar = (ProgressBar) convertView.findViewById(R.id.ringtoneProgress);
				if (type == State.UNLOCKED.getValue()) {
					rHolder.ringtoneState = State.UNLOCKED;
				}
				convertView.setTag(rHolder);
			}
			else {
				rHolder = (RingtoneHolder) convertView.getTag();
			}
            // hide progress for old versions
			if ( android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.HONEYCOMB ) {
			  if (rHolder != null && rHolder.mProgressBar != null)  {
					rHolder.mProgressBar.setVisibility(View.GONE);
			  }
			}
			// fill holders
			rHolder.imgRingtone.setImageResource(R.drawable.ic_launcher);
			// Drops the last four characters of the title, so "Bell.mp3" shows as "Bell"; the
			// title must therefore have at least four characters.
			rHolder.txtRingtoneTitle.setText(listOfRingtones.get(position).title.substring(0, listOfRingtones.get(position).title.length() - 4));
			rHolder.txtRingtoneTitle.setTypeface(UIApplication.customTitle,Typeface.ITALIC);
			// info is the size in kilobytes for ringtone rows and an image URI for link rows.
			rHolder.txtRingtoneSize.setText(listOfRingtones.get(position).info+"KB - "+context.getString(R.string.txt_size));
			rHolder.txtRingtoneSize.setTypeface(UIApplication.customRest);
			if (type == State.UNLOCKED.getValue()) {
				rHolder.btnSettings.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// isAlreadyPressed is shared static state that stops repeated taps from
						// opening a second settings screen.
						if (!MainActivity.isAlreadyPressed) {
							MainActivity.isAlreadyPressed = true;
							Intent intent = new Intent(context, SettingsActivity.class);
							// The full title, extension included, is passed to SettingsActivity.
							intent.putExtra("ringtoneNameWithExtension", listOfRingtones.get(position).title);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						}
					}
				});
				// The playing row hands its bar to PlaybackUpdater, which starts polling after 100
				// ms.
				if (position == mPlayingPosition) {
	                mProgressUpdater.mBarToUpdate= rHolder.mProgressBar;
	                mHandler.postDelayed(mProgressUpdater,100);
	                rHolder.btnPlayStop.setImageResource(R.drawable.btn_stop_selector);
	            } else {
	            	rHolder.btnPlayStop.setImageResource(R.drawable.btn_play_selector);
	                 // When not playing - the progress should be zero
	            	rHolder.mProgressBar.setProgress(0); 
	                // A recycled row may still hold the bar that the updater writes to; detaching
	                // it keeps another item's progress from showing here.
	                if (mProgressUpdater.mBarToUpdate == rHolder.mProgressBar) {
	                  mProgressUpdater.mBarToUpdate = null;
	                }
	            }
			}
			else {
				// Dims the locked row to half opacity by running an animation that starts and ends
				// at the same alpha.
				AlphaAnimation alpha = new AlphaAnimation(0.5F, 0.5F);
				alpha.setDuration(0); // Make animation instant
				alpha.setFillAfter(true); // Tell it to persist after the animation ends
				convertView.findViewById(R.id.rlRingtoneItemRoot).startAnimation(alpha);
				rHolder.btnPlayStop.setImageResource(R.drawable.play);
				rHolder.btnSettings.setImageResource(R.drawable.settings);
			}
			//list item press handler
			convertView.findViewById(R.id.rlRingtoneItemRoot).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listItemPressedHandler(type, position, rHolder);
					}
				});
			rHolder.btnPlayStop.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listItemPressedHandler(type, position, rHolder);
				}
			});
		}
	    else if (type == State.LINK.getValue())  {
	    	final AppLinkHolder lHolder;
	    	if (convertView == null) {
	    		convertView = mInflater.inflate(R.layout.link_list_item, null);
	    		lHolder = new AppLinkHolder();
	    		lHolder.txtAppTitle = (TextView) convertView.findViewById(R.id.txtAppTitle);
	    		lHolder.imgAppIcon = (ImageView) convertView.findViewById(R.id.imgAppIcon);
	    		convertView.setTag(lHolder);
	    	}
	    	else {
	    		lHolder = (AppLinkHolder) convertView.getTag();
	    	}
	    	lHolder.txtAppTitle.setText(listOfRingtones.get(position).title);
	    	lHolder.txtAppTitle.setTypeface(UIApplication.customTitle, Typeface.ITALIC);
			// For link rows, info is the icon URI and resource is the URI opened on click.
			ImageLoader.getInstance().displayImage(listOfRingtones.get(position).info, lHolder.imgAppIcon, options);
			convertView.findViewById(R.id.rlLinkItemRoot).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// If no app can handle the URI, a toast and a log entry report it instead of
					// the exception escaping.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setData(Uri.parse(listOfRingtones.get(position).resource));
					try { 
						context.startActivity(intent);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(context, context.getString(R.string.gp_error), Toast.LENGTH_SHORT).show();
						Log.e("Izzy_Ringtones", context.getString(R.string.gp_error));
					}
				}
			});
	    }
		return convertView;
	}
}
