/*
 * Builds the alarm screen in code, with a message and two buttons that hand off to AlarmCore: one
 * stops the alarm, the other reschedules it five minutes later, and both close the screen
 * afterwards.
 */
package it.velrazo.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class AlarmActivity extends Activity {
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Together these flags let the screen show over the lock screen and wake the display when
        // the alarm notification launches it.
        setShowWhenLocked(true);
        setTurnScreenOn(true);
        LinearLayout root=new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(32,48,32,48);
        root.setBackgroundColor(Color.rgb(244,248,245));
        TextView label=new TextView(this);
        label.setText("VelraZo\nTimer terminato");
        label.setTextSize(32);
        label.setGravity(Gravity.CENTER);
        root.addView(label);
        Button stop=new Button(this);
        stop.setText("Interrompi sveglia");
        // AlarmCore.stop records a stop event and stops the ringing service before the screen
        // closes.
        stop.setOnClickListener(v->{AlarmCore.stop(this);finish();});
        root.addView(stop);
        Button snooze=new Button(this);
        snooze.setText("Rimanda di 5 minuti");
        snooze.setOnClickListener(v->{AlarmCore.snooze(this);finish();});
        root.addView(snooze);
        setContentView(root);
    }
}
