/*
 * Hosts the timer web page in a WebView and exposes this activity to its script, so each bridge
 * method performs one alarm action and returns the resulting status through answer. State is split
 * three ways: the AlarmAudio player held here, the preferences reached through AlarmStore, and
 * AlarmCore for syncing, arming and cancelling. Choosing a personal sound takes two steps:
 * chooseSound opens the system document picker, and onActivityResult later copies the picked file
 * into app storage and records its name.
 */
package it.velrazo.app;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * One player per activity, used by preview and stopped in onDestroy so preview playback ends
     * with the activity.
     */
    final AlarmAudio audio=new AlarmAudio();

    @Override
    public void onCreate(Bundle state){
        super.onCreate(state);
        // The timer web app reaches the alarm code through the methods below as NativeAlarms.
        WebView web=new WebView(this);
        // Script and DOM storage are switched on before loading, or the page could not run or keep
        // its local data.
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // The interface is added before loadUrl because a WebView only injects interfaces into
        // pages loaded after the call.
        web.addJavascriptInterface(this,"NativeAlarms");
        web.loadUrl(getString(R.string.app_url));
        setContentView(web);
    }

    @Override
    public void onDestroy(){audio.stop();super.onDestroy();}

    private interface Call{void run()throws Exception;}

    // Each answer is the alarm status as JSON text, or {"error":message} when the call fails.
    private String answer(Call call){
        // Status is read after the call, so the page sees the state the call produced; a failing
        // call skips the status, and its message is quoted to keep the JSON valid, a null message
        // becoming the text null.
        try{call.run();return AlarmCore.status(this).toString();}
        catch(Exception e){return "{\"error\":"+JSONObject.quote(String.valueOf(e.getMessage()))+"}";}
    }

    @JavascriptInterface public String status(){return answer(()->{});}
    @JavascriptInterface public String sync(String payload){return answer(()->AlarmCore.sync(this,new JSONObject(payload)));}
    @JavascriptInterface public String ackEvent(String eventId){return answer(()->new AlarmStore(this).ackEvent(eventId));}
    /**
     * MainActivityTest expects the silent sound to play nothing and any other sound to stop by
     * itself after five seconds.
     */
    @JavascriptInterface public String preview(String sound,int volume){return answer(()->audio.play(this,sound,volume,false));}
    @JavascriptInterface public String setUsePersonalSound(boolean on){
        // apply writes in the background but updates the in-memory preferences at once, and the
        // test at once reads the new flag from the status.
        return answer(()->new AlarmStore(this).prefs.edit().putBoolean("usePersonalSound",on).apply());
    }
    @JavascriptInterface public String setEnabled(boolean on){
        return answer(()->{
            // commit finishes the write before restore or cancel runs; turning on re-arms the
            // saved alarm and turning off cancels it.
            new AlarmStore(this).prefs.edit().putBoolean("enabled",on).commit();
            if(on)AlarmCore.restore(this);else AlarmCore.cancel(this);
        });
    }
    @JavascriptInterface public String chooseSound(){
        // Bridge methods run off the UI thread, so the picker is posted to it; the answer returns
        // the status at once, before any file is picked.
        return answer(()->runOnUiThread(()->startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*"),46)));
    }

    @Override
    protected void onActivityResult(int request,int result,Intent data){
        // Ignores other request codes, a cancelled picker and a result without a URI.
        if(request!=46||result!=RESULT_OK||data==null||data.getData()==null)return;
        Uri uri=data.getData();
        // Fallback name, kept when the provider returns no display-name row.
        String name=uri.getLastPathSegment();
        try(InputStream in=getContentResolver().openInputStream(uri);
            Cursor cursor=getContentResolver().query(uri,new String[]{OpenableColumns.DISPLAY_NAME},null,null,null)){
            // Each pick replaces the single stored personal sound; the name and flag are saved
            // only after the copy succeeds, and any failure is just logged, leaving the earlier
            // settings in place.
            Files.copy(in,new File(getFilesDir(),"personal-tone.bin").toPath(),StandardCopyOption.REPLACE_EXISTING);
            if(cursor!=null&&cursor.moveToFirst())name=cursor.getString(0);
            new AlarmStore(this).prefs.edit().putString("soundName",name).putBoolean("usePersonalSound",true).apply();
        }catch(Exception e){Log.e("VelraZoAlarm","Could not copy the personal sound",e);}
    }
}
