package com.galsario.remote.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.json.FulongServerJson;
import com.galsario.fulong.task.DiscoveryError;
import com.galsario.fulong.task.FulongLoginTask;
import com.galsario.fulong.task.FulongTask;
import com.galsario.fulong.task.TokenQuery;
import com.galsario.fulong.util.UrlUtils;
import com.galsario.remote.AnalyticsTracker;
import com.galsario.remote.AppInfoProvider;
import com.galsario.remote.JNILib2;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.SessionConfig;
import com.galsario.remote.session.builder.Session;
import com.galsario.remote.session.builder.SessionBuilder;
import com.galsario.remote.utils.ServerUtils;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import cloud.CloudStandIn;

/**
 * Runs the cloud stand-in, signs the app's own cloud config in, and binds and starts ClientService
 * through a ClientServiceProxy as the screens do.
 */
public abstract class EngineTestBase {
    protected CloudStandIn cloud;
    protected Application app;
    protected ApiConfig config;
    protected ServiceController<ClientService> controller;
    protected final Proxy proxy = new Proxy();
    protected final List<String> phases = new CopyOnWriteArrayList<>();
    protected volatile SessionBuilder.SessionBuilderResult lastResult;

    protected static class Proxy extends ClientServiceProxy {
        volatile ClientServiceApi bound;

        @Override
        public void onBound(ClientServiceApi clientService) {
            bound = clientService;
        }

        @Override
        public void onDisconnected(ClientServiceApi clientService) {
            bound = null;
        }

        @Override
        public void onBeforeUnbind(ClientServiceApi clientService) {
        }
    }

    protected final SessionBuilder.SessionBuilderListener builderListener = new SessionBuilder.SessionBuilderListener() {
        private final android.os.Binder binder = new android.os.Binder();

        @Override
        public void onStateChanged(long time, SessionBuilder.SessionPhase state, SessionBuilder.SessionBuilderResult result) {
            phases.add(state.name());
            if (result != null) {
                lastResult = result;
            }
        }

        @Override
        public void onMessage(long time, SessionBuilder.SessionMessage msg, long value, ServerBean serverBean) {
        }

        @Override
        public android.os.IBinder asBinder() {
            return binder;
        }
    };

    @Before
    public void startEngine() throws Exception {
        JNILib2.HOSTS.clear();
        cloud = CloudStandIn.start(0);
        System.setProperty("fulong.status.url", cloud.getUrl());
        app = RuntimeEnvironment.getApplication();
        config = ((AppInfoProvider) app).getAppConfig().getFulongContext();
        config.setServerUrl(UrlUtils.toHttpUrl(cloud.getUrl()));
    }

    @After
    public void stopEngine() throws Exception {
        if (controller != null) {
            proxy.stopService();
            idleUntil(() -> registry().getStatus() == ClientService.ServerStatus.STATUS_SERVER_STOP);
            proxy.unbind(app);
            controller.destroy();
        }
        cloud.stop();
    }

    protected static int run(FulongTask task) throws InterruptedException {
        TokenQuery query = new TokenQuery(task);
        query.start();
        return query.awaitResult();
    }

    /**
     * Signs the app's cloud config in and keeps the account's features, as the sign-in screen's
     * login does; a paid account has the anywhere access that relayed sessions need.
     */
    protected void signIn(String email, String password, boolean paid) throws InterruptedException {
        if (paid) {
            cloud.markPaid(email);
        }
        config.getClient().setCredentials(email, password);
        FulongLoginTask login = new FulongLoginTask.Builder(config, false).setFreshLogin(true).build();
        assertEquals("sign-in", 2, run(login));
        AnalyticsTracker.getInstance().setFeatures(login.getFeaturesJson(), email);
    }

    /**
     * Binds and starts the service as the session and file screens do.
     */
    protected ClientServiceApi bindService() throws Exception {
        final String signInToken = config.getAuth().getToken();
        controller = Robolectric.buildService(ClientService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ClientService.class),
                controller.get().onBind(new Intent()));
        proxy.bind(app);
        proxy.startService();
        idleUntil(() -> proxy.bound != null);
        proxy.registerSessionBuilderListener(builderListener);
        idleUntil(() -> registry().getStatus() == ClientService.ServerStatus.STATUS_SERVER_STARTED);
        // the started service renews the sign-in at once; later cloud calls carry the new token
        idleUntil(() -> signInToken == null || !signInToken.equals(config.getAuth().getToken()));
        return proxy;
    }

    protected ServiceRegistry registry() {
        return (ServiceRegistry) ((AppInfoProvider) app).getServiceHandle();
    }

    /**
     * A computer of the signed-in account, as the app's computer list makes it.
     */
    protected ServerBean computer(String uuid) throws InterruptedException {
        DiscoveryError list = new DiscoveryError.Builder(config).setEnabled(true).build();
        assertEquals(2, run(list));
        for (FulongServerJson json : list.getResult().getServers()) {
            for (ServerBean bean : ServerUtils.toServerBeans(json, config, new ServerBean())) {
                if (uuid.equals(bean.getMacUid())) {
                    return bean;
                }
            }
        }
        throw new AssertionError("no computer " + uuid);
    }

    protected static SessionConfig desktop() {
        return new SessionConfig.SessionConfigBuilder().setSessionType(Session.SESSION_TYPE.DESKTOP).build();
    }

    protected void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; phases " + phases + ", last result " + lastResult);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
