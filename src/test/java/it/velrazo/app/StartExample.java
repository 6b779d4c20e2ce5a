/*
 * Drives the app end to end in Robolectric. It syncs a payload taken from the payload system
 * property, an empty object by default, then enables alarms. It fires the next scheduled alarm and
 * starts the resulting service. Each answer, the status and the notification title are printed.
 * When nothing was armed or no service started, it prints a message and stops.
 */
package it.velrazo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;

// Starts the app as Android would, with Robolectric as the host; the README's start command runs it
// with -Dpayload='{...}'. Not picked up by the plain test command.
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start(){
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ShadowMediaPlayer.setMediaInfoProvider(source->new ShadowMediaPlayer.MediaInfo(60000,0));
        MainActivity activity=Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web=(WebView)AlarmTest.root(activity);
        MainActivity page=(MainActivity)shadowOf(web).getJavascriptInterface("NativeAlarms");
        String payload=System.getProperty("payload","{}");
        System.out.println("sync: "+page.sync(payload));
        System.out.println("setEnabled(true): "+page.setEnabled(true));
        ShadowAlarmManager alarms=shadowOf(activity.getSystemService(AlarmManager.class));
        ScheduledAlarm alarm=alarms.peekNextScheduledAlarm();
        // Null when the sync and enabling left nothing scheduled.
        if(alarm==null){System.out.println("No alarm armed.");return;}
        // Firing sends the alarm's PendingIntent; idling the main looper lets the receiver run and
        // request the service.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started=shadowOf(activity.getApplication()).getNextStartedService();
        if(started==null){System.out.println("No alarm rang.");return;}
        // The recorded start is replayed into a real service so it posts its foreground
        // notification.
        AlarmService service=Robolectric.buildService(AlarmService.class,started).create().startCommand(0,1).get();
        System.out.println("status: "+page.status());
        Notification notification=shadowOf(service).getLastForegroundNotification();
        System.out.println("notification: "+notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }
}
