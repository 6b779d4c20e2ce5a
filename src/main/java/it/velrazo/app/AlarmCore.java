/*
 * Coordinates the device-side timer alarm. sync takes a workspace payload, decides whether the
 * timer should ring, stores it in AlarmStore and books an exact alarm-clock broadcast through
 * schedule, while cancel undoes that and stops the ringing service. The stored "alarm" JSON is
 * shared with AlarmReceiver, which rings only when the fired intent matches it. stop and snooze
 * record a pending event for the caller to collect, and restore reschedules the saved alarm after
 * a reboot.
 */
package it.velrazo.app;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import org.json.JSONObject;

final class AlarmCore {
    /**
     * Immutable, and an existing PendingIntent for the same intent takes the new extras instead of
     * keeping the old ones.
     */
    static final int FLAGS=PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT;

    /**
     * Intent matching ignores extras, so operation(c,"fire") names the same PendingIntent that
     * schedule registers and lets cancel remove it; "stop" and "snooze" differ by action and stay
     * separate.
     */
    static PendingIntent operation(Context c,String action){
        return PendingIntent.getBroadcast(c,43,new Intent(c,AlarmReceiver.class).setAction(action),FLAGS);
    }
    static boolean authorized(Context c){
        return c.getSystemService(AlarmManager.class).canScheduleExactAlarms();
    }
    static void cancel(Context c){
        c.getSystemService(AlarmManager.class).cancel(operation(c,"fire"));
        c.stopService(new Intent(c,AlarmService.class));
        new AlarmStore(c).prefs.edit().putBoolean("ringing",false).remove("scheduledToken").apply();
    }
    static void schedule(Context c,AlarmSpec spec){
        if(!authorized(c))throw new IllegalStateException("Consenti gli allarmi e promemoria per programmare la sveglia.");
        // A deadline that has already passed books nothing and leaves scheduledToken unset.
        if(spec.deadlineAt<=System.currentTimeMillis())return;
        PendingIntent fire=PendingIntent.getBroadcast(c,43,new Intent(c,AlarmReceiver.class)
            .setAction("fire").putExtra("token",spec.token).putExtra("deadlineAt",spec.deadlineAt),FLAGS);
        PendingIntent show=PendingIntent.getActivity(c,44,new Intent(c,MainActivity.class),FLAGS);
        c.getSystemService(AlarmManager.class).setAlarmClock(new AlarmManager.AlarmClockInfo(spec.deadlineAt,show),fire);
        if(!new AlarmStore(c).prefs.edit().putString("scheduledToken",spec.token).commit())
            throw new IllegalStateException("Allarme non salvato sul dispositivo. Riprova.");
    }
    static JSONObject sync(Context c,JSONObject payload)throws Exception {
        AlarmStore store=new AlarmStore(c);
        store.bind(payload.getString("workspaceId"));
        // While an event awaits acknowledgement, the local alarm is left exactly as it is.
        if(store.pending()!=null)return status(c);
        JSONObject timer=payload.optJSONObject("timer");
        if(timer==null){cancel(c);store.prefs.edit().remove("alarm").apply();return status(c);}
        boolean audible=!timer.optString("sound").equals("silent")&&timer.optInt("volume")>0;
        // Any of these cases means the alarm must not ring, but the timer is still kept as the
        // latest saved state.
        if(!store.prefs.getBoolean("enabled",false)||!authorized(c)||!audible||timer.optBoolean("acknowledged")||timer.optString("state").equals("paused")){
            cancel(c);
            store.prefs.edit().putString("alarm",timer.toString()).apply();
            return status(c);
        }
        // A finished timer is neither cancelled nor rescheduled, so an alarm that is already
        // ringing keeps going.
        if(timer.optString("state").equals("finished"))return status(c);
        AlarmSpec spec=new AlarmSpec(timer,payload.optLong("serverOffset",0));
        JSONObject previous=store.alarm();
        // Example: a stored deadline of 100000 and a new one of 100400 differ by 400 ms, which is
        // under 1000, so with the other fields equal the timer counts as unchanged.
        boolean same=previous!=null&&previous.optString("id").equals(spec.id)
            &&previous.optInt("cycle")==spec.cycle&&Math.abs(previous.optLong("deadlineAt")-spec.deadlineAt)<1000
            &&previous.optInt("revision")==spec.revision&&previous.optInt("volume")==spec.volume
            &&previous.optString("sound").equals(spec.sound);
        // Keep the stored deadline when the timer has not changed
        if(same)spec=new AlarmSpec(new JSONObject(spec.json.toString()).put("deadlineAt",previous.optLong("deadlineAt")),spec.serverOffset);
        if(!same)cancel(c);
        // Saving before schedule lets AlarmReceiver compare the fired extras against this stored
        // copy.
        if(!store.prefs.edit().putString("alarm",spec.json.toString()).commit())
            throw new IllegalStateException("Timer non salvato sul dispositivo. Riprova.");
        // An unchanged timer is still booked again when scheduledToken is missing or different,
        // for example after cancel removed it.
        if(!same||!spec.token.equals(store.prefs.getString("scheduledToken","")))schedule(c,spec);
        return status(c);
    }
    static JSONObject status(Context c)throws Exception {
        AlarmStore store=new AlarmStore(c);
        boolean fullScreen=Build.VERSION.SDK_INT<34||c.getSystemService(NotificationManager.class).canUseFullScreenIntent();
        return new JSONObject().put("platform","android").put("version",1).put("available",true)
            .put("authorized",authorized(c)).put("enabled",store.prefs.getBoolean("enabled",false))
            .put("notifications",NotificationManagerCompat.from(c).areNotificationsEnabled())
            .put("fullScreen",fullScreen)
            .put("scheduledToken",store.prefs.contains("scheduledToken")?store.prefs.getString("scheduledToken",""):JSONObject.NULL)
            .put("ringing",store.prefs.getBoolean("ringing",false))
            .put("personalSound",store.prefs.contains("soundName")?store.prefs.getString("soundName",""):JSONObject.NULL)
            .put("usePersonalSound",store.prefs.getBoolean("usePersonalSound",false))
            .put("pending",store.pending()==null?JSONObject.NULL:store.pending());
    }
    static void restore(Context c){
        AlarmStore store=new AlarmStore(c);
        JSONObject saved=store.alarm();
        if(saved==null||!store.prefs.getBoolean("enabled",false)||!authorized(c))return;
        // A pending stop event blocks restoring, while a pending snooze still lets the snoozed
        // alarm come back.
        if(store.pending()!=null&&!store.pending().optString("kind").equals("snooze"))return;
        try{
            AlarmSpec spec=new AlarmSpec(saved,saved.optLong("serverOffset",0));
            if(spec.deadlineAt>System.currentTimeMillis()&&!spec.sound.equals("silent")&&spec.volume>0
                &&saved.optString("state").equals("running"))schedule(c,spec);
        }catch(Exception ignored){}
    }
    static void stop(Context c){new AlarmStore(c).event("stop");cancel(c);}
    static void snooze(Context c){
        AlarmStore store=new AlarmStore(c);
        JSONObject saved=store.alarm();
        if(saved==null)return;
        store.event("snooze");
        cancel(c);
        try{
            // Adding 300000 ms puts the new deadline five minutes from now, and state is forced to
            // running so restore accepts it after a reboot.
            saved.put("deadlineAt",System.currentTimeMillis()+300000L).put("state","running");
            store.prefs.edit().putString("alarm",saved.toString()).commit();
            schedule(c,new AlarmSpec(saved,saved.optLong("serverOffset",0)));
        }catch(Exception ignored){}
    }
}
