package com.galsario.remote.service;

import static org.junit.Assert.assertEquals;

import com.galsario.fulong.task.DiscoveryError;
import com.galsario.remote.AccountItem;
import com.galsario.remote.AppInfoProvider;
import com.galsario.remote.RemoteApp;
import com.galsario.remote.login2.LoginArgument;
import com.galsario.remote.login2.LoginController2;
import com.galsario.remote.login2.LoginOption;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The service keeps the device's policy in sync with the cloud and carries out the commands the
 * cloud pushes, whether they come with an API answer or over the WebSocket the policy names.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudCommandsTest extends EngineTestBase {

    /**
     * Signs alice in as the sign-in form does, starts the service and lets an API answer carry an
     * update_policy command: the policy fetched then names the cloud's WebSocket gateway, which the
     * service connects to.
     */
    private String start() throws Exception {
        cloud.enablePush();
        AccountItem account = new AccountItem.AccountItemBuilder().setEmail("alice@example.com")
                .setPassword("alice-pass").setServerUrl(cloud.getUrl()).build();
        settings().login(new LoginArgument.Builder().account(account)
                .option(new LoginOption.Builder().globalLookUp(false).build()).build());
        idleUntil(() -> !settings().isLoginNeeded());
        bindService();
        cloud.queueCommand("alice@example.com", "{\"update_policy\":true}");

        run(new DiscoveryError.Builder(config).setEnabled(true).build());

        idleUntil(() -> !cloud.getPushHeaders().isEmpty());
        String device = config.getDevUuid();
        assertEquals(device, cloud.getPushHeaders().get("x-sp-devuuid"));
        return device;
    }

    /**
     * The gateway may record a device's handshake a moment before it sends to it, so the command is
     * pushed again until it has taken effect.
     */
    private void pushUntil(String text, java.util.concurrent.Callable<Boolean> done) throws Exception {
        idleUntil(() -> {
            cloud.push(text);
            Thread.sleep(200);
            return done.call();
        });
    }

    @Test
    public void commandedPolicyOpensTheWebSocketAndPushedUpdatesFetchItAgain() throws Exception {
        String device = start();
        int fetched = cloud.getPolicyRequests(device);

        pushUntil("{\"action\":\"update_policy\"}", () -> cloud.getPolicyRequests(device) > fetched);
    }

    @Test
    public void pushedUploadRequestSendsTheLogs() throws Exception {
        start();
        File logs = ((AppInfoProvider) app).getLogDirectory();
        logs.mkdirs();
        Files.write(new File(logs, "app.log").toPath(), "connected".getBytes());

        pushUntil("{\"action\":\"upload_log\"}", () -> !cloud.getUploadedLogs().isEmpty());
    }

    @Test
    public void pushedUploadRequestSendsTheLogsAfterTheServiceRestarts() throws Exception {
        start();
        File logs = ((AppInfoProvider) app).getLogDirectory();
        logs.mkdirs();
        Files.write(new File(logs, "app.log").toPath(), "connected".getBytes());
        pushUntil("{\"action\":\"upload_log\"}", () -> !cloud.getUploadedLogs().isEmpty());

        proxy.stopService();
        idleUntil(() -> registry().getStatus() == ClientService.ServerStatus.STATUS_SERVER_STOP);
        proxy.startService();
        idleUntil(() -> registry().getStatus() == ClientService.ServerStatus.STATUS_SERVER_STARTED);
        int uploaded = cloud.getUploadedLogs().size();

        pushUntil("{\"action\":\"upload_log\"}", () -> cloud.getUploadedLogs().size() > uploaded);
    }

    private LoginController2 settings() {
        return ((RemoteApp) app).getSettings();
    }

    @Test
    public void pushedLogOffStopsTheServiceAndSignsOut() throws Exception {
        start();

        pushUntil("{\"action\":\"force_logoff\",\"reason\":\"signed in elsewhere\"}",
                () -> registry().getStatus() == ClientService.ServerStatus.STATUS_SERVER_STOP);
        idleUntil(() -> settings().isLoginNeeded());
    }

    @Test
    public void logOffInAnApiAnswerStopsTheServiceAndSignsOut() throws Exception {
        start();
        cloud.queueCommand("alice@example.com", "{\"force_logoff\":true}");
        run(new DiscoveryError.Builder(config).setEnabled(true).build());

        idleUntil(() -> registry().getStatus() == ClientService.ServerStatus.STATUS_SERVER_STOP
                && settings().isLoginNeeded());
    }
}
