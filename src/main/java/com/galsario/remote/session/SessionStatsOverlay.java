/*
 * Draws a text overlay of live session statistics across the top of a parent layout and refreshes
 * it about once a second. The object is its own Runnable, posted on the overlay view. Each run
 * queries the session's benchmark, formats time, CPU, frame rate, throughput, round-trip time,
 * ping, bandwidth, connection type and the decoder and view names, then reposts itself. show must
 * come first: paused starts true, and postUpdate returns early until show clears it. pause ends
 * the chain at the next tick, resume and setSession restart it after five seconds, and stop also
 * drops any pending run.
 */
package com.galsario.remote.session;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsario.remote.bean.BenchmarkBean;
import com.galsario.remote.bean.ServerInfoBean;
import com.galsario.remote.session.builder.DesktopSession;
import com.galsario.remote.session.builder.Session;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionStatsOverlay implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger("ST-Session");

    private DesktopSession session;

    /**
     * Reused on every tick; queryBenchmark fills it in place.
     */
    private final BenchmarkBean benchmark = new BenchmarkBean();
    private TextView overlayView;
    private StringBuffer statsText;

    /**
     * Elapsed time grows by one tick per run, not by wall-clock time, so delays between posts are
     * not counted. Example: after 75 runs the overlay shows Time[1:15].
     */
    private double tickSeconds = 1;
    private double elapsedSeconds = 0;

    /**
     * Starts true so that postUpdate and run do nothing before show attaches the view.
     */
    private boolean   paused     = true;
    private String connType;

    public void show(Context context, ViewGroup parent) {
        logger.trace("");
        overlayView = new TextView(context);
        // Half-transparent black, alpha 128 of 255, sits behind the white text.
        overlayView.setBackgroundColor(Color.argb(128, 0, 0, 0));
        overlayView.setTextColor(0xFFFFFFFF);
        overlayView.setPadding(2, 2, 2, 2);

        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        parent.addView(overlayView, p);

        paused = false;
    }

    public void resume() {
        logger.trace("");
        paused = false;

        if (session != null) {
            postUpdate(5000);
        }
    }

    public void pause() {
        logger.trace("");
        paused = true;
    }

    public void stop() {
        logger.trace("");
        paused = true;

        // Removes any pending run, so no further update stays queued.
        overlayView.removeCallbacks(this);
    }

    public void setSession(DesktopSession session) {
        logger.trace("session:{}", session);
        this.session = session;
        // Reset first so that a session without server info or connection type shows an empty
        // field instead of the previous session's type.
        connType = "";

        if (session != null) {
            final ServerInfoBean serverInfo = session.serverInfo;
            if (serverInfo != null) {
                final Session.SessionConnType sessionConnType = serverInfo.getSessionConnType();
                if (sessionConnType != null) {
                    connType = sessionConnType.getName();
                }
            }
            postUpdate(5000);
        }
    }

    private synchronized void postUpdate(int delayMsec) {
        if (paused) {
            return;
        }

        // Removing before posting keeps at most one pending run, so calls from resume, setSession
        // and run never stack into parallel refresh chains.
        overlayView.removeCallbacks(this);
        overlayView.postDelayed(this, delayMsec);
    }

    @Override
    public void run() {
        if (paused) {
            return;
        }

        // Copied to a local so that a concurrent setSession cannot swap the session partway
        // through one update.
        DesktopSession session = this.session;
        if (session == null) {
            return;
        }

        session.queryBenchmark(benchmark, 1000);
        if (overlayView != null) {
            // Update overlay text
            elapsedSeconds = elapsedSeconds + tickSeconds;

            statsText = new StringBuffer();

            // Locale.US keeps a dot as the decimal separator whatever the device locale; %02d pads
            // single digits, so 7 fps shows as 07.
            statsText.append( String.format(Locale.US,"Time[%d:%02d] ", (int)(elapsedSeconds / 60), (int)(elapsedSeconds % 60) ) );
            statsText.append( String.format(Locale.US,"CPU:%.1f%% ", benchmark.m_cpu * 100.0 ) );
            statsText.append( String.format(Locale.US,"Fps:%02d(%02d<%02d>%02d) ",
                    benchmark.m_fps, benchmark.m_fps_min, benchmark.m_fps_avg, benchmark.m_fps_max ) );
            // Each rate value is shifted right by 7, that is, divided by 128 and rounded down, so
            // 256000 shows as 2000.
            statsText.append( String.format(Locale.US,"Bps:%02d(%02d<%02d>%02d)kb ",
                    benchmark.m_bps >> 7, benchmark.m_bps_min >> 7, benchmark.m_bps_avg >> 7, benchmark.m_bps_max >> 7 ) );
            statsText.append( String.format(Locale.US,"Rtt:%02d(%02d<%02d>%02d) ",
                    benchmark.m_rtt, benchmark.m_rtt_min, benchmark.m_rtt_avg, benchmark.m_rtt_max ) );
            statsText.append( String.format(Locale.US,"Ping:%02d(%02d<%02d>%02d) ",
                    benchmark.m_ping,benchmark.m_ping_min,benchmark.m_ping_avg,benchmark.m_ping_max) );
            statsText.append( String.format(Locale.US,"BW:%04d ", benchmark.m_bandwidth ) );
            statsText.append( String.format(Locale.US,"%s ", connType ) );
            statsText.append( String.format(Locale.US,"D:%s ", session.getDecoderName() ) );
            statsText.append( String.format(Locale.US,"R:%s ", session.getViewModeName() ) );
            statsText.append( String.format(Locale.US,"V:%s ", session.getViewTypeName() ) );

            overlayView.setText( statsText.toString() );
        }

        // Rescheduling after each tick keeps the chain going; if pause set the flag in the
        // meantime, postUpdate returns and the chain ends.
        postUpdate(1000);
    }
}
