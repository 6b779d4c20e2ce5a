/*
 * Exercises MainActivity's JavaScript bridge the way the page would, calling the interface object
 * registered on the WebView and parsing each JSON answer. setUp records every media source
 * Robolectric prepares so tests can see which sound played, and enabled first syncs ws-1 with no
 * timer and then switches alarms on. The tests cover the status flags and which syncs arm, keep or
 * replace the alarm. They also cover validation errors, switching workspace, a pending event
 * blocking sync, enabling and disabling, preview length and copying a picked personal sound.
 */
package it.velrazo.app;

import static it.velrazo.app.AlarmTest.ID;
import static it.velrazo.app.AlarmTest.armed;
import static it.velrazo.app.AlarmTest.payload;
import static it.velrazo.app.AlarmTest.root;
import static it.velrazo.app.AlarmTest.timer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Every data source given to a MediaPlayer, in order; the last entry is the sound prepared
     * most recently.
     */
    final List<DataSource> played=new ArrayList<>();
    MainActivity activity,page;
    long deadline;

    @Before
    public void setUp()throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ShadowMediaPlayer.setMediaInfoProvider(source->{played.add(source);return new ShadowMediaPlayer.MediaInfo(60000,0);});
        activity=Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web=(WebView)root(activity);
        assertEquals("http://localhost:8080/",shadowOf(web).getLastLoadedUrl());
        // The registered object is the activity itself, so page.audio is the activity's own
        // player.
        page=(MainActivity)shadowOf(web).getJavascriptInterface("NativeAlarms");
        deadline=System.currentTimeMillis()+60000;
    }

    JSONObject sync(String workspace,JSONObject timer)throws Exception {
        return new JSONObject(page.sync(payload(workspace,timer).toString()));
    }
    JSONObject enabled()throws Exception {
        // Binds the page to ws-1 with an empty sync before enabling; the result is the status
        // after enabling.
        sync("ws-1",null);
        return new JSONObject(page.setEnabled(true));
    }

    @Test
    public void statusAnswersTheStoredFlags()throws Exception {
        JSONObject status=new JSONObject(page.status());
        assertEquals("android",status.getString("platform"));
        assertFalse(status.getBoolean("enabled"));
        assertFalse(status.getBoolean("usePersonalSound"));
        assertTrue(new JSONObject(page.setUsePersonalSound(true)).getBoolean("usePersonalSound"));
        assertTrue(enabled().getBoolean("enabled"));
    }

    @Test
    public void syncArmsOnlyRunningAudibleTimersOnce()throws Exception {
        enabled();
        // The token is the timer id joined to cycle 2.
        assertEquals(ID+":2",sync("ws-1",timer(deadline)).getString("scheduledToken"));
        ScheduledAlarm first=armed().get(0);
        assertEquals(deadline,first.getAlarmClockInfo().getTriggerTime());
        // A deadline moved by half a second must keep the same scheduled alarm object, not re-arm.
        sync("ws-1",timer(deadline+500));
        assertSame(first,armed().get(0));
        // A new revision re-arms even though the deadline is unchanged.
        sync("ws-1",timer(deadline).put("revision",2));
        assertNotSame(first,armed().get(0));
        // A one-minute shift re-arms at the new time.
        sync("ws-1",timer(deadline+60000));
        assertEquals(deadline+60000,armed().get(0).triggerAtTime);
        // Paused or silent timers are stored exactly as sent but leave nothing armed and no token.
        for(JSONObject quiet:new JSONObject[]{timer(deadline).put("state","paused"),timer(deadline).put("sound","silent")}){
            assertTrue(sync("ws-1",quiet).isNull("scheduledToken"));
            assertTrue(armed().isEmpty());
            assertEquals(quiet.toString(),new AlarmStore(activity).alarm().toString());
        }
        sync("ws-1",timer(deadline));
        assertTrue(sync("ws-1",null).isNull("scheduledToken"));
        assertTrue(armed().isEmpty());
        // A malformed id, volume 101 and a deadline two days (172800000 ms) ahead each return an
        // error text instead of the status.
        JSONObject[] bad={timer(deadline).put("id","1-1-1-1-1"),timer(deadline).put("volume",101),timer(deadline+172800000L)};
        String[] errors={"Identità del timer non valida.","Timer del dispositivo non valido.","Timer del dispositivo non valido."};
        for(int i=0;i<bad.length;i++)assertEquals(errors[i],sync("ws-1",bad[i]).getString("error"));
        sync("ws-1",timer(deadline));
        // Syncing another workspace must delete the personal sound file, report alarms off and
        // disarm.
        new File(activity.getFilesDir(),"personal-tone.bin").createNewFile();
        JSONObject other=sync("ws-2",timer(deadline));
        assertFalse(other.getBoolean("enabled"));
        assertTrue(other.isNull("scheduledToken"));
        assertTrue(armed().isEmpty());
        assertFalse(new File(activity.getFilesDir(),"personal-tone.bin").exists());
    }

    @Test
    public void pendingEventHoldsSyncUntilAcknowledged()throws Exception {
        enabled();
        sync("ws-1",timer(deadline));
        // Stopping records a pending event; while it waits, a sync with revision 2 leaves revision
        // 1 stored.
        AlarmCore.stop(activity);
        String eventId=new JSONObject(page.status()).getJSONObject("pending").getString("eventId");
        sync("ws-1",timer(deadline).put("revision",2));
        assertEquals(1,new AlarmStore(activity).alarm().getInt("revision"));
        // Acknowledging a different id keeps the event pending; the matching id clears it, and the
        // next sync arms again.
        assertTrue(new JSONObject(page.ackEvent("other")).has("pending"));
        assertTrue(new JSONObject(page.ackEvent(eventId)).isNull("pending"));
        assertEquals(ID+":2",sync("ws-1",timer(deadline).put("revision",2)).getString("scheduledToken"));
    }

    @Test
    public void setEnabledCancelsAndRearms()throws Exception {
        enabled();
        sync("ws-1",timer(deadline));
        assertTrue(new JSONObject(page.setEnabled(false)).isNull("scheduledToken"));
        assertTrue(armed().isEmpty());
        assertEquals(ID+":2",new JSONObject(page.setEnabled(true)).getString("scheduledToken"));
        assertEquals(deadline,armed().get(0).triggerAtTime);
    }

    @Test
    public void previewPlaysFiveSeconds()throws Exception {
        // A silent preview starts nothing; chime plays until five seconds of looper time have
        // passed.
        page.preview("silent",80);
        assertFalse(page.audio.isPlaying());
        page.preview("chime",80);
        assertTrue(page.audio.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(page.audio.isPlaying());
    }

    @Test
    public void chosenSoundIsCopiedAndRings()throws Exception {
        enabled();
        page.chooseSound();
        Intent picker=shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT,picker.getAction());
        Uri uri=Uri.parse("content://documents/tone.mp3");
        // No cursor is registered for the URI, so the saved name falls back to its last path
        // segment, tone.mp3.
        shadowOf(activity.getContentResolver()).registerInputStream(uri,new ByteArrayInputStream(new byte[]{1,2,3}));
        shadowOf(activity).receiveResult(picker,Activity.RESULT_OK,new Intent().setData(uri));
        File personal=new File(activity.getFilesDir(),"personal-tone.bin");
        assertArrayEquals(new byte[]{1,2,3},Files.readAllBytes(personal.toPath()));
        JSONObject status=new JSONObject(page.status());
        assertEquals("tone.mp3",status.getString("personalSound"));
        assertTrue(status.getBoolean("usePersonalSound"));
        sync("ws-1",timer(deadline));
        // AlarmService started with no intent must prepare the copied file, checked as the last
        // recorded source.
        Robolectric.buildService(AlarmService.class).create().startCommand(0,1);
        assertEquals(DataSource.toDataSource(personal.getAbsolutePath()),played.get(played.size()-1));
    }
}
