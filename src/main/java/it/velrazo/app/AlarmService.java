/*
 * Runs the ringing phase as a foreground service. onStartCommand posts an ongoing alarm
 * notification with stop and snooze actions, takes a wake lock and audio focus, starts looping
 * playback and arms a ten-minute cutoff. onDestroy undoes each of these and clears the ringing
 * flag, so stopping the service through AlarmCore.cancel is enough to silence everything.
 */
package it.velrazo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import java.io.FileDescriptor;
import java.io.PrintWriter;

import org.json.JSONObject;

public final class AlarmService extends Service {
    private final AlarmAudio audio=new AlarmAudio();
    private final Handler handler=new Handler(Looper.getMainLooper());
    private PowerManager.WakeLock wakeLock;
    private AudioFocusRequest focus;

    @Override public IBinder onBind(Intent intent){return null;}

    @Override
    protected void dump(FileDescriptor fd,PrintWriter writer,String[] args){
        writer.println("alarmAudioPlaying="+audio.isPlaying());
        writer.println("alarmWakeLockHeld="+(wakeLock!=null&&wakeLock.isHeld()));
    }

    @Override
    public int onStartCommand(Intent intent,int flags,int id){
        AlarmStore store=new AlarmStore(this);
        JSONObject saved=store.alarm();
        if(saved==null){stopSelf();return START_NOT_STICKY;}
        // A held wake lock means this instance is already ringing, so a repeated start changes
        // nothing.
        if(wakeLock!=null)return START_NOT_STICKY;
        NotificationManager manager=getSystemService(NotificationManager.class);
        NotificationChannel channel=new NotificationChannel("timer-alarm-v1","Sveglia del timer",NotificationManager.IMPORTANCE_HIGH);
        // The channel carries no sound because AlarmAudio plays the tone itself.
        channel.setSound(null,null);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);
        PendingIntent show=PendingIntent.getActivity(this,45,new Intent(this,AlarmActivity.class),AlarmCore.FLAGS);
        NotificationCompat.Builder builder=new NotificationCompat.Builder(this,channel.getId())
            .setSmallIcon(R.drawable.ic_velrazo)
            .setContentTitle(saved.optString("title","Timer terminato"))
            .setContentText("Interrompi o rimanda di 5 minuti")
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true).setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(show)
            .addAction(0,"Interrompi",AlarmCore.operation(this,"stop"))
            .addAction(0,"Rimanda 5 min",AlarmCore.operation(this,"snooze"));
        // From API 34 the full-screen launch depends on a user permission; without it, the
        // notification still appears.
        if(Build.VERSION.SDK_INT<34||manager.canUseFullScreenIntent())builder.setFullScreenIntent(show,true);
        startForeground(43,builder.build(),ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        store.prefs.edit().putBoolean("ringing",true).apply();
        wakeLock=getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"VelraZo:TimerAlarm");
        // The lock expires on its own after ten minutes, matching the cutoff posted below.
        wakeLock.acquire(10*60*1000L);
        AudioManager audioManager=getSystemService(AudioManager.class);
        focus=new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build())
            .setOnAudioFocusChangeListener(value->{if(value==AudioManager.AUDIOFOCUS_LOSS)audio.stop();}).build();
        audioManager.requestAudioFocus(focus);
        try{
            // Looping keeps AlarmAudio rewinding until it is stopped, and the defaults are bell at
            // 65. If this throws, the fallback below also turns off the personal sound preference
            // for later alarms.
            audio.play(this,saved.optString("sound","bell"),saved.optInt("volume",65),true);
        } catch(Exception ignored){
            // Fall back to the built-in bell when the chosen sound cannot play
            try{store.prefs.edit().putBoolean("usePersonalSound",false).apply();audio.play(this,"bell",65,true);}
            catch(Exception ignoredAgain){}
        }
        // After ten minutes the alarm ends as if the user had stopped it, which also records a
        // stop event.
        handler.postDelayed(()->{AlarmCore.stop(this);stopSelf();},10*60*1000L);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy(){
        audio.stop();
        // Removes the pending ten-minute cutoff so it cannot run after the service is gone.
        handler.removeCallbacksAndMessages(null);
        if(focus!=null)getSystemService(AudioManager.class).abandonAudioFocusRequest(focus);
        if(wakeLock!=null&&wakeLock.isHeld())wakeLock.release();
        new AlarmStore(this).prefs.edit().putBoolean("ringing",false).apply();
        super.onDestroy();
    }
}
