/*
 * Runs the radio stream in a service driven by broadcasts: onCreate registers a receiver for
 * MainActivity's four Broadcast_* actions, and both onStartCommand and the play action call
 * playNew, which replaces any existing player and prepares the URL asynchronously. Outcomes flow
 * back as broadcasts: onPrepared starts playback and reports MediaPlaying, buffering info reports
 * MediaSeeking and then MediaPlaying, and any error releases the player and reports MediaStopped.
 * The player lives in a static field that is null whenever nothing is loaded, and the tests read
 * it directly. The shutdown action releases it and stops the service, whose onDestroy releases
 * again and unregisters the receiver.
 */
package info.selmeno.app.radio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import info.selmeno.app.util.Logger;

/**
 * Plays the radio stream at MainActivity.radioUrl. It answers MainActivity's Broadcast_* actions
 * and reports its state back with the Media* actions that MainActivity's receivers listen for.
 */
public class MediaPlayerService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

    /**
     * Null after release(); playNew is the only place that assigns a new player.
     */
    public static MediaPlayer mediaPlayer;
    private final IBinder iBinder = new LocalBinder();
    private Logger logger = new Logger();

    public class LocalBinder extends Binder {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    private BroadcastReceiver commands = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            logger.d("(MediaPlayerService) " + action);
            if (MainActivity.Broadcast_PLAY_NEW_AUDIO.equals(action)) {
                playNew();
            } else if (MainActivity.Broadcast_PAUSE_AUDIO.equals(action)) {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.pause();
                send("MediaPaused");
            } else if (MainActivity.Broadcast_CONTINUE_AUDIO.equals(action)) {
                if (mediaPlayer != null) mediaPlayer.start();
                send("MediaPlaying");
            } else if (MainActivity.Broadcast_SHUTDOWN.equals(action)) {
                // Releasing before stopSelf frees the stream at once; the later onDestroy calls
                // release again, which does nothing because the field is already null.
                release();
                stopSelf();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(MainActivity.Broadcast_PLAY_NEW_AUDIO);
        filter.addAction(MainActivity.Broadcast_PAUSE_AUDIO);
        filter.addAction(MainActivity.Broadcast_CONTINUE_AUDIO);
        filter.addAction(MainActivity.Broadcast_SHUTDOWN);
        // Paired with unregisterReceiver in onDestroy; registering here means play, pause and
        // shutdown commands work from creation on, before any start command.
        registerReceiver(commands, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        playNew();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    /**
     * release() first, so at most one player exists. The listeners are set before prepareAsync so
     * that its outcome reaches onPrepared or onError; playback begins only in onPrepared.
     */
    private void playNew() {
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mediaPlayer.setDataSource(MainActivity.radioUrl);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            // A synchronous failure, such as setDataSource throwing IOException, takes the same
            // path as an asynchronous error: release and a MediaStopped broadcast.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        send("MediaPlaying");
    }

    /**
     * The stream failed: the player is released, and MainActivity starts it anew on the next play.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        logger.d("(MediaPlayerService) error " + what + " " + extra);
        release();
        send("MediaStopped");
        // Returning true marks the error as handled, so MediaPlayer does not go on to call a
        // completion listener.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            send("MediaSeeking");
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            send("MediaPlaying");
        }
        return false;
    }

    private void send(String state) {
        // The action is a fixed prefix plus the state word, for example ending in MediaPaused.
        sendBroadcast(new Intent("com.jesusislord.mobile.radio." + state));
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        unregisterReceiver(commands);
        super.onDestroy();
    }
}
