/*
 * Runs a remote desktop session on top of Session by adding a video engine for the remote screen,
 * clipboard sync and tracking reports. The lifecycle overrides are meant to run as start, then
 * resume and pause as often as needed, then stop. Each one calls the superclass before doing its
 * own work on the data and command receivers and the clipboard observable. Incoming session
 * messages drive the rest: a log id message marks the clipboard ready, and the first video show-up
 * sends the connection report. Benchmark callbacks fill in the session tracking entry and send it.
 */
package com.galsario.remote.session.builder;

import android.content.Context;

import com.galsario.remote.bean.BenchmarkBean;
import com.galsario.remote.bean.ClipboardBean.ClipboardChange;
import com.galsario.remote.bean.ClipboardBean.ClipboardObservable;
import com.galsario.remote.bean.clipboard.FileClip;
import com.galsario.remote.bean.clipboard.ImageClip;
import com.galsario.remote.bean.clipboard.TextClip;
import com.galsario.remote.clipboard.ClipboardSession;
import com.galsario.remote.service.ClientService;
import com.galsario.remote.session.TrackingHub;
import com.galsario.remote.session.receiver.CmdReceiver;
import com.galsario.remote.session.receiver.DataReceiver;
import com.galsario.remote.session.video.FeatureChecker;
import com.galsario.remote.session.video.SdkFeatureChecker;
import com.galsario.remote.session.video.VideoEngine;
import com.galsario.remote.session.video.ViewContainer;
import com.galsario.remote.tracking.SessionSettings;
import com.galsario.remote.tracking.TrackingEntry;
import com.galsario.remote.tracking.TrackingReporter;
import com.galsario.video.Renderer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DesktopSession extends Session {
    private final Logger log = LoggerFactory.getLogger("ST-Session");

    /**
     * Set only through setClipboardReady, which handleMessage calls with true on
     * MSG_SESSION_LOG_ID; while it is false, resume does not attach the clipboard.
     */
    private boolean clipboardReady = false;
    //Tracking
    public final TrackingEntry sessionTrackingEntry;
    public final SessionSettings connTrackingEntry;
    //Data Receiver

    public DataReceiver dataReceiver;
    public CmdReceiver cmdReceiver;

    public final TextClip textClip;
    public final FileClip fileClip;
    public final ImageClip imageClip;
    /**
     * Receives clipboard changes from onClipboardChange and is attached to the clipboard session
     * while the session is resumed and the clipboard is ready; its observers are removed in stop.
     */
    private final ClipboardObservable clipboardObservable;
    public final ClipboardSession clipboardSession;

    /**
     * Built once per session from the session id and native client; attachView, startVideo,
     * restartVideo and stopVideo all drive this same engine.
     */
    private final VideoEngine videoEngine;

    private DesktopSession(Builder builder) {
        super(
                builder.context,
                builder.sessionId,
                builder.deviceId,
                builder.password,
                builder.server,
                builder.sessionMonitor,
                builder.jniClient,
                Session.SESSION_TYPE.DESKTOP
        );
        status = builder.status;
        startTime = builder.startTime;
        sessionTrackingEntry = builder.sessionTrackingEntry;
        connTrackingEntry = builder.connTrackingEntry;
        // Both receivers wrap the inherited data and command channels; stop cancels them, and
        // resume replaces cancelled ones with new instances on the same channels.
        dataReceiver = new DataReceiver(dataChannel);
        cmdReceiver = new CmdReceiver(cmdChannel);
        textClip = new TextClip();
        fileClip = new FileClip();
        imageClip = new ImageClip();
        clipboardObservable = new ClipboardObservable();
        clipboardSession = builder.clipboardSession;
        serverInfo = builder.serverInfo;
        setAutoRetry(builder.autoRetry);

        videoEngine = new VideoEngine.Builder()
                .setSessionId(sessionId)
                .setJniLib(jniClient)
                .build();
    }

    public final void attachView(ViewContainer viewContainer, Renderer renderer) {
        log.trace("");
        videoEngine.attach(viewContainer);
    }

    public final void detachView(ViewContainer viewContainer) {
        log.trace("");
        videoEngine.detach(viewContainer);
    }

    public final void stopVideo() {
        log.trace("");
        videoEngine.stop();
    }

    /**
     * Compatible mode, texture view and the frame listener must all be set on the engine before
     * start; a new SdkFeatureChecker is created for each call.
     */
    public final void startVideo(Context context, Renderer renderer) {
        log.trace("");
        FeatureChecker featureChecker = new SdkFeatureChecker();
        videoEngine.setCompatibleMode(featureChecker.isSupported(context));
        videoEngine.setTextureViewEnabled(featureChecker.isEnabled(context));
        videoEngine.setFrameListener(renderer);
        videoEngine.start();
    }

    public final void restartVideo() {
        // Whether a restart happens depends on setForceFFmpeg(true); when it returns false the
        // running video is left as it is. Otherwise the engine is stopped before the native video
        // state is reset, and it is started only after that reset.
        if (videoEngine.setForceFFmpeg(true)) {
            videoEngine.stop();
            jniClient.resetVideo(context);
            videoEngine.start();
        }
    }


    @Override
    public void start() {
        log.trace("");
        super.start();
        // The clipboard session is started here, but the observable is attached later, in resume
        // or setClipboardReady, once the clipboard is ready.
        clipboardSession.startSession(context);
    }

    @Override
    public void resume() {
        super.resume();
        // A receiver cancelled by an earlier stop is replaced by a new one on the same channel,
        // while a live one is kept, so resuming after stop gives working receivers again.
        if (dataReceiver.isCancelled()) {
            dataReceiver = new DataReceiver(dataChannel);
        }
        if (cmdReceiver.isCancelled()) {
            cmdReceiver = new CmdReceiver(cmdChannel);
        }
        // If the clipboard is not ready yet, attaching is left to setClipboardReady.
        if (isClipboardReady()) {
            clipboardSession.attach(context, clipboardObservable);
        }
    }

    @Override
    public void pause() {
        super.pause();
        // Detaches without checking clipboardReady, so this also runs when the observable was
        // never attached.
        clipboardSession.detach(context, clipboardObservable);
    }

    @Override
    public void stop() {
        log.trace("");
        // The base session stops first. Each receiver is then cancelled and waited for in turn,
        // and an interrupt while waiting is only logged, so the remaining cleanup still runs.
        super.stop();
        dataReceiver.cancel();
        try {
            dataReceiver.awaitStop(true);
        } catch (InterruptedException e) {
            log.error("Session data receiver stop exception:\n", e);
        }

        cmdReceiver.cancel();
        try {
            cmdReceiver.awaitStop(true);
        } catch (InterruptedException e) {
            log.error("Session cmd receiver stop exception:\n", e);
        }
        // Clearing observers on the three clip beans and on the observable drops every listener
        // registered during the session before the clipboard session itself is stopped.
        textClip.deleteObservers();
        fileClip.deleteObservers();
        imageClip.deleteObservers();
        clipboardObservable.deleteObservers();
        clipboardSession.stopSession(context);
    }

    private boolean isClipboardReady() {
        return clipboardReady;
    }

    /**
     * Passing the current value returns at once. Turning the flag on attaches the clipboard
     * immediately only when the status is STATUS_SESSION_RESUME; in any other status, resume
     * attaches it later. Turning it off only clears the flag and does not detach.
     */
    public void setClipboardReady(boolean clipboardReady) {
        if (this.clipboardReady == clipboardReady) {
            return;
        }
        this.clipboardReady = clipboardReady;
        if (clipboardReady) {
            if (status == Session.SessionStatus.STATUS_SESSION_RESUME) {
                clipboardSession.attach(context, clipboardObservable);
            }
        }
    }

    @Override
    public final void onClipboardChange(ClipboardChange clipboardChange) {
        super.onClipboardChange(clipboardChange);
        // After the base handling, each change is forwarded to the observers of the clipboard
        // observable.
        clipboardObservable.postChange(clipboardChange);
    }

    @Override
    public final void onBenchmark(BenchmarkBean benchmark) {
        super.onBenchmark(benchmark);
        log.trace("");
        // The base handling has already run with the given bean before this check; a null bean is
        // logged and nothing is reported.
        if (benchmark == null) {
            log.warn("Illegal Argument BenchmarkBean:{}", benchmark);
            return;
        }

        // A missing session tracking entry throws instead of skipping the report.
        if (sessionTrackingEntry == null) {
            throw new IllegalArgumentException("sessionTrackingEntry should not allow empty");
        }

        sessionTrackingEntry.setFpsAvg(String.valueOf(benchmark.m_fps_avg));
        sessionTrackingEntry.setRttAvg(String.valueOf(benchmark.m_rtt_avg));
        sessionTrackingEntry.setPingAvg(String.valueOf(benchmark.m_ping_avg));
        // Shifting right by 7 divides by 128, so an average of 12800 is reported as 100.
        sessionTrackingEntry.setBpsAvg(String.valueOf((benchmark.m_bps_avg) >> 7));
        // Duration is given in whole seconds since startTime, so 90500 ms elapsed gives 90.
        sessionTrackingEntry.setDuration(String.valueOf((System.currentTimeMillis() - startTime) / 1000));
        // Without a recorded exit reason the session is reported as dropped
        sessionTrackingEntry.setResult(exitReason != null ? exitReason.getTrackingResult() : TrackingEntry.TrackingResult.RESULT_DROP);
        sessionTrackingEntry.setSessionCount(String.valueOf(getSessionCount()));

        new TrackingReporter().report(TrackingHub.CasTrackingManager.getInstance(), sessionTrackingEntry);
    }

    @Override
    public final void trackConnectionSuccess() {
        super.trackConnectionSuccess();
        log.trace("");
        // Unlike the null benchmark case above, a missing connection entry throws.
        if (connTrackingEntry == null) {
            throw new IllegalArgumentException("connTrackingEntry should not allow empty");
        }
        // The start time is stored as a string. If it is null or not a number, the error is logged
        // and the first-screen duration stays unset, but the first-screen time and result are
        // still recorded and reported. For example, a start of 1000 and a current time of 3500
        // give a duration of 2500 ms.
        try {
            long startTime = Long.valueOf(connTrackingEntry.getStartTime());
            long firstScreenDuration = System.currentTimeMillis() - startTime;//ms
            connTrackingEntry.setFirstScreenDuration(String.valueOf(firstScreenDuration));
        } catch (Exception e) {
            log.error("doConnectionSuccessTracking calculate duration for first screen shown up exception:\n", e);
        }
        String firstScreenTime = Long.toString(System.currentTimeMillis());
        connTrackingEntry.setFirstScreenTime(firstScreenTime);
        connTrackingEntry.setResult(SessionSettings.TrackingCode.RESULT_SUCSSESS);

        new TrackingReporter().report(TrackingHub.CasTrackingManager.getInstance(), connTrackingEntry);
    }

    @Override
    public void handleMessage(ClientService.SessionMessage sessionMessage, Long value, Session.SessionState sessionState) {
        super.handleMessage(sessionMessage, value, sessionState);
        switch (sessionMessage) {
            // A session log id is taken as the signal that the clipboard can be attached.
            case MSG_SESSION_LOG_ID:
                this.setClipboardReady(true);
                break;
            case MSG_VIDEO_SHOWUP:
                // Showing the first video sends the connection report, but only while
                // isConnectionTracked reports false.
                if (!isConnectionTracked()) {
                    trackConnectionSuccess();
                }

                break;
            default:
                break;
        }

    }

    /**
     * These three getters each return the enum constant name of the engine's current setting.
     */
    public final String getDecoderName() {
        return videoEngine.getDecoderType().name();
    }

    public final String getViewModeName() {
        return videoEngine.getViewMode().name();
    }

    public final String getViewTypeName() {
        return videoEngine.getViewType().name();
    }

    /**
     * Fills the bean with the engine's current figures for this session.
     */
    public final void queryBenchmark(BenchmarkBean benchmark, int periodMs) {
        jniClient.queryBenchmark(sessionId, benchmark, periodMs);
    }

    /**
     * The constructor is private, so this builder is the only way to create a DesktopSession;
     * build passes the builder's fields to it.
     */
    public static class Builder extends Session.Builder {
        @Override
        public Session build() {
            return new DesktopSession(this);
        }
    }
}
