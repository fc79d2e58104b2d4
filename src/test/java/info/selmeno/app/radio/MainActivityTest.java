/*
 * Robolectric tests that drive MainActivity through its views and check both the UI and the static
 * MediaPlayerService.mediaPlayer. host() registers the stream URL with the shadow player, creates
 * the real service and makes binding to it return its binder. launch() sets up the activity and
 * hands the service-start intent it produced to startCommand, because Robolectric only records
 * that intent. idle() advances the paused main looper so asynchronous preparation and broadcasts
 * are delivered. The contact tests point the email.link system property at a local HTTP server and
 * wait in real time for its answer to turn into a toast.
 */
package info.selmeno.app.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import info.selmeno.app.R;
import info.selmeno.app.fragment.About;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.Mailer;

/**
 * Runs the app from MainActivity, with the host's part done by the test: the service is created,
 * bound and started as Android would, and the host's media player knows the stream's URL.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MediaPlayerService> service;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void host() {
        // MediaInfo(600000, 500) describes a 600000 ms stream whose preparation completes after
        // 500 ms of looper time, so the one-second idle() is enough for onPrepared to run.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MainActivity.radioUrl), new ShadowMediaPlayer.MediaInfo(600000, 500));
        Intent intent = new Intent(app, MediaPlayerService.class);
        // create() runs only onCreate, so the command receiver is registered before the activity
        // broadcasts anything; the service is started later in launch().
        service = Robolectric.buildService(MediaPlayerService.class, intent).create();
        // Binding to this component then hands the activity the binder of this same service
        // instance, so the activity and the tests share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlayerService.class), service.get().onBind(intent));
    }

    @After
    public void shutDown() {
        // Runs onDestroy, which releases any player and unregisters the service's receiver.
        service.destroy();
    }

    /** Launches MainActivity and starts the service it asks for. */
    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Intent started = shadowOf(app).getNextStartedService();
        // startId 1 for the first start; onStartCommand then calls playNew.
        service.withIntent(started).startCommand(0, 1);
    }

    private void idle() {
        // Advances the main looper clock by one second and runs every task that falls due,
        // covering the 500 ms preparation delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Waits a bounded time for the toast that an HTTP answer brings. */
    private String awaitToast() throws InterruptedException {
        int toasts = ShadowToast.shownToastCount();
        // The HTTP answer arrives on another thread, so this sleeps for real: at most 100 rounds
        // of 50 ms, about 5 seconds, idling the looper each round to run posted results. If no new
        // toast appears, the latest older text is returned and the caller's assertion fails with
        // it.
        for (int i = 0; i < 100 && ShadowToast.shownToastCount() == toasts; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    private View find(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        find(id).performClick();
        idle();
    }

    private int icon(int id) {
        // Drawables can't be compared directly, so the button's image is identified by the
        // resource id it was created from.
        return shadowOf(((ImageButton) find(id)).getDrawable()).getCreatedFromResId();
    }

    private void showPage(int page) {
        ((ViewPager) find(R.id.viewpager)).setCurrentItem(page);
        idle();
    }

    private void type(int id, String text) {
        ((EditText) find(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    @Test
    public void startShowsTabsAndPlaysTheStream() {
        launch();
        // Preparation is still pending right after launch, so the progress dialog shows; after
        // idle() it is gone and the pause icon shows.
        assertTrue(activity.dialog.isShowing());
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_SHOW_TITLE);
        assertEquals(View.VISIBLE, find(R.id.imgViewMinimize).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.imgViewClose).getVisibility());
        TabLayout tabs = (TabLayout) find(R.id.tabs);
        String[] titles = {"Home", "Contact", "About"};
        assertEquals(3, tabs.getTabCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText());
            assertTrue(tabs.getTabAt(i).getIcon() != null);
        }
        assertEquals(0, ((ViewPager) find(R.id.viewpager)).getCurrentItem());
        assertTrue(find(R.id.btnPlay).isShown());
        assertEquals(View.GONE, find(R.id.btnRecord).getVisibility());

        idle();
        assertFalse(activity.dialog.isShowing());
        assertEquals(R.mipmap.ic_pause_circle_outline_black_48dp, icon(R.id.btnPlay));
        assertTrue(MediaPlayerService.mediaPlayer.isPlaying());
        assertEquals(DataSource.toDataSource(MainActivity.radioUrl), shadowOf(MediaPlayerService.mediaPlayer).getDataSource());
    }

    @Test
    public void minimizeAndBackGoHomeAndKeepPlaying() {
        launch();
        idle();
        click(R.id.imgViewMinimize);
        activity.onBackPressed();
        // Two home intents: the first from the minimize button, the second from back. Neither
        // finishes the activity, so the player keeps running.
        for (int i = 0; i < 2; i++) {
            Intent home = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_MAIN, home.getAction());
            assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        }
        assertFalse(activity.isFinishing());
        assertTrue(MediaPlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void quitAsksAndYesShutsThePlayerDown() {
        launch();
        idle();
        click(R.id.imgViewClose);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you really want to quit radio?", shadowOf(confirm).getMessage());
        // The negative button changes nothing: the activity stays and the stream keeps playing.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());
        assertTrue(MediaPlayerService.mediaPlayer.isPlaying());

        click(R.id.imgViewClose);
        // The positive button finishes the activity, releases the player to null, makes the
        // service stop itself and unbinds one connection.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertNull(MediaPlayerService.mediaPlayer);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        // Completes the activity lifecycle after it finished.
        controller.destroy();
    }

    @Test
    public void destroyBeforeTheServiceConnectsStillStopsIt() {
        // No launch(), so the start intent is never forwarded and no player exists; destroying
        // must still request the service stop.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.destroy();
        assertEquals(MediaPlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The one receiver left is the service's own, registered in host(), so the activity has
        // unregistered all of its receivers.
        assertEquals(1, shadowOf(app).getRegisteredReceivers().size());
    }

    @Test
    public void afterRotationTheShownButtonsFollowThePlayer() {
        launch();
        idle();
        controller.recreate();
        activity = controller.get();
        // The recreated activity asks for the service again; its intent is forwarded with startId
        // 2, and the shown icons must match the running player.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        idle();
        assertEquals(R.mipmap.ic_pause_circle_outline_black_48dp, icon(R.id.btnPlay));
        click(R.id.btnMute);
        assertEquals(R.mipmap.ic_volume_mute_black_24dp, icon(R.id.btnMute));
    }

    @Test
    public void aboutTabShowsTheAboutPage() {
        launch();
        showPage(2);
        FragmentPagerAdapter pages = (FragmentPagerAdapter) ((ViewPager) find(R.id.viewpager)).getAdapter();
        About about = (About) pages.getItem(2);
        assertTrue(about.getView().isShown());
        // The About fragment's root view is itself the TextView holding about_text.
        assertEquals(app.getString(R.string.about_text), ((TextView) about.getView()).getText().toString());
    }

    @Test
    public void playButtonPausesAndContinues() {
        launch();
        idle();
        // The first click pauses: there is no progress dialog, the play icon shows and playback
        // stops.
        click(R.id.btnPlay);
        assertFalse(activity.dialog.isShowing());
        assertEquals(R.mipmap.ic_play_circle_outline_black_48dp, icon(R.id.btnPlay));
        assertFalse(MediaPlayerService.mediaPlayer.isPlaying());

        // Clicked without idle() so the progress dialog is seen while playback resumes; after
        // idle() it is hidden and the stream plays again.
        find(R.id.btnPlay).performClick();
        assertTrue(activity.dialog.isShowing());
        idle();
        assertFalse(activity.dialog.isShowing());
        assertEquals(R.mipmap.ic_pause_circle_outline_black_48dp, icon(R.id.btnPlay));
        assertTrue(MediaPlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void failedStreamAndMissingNetworkAreToldAndPlayStartsAgain() {
        // The registered exception makes setDataSource throw inside playNew, which goes through
        // onError and MediaStopped to the activity's error toast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(MainActivity.radioUrl), new IOException("unreachable"));
        launch();
        idle();
        assertEquals("Sorry, encountered a problem starting the media player. Please try again", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.dialog.isShowing());
        assertEquals(R.mipmap.ic_play_circle_outline_black_48dp, icon(R.id.btnPlay));
        assertNull(MediaPlayerService.mediaPlayer);

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the activity refuses with a toast and creates no player; the
        // saved network is restored below.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        click(R.id.btnPlay);
        assertEquals("Sorry, you have no internet connectivity. Please get a connection and try again", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.dialog.isShowing());
        assertNull(MediaPlayerService.mediaPlayer);

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Resetting clears the registered exception, and the media info must then be registered
        // again before play can succeed.
        ShadowMediaPlayer.resetStaticState();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MainActivity.radioUrl), new ShadowMediaPlayer.MediaInfo(600000, 500));
        click(R.id.btnPlay);
        assertTrue(MediaPlayerService.mediaPlayer.isPlaying());
        assertEquals(R.mipmap.ic_pause_circle_outline_black_48dp, icon(R.id.btnPlay));
    }

    @Test
    public void muteSilencesThePlayerAndUnmuteRestoresIt() {
        launch();
        idle();
        click(R.id.btnMute);
        // Muting sets the player's volume to 0, and unmuting sets it back to 1; the icon swaps
        // each time.
        assertEquals(0f, shadowOf(MediaPlayerService.mediaPlayer).getLeftVolume(), 0f);
        assertEquals(R.mipmap.ic_volume_mute_black_24dp, icon(R.id.btnMute));
        click(R.id.btnMute);
        assertEquals(1f, shadowOf(MediaPlayerService.mediaPlayer).getLeftVolume(), 0f);
        assertEquals(R.mipmap.ic_volume_off_black_24dp, icon(R.id.btnMute));
    }

    @Test
    public void volumeDialogSetsTheMusicStreamVolume() {
        launch();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Start at level 3 so the seek bar's progress shows it mirrors the current stream volume.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        click(R.id.btnVolume);
        Dialog dialog = ShadowDialog.getLatestDialog();
        SeekBar bar = (SeekBar) dialog.findViewById(R.id.seekbar);
        assertTrue(dialog.isShowing());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
        assertEquals(3, bar.getProgress());
        bar.setProgress(5);
        // setProgress notifies the seek bar listener at once, which sets the music stream volume.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void emailIsValidatedThenPostedToTheMailer() throws Exception {
        // Port 0 lets the system choose a free port; received mail is appended to a temporary
        // file.
        Mailer mailer = new Mailer(0, folder.newFile().toPath());
        // The app posts its contact form to the URL in this property, here the local mailer.
        System.setProperty("email.link", mailer.link());
        try {
            launch();
            showPage(1);
            type(R.id.et_name, "Ann");
            type(R.id.et_phone, "0700");
            type(R.id.et_message, "Hello radio");
            click(R.id.btnSendEmail);
            assertEquals("Please enter your email address", ShadowToast.getTextOfLatestToast());
            type(R.id.et_email, "ann@example.org");
            type(R.id.et_message, "");
            click(R.id.btnSendEmail);
            assertEquals("Please enter a message to send", ShadowToast.getTextOfLatestToast());
            // Both validation failures are caught before any request, so the mailer has received
            // nothing.
            assertNull(mailer.last);

            type(R.id.et_message, "Hello radio");
            // No idle(): the post runs off the main thread, and awaitToast waits for the result.
            find(R.id.btnSendEmail).performClick();
            assertEquals("Your message was successfully sent", awaitToast());
            Map<String, String> sent = new HashMap<>();
            sent.put("name", "Ann");
            sent.put("phone", "0700");
            sent.put("email", "ann@example.org");
            sent.put("message", "Hello radio");
            // All four form fields reach the mailer; afterwards every field is cleared and the
            // wait dialog is dismissed.
            assertEquals(sent, mailer.last);
            for (int id : new int[]{R.id.et_name, R.id.et_email, R.id.et_phone, R.id.et_message}) {
                assertEquals("", text(id));
            }
            Dialog wait = ShadowDialog.getLatestDialog();
            assertEquals("Please wait...", shadowOf((ProgressDialog) wait).getMessage());
            assertFalse(wait.isShowing());
        } finally {
            mailer.stop();
        }
    }

    @Test
    public void emailThatIsRefusedOrNotUnderstoodIsNotSent() throws Exception {
        // Holds the status code and body of the next reply. It is shared with the server's handler
        // thread and changed before each click.
        final String[] answer = new String[2];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = answer[1].getBytes("UTF-8");
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("email.link", "http://127.0.0.1:" + server.getAddress().getPort() + "/contact.php");
        try {
            launch();
            showPage(1);
            type(R.id.et_email, "ann@example.org");
            type(R.id.et_message, "Hello radio");
            // Three failures: a JSON status of false, a 200 reply that is not JSON, and HTTP 500.
            // Each must give the failure toast and keep the message text; the body serves as the
            // assertion message.
            String[][] answers = {{"200", "{\"status\": false}"}, {"200", "<html>busy</html>"}, {"500", "error"}};
            for (String[] each : answers) {
                answer[0] = each[0];
                answer[1] = each[1];
                find(R.id.btnSendEmail).performClick();
                assertEquals(each[1], "Your message could not be sent", awaitToast());
                assertEquals("Hello radio", text(R.id.et_message));
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void smsHidesTheEmailFieldsAndSendsTheMessage() {
        launch();
        showPage(1);
        type(R.id.et_name, "Ann");
        // Choosing SMS hides name, email and phone and clears the name already typed.
        click(R.id.radSms);
        for (int id : new int[]{R.id.et_name, R.id.et_email, R.id.et_phone}) {
            assertEquals(View.GONE, find(id).getVisibility());
        }
        assertEquals("", text(R.id.et_name));
        click(R.id.btnSendEmail);
        assertEquals("Please enter a message to send", ShadowToast.getTextOfLatestToast());
        // An empty message is rejected before any SMS is sent.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

        type(R.id.et_message, "Play my song");
        click(R.id.btnSendEmail);
        // The SMS goes to the fixed number with the typed text, and then the message field is
        // cleared.
        assertEquals("+254700000000", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Play my song", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertEquals("Your Message was successfully sent", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(R.id.et_message));

        // Switching back to email shows the email field again.
        click(R.id.radEmail);
        assertEquals(View.VISIBLE, find(R.id.et_email).getVisibility());
    }
}
