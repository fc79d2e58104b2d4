/*
 * Runs the radio's single screen: a three-tab pager, minimize and quit buttons, a volume dialog
 * and play, pause and mute controls over a background MediaPlayerService. onCreate builds the UI,
 * registers four receivers for the player's status actions, then calls playOrPause so playback
 * starts at launch. Requests go out as broadcast actions or through a service binding, and status
 * comes back through the receivers. The receivers update the playing and player_started flags,
 * switch the Home tab's play icon and show or dismiss one shared progress dialog. exitApp
 * broadcasts shutdown, unbinds and stops the service and unregisters the receivers; it runs on
 * quit and again on destroy.
 */
package info.selmeno.app.radio;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import info.selmeno.app.R;
import info.selmeno.app.dialog.ConfirmDialog;
import info.selmeno.app.fragment.About;
import info.selmeno.app.fragment.Contact;
import info.selmeno.app.fragment.Home;
import info.selmeno.app.util.Helper;
import info.selmeno.app.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    static String radioUrl = "http://comet.shoutca.st:9169/stream";
    public Logger logger = new Logger();
    ViewPagerAdapter adapter;
    /**
     * One spinner shared by all requests: wait_dialog shows it when a request goes out, and
     * stop_dialog hides it when a status broadcast arrives or on exit; seekBar builds its own
     * separate Dialog.
     */
    ProgressDialog dialog;
    private AudioManager audioManager;
    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private MediaPlayerService player;
    private Helper helper;
    /**
     * Changes only when the static media player exists, so tapping mute before playback leaves it
     * false.
     */
    private boolean muted = false;
    /**
     * Lets cleanUp unregister only receivers that startUp registered, and only once, because
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     */
    private boolean receiversSet = false;
    /**
     * Set true by playAudio as soon as bindService is requested, before onServiceConnected runs.
     */
    boolean serviceBound = false;
    /**
     * Last known playback state; playOrPause sets it before any confirmation, and the receivers
     * correct it afterwards.
     */
    boolean playing = false;
    /**
     * True once the service has been started or asked to play; mediaStopped clears it so the next
     * play starts over through playAudio.
     */
    boolean player_started = false;
    boolean applicationInitialized = false;
    /**
     * Indexed in the order setupViewPager adds the tabs: home, contact, about.
     */
    private int[] tabIcons = {
            R.mipmap.ic_home_white_24dp,
            R.mipmap.ic_mail_outline_white_24dp,
            R.mipmap.ic_info_white_24dp
    };
    /**
     * Request actions this activity sends; status comes back on the separate action strings
     * registered in the register_ methods.
     */
    public static final String Broadcast_PLAY_NEW_AUDIO = "com.jesusislord.mobile.radio.PlayNewAudio";
    public static final String Broadcast_PAUSE_AUDIO = "com.jesusislord.mobile.radio.PauseAudio";
    public static final String Broadcast_CONTINUE_AUDIO = "com.jesusislord.mobile.radio.ContinueAudio";
    public static final String Broadcast_SHUTDOWN = "com.jesusislord.mobile.radio.Shutdown";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        dialog = new ProgressDialog(this);
        // Not cancelable, so the user cannot dismiss it; only stop_dialog hides it.
        dialog.setCancelable(false);
        dialog.setMessage("Just a moment...");
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Non-null here because setSupportActionBar was just given the toolbar.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // Sends the user to the home screen without finishing the activity, so the service keeps
        // playing.
        ImageButton minimize = findViewById(R.id.imgViewMinimize);
        minimize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                minimize();
            }
        });

        ImageButton close = findViewById(R.id.imgViewClose);
        helper = new Helper(this);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the positive answer acts: quit shuts the service down and finishes, while
                // the negative answer leaves everything running.
                helper.confirm(MainActivity.this, "Please confirm...", "Do you really want to quit radio?", getString(android.R.string.yes), getString(android.R.string.no), new ConfirmDialog() {
                    @Override
                    public void PositiveMethod(DialogInterface dialog, int id) {
                        quit();
                    }

                    @Override
                    public void NegativeMethod(DialogInterface dialog, int id) {
                    }
                });
            }
        });
        viewPager = findViewById(R.id.viewpager);
        setupViewPager(viewPager);
        tabLayout = findViewById(R.id.tabs);
        // setupWithViewPager rebuilds the tabs from the adapter's titles, so setupTabIcons must
        // run after it or the icons would be lost.
        tabLayout.setupWithViewPager(viewPager);
        setupTabIcons();
        // Receivers are registered before the first play request, so status broadcasts from the
        // starting service are caught.
        startUp();
        playOrPause(); // playing by default on application startup
    }

    @Override
    public void onBackPressed() {
        // Back would otherwise finish the activity, and onDestroy would then run exitApp and stop
        // the radio.
        minimize();
    }

    /**
     * Opens a new title-less dialog on each call with a slider over the music stream volume,
     * ranging from 0 to the device maximum and starting at the current level. Each move writes the
     * value straight to the stream, so with a maximum of 15, dragging to 7 sets stream volume 7.
     * Flags 0 keep the system volume panel from appearing.
     */
    public void seekBar() {

        final Dialog dialog = new Dialog(this);
        LayoutInflater inflater = (LayoutInflater)
                getSystemService(LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.
                inflate(R.layout.seekbar,
                        findViewById(R.id.seekbar_layout));

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        SeekBar seekBar = layout.findViewById(R.id.seekbar);
        // Stored in a field so the listener below can reach it.
        audioManager = (AudioManager)
                getSystemService(Context.AUDIO_SERVICE);
        seekBar.setMax(audioManager.
                getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        seekBar.setProgress(audioManager.
                getStreamVolume(AudioManager.STREAM_MUSIC));

        OnSeekBarChangeListener seekBarChangeListener
                = new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress,
                                          boolean fromUser) {
                audioManager.
                        setStreamVolume(AudioManager.STREAM_MUSIC,
                                progress,
                                0);
            }
        };
        seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        dialog.show();
    }

    /**
     * Decides from playing, player_started and connectivity. Idle and never started: show the
     * spinner and start the service through playAudio. Idle but started: broadcast continue.
     * Playing: clear the flag, then broadcast pause. Offline while idle: only a toast, with no
     * flag changed.
     */
    public void playOrPause() {

        logger.d("(MainActivity) Play Or Pause Method Executing");
        if (!playing) {
            logger.d("(MainActivity) Player is not running (not playing)");
            if(isNetworkAvailable()) {
                if (!player_started) {
                    logger.d("(MainActivity) Player is not started yet");
                    wait_dialog();
                    playAudio(); //player starts playing by default on app start
                    // Set optimistically; if the start fails, mediaStopped clears this and
                    // player_started.
                    playing = true;
                } else {
                    logger.d("(MainActivity) Player is already started... needs to continue playing");
                    wait_dialog();
                    Intent broadcastIntent = new Intent(Broadcast_CONTINUE_AUDIO);
                    sendBroadcast(broadcastIntent);
                    playing = true;
                }
            }else{
                 helper.toast("Sorry, you have no internet connectivity. Please get a connection and try again");
            }
        } else {
            logger.d("(MainActivity) Player is running (playing)");
            // Cleared before the broadcast so a quick second tap takes the resume branch.
            playing = false;
            wait_dialog();
            Intent broadcastIntent = new Intent(Broadcast_PAUSE_AUDIO);
            sendBroadcast(broadcastIntent);
        }
    }

    private void minimize() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // startActivity throws if no activity handles the home intent; the error is printed and
        // the activity stays in front.
        try {
            startActivity(startMain);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        logger.d("Activity is resumed");
        super.onResume();
    }

    /**
     * All four receivers are registered together, and the flag records it for cleanUp.
     */
    private void startUp() {
        register_mediaPlaying();
        logger.d("Registered mediaPlaying");
        register_mediaPaused();
        logger.d("Registered mediaPaused");
        register_mediaSeeking();
        logger.d("Registered mediaSeeking");
        register_mediaStopped();
        logger.d("Registered mediaStopped");
        receiversSet = true;
    }

    @Override
    protected void onPause() {
        logger.d("Activity is paused");
        super.onPause();
    }

    private void cleanUp() {
        // player is set only once onServiceConnected has delivered the binder; before that this
        // step is skipped.
        if (player != null) {
            player.stopSelf();
        }
        // quit and onDestroy both reach here through exitApp, and the flag makes the second pass
        // skip unregistering.
        if (receiversSet) {
            unregisterReceiver(mediaPaused);
            logger.d("Unregistered mediaPaused");
            unregisterReceiver(mediaPlaying);
            logger.d("Unregistered mediaPlaying");
            unregisterReceiver(mediaSeeking);
            logger.d("Unregistered mediaSeeking");
            unregisterReceiver(mediaStopped);
            logger.d("Unregistered mediaStopped");
            receiversSet = false;
        }
    }

    /**
     * The add order fixes the tab positions; setStatus and muteUnmute read position 0 as the Home
     * fragment.
     */
    private void setupViewPager(ViewPager viewPager) {
        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new Home(), getResources().getString(R.string.home));
        adapter.addFragment(new Contact(), getResources().getString(R.string.contact));
        adapter.addFragment(new About(), getResources().getString(R.string.about));
        viewPager.setAdapter(adapter);
    }

    private void setupTabIcons() {
        // Three tabs exist because setupViewPager added three fragments; getTabAt would return
        // null for a missing position.
        tabLayout.getTabAt(0).setIcon(tabIcons[0]);
        tabLayout.getTabAt(1).setIcon(tabIcons[1]);
        tabLayout.getTabAt(2).setIcon(tabIcons[2]);
    }

    private void quit() {
        // finish later triggers onDestroy, which runs exitApp again. That pass finds serviceBound
        // and receiversSet false and skips those steps, but it sends the shutdown broadcast again.
        exitApp();
        finish();
    }

    public void stop_dialog() {
        dialog.dismiss();
    }

    public void wait_dialog() {
        // The guard avoids re-showing a spinner that is already up when requests overlap.
        if (!dialog.isShowing()) dialog.show();
    }

    private void setStatus(boolean playing) {
        // getItem returns the fragment that instantiateItem put in the list, so after recreation
        // this is the restored Home fragment.
        Home home = (Home) adapter.getItem(0);
        logger.d("Calling setStatus " + playing);
        try {
            // The fragment's views may not exist yet, so a NullPointerException here is printed
            // and the icon is left as it was.
            home.setPlayIcon(playing);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void muteUnmute() {
        if (!muted) {
            mute();
        } else {
            unmute();
        }
        // The icon follows muted after the toggle, so a mute with no player leaves the icon on
        // unmuted.
        Home home = (Home) adapter.getItem(0);
        try {
            home.setMuteIcon(muted);
        } catch (NullPointerException e) {
        }
    }

    private void mute() {
        // Acts directly on the service's static player rather than by broadcast; 0.0 silences both
        // channels, while the stream volume set in seekBar stays unchanged.
        if (MediaPlayerService.mediaPlayer != null) {
            MediaPlayerService.mediaPlayer.setVolume(0.0f, 0.0f);
            muted = true;
        }
    }

    private void unmute() {
        if (MediaPlayerService.mediaPlayer != null) {
            // 1.0 is the player's full level, which is then scaled by the stream volume.
            MediaPlayerService.mediaPlayer.setVolume(1.0f, 1.0f);
            muted = false;
        }
    }

    private BroadcastReceiver mediaPaused = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            playing = false;
            logger.d("(MainActivity) MediaPaused BroadCast Receiver invoked");
            // The pause is confirmed, so the icon shows play and the spinner started by
            // playOrPause is dismissed.
            setStatus(false);
            stop_dialog();
        }
    };

    private BroadcastReceiver mediaStopped = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Treated as a failed start: clearing both flags makes the next playOrPause go through
            // playAudio again.
            playing = false;
            player_started = false;
            logger.d("(MainActivity) MediaStopped BroadCast Receiver invoked");
            setStatus(false);
            stop_dialog();
            helper.toast("Sorry, encountered a problem starting the media player. Please try again");
        }
    };

    private BroadcastReceiver mediaSeeking = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Buffering state: the icon stays on playing with the spinner up, but playing is
            // false, so a tap now sends continue instead of pause.
            playing = false;
            logger.d("(MainActivity) MediaSeeking BroadCast Receiver invoked");
            setStatus(true);
            wait_dialog();
        }
    };

    private BroadcastReceiver mediaPlaying = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Confirms playback, including after continue, and hides the spinner.
            playing = true;
            logger.d("(MainActivity) MediaPlaying BroadCast Receiver invoked");
            setStatus(true);
            stop_dialog();
        }
    };

    private void register_mediaPaused() {
        // Each receiver listens for exactly one status action.
        IntentFilter filter = new IntentFilter("com.jesusislord.mobile.radio.MediaPaused");
        registerReceiver(mediaPaused, filter);
    }

    private void register_mediaPlaying() {
        IntentFilter filter = new IntentFilter("com.jesusislord.mobile.radio.MediaPlaying");
        registerReceiver(mediaPlaying, filter);
    }

    private void register_mediaSeeking() {
        IntentFilter filter = new IntentFilter("com.jesusislord.mobile.radio.MediaSeeking");
        registerReceiver(mediaSeeking, filter);
    }

    private void register_mediaStopped() {
        IntentFilter filter = new IntentFilter("com.jesusislord.mobile.radio.MediaStopped");
        registerReceiver(mediaStopped, filter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu resource is inflated, so the options menu has no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed without doing anything.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        outState.putBoolean("serviceStatus", serviceBound);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getBoolean returns false when the key is absent.
        serviceBound = savedInstanceState.getBoolean("serviceStatus");
    }

    /**
     * Keeps the bound service so cleanUp can call stopSelf on it. On disconnect only the flag is
     * cleared; player keeps its old reference.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MediaPlayerService.LocalBinder binder = (MediaPlayerService.LocalBinder) service;
            player = binder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Holds two parallel lists, fragments and titles, indexed by tab position.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        /**
         * After a recreation the pager shows the fragment that the FragmentManager restored, so
         * the list takes it in place of the new one that setupViewPager added.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            mFragmentList.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            // Equals the number of addFragment calls, three here.
            return mFragmentList.size();
        }

        void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * getActiveNetworkInfo returns null when there is no default network. Any connected network
     * counts, without a check that the stream itself is reachable.
     */
    private boolean isNetworkAvailable() {
        logger.d("Checking network connectivity...");
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * On the first call the service is started, so it outlives the binding, and bound with
     * auto-create. Later calls only broadcast play-new audio. serviceBound is set without waiting
     * for the callback, so a second call before onServiceConnected already takes the broadcast
     * path.
     */
    private void playAudio() {
        if (!serviceBound) {
            Intent playerIntent = new Intent(this, MediaPlayerService.class);
            startService(playerIntent);
            bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            serviceBound = true;
        } else {
            Intent broadcastIntent = new Intent(Broadcast_PLAY_NEW_AUDIO);
            sendBroadcast(broadcastIntent);
        }
        player_started = true;
    }

    private void exitApp() {
        try {
            // Shutdown is broadcast first, so the service is asked to stop playback before it is
            // unbound and stopped.
            Intent broadcastIntent = new Intent(Broadcast_SHUTDOWN);
            sendBroadcast(broadcastIntent);
            if (serviceBound) {
                unbindService(serviceConnection);
                stopService(new Intent(this, MediaPlayerService.class));
                serviceBound = false;
            }
            // Any exception in these steps is swallowed, so stop_dialog below always runs to
            // dismiss the spinner.
            cleanUp();
        } catch (Exception e) {
        }
        stop_dialog();
    }

    @Override
    protected void onDestroy() {
        logger.d("Activity is destroyed");
        // Destroying the activity always ends playback, because exitApp stops the service and
        // unregisters the receivers.
        exitApp();
        super.onDestroy();
    }
}
