/*
 * Runs as an Android service that owns the native client, the websocket control channel, cloud
 * tasks and every remote session. A HandlerThread created in onCreate serializes server start and
 * stop and most session work, and public API calls usually post Runnables or messages to it
 * instead of touching sessions directly. A connection attempt starts as a SessionBuilder stored
 * under the id connectSession returns. When addSession is later called with that id, it builds the
 * Session under the same id, announces it and stops the builder. Whole-server status reaches
 * listeners as statusHolder snapshots, and per-session and per-builder events fan out through two
 * RemoteCallbackList broadcasters. Disconnected sessions are parked by connection id so a later
 * retry can inherit their retry count and benchmark.
 */
package com.galsario.remote.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteCallbackList;
import android.os.SystemClock;
import android.text.TextUtils;

import com.galsario.fulong.NetworkState;
import com.galsario.fulong.client.FulongVerifier;
import com.galsario.fulong.json.FulongPolicySRCJson;
import com.galsario.fulong.json.FulongVerifyJson;
import com.galsario.remote.AppContext;
import com.galsario.remote.AppInfoProvider;
import com.galsario.remote.AuthVerifyCallback;
import com.galsario.remote.HintPreferences;
import com.galsario.remote.JNILib2;
import com.galsario.remote.bean.BenchmarkBean;
import com.galsario.remote.bean.ClientInfoBean;
import com.galsario.remote.bean.ClipboardBean;
import com.galsario.remote.bean.ConnectOptionBean;
import com.galsario.remote.bean.InputEvent;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.ServerInfoBean;
import com.galsario.remote.bean.SessionCmdBean;
import com.galsario.remote.bean.SessionConfig;
import com.galsario.remote.clipboard.ClipboardSession;
import com.galsario.remote.clipboard.ClipboardSync;
import com.galsario.remote.filemanager.FileManagerJni;
import com.galsario.remote.filemanager.callback.FileManagerCallback;
import com.galsario.remote.login2.LoginController2;
import com.galsario.remote.session.builder.DesktopSession;
import com.galsario.remote.session.builder.FileTransferSession;
import com.galsario.remote.session.builder.ConnectConfigs;
import com.galsario.remote.session.builder.Session;
import com.galsario.remote.session.builder.SessionBuilder;
import com.galsario.remote.session.builder.SessionBuilder2;
import com.galsario.remote.session.builder.SessionBuilderFactory;
import com.galsario.remote.session.builder.SessionControlInfo;
import com.galsario.remote.session.builder.SessionFlags;
import com.galsario.remote.session.builder.SessionKeyBuilder;
import com.galsario.remote.session.history.SessionEventStore;
import com.galsario.remote.session.video.ViewContainer;
import com.galsario.remote.session.host.status.listener.HostListener;
import com.galsario.remote.utils.net.IpUtils;
import com.galsario.remote.websocket.protocol.message.WebsocketMessage;
import com.galsario.remote.websocket.client.WebsocketClient;
import com.galsario.remote.websocket.client.WebsocketClientImpl;
import com.galsario.video.VideoListener;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ClientService to provide service of phone - host connection.
 */

public class ClientService extends Service
    implements JNILib2.Callback, ClientServiceApi {

    private static final Logger LOG = LoggerFactory.getLogger("ST-STR");

    /**
     * Application config holder. It supplies the device UUID, auth token and user agent used for
     * the websocket options and for the client info given to builders.
     */
    private AppContext appConfig;
    /**
     * Created in onCreate and null before that, which is why the command callbacks check it.
     * onBind also returns it as an IBinder for the cloud-service action.
     */
    private CloudTaskController cloudTasks;
    /**
     * Shared clipboard sync instance, handed to every session builder as its cache store. Its
     * sender is set in onCreate to route outgoing text back through sendSessionText.
     */
    private ClipboardSession clipboardSession;

    private JNILib2 jniClient;
    /**
     * Login controller taken from the application. It provides the verifier that startServer
     * starts and stopServer stops, plus the user info that supplies display aliases.
     */
    private LoginController2 accountManager;
    private WebsocketClient websocketClient;
    /**
     * App-level observer of service lifecycle and session events. It stays null if the application
     * cannot supply it, so most uses are guarded.
     */
    private ServiceHandle serviceListener;

    /**
     * Handler and looper of the service thread. They are volatile because onCreate assigns them,
     * while other threads, such as callers of the public API, read them.
     */
    private volatile Handler handler;
    private volatile Looper looper;

    /**
     * Registered in startServer and unregistered in stopServer. It reports connectivity and
     * address changes to networkListener.
     */
    private final NetworkMonitor networkMonitor = new NetworkMonitor();
    /**
     * Live sessions keyed by the id that connectSession returns. The same id keys sessionBuilders,
     * which is how addSession finds the builder that produced a session.
     */
    private final ConcurrentHashMap<Long, Session> sessions = new ConcurrentHashMap<Long, Session>();
    /**
     * In-progress connection attempts. An entry stays until removeBuilder drops it, even after
     * addSession has stopped the builder.
     */
    private final ConcurrentHashMap<Long, SessionBuilder> sessionBuilders = new ConcurrentHashMap<Long, SessionBuilder>();
    /**
     * Scheduled time-up Runnables by session id, kept so removeSession can cancel the delayed
     * stop.
     */
    private HashMap<Long, Runnable> pendingTimeouts = new HashMap<>();
    /**
     * Sessions parked after a disconnect, keyed by the server connection id rather than the
     * session id. A new attempt against the same server can then inherit the retry count and
     * benchmark.
     */
    private final ConcurrentHashMap<String, Session> stoppedSessions = new ConcurrentHashMap<String, Session>();
    /**
     * Last benchmark of each desktop session, keyed by connection id. removeBuilder hands it back
     * to the parked session when a retry builder ends without a session.
     */
    private final ConcurrentHashMap<String, BenchmarkBean> benchmarks = new ConcurrentHashMap<>();

    /**
     * Bit set of address families seen, with 1 for IPv4 and 2 for IPv6. Each new builder gets its
     * current value as its flags.
     */
    private int networkType = 0;

    /**
     * Listeners for whole-service status. Each broadcast walks RemoteCallbackList's stable
     * snapshot between beginBroadcast and finishBroadcast.
     */
    private final RemoteCallbackList<ServiceListener> serviceCallbacks = new RemoteCallbackList<>();
    private final List<Messenger> messengers = new ArrayList<Messenger>();

    /**
     * Mutable status, changed with setStarting, setStarted and the other setters.
     * broadcastServerStatus publishes a snapshot of it.
     */
    private final ClientServiceEvent.StatusHolder statusHolder = new ClientServiceEvent.StatusHolder();
    /**
     * Last published snapshot. Its status is what the start and stop guards, onStartCommand and
     * PolicyObserver read.
     */
    private ClientServiceEvent serverStatus = statusHolder.snapshot();

    /**
     * onBind returns it for a null action and for unrecognized actions. In-process clients call
     * getService on it to reach the API.
     */
    private final LocalBinder localBinder = new LocalBinder();

    /**
     * Registered in onCreate with the service handler, so onReceive runs on the service thread.
     * The one action it filters for is only traced.
     */
    private BroadcastReceiver idleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            LOG.trace("action:{}", arg1.getAction());
            String action = arg1.getAction();
            switch (action) {
                case "android.os.action.DEVICE_IDLE_MODE_CHANGED":
                    // idle mode changes are only traced
                    break;
            }
        }
    };

    /**
     * Turns any video event into MSG_AUDIO_READY without looking at the message text. The hop
     * through the handler means session listeners hear it on the service thread.
     */
    private class VideoMessageListener implements VideoListener {
        @Override
        public void onVideoEvent(String message) {
            handler.obtainMessage(MSG_AUDIO_READY).sendToTarget();
        }
    }

    private VideoMessageListener videoListener = new VideoMessageListener();

    /**
     * Fans per-session events out to the SessionListener instances added through
     * registerSessionListener.
     */
    private final SessionStatusBroadcaster sessionBroadcaster = new SessionStatusBroadcaster();
    /**
     * Fans builder state and message events out to registered listeners. connectSession also
     * passes it to every builder as that builder's listener.
     */
    private final BuilderStatusBroadcaster builderListenerHub = new BuilderStatusBroadcaster();
    /**
     * Mirrors connectivity into the shared NetworkState flag and pushes the current address list
     * to the native client.
     */
    private NetworkMonitor.Listener networkListener = new NetworkMonitor.Listener() {

        @Override
        public void onConnected(Context aContext, NetworkInfo aNetinfo) {
            NetworkState.getInstance().setConnected(true);
        }

        @Override
        public void onDisconnected(Context context) {
            NetworkState.getInstance().setConnected(false);
        }

        @Override
        public void onAddressesChanged(List<InetAddress> aAddrs) {
            LOG.trace("+");
            // Collects textual addresses and ORs in one bit per family. For example, one IPv4 and
            // one IPv6 address give nt = 1 | 2 = 3, while two IPv4 addresses give 1; an address
            // that passes neither check adds nothing.
            List<String> addresses = new ArrayList<String>();
            if (aAddrs != null) {
                int nt = 0;

                for (InetAddress addr : aAddrs) {
                    String tHostName = addr.getHostAddress();
                    addresses.add(tHostName);
                    if (IpUtils.isIpv4Address(tHostName)) {
                        nt |= 1;
                    } else if (IpUtils.isIpv6Address(tHostName)) {
                        nt |= 2;
                    }
                }
                // Assigned only when a list arrives. With a null list, networkType keeps its
                // previous value and the native client receives an empty array.
                networkType = nt;
            }

            jniClient.setAddresses(addresses.toArray(new String[addresses.size()]));

            LOG.trace("-");
        }

    };

    private AppInfoProvider getClientApp() {
        return (AppInfoProvider) getApplication();
    }

    /**
     * Publishes the current statusHolder state. The old status is read before the new snapshot is
     * taken so the change test compares old against new. Every registered ServiceListener gets
     * every snapshot, even an unchanged one, but serviceListener hears only real changes. For
     * example, STARTING followed by STARTED calls it twice, while a repeated STARTED does not call
     * it.
     */
    private void broadcastServerStatus() {

        final ServerStatus lastStatus = serverStatus.status;

        serverStatus = statusHolder.snapshot();

        // Broadcast the new status to all registered listeners
        final int len = serviceCallbacks.beginBroadcast();
        for (int i = 0; i < len; i++) {
            serviceCallbacks.getBroadcastItem(i).onServiceEvent(serverStatus);
        }
        serviceCallbacks.finishBroadcast();

        // Call service callback
        if (lastStatus != serverStatus.status) {
            if (serviceListener != null) {
                serviceListener.onServerStatusChanged(serverStatus.status);
            }
        }
    }

    /**
     * Handles commands that arrive through the websocket listener and the cloud controller. They
     * map onto a policy refresh, a log upload or the forced-logoff flow.
     */
    private final CommandListener serviceEvents = new CommandDispatcher() {

        @Override
        public void onUpdatePolicy() {
            LOG.trace("");
            if (cloudTasks != null) {
                // Zero is passed here, the same argument startServer uses for its immediate
                // refresh.
                cloudTasks.refreshPolicy(0L);
            }
        }

        @Override
        public void onUploadLog() {
            LOG.trace("");
            if (cloudTasks != null) {
                File root = ((AppInfoProvider) getApplicationContext()).getLogDirectory();
                cloudTasks.uploadFile(root);
            }
        }

        @Override
        public void onForceLogOff(String msg, boolean kicked) {
            // The stop is only queued with proactive set, so logOff below runs before the server
            // actually stops.
            sendStopMessage(false, true);
            ((AppInfoProvider) getApplicationContext()).getSettings().logOff(msg, kicked);
        }

    };

    /**
     * Verifier results take the same forced-logoff path, and the kicked flag is kept.
     */
    private final AuthVerifyCallback appEvents = new AuthVerifyCallback() {
        @Override
        public void onVerifyResult(String msg, boolean kicked) {
            serviceEvents.onForceLogOff(msg, kicked);
        }
    };

    /**
     * Receives file-manager callbacks from the native client. Listing, operation, error and
     * transfer-state events go to the single HostListener if one is set. Progress, finish and
     * failure events update the owning file-transfer session directly.
     */
    private FileManagerCallback fileManagerListener = new FileManagerCallback() {

        @Override
        public void onRootInfo(long connectionId, FileManagerJni.RootHeader root, FileManagerJni.RootLinkInfo[] links,
                               FileManagerJni.DriveInfo[] drives) {
            LOG.trace("");

            if (sessionUiListener != null) {
                sessionUiListener.onRootInfo(connectionId, root, links, drives);
            }
        }

        @Override
        public void onRootLinkFiles(long connectionId, FileManagerJni.RootLinkHeader root, FileManagerJni.FileInfo[] files) {
            LOG.trace("");

            if (sessionUiListener != null) {
                sessionUiListener.onRootLinkFiles(connectionId, root, files);
            }
        }

        @Override
        public void onFileList(long connectionId, FileManagerJni.FileInfoHeader header, FileManagerJni.FileInfo[] files) {
            LOG.trace("");

            if (sessionUiListener != null) {
                sessionUiListener.onFileList(connectionId, header, files);
            }
        }

        @Override
        public void onOperationResult(long connectionId, long transferId, FileManagerJni.Operation opType,
                                      FileManagerJni.ErrorCode error) {
            LOG.trace("id:{}, tid:{}, opType:{}, error:{}", connectionId, transferId, opType, error);

            if (sessionUiListener != null) {
                sessionUiListener.onOperationResult(connectionId, transferId, opType, error);
            }
        }

        @Override
        public void onError(long connectionId, int error) {
            LOG.trace("");

            // The error is reported before it is forwarded, so it is reported even when no
            // HostListener is attached.
            FileManagerJni.ErrorReporter.report(error);

            if (sessionUiListener != null) {
                sessionUiListener.onError(connectionId, error);
            }
        }

        @Override
        public void onTransferProgress(long connectionId, String path, long current, long total, long transferId,
                                       FileManagerJni.TransferStatus status) {
            LOG.trace("");

            // Progress goes into the session's own client, not the HostListener. The cast assumes
            // the id belongs to a FileTransferSession and throws ClassCastException otherwise.
            Session session = getSession(connectionId);
            if (session != null) {
                FileTransferSession ftSession = (FileTransferSession) session;
                ftSession.getJniClient().updateProgress(path, current, status);
            }
        }

        @Override
        public void onTransferFinished(long connectionId, String path) {
            LOG.trace("");

            Session session = getSession(connectionId);
            if (session != null) {
                FileTransferSession ftSession = (FileTransferSession) session;
                ftSession.getJniClient().updateStatus(path, FileManagerJni.TransferStatus.FTC_TX_FINISH);
            }
        }

        @Override
        public void onTransferFailed(long connectionId, String path, FileManagerJni.ErrorCode error) {
            LOG.trace("");

            Session session = getSession(connectionId);
            if (session != null) {
                FileTransferSession ftSession = (FileTransferSession) session;
                // A cancellation error maps to FTC_TX_CANCEL, and every other error code maps to
                // FTC_TX_FAILED.
                ftSession.getJniClient().updateStatus(path,
                    error == FileManagerJni.ErrorCode.FM_ERR_CANCEL ? FileManagerJni.TransferStatus.FTC_TX_CANCEL
                        : FileManagerJni.TransferStatus.FTC_TX_FAILED);
            }
        }

        @Override
        public void onTransferState(long connectionId, long transferId, JNILib2.TransferState status) {
            LOG.trace("");

            if (sessionUiListener != null) {
                sessionUiListener.onTransferState(connectionId, transferId, status);
            }
        }

    };

    /**
     * Message codes for ServiceHandler. For MSG_STOP_SERVER, arg1 and arg2 carry quitApp and
     * proactive as 1 or 0.
     */
    private static final int MSG_START_SERVER = 1;
    private static final int MSG_STOP_SERVER = 2;
    private static final int MSG_STOP_SESSION_FROM_UI = 3;
    private static final int MSG_AUDIO_READY = 4;


    /**
     * Runs on the service HandlerThread, so server start, server stop and UI-driven session stops
     * are serialized with the Runnables that the public API posts.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_SERVER:
                    LOG.trace("MSG_START_SERVER");
                    // Get rid of any old messages, so they are not called in the future by accident
                    removeMessages(MSG_START_SERVER);
                    startServer();
                    break;

                case MSG_AUDIO_READY:
                    sessionBroadcaster.onAudioReady();
                    break;

                case MSG_STOP_SESSION_FROM_UI:
                    LOG.trace("MSG_STOP_SESSION_FROM_UI");
                    // Get rid of any old messages, so they are not called in the future by accident
                    removeMessages(MSG_STOP_SESSION_FROM_UI, msg.obj);
                    // msg.obj is the boxed session id that onStartCommand sent. stopSession posts
                    // another Runnable, so the disconnect itself runs on a later turn of the loop.
                    stopSession((long) msg.obj, Session.DisconnectReason.DISCON_REASON_UI);
                    break;

                case MSG_STOP_SERVER:
                    LOG.trace("MSG_STOP_SERVER quitApp:{}", msg.arg1 > 0);
                    // A positive arg1 means quit rather than plain stop, and arg2 is forwarded as
                    // stopServer's second argument. A message sent without args, as onDestroy
                    // does, means a plain stop.
                    stopServer(msg.arg1 > 0, msg.arg2 > 0);
                    break;

                default:
                    LOG.warn("Unknown message:" + msg);
                    super.handleMessage(msg);
                    break;
            }
        }
    }


    @Override
    public void onCreate() {
        LOG.trace("");

        // The thread has to exist first because the handler, the native client and the websocket
        // client all bind to its looper.
        final HandlerThread thread = new HandlerThread("ClientServiceThread");
        thread.start();

        looper = thread.getLooper();
        handler = new ServiceHandler(looper);

        // This service is passed twice, once for each callback parameter the constructor takes,
        // together with the file-manager listener.
        jniClient = new JNILib2(looper, this, ClientService.this, fileManagerListener);

        accountManager = getClientApp().getSettings();
        appConfig = getClientApp().getAppConfig();
        websocketClient = new WebsocketClientImpl(looper, ConnectConfigs.forLevel(4));

        // Publishes the initial snapshot so listeners and serviceListener start from a known
        // status.
        broadcastServerStatus();

        // Bind to ServiceObserver
        try {
            // If obtaining the handle fails, the failure is logged and serviceListener stays null;
            // the service runs on without it.
            serviceListener = getClientApp().getServiceHandle();
        } catch (Exception exp) {
            LOG.error("Exception:\n", exp);
        }

        if (serviceListener != null) {
            serviceListener.onServiceCreated(this);
        }

        IntentFilter idleFilter = new IntentFilter();
        idleFilter.addAction("android.os.action.DEVICE_IDLE_MODE_CHANGED");
        // Passing handler as the scheduler makes onReceive run on the service thread.
        registerReceiver(idleReceiver, idleFilter, null, handler);

        // Has to exist before any start request is handled, because startServer calls into
        // cloudTasks without a null check.
        cloudTasks = new CloudServiceBinder(serviceEvents, appConfig);

        ((PolicyManager) PolicyManager.getInstance()).addObserver(new PolicyObserver());

        // The clipboard sync is a shared instance. Its sender is replaced here so outgoing text
        // goes through sendSessionText and therefore through the service thread.
        clipboardSession = ClipboardSync.getInstance(getApplicationContext());
        ((ClipboardSync) clipboardSession).setSender(new ClipboardSync.ClipboardSender() {
            @Override
            public void sendText(long sessionId, String text) {
                sendSessionText(sessionId, text);
            }
        });
    }

    /**
     * Every start nudges a stopped or quit status back to STARTING on the service thread,
     * including a sticky restart that arrives with a null intent. The intent action then chooses
     * start, stop, close, session stop, pause or resume. Returning START_STICKY asks the system to
     * recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LOG.trace("");

        if (serviceListener != null) {
            serviceListener.onServiceStarted();
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Read on the service thread, so it reflects any start or stop message queued
                // before this Runnable.
                switch (serverStatus.status) {
                    case STATUS_SERVER_STOP:
                    case STATUS_SERVER_QUIT:
                        LOG.info("Service start again, while state:{}, and change the service status to starting", serverStatus.status);
                        statusHolder.setStarting();
                        broadcastServerStatus();
                        break;
                    default:
                        LOG.info("Service start again, while state:{}", serverStatus.status);
                        break;
                }
            }
        });

        if (intent != null) {
            String action = intent.getAction();
            // Defaults to 0 when the extra is absent. Only the stop-session, pause and resume
            // actions use it.
            long sessionId = intent.getLongExtra("SessionId", 0L);

            if (action != null) {
                LOG.trace("action:{}", action);
                switch (action) {
                    case "com.galsario.remote.action.START_SERVER":
                        startService();
                        break;
                    case "com.galsario.remote.action.STOP_SESSION":
                        // The id is boxed as a Long in msg.obj, and ServiceHandler casts it back.
                        handler.obtainMessage(ClientService.MSG_STOP_SESSION_FROM_UI, sessionId).sendToTarget();
                        break;
                    case "com.galsario.remote.action.STOP_SERVER":
                        // STOP_SERVER stops the server without quitting, while CLOSE below marks
                        // the stop as a quit.
                        sendStopMessage(false, false);
                        break;
                    case "com.galsario.remote.action.CLOSE":
                        sendStopMessage(true, false);
                        break;
                    case "com.galsario.remote.action.PAUSE":
                        // Pause and resume go straight to the native client on the calling thread
                        // instead of through the handler.
                        jniClient.pause(sessionId);
                        break;
                    case "com.galsario.remote.action.RESUME":
                        jniClient.resume(sessionId);
                        break;
                    case Intent.ACTION_RUN:
                    default:
                        break;
                }
            } else {
                LOG.trace("start service from handleStartCommand");
            }
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        LOG.trace("+");

        // Unregistering throws if the receiver is not registered. The exception is logged so the
        // rest of teardown still runs.
        try {
            unregisterReceiver(idleReceiver);
        } catch (Exception exp) {
            LOG.error("unregisterBroadcasts exception:\n", exp);
        }

        // Dropping all pending work first leaves this stop as the only queued message. quitSafely
        // then lets that already-due message run before the loop exits.
        handler.removeCallbacksAndMessages(null);
        handler.obtainMessage(ClientService.MSG_STOP_SERVER).sendToTarget();

        final Thread thread = looper.getThread();
        looper.quitSafely();
        // join is retried after an interruption, so onDestroy returns only after the stop has
        // finished on the service thread.
        while (true) {
            try {
                thread.join();
                break;
            } catch (InterruptedException e) {
                // Try again
            }
        }

        if (serviceListener != null) {
            serviceListener.onServiceDestroyed();
        }

        ((PolicyManager) PolicyManager.getInstance()).deleteObservers();
        LOG.trace("-");
    }

    /**
     * A null action, like any unrecognized action, gets the local binder. Only the cloud-service
     * action returns cloudTasks.
     */
    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        LOG.info("action:{}", action);
        if (action == null) {
            return localBinder;
        }

        IBinder binder = null;
        switch (action) {
            case "ACTION_BIND_CLOUD_SERVICE":
                // This action gets cloudTasks, which must therefore be an IBinder.
                binder = (IBinder) cloudTasks;
                break;
            default:
                binder = localBinder;
                break;
        }
        return binder;
    }

    /**
     * Runs on the service thread through MSG_START_SERVER and returns at once when already
     * started. It moves the status from STARTING to STARTED, or to STOPPED on failure, then brings
     * up network monitoring, cloud tasks, the policy-driven websocket and the login verifier.
     */
    private void startServer() {
        LOG.trace("+");

        if (serverStatus.isStarted()) {
            LOG.trace("- server started");
            return;
        }

        statusHolder.setStarting();
        broadcastServerStatus();

        // Start the JNI before the server is started
        jniClient.init();

        try {
            // Starting itself keeps the service in the started state apart from any bindings,
            // until stopServer calls stopSelf.
            startService(new Intent(this, ClientService.class));
            jniClient.start(4);
            statusHolder.setStarted();
        } catch (Exception e) {
            // A failure in either the self-start or the native start leaves the status STOPPED.
            statusHolder.setStopped();
            LOG.warn("startService error:{}", e);
        }

        broadcastServerStatus();

        networkMonitor.register(this, null, networkListener);
        cloudTasks.startCloudService();

        // request the policy immediately
        cloudTasks.refreshPolicy(0L);

        // Reads whatever policy the manager holds right now. Later websocket policy changes reach
        // PolicyObserver.
        FulongPolicySRCJson ls = PolicyManager.getInstance().getPolicy();

        // Any exception while walking the policy, such as a missing policy or section, abandons
        // the websocket setup and is logged.
        try {
            FulongPolicySRCJson.PolicySRC.WebSocket websocketPolicy = ls.getPolicy().getWebSocket();

            // An empty gateway address leaves the websocket unconfigured and unconnected.
            if (!TextUtils.isEmpty(websocketPolicy.getApiGateWay())) {
                // Both timeouts are in milliseconds: 15 * 1000 = 15000 ms for connect and for
                // read.
                websocketClient.setOption(WebsocketClient.Option.OPTION_CONNECTION_TIMEOUT, 15 * 1000);
                websocketClient.setOption(WebsocketClient.Option.OPTION_READ_TIMEOUT, 15 * 1000);
                websocketClient.setOption(WebsocketClient.Option.OPTION_DEVICE_UUID, appConfig.getFulongContext().getDevUuid());
                websocketClient.setOption(WebsocketClient.Option.OPTION_AUTHORIZATION, appConfig.getFulongContext().getAuth().getToken());
                websocketClient.setOption(WebsocketClient.Option.OPTION_USER_AGENT, appConfig.getFulongContext().getUserAgent());
                websocketClient.setOption(WebsocketClient.Option.OPTION_ADDRESS, websocketPolicy.getApiGateWay());

                try {
                    // The policy gives ping-pong in seconds as text, converted here to
                    // milliseconds, so "30" becomes 30000. A non-numeric value throws, is logged
                    // and leaves the ping-pong option as it was, and the connection still goes
                    // ahead.
                    long pingPong = Long.valueOf(websocketPolicy.getPingPong());
                    websocketClient.setOption(WebsocketClient.Option.OPTION_PING_PONG, pingPong * 1000);
                } catch (Exception exp) {
                    LOG.warn("parser websocketPolicy pingPong exception:\n", exp);
                }

                websocketClient.addListener(websocketListener, websocketEvents);
                websocketClient.connect();
            }

        } catch (Exception exp) {
            LOG.warn("parser websocket policy exception:\n", exp);
        }

        // register the verify callback
        final FulongVerifier fulong = accountManager.getFulongContext()
            .getVerifier();
        // Verification results route to appEvents, which can force a logoff. stopServer clears
        // this callback before stopping the verifier.
        fulong.setVerifyCallback(appEvents);
        fulong.startVerify();

        LOG.trace("-");
    }

    /**
     * Runs on the service thread through MSG_STOP_SERVER and returns false when already stopped.
     * Builders and sessions are told to stop before the status turns STOPPING. The network
     * monitor, verifier, websocket, cloud service and native client then come down in that order.
     * The final status is QUIT when quitApp is set and STOP otherwise, and stopSelf ends the
     * started state.
     */
    private boolean stopServer(boolean quitApp, boolean doSignOut) {
        LOG.trace("+ quitApp:{}", quitApp);

        if (serverStatus.isStopped()) {
            LOG.trace("- server stopped");
            return false;
        }

        // Stop all connectors and sessions before the server itself
        for (Map.Entry<Long, SessionBuilder> entry : sessionBuilders.entrySet()) {
            entry.getValue().stop(true);
        }
        for (Map.Entry<Long, Session> entry : sessions.entrySet()) {
            entry.getValue().disconnect(Session.DisconnectReason.DISCON_REASON_UI);
        }

        statusHolder.setStopping();
        broadcastServerStatus();

        networkMonitor.unregister(this);

        final FulongVerifier tFulong = accountManager.getFulongContext()
            .getVerifier();
        tFulong.setVerifyCallback(null);
        tFulong.stopVerify();

        websocketClient.removeListener(websocketListener, websocketEvents);
        websocketClient.disconnect();

        cloudTasks.stopCloudService();

        // The native client is stopped before it is released, and both happen after the other
        // subsystems are down.
        jniClient.stop();
        jniClient.release();

        if (quitApp) {
            statusHolder.setQuit();
        } else {
            statusHolder.setStopped();
        }

        broadcastServerStatus();
        stopSelf();

        LOG.trace("-");

        return true;
    }


    /**
     * Static entry point for code without a binding. It sends an intent that onStartCommand turns
     * into a queued stop, with CLOSE meaning quit. Exceptions from startService are logged rather
     * than thrown.
     */
    public static void requestClose(Context context, boolean quitApp) {
        Intent intent = new Intent(context, ClientService.class);
        if (quitApp) {
            intent.setAction("com.galsario.remote.action.CLOSE");
        } else {
            intent.setAction("com.galsario.remote.action.STOP_SERVER");
        }
        try {
            context.startService(intent);
        } catch (Exception e) {
            LOG.error("requestClose startService exception:\n", e);
        }
    }


    /** ClientServiceApi **/

    @Override
    public void addSessionBuilder(final long builderId, final SessionBuilder.SessionBuilderState state,
                                  final SessionBuilder.BuilderError error, final ServerInfoBean msg) {
        // Forwards a state report to the matching builder. Reports for an id with no builder, for
        // example after removeBuilder, are dropped.
        SessionBuilder builder = sessionBuilders.get(builderId);
        if (builder == null) {
            LOG.warn("session id:{} already started", builderId);
            return;
        }

        builder.updateState(state, error, msg);
    }

    /**
     * Turns a builder into a live session under the same id. It needs a builder still in
     * sessionBuilders and no session yet under that id. It then builds the session, copies the
     * server's credentials onto it, stores and announces it, stops the builder and schedules the
     * optional time-up.
     */
    @Override
    public void addSession(final long id, final ServerInfoBean msg) {
        LOG.trace("id:{}", id);

        SessionBuilder builder = sessionBuilders.get(id);
        if (builder == null) {
            LOG.warn("session {} already added", id);
            return;
        }

        Session session = sessions.get(id);
        if (session == null) {
            Session createdSession;
            try {
                // An interrupted build returns without storing anything, and the builder stays in
                // the map.
                createdSession = builder.build();
            } catch (InterruptedException e) {
                LOG.trace("onSessionAdd interruptedException:\n", e);
                return;
            }

            // When the builder has no server bean, the credential setters are skipped.
            ServerBean bean = builder.getServerBean();
            if (bean != null) {
                createdSession.setSecurityCode(bean.getSecurityCode());
                createdSession.setMacOsAcct(bean.getMacOsAcct());
                createdSession.setMacOsPwd(bean.getMacOsPwd());
                createdSession.setMacOsDomain(bean.getMacOsDomain());
                createdSession.setMacPersonalCode(bean.getMacPersonalCode());
            }

            sessions.put(id, createdSession);
            LOG.info("SessionMap add id:{}, session:{}", id, createdSession);

            session = createdSession;
            if (serviceListener != null) {
                serviceListener.onSessionAdded(session);
            }

            sessionBroadcaster.onStatusChanged(id, session.status, session);

            // The builder is finished only after the session is stored and announced.
            builder.stop(false);

            // begin a scheduled time-up task
            SessionControlInfo info = session.getControlInfo();
            // With control info present, the remaining allowed time becomes a delayed stop. For
            // example, maxDuration 600 s, startUptime 10000 ms and now 70000 ms give 600000 -
            // 60000 = 540000 ms. A negative result, once the limit has already passed, makes the
            // handler run the stop as soon as it can.
            if (info != null) {
                long delayTime = info.maxDuration * 1000 -
                    (SystemClock.uptimeMillis() - info.startUptime);
                final long sessionId = id;
                Runnable timeoutTask = new Runnable() {
                    @Override
                    public void run() {
                        stopSession(sessionId, Session.DisconnectReason.DISCON_REASON_SCHEDULED_TIMEUP);
                    }
                };
                // Kept so removeSession can cancel the stop, which uses
                // DISCON_REASON_SCHEDULED_TIMEUP as its reason.
                pendingTimeouts.put(sessionId, timeoutTask);
                handler.postDelayed(timeoutTask, delayTime);
            }

        } else {
            LOG.warn("session {} already added", id);
            return;
        }
    }

    @Override
    public void onSessionReady(long id) {
        LOG.trace("id:{}", id);
        Session session = sessions.get(id);
        if (session != null) {
            session.start();
        }
    }

    /**
     * disconnected & remove from service
     */
    @Override
    public void removeSession(long id, boolean disconnect) {
        // Removes the session and cancels its time-up. With disconnect set, the session is parked
        // under its connection id and takes the count of the parked predecessor plus one; a
        // predecessor with retry count 2 leaves this session at 3. Without disconnect, nothing is
        // parked.
        LOG.info("doSessionRemove id:{}", id);
        Session session = sessions.remove(id);
        Runnable timeout = pendingTimeouts.get(id);
        if (timeout != null) {
            handler.removeCallbacks(timeout);
        }
        if (session == null) {
            LOG.warn("No corresponding sessionId:{} in ClientService doSessionRemove", id);
        } else {
            if (disconnect) {
                Session retry = stoppedSessions.remove(session.serverBean.getConnectionId());
                if (retry != null) {
                    session.setRetryCount(retry.getRetryCount() + 1);
                }
                stoppedSessions.put(session.serverBean.getConnectionId(), session);
            }
        }
    }

    /**
     * A stop carries over the retry count of a parked session for the same connection id, plus
     * one, or resets the count to 0 when none is parked. Either way the parked entry is consumed.
     * Listeners are notified even for an unknown id, then with a null session and a null status.
     */
    @Override
    public void onSessionStopped(long id) {

        LOG.trace("id:{}", id);

        Session session = sessions.get(id);
        if (session != null) {

            // Check retry count and update future session
            Session retry = stoppedSessions.remove(session.serverBean.getConnectionId());
            if (retry != null) {
                session.setRetryCount(retry.getRetryCount() + 1);
            } else {
                session.setRetryCount(0);
            }

            session.onStopped();
        }

        if (serviceListener != null) {
            serviceListener.onSessionStopped(session);
        }
        sessionBroadcaster.onStatusChanged(id, session == null ? null : session.status, session);
    }

    // when a session is disconnected (no matter session is removed or not)
    @Override
    public void onSessionDisconnected(long id, int reason, BenchmarkBean bean) {
        // Records why and how the session ended, sends its log, releases it, and may reinitialise
        // the application on background or idle timeouts, depending on hint preferences. The
        // session stays in the sessions map, because removal is removeSession's job. Listeners
        // then receive the numbers of paused and resumed sessions.
        LOG.trace("id:{}, reason:{}", id, reason);

        Session session = sessions.get(id);
        if (session != null) {
            try {
                // reason is an ordinal into DisconnectReason. An out-of-range value throws and is
                // logged, which skips the benchmark step and keeps the earlier disconnectReason.
                session.disconnectReason = Session.DisconnectReason.values()[reason];
                LOG.trace("sessionDisconnectReason:{}", session.disconnectReason);
                switch (session.sessionType) {
                    case DESKTOP:
                        // Desktop benchmarks are also kept by connection id so that removeBuilder
                        // can hand them back after a failed retry. File-transfer benchmarks stay
                        // only on the session.
                        session.setBenchmark(bean);
                        benchmarks.put(session.serverBean.getConnectionId(), bean);
                        break;
                    case FILE_TRANSFER:
                        session.setBenchmark(bean);
                        break;
                    default:
                        break;
                }
            } catch (Exception exp) {
                LOG.error("Cast SESSION_DISCONNECT_REASON_ENUM exception:\n", exp);
            }

            if (cloudTasks != null) {
                cloudTasks.sendSessionLog(session);
            }

            session.release();

            HintPreferences tHintPref = ((AppInfoProvider) this.getApplicationContext()).registerPreferenceListener(null);
            if (tHintPref != null) {
                // The application init call with true happens only for the background and idle
                // reasons, and only when the matching preference is on.
                switch (session.disconnectReason) {
                    case DISCON_REASON_BACKGROUND:
                        if (tHintPref.isQuitOnBackgroundTimeout()) {
                            LOG.info("Finish/Terminate client apps when run-in-background timeout");
                            ((AppInfoProvider) this.getApplicationContext()).init(this, true);
                        }
                        break;
                    case DISCON_REASON_IDLE:
                        if (tHintPref.isQuitOnIdleTimeout()) {
                            LOG.info("Finish/Terminate client apps when Idle session timeout");
                            ((AppInfoProvider) this.getApplicationContext()).init(this, true);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        // find resumed session
        int pausedCount = 0;
        // The counts cover every session still in the map, this one included if present. Map order
        // is unspecified, and resumeSession holds the last resumed session found.
        int resumeCount = 0;
        Session resumeSession = null;
        for (Map.Entry<Long, Session> entry : sessions.entrySet()) {
            Session s = entry.getValue();
            if (Session.SessionStatus.STATUS_SESSION_PAUSED == s.status) {
                pausedCount += 1;
            } else if (Session.SessionStatus.STATUS_SESSION_RESUME == s.status) {
                resumeCount += 1;
                resumeSession = s;
            }
        }

        if (serviceListener != null) {
            serviceListener.onSessionDisconnected(session, pausedCount, resumeCount,
                    resumeSession != null ? resumeSession.sessionType : null);
        }

        // With no session, listeners still get STATUS_SESSION_STOP, so a stop is reported in every
        // case.
        sessionBroadcaster.onStatusChanged(id,
                session == null ? Session.SessionStatus.STATUS_SESSION_STOP : session.status, session);
    }

    @Override
    public void onSessionPaused(long id) {
        // An unknown id still reaches serviceListener and the broadcaster, with a null session and
        // a null status.
        Session session = sessions.get(id);
        if (session != null) {
            session.onPaused();
        }

        if (serviceListener != null) {
            serviceListener.onSessionPaused(session);
        }

        sessionBroadcaster.onStatusChanged(id, session == null ? null : session.status, session);
    }

    @Override
    public void onSessionResumed(long id) {
        // Same null handling as onSessionPaused.
        Session session = sessions.get(id);
        if (session != null) {
            session.onResumed();
        }

        if (serviceListener != null) {
            serviceListener.onSessionResumed(session);
        }

        sessionBroadcaster.onStatusChanged(id, session == null ? null : session.status, session);
    }

    /**
     * The listener turns the session's option responses into broadcaster events, and the log-id
     * response is accepted and dropped. Unknown sessions are skipped.
     */
    @Override
    public void setSessionOption(long sessionId, SessionMessage op, long value) {
        final Session session = sessions.get(sessionId);
        if (session != null) {
            session.setOption(op, value, new Session.OptionListener() {
                @Override
                public void onSessionLogId(long logId) {
                }

                @Override
                public void onSwitchUser(boolean flag) {
                    sessionBroadcaster.onSwitchUser(session, flag);
                }

                @Override
                public void onMultiTouch(boolean flag) {
                    sessionBroadcaster.onMultiTouch(session, flag);
                }

                @Override
                public void onNoControl(boolean flag) {
                    sessionBroadcaster.onNoControl(session, flag);
                }

                @Override
                public void onVideoShowUp() {
                    sessionBroadcaster.onVideoShowUp(session);
                }
            });
        }
    }

    /**
     * Unknown builder ids are ignored, so nothing is broadcast for them. For a known builder,
     * postMessage is called before the broadcast, which carries the builder's server bean.
     */
    @Override
    public void onBuilderStatus(long builderId, SessionBuilder.SessionMessage type, long time) {

        SessionBuilder builder = sessionBuilders.get(builderId);
        if (builder == null) {
            return;
        }

        builder.postMessage(type, time);

        builderListenerHub.onMessage(builderId, type, time, builder.getServerBean());
    }

    @Override
    @Deprecated
    public void sendSessionCmd(long connectionId, SessionCmdBean cmd) {
        // Runs on the calling thread, unlike sendSessionCommand, which posts to the service
        // thread.
        Session session = getSession(connectionId);
        if (session != null) {
            session.handleCommand(cmd);
        } else {
            LOG.warn("session:{} had removed", connectionId);
        }
    }

    @Override
    public void sendSessionBytes(long connectionId, byte[] data) {
        Session session = getSession(connectionId);
        if (session != null) {
            // Each raw-data entry point wraps its bytes in a different ClipboardBean type and
            // hands it to the session on the calling thread. Calls for unknown ids are dropped
            // silently.
            session.handleMessage(new ClipboardBean.TextPayload(connectionId, data));
        }
    }

    @Override
    public void sendClipboardPaste(long connectionId, int cmdType, byte[] pData) {
        LOG.info("New Streamer clipboard paste, session id:{}, type:{}", connectionId, cmdType);
        Session session = getSession(connectionId);
        if (session != null) {
            session.handleMessage(new ClipboardBean.ClipboardChange(connectionId, cmdType, pData));
        }
    }

    @Override
    public void onFileTransferData(long connectionId, byte[] pData) {

        Session session = getSession(connectionId);
        if (session != null) {
            // The payload comes from a ResultRequest, and the session's data callbacks are
            // rebroadcast to session listeners.
            session.handleResult(new ClipboardBean.ResultRequest(connectionId, pData).payload, new Session.DataListener() {
                @Override
                public void onClipboardReady(boolean flag) {
                    sessionBroadcaster.onClipboardReady(session, flag);
                }

                @Override
                public void onCount(int count) {
                    sessionBroadcaster.onCount(session, count);
                }

                @Override
                public void onClipboard(ClipboardBean.ClipResult clip) {
                    sessionBroadcaster.onClipboard(session, clip);
                }
            });
        } else {
            LOG.info("session already stopped");
        }
    }

    @Override
    public void sendSessionMessage(long connectionId, byte[] pData) {
        Session session = getSession(connectionId);
        if (session != null) {
            session.handleMessage(new ClipboardBean.RawPayload(connectionId, pData));
        }
    }

    @Override
    public void sendSessionPayload(long connectionId, byte[] pData) {
        Session session = getSession(connectionId);
        if (session != null) {
            session.handleMessage(new ClipboardBean.ControlPayload(connectionId, pData));
        }
    }

    @Override
    public void onFileManagerData(long connectionId, int action, byte[] pData) {
        // The cast assumes a desktop session, and a session of another type throws
        // ClassCastException. Actions 246 and 249 both feed the command receiver, 248 feeds the
        // data receiver, and any other action is ignored.
        DesktopSession session = (DesktopSession) getSession(connectionId);
        if (session == null) {
            return;
        }

        switch (action) {
            case 246:
                session.cmdReceiver.onReceive(pData);
                break;
            case 248:
                session.dataReceiver.onReceive(pData);
                break;
            case 249:
                session.cmdReceiver.onReceive(pData);
                break;
        }
    }

    @Override
    public void sendSessionEvent(long connectionId, int type, int cmd, byte[] pData) {
        Session session = getSession(connectionId);
        if (session != null) {
            session.handleMessage(new ClipboardBean.StreamEvent(connectionId, type, cmd, pData));
        }
    }

    @Override
    public void startUpload(long connectionId, byte hidden[], byte hiddenb[], long hiddenc,
                            long hiddend, int hiddene) {

        Session session = getSession(connectionId);
        if (session != null) {
            // Upload and download differ only in the SettingsSource passed. The other arguments go
            // into the FileTransfer message unchanged.
            session.handleMessage(new ClipboardBean.FileTransfer(connectionId, ClipboardBean.SettingsSource.UPLOAD, hidden, hiddenb, hiddenc, hiddend, hiddene));
        }
    }

    @Override
    public void startDownload(long connectionId, byte hidden[], byte hiddenb[], long hiddenc,
                              long hiddend, int hiddene) {

        Session session = getSession(connectionId);
        if (session != null) {
            session.handleMessage(new ClipboardBean.FileTransfer(connectionId, ClipboardBean.SettingsSource.DOWNLOAD, hidden, hiddenb, hiddenc, hiddend, hiddene));
        }
    }

    /**
     * The session lookup only gates the broadcast; the audio-ready event itself carries no
     * session.
     */
    @Override
    public void onSessionAudioReady(long id) {
        Session session = getSession(id);
        if (session != null) {
            sessionBroadcaster.onAudioReady();
        }
    }

    /**
     * A listener registered here receives each snapshot from the next broadcastServerStatus on.
     * The current status is not replayed to it.
     */
    @Override
    public void registerListener(ServiceListener listener) {
        LOG.trace("listener:{}", listener);
        if (listener != null) {
            serviceCallbacks.register(listener);
        }
    }

    @Override
    public void unregisterListener(ServiceListener listener) {
        LOG.trace("listener:{}", listener);
        if (listener != null) {
            serviceCallbacks.unregister(listener);
        }
    }

    /**
     * The enum's explicit code, not its ordinal, is what reaches the native client.
     */
    @Override
    public void setServiceOption(ServiceOption option, int value) {
        jniClient.setOption(option.code, value);
    }

    @Override
    public void setProxy(String host, int port, String auth) {
        jniClient.setProxy(host, port, auth);
    }

    @Override
    public void sendServiceMessage(String guid, int version, String msg) {
        jniClient.sendMessage(guid, version, msg);
    }

    /**
     * Registration runs on the service thread. It then replays each existing builder's state and
     * every recorded message time to this listener only, so a late subscriber catches up.
     */
    @Override
    public void registerSessionBuilderListener(final SessionBuilder.SessionBuilderListener listener) {
        LOG.trace("listener:{}", listener);
        handler.post(new Runnable() {
            @Override
            public void run() {
                builderListenerHub.addListener(listener);

                for (Map.Entry<Long, SessionBuilder> entry : sessionBuilders.entrySet()) {
                    SessionBuilder builder = entry.getValue();
                    if (builder == null) {
                        continue;
                    }
                    // Trigger current states
                    listener.onStateChanged(builder.getId(), builder.getState(), builder.getResult());
                    for (Map.Entry<SessionBuilder.SessionMessage, Long> timeEntry : builder.getMessageTimes().entrySet()) {
                        listener.onMessage(builder.getId(), timeEntry.getKey(), timeEntry.getValue(), builder.getServerBean());
                    }
                }
            }
        });
    }

    @Override
    public void unregisterSessionBuilderListener(final SessionBuilder.SessionBuilderListener listener) {
        LOG.trace("listener:{}", listener);
        handler.post(new Runnable() {
            @Override
            public void run() {
                builderListenerHub.removeListener(listener);
            }
        });
    }

    /**
     * Uses the same catch-up pattern for sessions: the new listener gets each session's status,
     * then its flags replayed through notifyListener. The timestamp flag has no counterpart and is
     * dropped. The visible flag's value is dropped too, because onVideoShowUp takes no flag.
     */
    @Override
    public void registerSessionListener(final SessionListener listener) {
        LOG.trace("listener:{}", listener);
        handler.post(new Runnable() {
            @Override
            public void run() {
                sessionBroadcaster.addListener(listener);

                for (Map.Entry<Long, Session> entry : sessions.entrySet()) {
                    Session session = entry.getValue();
                    if (session == null) {
                        continue;
                    }

                    // Trigger current states
                    listener.onStatusChanged(session.sessionId, session.status, session);

                    // The remote flag maps to onSwitchUser, local to onMultiTouch, enabled to
                    // onNoControl, locked to onOptionChanged and the cache flag to
                    // onClipboardReady.
                    session.flags.notifyListener(new SessionFlags.SessionFlagsListener() {
                        @Override
                        public void onTimestamp(Long number) {

                        }

                        @Override
                        public void onRemoteFlagChanged(boolean flag) {
                            listener.onSwitchUser(session, flag);
                        }

                        @Override
                        public void onLocalFlagChanged(boolean flag) {
                            listener.onMultiTouch(session, flag);
                        }

                        @Override
                        public void onEnabledChanged(boolean flag) {
                            listener.onNoControl(session, flag);
                        }

                        @Override
                        public void onVisibleChanged(boolean flag) {
                            listener.onVideoShowUp(session);
                        }

                        @Override
                        public void onLockedChanged(boolean flag) {
                            listener.onOptionChanged(session, flag);
                        }

                        @Override
                        public void onCount(int count) {
                            listener.onCount(session, count);
                        }

                        @Override
                        public void onCacheFlagChanged(boolean flag) {
                            listener.onClipboardReady(session, flag);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void unregisterSessionListener(final SessionListener listener) {
        LOG.trace("listener:{}", listener);
        handler.post(new Runnable() {
            @Override
            public void run() {
                sessionBroadcaster.removeListener(listener);
            }
        });
    }

    /**
     * Collapses repeated requests: any queued start is removed before a new MSG_START_SERVER is
     * sent, and startServer itself returns early once the server has started.
     */
    @Override
    public void startService() {
        LOG.trace("");
        handler.removeMessages(MSG_START_SERVER);
        handler.obtainMessage(MSG_START_SERVER).sendToTarget();
    }

    /**
     * Only the latest stop request survives in the queue, so a later quit replaces an earlier
     * plain stop. For example, STOP_SERVER followed by CLOSE before the handler runs leaves one
     * message with arg1 = 1.
     */
    private void sendStopMessage(boolean quitApp, boolean proactive) {
        LOG.trace("");
        handler.removeMessages(MSG_STOP_SERVER);
        handler.obtainMessage(MSG_STOP_SERVER, quitApp ? 1 : 0, proactive ? 1 : 0).sendToTarget();
    }

    @Override
    public void stopService() {
        sendStopMessage(false, false);
    }

    /**
     * Returns 0 for a null server. Otherwise it returns at once the key that SessionKeyBuilder
     * derives from the server and session type, and does the rest on the service thread. The
     * posted work resumes a matching session, leaves an in-progress builder alone, or creates and
     * starts a new builder.
     */
    @Override
    public long connectSession(final ServerBean server, SessionConfig option) {
        if (server == null) {
            LOG.warn("ServerBean NPE");
            return 0;
        }

        // Skip-intro is the inverse of the hints preference, so hints enabled means skipIntro
        // false.
        HintPreferences tHintPref = ((AppInfoProvider) this.getApplicationContext()).registerPreferenceListener(null);
        SessionConfig builderOption;
        if (option != null) {
            builderOption = SessionConfig.SessionConfigBuilder.from(option).setSkipIntro(!tHintPref.isHintsEnabled()).build();
        } else {
            // build a default config from the server
            LOG.warn("Service missing the SessionBuilderOption from the app");
            // Without app options, the session type is taken from the server itself.
            builderOption = new SessionConfig.SessionConfigBuilder().setSessionType(server.getSessionType()).setSkipIntro(!tHintPref.isHintsEnabled()).build();
        }
        LOG.trace("builderOption:{}", builderOption);

        final long id = new SessionKeyBuilder().setServer(server).setSessionType(builderOption.sessionType).getKey();

        handler.post(new Runnable() {
            @Override
            public void run() {

                String uuid = server.getMacUid();
                // The shared token is read only for category 8 servers. For other servers the
                // token stays empty, and findSession never matches on an empty token.
                String sharedToken = "";

                if (8 == server.getCategory()) {
                    sharedToken = server.getSharedToken();
                }

                Session eSession = findSession(uuid, sharedToken, builderOption.sessionType);
                if (eSession == null) { // Start a new session

                    // A builder for the same device and type means a connect is already in
                    // progress, so the request is only logged.
                    SessionBuilder tbuilder = findSessionBuilder(uuid, builderOption.sessionType);
                    if (tbuilder == null) {

                        LOG.trace("doConnectorStart serverBean hashcode:{}, uuid:{}", server.hashCode(), uuid);

                        SessionBuilder2.Builder jbuilder = null;
                        try {
                            // The factory throws for unsupported types. The failure is logged and
                            // reported as STOPPED below.
                            jbuilder = SessionBuilderFactory.create(builderOption.sessionType);
                        } catch (IllegalArgumentException exp) {
                            LOG.warn("SessionBuilderFactory.get IllegalArgumentException:", exp);
                        }

                        if (jbuilder != null) {

                            FulongVerifyJson.FulongUserJson tFulongUser = accountManager.getUserInfo();

                            String alias = "";

                            // Category 8 or 10 servers take the SOS alias and all others take the
                            // STB alias. A missing user or alias yields an empty display name.
                            if (tFulongUser != null && server != null) {
                                if (server.getCategory() == 8 || server.getCategory() == 10) {
                                    alias = tFulongUser.getSosAlias();
                                } else {
                                    alias = tFulongUser.getStbAlias();
                                }
                            }

                            if (alias == null) {
                                alias = "";
                            }

                            // The bundle id is the package name, and the version comes from
                            // PackageManager. If the package lookup fails, the version stays
                            // empty.
                            String browserType = ClientService.this.getPackageName();
                            String browserVer = "";

                            try {
                                PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                                browserVer = info.versionName;
                            } catch (PackageManager.NameNotFoundException e) {
                            }

                            ClientInfoBean clientInfo = new ClientInfoBean.ClientInfoBuilder()
                                .setAppVersion(browserVer)
                                .setBundleId(browserType)
                                .setDisplayName(alias)
                                .setSpid(accountManager.getLoginName())
                                .setUdid(appConfig.getFulongContext().getDevUuid())
                                .setExtraId("")
                                .setOemId("")
                                .setUpsellInfo("")
                                .setUserAccount("")
                                .build();

                            // The builder captures the current session count and address-family
                            // flags as plain values, so later changes to either do not reach it.
                            final SessionBuilder builder = jbuilder
                                .setId(id)
                                .setSessionCount(sessions.size())
                                .setJniClient(jniClient)
                                .setServer(server)
                                .setDeviceId(server != null ? server.getMacUid() : null)
                                .setListener(builderListenerHub)
                                .setOption(builderOption)
                                .setService(cloudTasks)
                                .setFulongHolder(appConfig)
                                .setContext(getApplicationContext())
                                .setSessionType(builderOption.sessionType)
                                .setClientInfo(clientInfo)
                                .setCacheStore(clipboardSession)
                                .setFlags(networkType)
                                .build();


                            // Stored before start, so callbacks that start triggers can find the
                            // builder by id.
                            sessionBuilders.put(id, builder);
                            LOG.info("SessionBuilderMap add id:{}, builder:{}", id, builder);

                            builder.start();
                        } else {
                            LOG.warn("doConnectorStart, IllegalArgumentException: no SessionBuilderAbstract.Builder");
                            builderListenerHub.onStateChanged(id, SessionBuilder.SessionPhase.STOPPED, null);
                        }
                    } else {
                        LOG.info("doConnectorStart, connector already in progress");
                    }
                } else {
                    // session already restored
                    LOG.info("doConnectorStart, session already in background, should resume it");
                    // A matching session short-circuits the connect. Builder listeners see FINISH
                    // for that session's id, and session listeners see RESTORED.
                    builderListenerHub.onStateChanged(eSession.sessionId, SessionBuilder.SessionPhase.FINISH, null);
                    sessionBroadcaster.onStatusChanged(eSession.sessionId, Session.SessionStatus.STATUS_SESSION_RESTORED, eSession);
                }
            }
        });

        return id;
    }

    /**
     * Id 0 is rejected as invalid. For an unknown id, STOPPED is still broadcast, so a waiting
     * listener gets a final state.
     */
    @Override
    public void stopBuilder(final long builderId) {

        LOG.trace("id:{}", builderId);

        if (0L == builderId) {
            LOG.warn("invalid session builder Id");
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                SessionBuilder builder = sessionBuilders.get(builderId);
                if (builder != null) {
                    builder.stop(true);
                } else {
                    LOG.info("doConnectorStop, connector already stopped");
                    builderListenerHub.onStateChanged(builderId, SessionBuilder.SessionPhase.STOPPED, null);
                }
            }
        });
    }

    @Override
    public void removeBuilder(final long builderId) {

        LOG.info("doConnectorRemove, remove builder id:{}", builderId);

        SessionBuilder builder = sessionBuilders.remove(builderId);

        // A builder that ended without a session hands its retry benchmark back
        if (builder != null && builder.getResult().session == null) {
            // Only a retry attempt reclaims anything. When a parked session exists for the
            // connection id, it and the saved benchmark are both taken out of their maps, and the
            // benchmark is set on the parked session.
            SessionConfig builderOption = builder.getSessionConfig();
            if (builderOption != null && builderOption.isRetry) {
                Session session = stoppedSessions.remove(builder.getServerBean().getConnectionId());
                if (session != null) {
                    session.setBenchmark(benchmarks.remove(builder.getServerBean().getConnectionId()));
                }
            }
        }
    }

    @Override
    public void resumeBuilder(final long builderId) {

        if (0L == builderId) {
            LOG.warn("invalid session builder Id");
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                SessionBuilder builder = sessionBuilders.get(builderId);
                if (builder != null) {
                    builder.resumeFromPause();
                } else {
                    LOG.info("connector already stopped");
                }
            }
        });
    }

    /**
     * Runs on the caller's thread. It returns null for id 0 and once removeBuilder has dropped the
     * builder.
     */
    @Override
    public ServerBean getServer(long builderId) {

        if (0L == builderId) {
            LOG.warn("invalid session builder Id");
            return null;
        }

        SessionBuilder builder = sessionBuilders.get(builderId);
        if (builder != null) {
            return builder.getServerBean();
        }

        return null;
    }

    @Override
    public void resumeSession(final long sessionId) {
        LOG.trace("");
        handler.post(new Runnable() {
            @Override
            public void run() {
                Session session = sessions.get(sessionId);
                if (session == null) {
                    LOG.error("session haven't started, sessionId:{}", sessionId);
                } else {
                    session.resume();
                }
            }
        });
    }

    /**
     * Posts the disconnect to the service thread. When no session exists or disconnect returns
     * false, onSessionDisconnected is called directly with DISCON_REASON_NONE and no benchmark, so
     * listeners still receive a stop.
     */
    private void stopSession(final long sessionId, final Session.DisconnectReason reason) {
        LOG.trace("");

        handler.post(new Runnable() {
            @Override
            public void run() {
                LOG.info("doSessionStop+, id:{}", sessionId);

                boolean r = false;
                Session session = sessions.get(sessionId);
                if (session != null) {
                    r = session.disconnect(reason);
                }

                if (!r) {
                    LOG.info("session already stopped, or had removed");
                    // report the stop directly when no session handled it
                    onSessionDisconnected(sessionId, Session.DisconnectReason.DISCON_REASON_NONE.ordinal(), null);
                }
                LOG.info("doSessionStop-, id:{}, ret:{}", sessionId, r);
            }
        });
    }

    @Override
    public void disconnectSession(long sessionId) {
        stopSession(sessionId, Session.DisconnectReason.DISCON_REASON_UI);
    }

    /**
     * Desktop sessions also stop their video after the pause, and resumeSessionFromUi starts it
     * again with videoListener.
     */
    @Override
    public void pauseSession(final long sessionId) {
        LOG.trace("");

        handler.post(new Runnable() {
            @Override
            public void run() {
                Session session = sessions.get(sessionId);
                if (session == null) {
                    LOG.info("session already stopped");
                } else {
                    session.pause();

                    if (session.sessionType == Session.SESSION_TYPE.DESKTOP) {
                        DesktopSession tDesktopSession = (DesktopSession) session;
                        tDesktopSession.stopVideo();
                    }
                }
            }
        });
    }

    @Override
    public void resumeSessionFromUi(final long sessionId) {
        LOG.trace("");

        handler.post(new Runnable() {
            @Override
            public void run() {
                Session session = sessions.get(sessionId);
                if (session == null) {
                    LOG.info("session already stopped");
                } else {
                    session.resumeFromUi();

                    if (session.sessionType == Session.SESSION_TYPE.DESKTOP) {
                        DesktopSession tDesktopSession = (DesktopSession) session;
                        tDesktopSession.startVideo(getApplicationContext(), videoListener);
                    }
                }
            }
        });
    }

    /**
     * Delegates to serviceListener on the calling thread.
     */
    @Override
    public void refresh() {
        serviceListener.refresh();
    }

    /**
     * Runs on the calling thread and casts the session to DesktopSession. The view's video events
     * go to videoListener, which turns each one into an audio-ready broadcast.
     */
    @Override
    public void attachSessionView(long sessionId, ViewContainer container) {
        LOG.trace("");

        Session session = sessions.get(sessionId);
        if (session == null) {
            LOG.info("session already stopped");
        } else {
            DesktopSession tDesktopSession = (DesktopSession) session;
            tDesktopSession.attachView(container, videoListener);
        }
    }

    @Override
    public void detachSessionView(long sessionId, ViewContainer container) {
        LOG.trace("");

        Session session = sessions.get(sessionId);
        if (session == null) {
            LOG.info("session already stopped");
        } else {
            DesktopSession tDesktopSession = (DesktopSession) session;
            tDesktopSession.detachView(container);
        }
    }

    /**
     * Input events are posted rather than sent directly, so downs, ups and commands reach the
     * session in call order on one thread.
     */
    @Override
    public void sendInputDown(final long sessionId, final InputEvent cmd) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Session session = sessions.get(sessionId);
                if (session == null) {
                    LOG.info("session already stopped");
                } else {
                    session.sendInputDown(cmd);
                }
            }
        });
    }

    @Override
    public void sendInputUp(final long sessionId, final InputEvent cmd) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Session session = sessions.get(sessionId);
                if (session == null) {
                    LOG.info("session already stopped");
                } else {
                    session.sendInputUp(cmd);
                }
            }
        });
    }

    @Override
    public void sendSessionCommand(final long sessionId, final SessionCmdBean cmd) {
        LOG.trace("");
        handler.post(new Runnable() {
            @Override
            public void run() {
                Session session = sessions.get(sessionId);
                if (session == null) {
                    LOG.info("session already stopped");
                } else {
                    session.sendCommand(cmd);
                }
            }
        });
    }

    /**
     * The clipboard sender also uses this path, so clipboard text shares the service thread's
     * ordering with other posted commands.
     */
    public void sendSessionText(final long sessionId, final String msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Session session = sessions.get(sessionId);
                if (session == null) {
                    LOG.info("session already stopped");
                } else {
                    session.sendText(msg);
                }
            }
        });
    }

    @Override
    public void setSessionConfig(final long sessionId, final ConnectOptionBean msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Session session = sessions.get(sessionId);
                if (session == null) {
                    LOG.info("session already stopped");
                } else {
                    session.setConfig(msg);
                }
            }
        });
    }

    /**
     * Reads straight from the concurrent map, so it works from any thread. The session returned
     * may already be disconnected but not yet removed.
     */
    @Override
    public Session getSession(long sessionId) {
        return sessions.get(sessionId);
    }

    @Override
    public int getSessionCount() {
        return sessions.size();
    }

    @Override
    public int getBuilderCount() {
        return sessionBuilders.size();
    }

    /**
     * Runs on the calling thread, and the cast assumes a desktop session.
     */
    public void sendSessionRequest(long sessionId) {
        Session session = sessions.get(sessionId);
        if (session == null) {
            LOG.info("session already stopped");
        } else {
            DesktopSession tDesktopSession = (DesktopSession) session;
            tDesktopSession.restartVideo();
        }
    }

    /**
     * A session matches when its type equals type and either its uuid equals uuid, or uuid is
     * empty and a non-empty shareToken equals the session's token. For example, uuid "" with token
     * "t1" matches a same-type session whose shareToken is "t1", even if that session has a
     * non-empty uuid.
     */
    @Override
    public Session findSession(String uuid, String shareToken, Session.SESSION_TYPE type) {

        for (Map.Entry<Long, Session> entry : sessions.entrySet()) {
            Session s = entry.getValue();
            if (type == s.sessionType) {
                if (TextUtils.equals(uuid, s.sessionUuid)) {
                    return s;
                } else if (TextUtils.isEmpty(uuid) && TextUtils.equals(shareToken, s.shareToken) && !TextUtils.isEmpty(shareToken)) {
                    return s;
                }
            }

        }

        return null;
    }

    /**
     * Returns the first builder with the same device id and type. connectSession creates a builder
     * only when none matches, so at most one such entry is added there.
     */
    private SessionBuilder findSessionBuilder(String aUuid, Session.SESSION_TYPE type) {
        for (Map.Entry<Long, SessionBuilder> entry : sessionBuilders.entrySet()) {
            SessionBuilder entrySessionBuilder = entry.getValue();
            if (TextUtils.equals(aUuid, entrySessionBuilder.getDeviceId()) && type == entrySessionBuilder.getSessionType()) {
                return entrySessionBuilder;
            }
        }
        return null;
    }

    /**
     * Removing the app's task is treated as quitting.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        sendStopMessage(true, false);
    }

    /**
     * Gives in-process clients the service as a ClientServiceApi.
     */
    public class LocalBinder extends Binder {
        public ClientServiceApi getService() {
            return ClientService.this;
        }
    }

    /**
     * Extends IInterface so instances can be kept in a RemoteCallbackList, which keys its entries
     * by asBinder.
     */
    public interface ServiceListener extends IInterface {
        // Called when the service changes status
        void onServiceEvent(ClientServiceEvent event);
    }

    /**
     * Receives per-session events from SessionStatusBroadcaster, both as they happen and as a
     * catch-up replay on registration.
     */
    public interface SessionListener extends IInterface {

        void onStatusChanged(long sessionId, Session.SessionStatus status, Session session);

        void onSwitchUser(Session session, boolean result);

        void onMultiTouch(Session session, boolean result);

        void onNoControl(Session session, boolean result);

        void onOptionChanged(Session session, boolean enable);

        void onClipboardReady(Session session, boolean enable);

        void onVideoShowUp(Session session);

        void onCount(Session session, int cnt);

        void onClipboard(Session session, ClipboardBean.ClipResult result);

        void onAudioReady();
    }

    /**
     * Reacts only while the server is STARTED and only to a WebSocket policy argument. An empty
     * gateway disconnects the client; otherwise the options are refreshed, the listeners are added
     * again and the client reconnects. Unlike startServer, it leaves the two timeouts at whatever
     * values were set before.
     */
    private class PolicyObserver implements Observer {
        @Override
        public void update(Observable o, Object arg) {
            if (websocketClient != null && serverStatus.status == ClientService.ServerStatus.STATUS_SERVER_STARTED) {
                if (arg instanceof FulongPolicySRCJson.PolicySRC.WebSocket) {
                    FulongPolicySRCJson.PolicySRC.WebSocket webSocket = (FulongPolicySRCJson.PolicySRC.WebSocket) arg;
                    if (TextUtils.isEmpty(webSocket.getApiGateWay())) {
                        websocketClient.disconnect();
                    } else {
                        websocketClient.setOption(WebsocketClient.Option.OPTION_ADDRESS, webSocket.getApiGateWay());
                        websocketClient.setOption(WebsocketClient.Option.OPTION_DEVICE_UUID, appConfig.getFulongContext().getDevUuid());
                        websocketClient.setOption(WebsocketClient.Option.OPTION_AUTHORIZATION, appConfig.getFulongContext().getAuth().getToken());
                        websocketClient.setOption(WebsocketClient.Option.OPTION_USER_AGENT, appConfig.getFulongContext().getUserAgent());
                        websocketClient.addListener(websocketListener, websocketEvents);
                        try {
                            long pingPong = Long.valueOf(webSocket.getPingPong());
                            websocketClient.setOption(WebsocketClient.Option.OPTION_PING_PONG, pingPong * 1000);
                        } catch (Exception exp) {
                            LOG.warn("parser websocketPolicy pingPong exception:\n", exp);
                        }
                        websocketClient.connect();
                    }
                }
            }
        }
    }

    /**
     * Server-pushed requests reuse serviceEvents. A forced logoff from this channel always passes
     * kicked as false.
     */
    private WebsocketClient.Listener websocketListener = new WebsocketClient.Listener() {
        @Override
        public void onUploadLogRequest() {
            LOG.trace("");
            serviceEvents.onUploadLog();
        }

        @Override
        public void onPolicyUpdateRequest() {
            LOG.trace("");
            serviceEvents.onUpdatePolicy();
        }

        @Override
        public void onForceLogOff(String reason) {
            LOG.trace("");
            serviceEvents.onForceLogOff(reason, false);
        }
    };

    /**
     * Ping-pong, message and error events are accepted and ignored.
     */
    private WebsocketClient.Events websocketEvents = new WebsocketClient.Events() {

        @Override
        public void onPingPong(long timeout) {

        }

        @Override
        public void onMessage(WebsocketMessage message) {

        }

        @Override
        public void onError(WebsocketClient.ErrorInfo errorInfo) {

        }
    };

    public enum SessionOption {
        OPT_ENABLE_MOUSE_CMD_MODE,
        OPT_ENABLE_KBD_CMD_MODE,
        OPT_LEGACY_SWITCH_MONITOR,
    }

    /**
     * Each constant carries the integer code that setServiceOption sends to the native client. The
     * codes are explicit, so reordering the constants does not change them.
     */
    public enum ServiceOption {
        OPT_BACKGROUND_TIMEOUT(0),
        OPT_BACKGROUND_TIMEOUT_FILE(1),
        OPT_ENABLE_NETWORK_DEGRADATION(2),
        OPT_RELAY_SSL_PROBE(3),
        OPT_ENABLE_ON_PREMISE(4),
        ;

        public final int code;

        ServiceOption(int code) {
            this.code = code;
        }
    }

    public enum SessionMessage {
        MSG_SWITCH_USER, MSG_MULTITOUCH, MSG_NO_CONTROL, MSG_SESSION_LOG_ID, MSG_VIDEO_SHOWUP,
    }

    public enum ServerStatus {
        STATUS_SERVER_UNDEFINED, // The service has no status yet
        STATUS_SERVER_STARTING, // The service is starting
        STATUS_SERVER_STARTED, // The service is started - fully running
        STATUS_SERVER_STOPPING, // The service is stopping
        STATUS_SERVER_STOP, // The service has stopped
        STATUS_SERVER_QUIT, // The service has quit
    }

    /**
     * Single HostListener slot that receives file-manager events. It is set and cleared on the
     * caller's thread.
     */
    private HostListener sessionUiListener;

    @Override
    public void registerHostListener(HostListener listener) {
        sessionUiListener = listener;
    }

    /**
     * Clears the slot without comparing the argument to the current listener.
     */
    @Override
    public void unregisterHostListener(HostListener listener) {
        sessionUiListener = null;
    }

    /**
     * Serves as every builder's listener and fans its events out to the SessionBuilderListeners
     * added through registerSessionBuilderListener.
     */
    private class BuilderStatusBroadcaster implements SessionBuilder.SessionBuilderListener {

        private final RemoteCallbackList<SessionBuilder.SessionBuilderListener> callbacks =
            new RemoteCallbackList<SessionBuilder.SessionBuilderListener>();

        private void addListener(SessionBuilder.SessionBuilderListener listener) {
            callbacks.register(listener);
        }

        private void removeListener(SessionBuilder.SessionBuilderListener listener) {
            callbacks.unregister(listener);
        }

        @Override
        public IBinder asBinder() {
            return null;
        }

        /**
         * Records the builder in SessionEventStore before broadcasting. After removeBuilder, the
         * map lookup yields null, and null is what gets recorded.
         */
        private void broadcastState(long id, SessionBuilder.SessionPhase phase, SessionBuilder.SessionBuilderResult result) {
            SessionEventStore.getInstance().record(sessionBuilders.get(id));

            final int len = callbacks.beginBroadcast();
            for (int i = 0; i < len; i++) {
                callbacks.getBroadcastItem(i).onStateChanged(id, phase, result);
            }
            callbacks.finishBroadcast();
        }

        @Override
        public void onStateChanged(final long id, final SessionBuilder.SessionPhase phase, final SessionBuilder.SessionBuilderResult result) {
            LOG.trace("id:{}, st:{}, result:{}", id, phase, result);

            // State changes arriving on other threads are re-posted, so every state broadcast runs
            // on the service thread. onMessage below is delivered on whichever thread calls it.
            if (Thread.currentThread() == looper.getThread()) {
                broadcastState(id, phase, result);
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        broadcastState(id, phase, result);
                    }
                });
            }
        }

        @Override
        public void onMessage(long id, SessionBuilder.SessionMessage message, long time, ServerBean server) {
            final int len = callbacks.beginBroadcast();
            for (int i = 0; i < len; i++) {
                callbacks.getBroadcastItem(i).onMessage(id, message, time, server);
            }
            callbacks.finishBroadcast();
        }
    }

    /**
     * Fans each session event out to every registered SessionListener. Each method pairs
     * beginBroadcast with finishBroadcast, because RemoteCallbackList needs one broadcast to
     * finish before the next begins.
     */
    private class SessionStatusBroadcaster extends NoOpServiceCallback {

        private final RemoteCallbackList<SessionListener> callbacks = new RemoteCallbackList<>();

        /**
         * Null listeners are ignored here, while BuilderStatusBroadcaster passes them straight to
         * the callback list.
         */
        private void addListener(SessionListener listener) {
            if (listener != null) {
                callbacks.register(listener);
            }
        }

        private void removeListener(SessionListener listener) {
            if (listener != null) {
                callbacks.unregister(listener);
            }
        }

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void onStatusChanged(long sessionId, Session.SessionStatus status, Session session) {
            final int len = callbacks.beginBroadcast();
            for (int i = 0; i < len; i++) {
                callbacks.getBroadcastItem(i).onStatusChanged(sessionId, status, session);
            }
            callbacks.finishBroadcast();
        }

        @Override
        public void onSwitchUser(Session session, boolean result) {
            final int len = callbacks.beginBroadcast();
            for (int i = 0; i < len; i++) {
                callbacks.getBroadcastItem(i).onSwitchUser(session, result);
            }
            callbacks.finishBroadcast();
        }

        @Override
        public void onMultiTouch(Session session, boolean result) {
            final int len = callbacks.beginBroadcast();
            for (int i = 0; i < len; i++) {
                callbacks.getBroadcastItem(i).onMultiTouch(session, result);
            }
            callbacks.finishBroadcast();
        }

        @Override
        public void onNoControl(Session session, boolean result) {
            final int len = callbacks.beginBroadcast();
            for (int i = 0; i < len; i++) {
                callbacks.getBroadcastItem(i).onNoControl(session, result);
            }
            callbacks.finishBroadcast();
        }

        @Override
        public void onOptionChanged(Session session, boolean enable) {
            final int len = callbacks.beginBroadcast();
            for (int i = 0; i < len; i++) {
                callbacks.getBroadcastItem(i).onOptionChanged(session, enable);
            }
            callbacks.finishBroadcast();
        }

        @Override
        public void onClipboardReady(Session session, boolean enable) {
            final int len = callbacks.beginBroadcast();
            for (int i = 0; i < len; i++) {
                callbacks.getBroadcastItem(i).onClipboardReady(session, enable);
            }
            callbacks.finishBroadcast();
        }

        @Override
        public void onVideoShowUp(Session session) {
            final int len = callbacks.beginBroadcast();
            for (int i = 0; i < len; i++) {
                callbacks.getBroadcastItem(i).onVideoShowUp(session);
            }
            callbacks.finishBroadcast();
        }

        @Override
        public void onCount(Session session, int cnt) {
            final int len = callbacks.beginBroadcast();
            for (int i = 0; i < len; i++) {
                callbacks.getBroadcastItem(i).onCount(session, cnt);
            }
            callbacks.finishBroadcast();
        }

        @Override
        public void onClipboard(Session session, ClipboardBean.ClipResult result) {
            final int len = callbacks.beginBroadcast();
            for (int i = 0; i < len; i++) {
                callbacks.getBroadcastItem(i).onClipboard(session, result);
            }
            callbacks.finishBroadcast();
        }

        @Override
        public void onAudioReady() {
            final int len = callbacks.beginBroadcast();
            for (int i = 0; i < len; i++) {
                callbacks.getBroadcastItem(i).onAudioReady();
            }
            callbacks.finishBroadcast();
        }
    }
}
