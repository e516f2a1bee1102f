package com.galsario.remote.wake;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.ServerType;
import com.galsario.fulong.json.FulongServerJson;
import com.galsario.fulong.task.DiscoveryError;
import com.galsario.fulong.task.FulongLoginTask;
import com.galsario.fulong.task.FulongTask;
import com.galsario.fulong.task.TokenQuery;
import com.galsario.fulong.util.UrlUtils;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.wol.WakeOnLanHelperJni;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloud.CloudStandIn;

/**
 * Waking a computer as the detail screen does: a magic packet to its LAN address from the
 * service token's computer, and the cloud's remote wake, which decides the outcome.
 */
@RunWith(RobolectricTestRunner.class)
public class WakeAgentTest {
    private CloudStandIn cloud;
    private ApiConfig config;
    private Boolean result;
    private WakeAgent.WakeError error;

    @Before
    public void signIn() throws Exception {
        cloud = CloudStandIn.start(0);
        System.setProperty("fulong.status.url", cloud.getUrl());
        config = new ApiConfig.Builder().setDomain("device-1").setClientId("Test phone")
                .setProtocol(ServerType.Product.STE).setUrl(UrlUtils.toHttpUrl(cloud.getUrl())).build();
        config.getClient().setCredentials("alice@example.com", "alice-pass");
        assertEquals(2, run(new FulongLoginTask.Builder(config, false).setFreshLogin(true).build()));
        WakeOnLanHelperJni.getInstance().sentPackets.clear();
        WakeOnLanHelperJni.getInstance().targets.clear();
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    private static int run(FulongTask task) throws InterruptedException {
        TokenQuery query = new TokenQuery(task);
        query.start();
        return query.awaitResult();
    }

    private void wake(ServerBean server) {
        WakeAgent agent = new WakeAgent();
        agent.setWakeListener((ok, err) -> {
            result = ok;
            error = err;
        });
        agent.wake(server, config, true);
    }

    private boolean online(String uuid) throws InterruptedException {
        DiscoveryError list = new DiscoveryError.Builder(config).setEnabled(true).build();
        assertEquals(2, run(list));
        for (FulongServerJson server : list.getResult().getServers()) {
            if (uuid.equals(server.getDevUUID())) {
                return server.isOnline();
            }
        }
        throw new AssertionError(uuid);
    }

    @Test
    public void wakesAnOfflineComputerOnTheLanAndThroughTheCloud() throws Exception {
        assertFalse(online("c-102"));
        cloud.setWakeDelay(1500);

        wake(new ServerBean().setMacUid("c-102"));

        assertEquals(Boolean.TRUE, result);
        assertNull(error);
        long end = System.currentTimeMillis() + 20000;
        while (!online("c-102") && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(online("c-102"));
        WakeOnLanHelperJni wol = WakeOnLanHelperJni.getInstance();
        assertEquals(Arrays.asList("192.0.2.11:" + cloud.getPort()), wol.targets);
        byte[] packet = wol.sentPackets.get(0);
        assertArrayEquals(new byte[]{0x00, 0x11, 0x22, 0x33, 0x44, 0x66}, Arrays.copyOfRange(packet, 6, 12));
    }

    @Test
    public void unknownComputerFailsWithTheRemoteWakeError() {
        wake(new ServerBean().setMacUid("no-such-computer"));

        assertEquals(Boolean.FALSE, result);
        assertEquals(WakeAgent.WakeError.ERR_REMOTE_WAKE, error);
        assertTrue(WakeOnLanHelperJni.getInstance().sentPackets.isEmpty());
    }
}
