/*
 * Robolectric tests of the path from a synced timer to ringing. arm stores and syncs a running
 * timer due in one minute, and the tests then drive the shadow AlarmManager, the receiver,
 * AlarmService and AlarmActivity by hand. Scheduled alarms are sent explicitly and the main looper
 * idled so queued broadcasts and service starts take place. ring then builds the service from the
 * next started-service intent. The static helpers payload, timer, armed and root are reused by
 * MainActivityTest.
 */
package it.velrazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * Fixed timer id; with cycle 2 it forms the token ID:2 that a fire broadcast must carry.
     */
    static final String ID="0b8f9c1e-7d2a-4c3b-9e5f-1a2b3c4d5e6f";
    final Application app=RuntimeEnvironment.getApplication();
    final AlarmStore store=new AlarmStore(app);

    static JSONObject payload(String workspace,JSONObject timer)throws Exception {
        // A null timer becomes JSON null rather than a missing key; MainActivityTest syncs it to
        // clear the armed alarm.
        return new JSONObject().put("workspaceId",workspace).put("timer",timer==null?JSONObject.NULL:timer).put("serverOffset",0);
    }
    static JSONObject timer(long deadlineAt)throws Exception {
        // A running, audible timer at revision 1 and cycle 2; tests override single fields with
        // put to make it paused, silent or invalid.
        return new JSONObject().put("id",ID).put("revision",1).put("cycle",2).put("volume",65).put("sound","bell")
            .put("state","running").put("title","Pasta").put("deadlineAt",deadlineAt);
    }
    static List<ScheduledAlarm> armed(){
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).getScheduledAlarms();
    }
    static void idle(){shadowOf(Looper.getMainLooper()).idle();}

    @Before
    public void setUp(){
        // Exact alarms are allowed, and Robolectric's MediaPlayer gets info for any source: sixty
        // seconds long, prepared with no delay, so playback can start without real files.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ShadowMediaPlayer.setMediaInfoProvider(source->new ShadowMediaPlayer.MediaInfo(60000,0));
    }

    long arm()throws Exception {
        // The workspace is bound and alarms enabled before the sync for that same workspace;
        // MainActivityTest shows a sync for another workspace reports enabled false and arms
        // nothing.
        long deadline=System.currentTimeMillis()+60000;
        store.bind("ws-1");
        store.prefs.edit().putBoolean("enabled",true).commit();
        AlarmCore.sync(app,payload("ws-1",timer(deadline)));
        return deadline;
    }

    AlarmService ring(){
        // Robolectric only records startService calls, so the recorded intent is replayed into a
        // real service lifecycle; a missing start makes this line fail.
        Intent started=shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(),started.getComponent().getClassName());
        return Robolectric.buildService(AlarmService.class,started).create().startCommand(0,1).get();
    }

    @Test
    public void fireRingsOnlyTheStoredAlarm()throws Exception {
        long deadline=arm();
        ScheduledAlarm alarm=armed().get(0);
        assertEquals(deadline,alarm.triggerAtTime);
        // One broadcast has a wrong token and the other a deadline one millisecond off; neither
        // may start the service.
        app.sendBroadcast(new Intent(app,AlarmReceiver.class).setAction("fire").putExtra("token","x:2").putExtra("deadlineAt",deadline));
        app.sendBroadcast(new Intent(app,AlarmReceiver.class).setAction("fire").putExtra("token",ID+":2").putExtra("deadlineAt",deadline+1));
        idle();
        assertNull(shadowOf(app).getNextStartedService());
        // Sending the recorded PendingIntent delivers the real fire broadcast, which must start
        // AlarmService.
        alarm.operation.send();
        idle();
        AlarmService service=ring();
        Notification notification=shadowOf(service).getLastForegroundNotification();
        assertEquals("Pasta",notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Interrompi",notification.actions[0].title.toString());
        assertEquals("Rimanda 5 min",notification.actions[1].title.toString());
        StringWriter dump=new StringWriter();
        // Playback is checked through the text the service writes in dump.
        service.dump(null,new PrintWriter(dump,true),null);
        assertTrue(dump.toString(),dump.toString().contains("alarmAudioPlaying=true"));
        assertTrue(AlarmCore.status(app).getBoolean("ringing"));
    }

    AlarmActivity screen(){
        AlarmActivity screen=Robolectric.buildActivity(AlarmActivity.class).setup().get();
        // The alarm screen's root has three children; the tests click child 1 to stop and child 2
        // to snooze.
        assertEquals(3,root(screen).getChildCount());
        return screen;
    }
    static ViewGroup root(Activity screen){
        // First child of the content frame, the view given to setContentView; for MainActivity
        // this is the WebView.
        return (ViewGroup)((ViewGroup)screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void alarmScreenStopCancelsAndCloses()throws Exception {
        arm();
        AlarmActivity screen=screen();
        root(screen).getChildAt(1).performClick();
        assertEquals("stop",store.pending().getString("kind"));
        assertTrue(armed().isEmpty());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void snoozeFromScreenOrNotificationRearmsFiveMinutesOn()throws Exception {
        arm();
        AlarmActivity screen=screen();
        root(screen).getChildAt(2).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("snooze",store.pending().getString("kind"));
        // Snooze must arm five minutes (300000 ms) from now, within one second of tolerance for
        // elapsed test time.
        assertEquals(System.currentTimeMillis()+300000,armed().get(0).triggerAtTime,1000);
        String first=store.pending().getString("eventId");
        // Firing the snoozed alarm and pressing the notification's second action must snooze again
        // with a new event id, leaving one alarm armed.
        armed().get(0).operation.send();
        idle();
        shadowOf(ring()).getLastForegroundNotification().actions[1].actionIntent.send();
        idle();
        assertEquals("snooze",store.pending().getString("kind"));
        assertNotEquals(first,store.pending().getString("eventId"));
        assertEquals(1,armed().size());
        assertEquals(System.currentTimeMillis()+300000,armed().get(0).triggerAtTime,1000);
    }

    @Test
    public void notificationStopEndsTheRinging()throws Exception {
        arm();
        armed().get(0).operation.send();
        idle();
        Notification notification=shadowOf(ring()).getLastForegroundNotification();
        notification.actions[0].actionIntent.send();
        idle();
        assertEquals("stop",store.pending().getString("kind"));
        assertTrue(armed().isEmpty());
        // The notification's stop action must also stop AlarmService and clear the ringing flag.
        assertEquals(AlarmService.class.getName(),shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(AlarmCore.status(app).getBoolean("ringing"));
    }

    @Test
    public void bootRestoresTheSavedAlarmUnlessStopped()throws Exception {
        long deadline=arm();
        // Drops only the scheduled alarm, as a reboot would, and keeps the stored state; cancel
        // matches only if operation builds a PendingIntent equal to the armed one.
        app.getSystemService(AlarmManager.class).cancel(AlarmCore.operation(app,"fire"));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(deadline,armed().get(0).triggerAtTime);
        // A pending stop keeps boot from re-arming, while a pending snooze re-arms one alarm; the
        // kind serves as the assertion message.
        for(String kind:new String[]{"stop","snooze"}){
            AlarmCore.cancel(app);
            store.event(kind);
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            idle();
            assertEquals(kind,kind.equals("stop")?0:1,armed().size());
        }
    }
}
