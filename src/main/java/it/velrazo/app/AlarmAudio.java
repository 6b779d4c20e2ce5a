/*
 * Plays the alarm tone through one MediaPlayer on the alarm audio stream, using either a saved
 * personal file or one of three bundled sounds. A main-thread Handler drives two timed tasks: a
 * five-second cutoff for one-shot playback and a 200 ms poll that rewinds looping playback. stop()
 * clears every posted task and releases the player, and play() calls it first, so at most one
 * player exists at a time.
 */
package it.velrazo.app;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

final class AlarmAudio {
    private MediaPlayer player;
    private final Handler handler=new Handler(Looper.getMainLooper());

    void play(Context context,String sound,int volume,boolean loop)throws Exception {
        stop();
        // Silent or zero volume leaves player null, so isPlaying() reports false.
        if(sound.equals("silent")||volume<=0)return;
        AlarmStore store=new AlarmStore(context);
        player=new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        File personal=new File(context.getFilesDir(),"personal-tone.bin");
        if(store.prefs.getBoolean("usePersonalSound",false)&&personal.isFile())player.setDataSource(personal.getAbsolutePath());
        else {
            // Any name other than chime or beep falls back to bell.
            int resource=sound.equals("chime")?R.raw.chime:sound.equals("beep")?R.raw.beep:R.raw.bell;
            try(AssetFileDescriptor descriptor=context.getResources().openRawResourceFd(resource)){
                player.setDataSource(descriptor.getFileDescriptor(),descriptor.getStartOffset(),descriptor.getLength());
            }
        }
        // Volume runs from 0 to 100 and maps linearly, so 65 gives 0.65 on both channels.
        player.setVolume(volume/100f,volume/100f);
        player.setLooping(loop);
        player.prepare();
        player.start();
        if(!loop)handler.postDelayed(this::stop,5000);
        else handler.postDelayed(new Runnable(){public void run(){
            // Restart the loop after 30 seconds of playback
            if(player==null)return;
            try{if(player.getCurrentPosition()>=30000)player.seekTo(0);}catch(Exception ignored){}
            handler.postDelayed(this,200);
        }},200);
    }

    void stop(){
        handler.removeCallbacksAndMessages(null);
        if(player!=null){try{player.stop();}catch(Exception ignored){}player.release();player=null;}
    }

    boolean isPlaying(){return player!=null&&player.isPlaying();}
}
