/*
 * When playback reaches its marker, sets the notification stream back to a saved volume and then
 * releases the track, so the track cannot be used again afterwards. A saved volume of -1 or a null
 * AudioManager skips the volume step; periodic notifications do nothing.
 */
package com.tellalix.chipdnamobile;

import android.media.AudioManager;
import android.media.AudioTrack;

/* OnRestoreVolumePlaybackPositionUpdateListener class 
 * used to restore the users stream volume after audio finished playing
 * */
class OnRestoreVolumePlaybackPositionUpdateListener implements AudioTrack.OnPlaybackPositionUpdateListener {
	private int previousVolume = -1;
	private AudioManager audioManager;
	
	public OnRestoreVolumePlaybackPositionUpdateListener(AudioManager audioManager, int previousVolume) {
		this.audioManager = audioManager;
		this.previousVolume = previousVolume;
	}

	@Override
	public void onMarkerReached(AudioTrack track) {
		if(audioManager != null && previousVolume != -1){
			audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, previousVolume, 0);
		}
		track.release();
	}

	@Override
	public void onPeriodicNotification(AudioTrack track) { }
}
