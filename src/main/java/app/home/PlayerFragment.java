/*
 * A fragment that turns in-app local broadcasts for play, pause, next and previous into calls on
 * its handle methods. It registers one receiver per action in onCreate and unregisters the same
 * instances in onDestroy. Between onResume and onPause it also keeps a listener in the host
 * activity's loadTasks collection, which reruns updateUi on the main thread.
 */
package app.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvodex.media.activity.MainActivityNew;

import listener.PlayerListener;

public class PlayerFragment extends Fragment {

	private MainActivityNew mainActivity;
	private PlayerListener playerListener;

	/**
	 * Each receiver is kept in a field so that onDestroy can unregister the exact instance that
	 * was registered.
	 */
	private BroadcastReceiver playReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			handlePlay();
		}
	};

	private BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			handlePause();
		}
	};

	private BroadcastReceiver nextReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			handleNext();
		}
	};

	private BroadcastReceiver previousReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			handlePrevious();
		}
	};

	private BroadcastReceiver secondPlayReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			handleSecondPlay();
		}
	};

	public MainActivityNew getMainActivity() {
		return mainActivity;
	}

	public void registerReceivers() {
		// LocalBroadcastManager delivers only intents sent through it inside this app process, so
		// only such intents with these action strings reach the receivers.
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(playReceiver,
				new IntentFilter("com.android.music.musicservicecommand.play"));

		LocalBroadcastManager.getInstance(getContext()).registerReceiver(pauseReceiver,
				new IntentFilter("com.android.music.musicservicecommand.pause"));

		LocalBroadcastManager.getInstance(getContext()).registerReceiver(nextReceiver,
				new IntentFilter("com.android.music.musicservicecommand.next"));

		LocalBroadcastManager.getInstance(getContext()).registerReceiver(previousReceiver,
				new IntentFilter("com.android.music.musicservicecommand.previous"));

		// This filter uses the same action as playReceiver, so a single play broadcast calls both
		// handlePlay and handleSecondPlay.
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(secondPlayReceiver,
				new IntentFilter("com.android.music.musicservicecommand.play"));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the host activity to be a MainActivityNew; any other host throws
		// ClassCastException here.
		mainActivity = (MainActivityNew) getActivity();
		registerReceivers();
		updateUi();
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(playReceiver);
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(pauseReceiver);
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(nextReceiver);
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(previousReceiver);
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(secondPlayReceiver);
		super.onDestroy();
	}


	public void updateUi() {
	}

	public void handlePlay() {
	}

	public void handlePause() {
	}

	public void handleNext() {
	}

	public void handlePrevious() {
	}

	public void handleSecondPlay() {
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refresh the UI on the main thread whenever the activity notifies its listeners.
		playerListener = new PlayerListener() {
			@Override
			public void onLoaded() {
				// onLoaded may run on any thread, so updateUi is posted to the activity's main
				// thread.
				mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateUi();
					}
				});

			}
		};
		// Each resume adds a new listener and overwrites the field, which lets onPause remove
		// exactly the instance added here.
		mainActivity.loadTasks.add(playerListener);
	}

	@Override
	public void onPause() {
		super.onPause();
		mainActivity.loadTasks.remove(playerListener);
	}

}
