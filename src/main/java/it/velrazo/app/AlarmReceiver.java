/*
 * Handles the alarm broadcasts: stop and snooze from the notification actions, boot completion for
 * restore, and the scheduled fire. A fire starts the ringing service only when the intent's token
 * and deadline equal the stored alarm's and exact alarms are still permitted.
 */
package it.velrazo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONObject;

public final class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c,Intent intent){
        if("stop".equals(intent.getAction())){AlarmCore.stop(c);return;}
        if("snooze".equals(intent.getAction())){AlarmCore.snooze(c);return;}
        if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())){AlarmCore.restore(c);return;}
        AlarmStore store=new AlarmStore(c);
        JSONObject saved=store.alarm();
        if (!"fire".equals(intent.getAction())) return;
        if(saved==null) {Log.w("VelraZoAlarm","Local timer missing at alarm delivery");return;}
        // The token is built the same way as AlarmSpec's, with id and cycle joined by a colon, so
        // a fire booked for an older timer or cycle is dropped.
        String token=saved.optString("id")+":"+saved.optInt("cycle");
        boolean tokenMatches=token.equals(intent.getStringExtra("token"));
        boolean deadlineMatches=saved.optLong("deadlineAt")==intent.getLongExtra("deadlineAt",0);
        if(!tokenMatches||!deadlineMatches||!AlarmCore.authorized(c)){
            Log.w("VelraZoAlarm","Delivery skipped: token="+tokenMatches+", deadline="+deadlineMatches+", permission="+AlarmCore.authorized(c));
            return;
        }
        try{c.startForegroundService(new Intent(c,AlarmService.class));}
        catch(Exception e){Log.e("VelraZoAlarm","Could not start alarm audio",e);store.prefs.edit().putBoolean("ringing",false).apply();}
    }
}
