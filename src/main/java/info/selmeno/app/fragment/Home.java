/*
 * Player screen whose play, mute and volume buttons forward to the hosting MainActivity, plus a
 * microphone recorder with a running mm:ss counter. A non-null mRecorder marks a recording in
 * progress: clicking record starts one when it is null, or asks for confirmation before stopping.
 * While recording, a runnable posted on myHandler bumps count each second and redraws the counter.
 * init syncs the play icon and the recording display, but only once the fragment is visible and
 * its view exists. It is called from both setUserVisibleHint and onCreateView, since either may
 * come first. setPlayIcon and setMuteIcon are public so other code can update the icons.
 */
package info.selmeno.app.fragment;

import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import info.selmeno.app.R;
import info.selmeno.app.dialog.ConfirmDialog;
import info.selmeno.app.radio.MainActivity;
import info.selmeno.app.radio.MediaPlayerService;
import info.selmeno.app.util.Helper;
import info.selmeno.app.util.Logger;

import java.io.IOException;
import java.util.Date;

public class Home extends Fragment {
    private ImageButton play, mute, volume, record;
    private View view;
    public Logger logger = new Logger();
    /**
     * Set by setUserVisibleHint and read by init.
     */
    private boolean isVisible = false;
    private MediaRecorder mRecorder = null;
    private TextView countText, recordingText;
    private Helper helper;
    /**
     * Seconds elapsed in the current recording. It is kept in a field so init can redraw the
     * counter when the view is rebuilt.
     */
    private int count;

    Handler myHandler = new Handler();

    /**
     * The MediaRecorder setters run in the order the API requires: source, then output format,
     * then file and encoder, then prepare and start. Each file is named from the current Date in
     * the app's external cache directory, with a .3gp extension.
     */
    private void startRecording() {
        //START COUNTING FROM THE BEGINNING
        count = 0;
        countText.setText("00:00");
        recordingText.setText("Recording...");

        //CHANGE THE ICON
        record.setImageResource(R.mipmap.ic_fiber_smart_record_black_24dp);
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setOutputFile(getActivity().getExternalCacheDir().getAbsolutePath() + "/" + new Date() + ".3gp");
        logger.d(getActivity().getExternalCacheDir().getAbsolutePath() + "/" +new Date() + ".3gp");
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try {
            mRecorder.prepare();
        } catch (IOException e) {
            logger.d("prepare() failed");
        }

        mRecorder.start();

        //START BY COUNTING 1 SECOND
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                // The runnable reposts itself, so it ticks about once a second until stopRecording
                // removes it. The first tick, after 1 s, shows 00:01.
                count++;
                logger.d(getTimedOutput(count));
                countText.setText(getTimedOutput(count));
                //EXECUTE AFTER 1 SECOND
                myHandler.postDelayed(this, 1000);
            }
        };
        myHandler.postDelayed(myRunnable, 1000);
    }

    private String getTimedOutput(int second){
        // For example, 125 s gives 125/60=2 and 125%60=5, so "02:05". At 100 minutes or more, the
        // minute part has three digits, for example 6000 → "100:00".
        return leftPad(second / 60) + ":" + leftPad(second % 60);
    }

    private String leftPad(int value){
        return value < 10 ? "0" + value : "" + value;
    }

    private void stopRecording() {
        //STOP INCREMENTING
        myHandler.removeCallbacksAndMessages(null);
        countText.setText("");
        recordingText.setText("");
        // Stop, then release, then set to null, so the next click starts a new recording.
        mRecorder.stop();
        mRecorder.release();
        mRecorder = null;
        record.setImageResource(R.mipmap.ic_fiber_manual_record_black_24dp);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        logger.d("Fragment is visible after hidden");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This can run before onCreateView while view is still null. In that case init does
        // nothing until onCreateView calls it again.
        isVisible = isVisibleToUser;
        init();
    }

    private void init(){
        if (isVisible && view != null) {
            logger.d("Fragment is visible");
            // The player is a static field on MediaPlayerService. isPlaying throws
            // IllegalStateException in some player states; the exception is caught here so
            // stop_dialog is still reached.
            if(MediaPlayerService.mediaPlayer != null){
                ((MainActivity)getActivity()).wait_dialog();
                try{
                    setPlayIcon(MediaPlayerService.mediaPlayer.isPlaying());
                }
                catch (IllegalStateException e){
                    e.printStackTrace();
                }
                ((MainActivity)getActivity()).stop_dialog();
            }
            // After the view is rebuilt during a recording, the texts start empty, so the icon,
            // label and elapsed time are restored here.
            if(mRecorder != null){
                record.setImageResource(R.mipmap.ic_fiber_smart_record_black_24dp);
                recordingText.setText("Recording...");

                countText.setText(getTimedOutput(count));
            }
        }
        else{
            logger.d("Fragment is NOT visible");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.home, container, false);

        play = view.findViewById(R.id.btnPlay);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).playOrPause();
            }
        });

        mute = view.findViewById(R.id.btnMute);
        mute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).muteUnmute();
            }
        });

        volume = view.findViewById(R.id.btnVolume);
        volume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).seekBar();
                logger.d("Fired");
            }
        });

        record = view.findViewById(R.id.btnRecord);
        // The record button is hidden when the view is created.
        record.setVisibility(View.GONE);
        record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mRecorder == null){
                    startRecording();
                }
                else{
                    // Stopping needs a yes answer; a no leaves the recording running.
                    helper.confirm(getActivity(), "Please confirm...", "Do you really want to stop recording?", getString(android.R.string.yes), getString(android.R.string.no), new ConfirmDialog() {
                        @Override
                        public void PositiveMethod(DialogInterface dialogInterface, int i) {
                            stopRecording();
                        }

                        @Override
                        public void NegativeMethod(DialogInterface dialogInterface, int i) {

                        }
                    });
                }
            }
        });

        countText = view.findViewById(R.id.countText);
        recordingText = view.findViewById(R.id.textRecording);

        //SETTING THE TEXTS TO EMPTY
        countText.setText("");
        recordingText.setText("");

        // The record button's stop path calls helper.confirm, so helper must be set before any
        // click.
        helper = new Helper(getActivity());

        //CALL init when you create the fragment
        init();

        return view;
    }

    /**
     * The guard skips calls made before onCreateView, when play is still null.
     */
    public void setPlayIcon(boolean isPlaying){
        if(view != null) {
            if (isPlaying) {
                play.setImageResource(R.mipmap.ic_pause_circle_outline_black_48dp);
                logger.d("icon set to pause icon");
            }
            else {
                play.setImageResource(R.mipmap.ic_play_circle_outline_black_48dp);
                logger.d("icon set to play icon");
            }
        }
    }

    /**
     * There is no view guard here, so this must only be called after onCreateView has set mute.
     */
    public void setMuteIcon(boolean isMute){
        if(!isMute){
            mute.setImageResource(R.mipmap.ic_volume_off_black_24dp);
        }
        else{
            mute.setImageResource(R.mipmap.ic_volume_mute_black_24dp);
        }
    }
}
