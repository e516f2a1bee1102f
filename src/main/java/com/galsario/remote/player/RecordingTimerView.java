/*
 * Shows a full-width recording label at the top-left of a parent layout and updates its
 * elapsed-time text once per second by posting itself to the label view. show starts the clock and
 * must come before hide, because hide uses the parent and label set by show; hide stops ticking
 * and removes the label.
 */
package com.galsario.remote.player;

import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsario.enterprise.CACHATTO2.R;

import java.util.Locale;

public class RecordingTimerView implements Runnable {

    private View labelView;
    private ViewGroup parent;
    private TextView timeText;
    private long startTime;
    private boolean stopped;

    public void show(Context context, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.parent = parent;
        labelView = inflater.inflate(R.layout.video_recording_label, null);
        timeText = (TextView) labelView.findViewById(R.id.recording_time);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams
            (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        this.parent.addView(labelView, params);
        stopped = false;
        startTime= SystemClock.uptimeMillis();
        scheduleTick(0);
    }

    public void hide() {
        stopped = true;
        parent.removeView(labelView);
    }

    private void scheduleTick(int delay) {
        labelView.postDelayed(this, delay);
    }

    @Override
    public void run() {
        // A tick still queued after hide returns here without rescheduling, which ends the loop.
        if (stopped) {
            return;
        }
        // Elapsed time is recomputed from startTime on each tick, so posting delays don't
        // accumulate. For example, 3725 s gives h=1, m=62%60=2, s=5, shown as 01:02:05. Hours are
        // not wrapped.
        int elapsed = (int)((SystemClock.uptimeMillis()-startTime)/1000);
        int h = elapsed/3600;
        int m = (elapsed/60)%60;
        int s = elapsed%60;
        String strTimer = String.format(Locale.US, "%02d", h) + ":" +
            String.format(Locale.US, "%02d", m) + ":" +
            String.format(Locale.US, "%02d", s);
        timeText.setText(strTimer);
        scheduleTick(1000);
    }
}
