/*
 * Validates a timer JSON object and keeps its fields, plus a copy tagged with the server offset;
 * the constructor throws when a field is missing or out of range.
 */
package it.velrazo.app;

import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

final class AlarmSpec {
    final String id,sound,token,title;
    final int revision,cycle,volume;
    final long deadlineAt,serverOffset;
    final JSONObject json;
    AlarmSpec(JSONObject value,long offset)throws Exception {
        id=value.getString("id");
        // The round trip rejects ids that UUID.fromString accepts but that are not in canonical
        // form.
        if(!UUID.fromString(id).toString().equalsIgnoreCase(id))throw new IllegalArgumentException("Identità del timer non valida.");
        revision=value.getInt("revision");cycle=value.getInt("cycle");volume=value.getInt("volume");
        sound=value.getString("sound");title=value.optString("title","Timer VelraZo terminato");
        deadlineAt=value.getLong("deadlineAt");serverOffset=offset;
        // The deadline may be at most 86,460,000 ms (24 hours and one minute) ahead, and the
        // offset at most one day either way.
        if(revision<0||cycle<0||volume<0||volume>100||title.length()>120||
            !Set.of("bell","beep","chime","silent").contains(sound)||deadlineAt<0||deadlineAt>System.currentTimeMillis()+86460000L||Math.abs(offset)>86400000L)
            throw new IllegalArgumentException("Timer del dispositivo non valido.");
        token=id+":"+cycle;
        json=new JSONObject(value.toString());
        json.put("serverOffset",offset);
    }
}
