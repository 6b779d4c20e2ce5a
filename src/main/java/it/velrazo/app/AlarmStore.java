/*
 * Wraps the private preferences file that holds the saved alarm, the single pending event, the
 * owning workspace and the user settings read elsewhere. bind ties the data to one workspace and
 * wipes it when that workspace changes. event and ackEvent hand one event record to the caller and
 * take it back.
 */
package it.velrazo.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.UUID;

import org.json.JSONObject;

final class AlarmStore {
    final Context context;
    final SharedPreferences prefs;
    AlarmStore(Context source){context=source.getApplicationContext();prefs=context.getSharedPreferences("native-alarms-v1",Context.MODE_PRIVATE);}
    /**
     * Parse failures yield null, which callers treat as no alarm or no event.
     */
    JSONObject alarm(){try{return new JSONObject(prefs.getString("alarm",""));}catch(Exception e){return null;}}
    JSONObject pending(){try{return new JSONObject(prefs.getString("pending",""));}catch(Exception e){return null;}}
    String owner(){return prefs.getString("owner","");}
    void bind(String workspaceId){
        if(workspaceId==null||!workspaceId.matches("[A-Za-z0-9:_-]{1,128}"))throw new IllegalArgumentException("Account del dispositivo non valido.");
        // Switching workspace cancels the alarm and erases every preference and the personal tone
        // before recording the new owner.
        if(!workspaceId.equals(owner())){clear();prefs.edit().putString("owner",workspaceId).apply();}
    }
    void clear(){
        AlarmCore.cancel(context);
        prefs.edit().clear().commit();
        new File(context.getFilesDir(),"personal-tone.bin").delete();
    }
    void event(String kind){
        JSONObject alarm=alarm();
        if(alarm==null)return;
        try{
            JSONObject value=new JSONObject().put("eventId",UUID.randomUUID().toString())
                .put("id",alarm.getString("id")).put("cycle",alarm.getInt("cycle"))
                .put("revision",alarm.getInt("revision")).put("kind",kind)
                .put("at",System.currentTimeMillis()+alarm.optLong("serverOffset",0));
            // A new event replaces any unacknowledged one.
            prefs.edit().putString("pending",value.toString()).commit();
        }catch(Exception ignored){}
    }
    void ackEvent(String eventId){
        JSONObject pending=pending();
        // Matching on eventId keeps a stale acknowledgement from removing a newer event.
        if(pending!=null&&eventId.equals(pending.optString("eventId")))prefs.edit().remove("pending").apply();
    }
}
