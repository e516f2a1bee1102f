package com.galsario.fulong;

import static org.junit.Assert.assertEquals;

import com.galsario.fulong.task.DiscoveryError;
import com.galsario.fulong.task.FulongLookupTask;
import com.galsario.fulong.util.UrlUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloud.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class ErrorPathsTest extends CloudTestBase {

    @Test
    public void answerOtherThan200FailsWithItsCode() throws Exception {
        ApiConfig config = signedIn("alice@example.com", "alice-pass");
        config.setServerUrl(UrlUtils.toHttpUrl(cloud.getUrl() + "/old"));
        DiscoveryError probe = new DiscoveryError.Builder(config).build();

        assertEquals(17, run(probe));
        assertEquals(Integer.valueOf(404), probe.getErrorInfo().getCode());
    }

    @Test
    public void busyServerIsAskedAgainAfterRetryAfter() throws Exception {
        ApiConfig config = signedIn("alice@example.com", "alice-pass");
        cloud.setBusy(1, 1);
        DiscoveryError probe = new DiscoveryError.Builder(config).build();

        assertEquals(2, run(probe));
        assertEquals("Office PC", probe.getResult().getServers().get(0).getName());
    }

    @Test
    public void redirectMovesTheClientToTheNewHost() throws Exception {
        CloudStandIn moved = CloudStandIn.start(0);
        try {
            ApiConfig config = config();
            cloud.moveTo(moved.getUrl());
            FulongLookupTask lookup = new FulongLookupTask.Builder(config).setAccount("alice@example.com").build();

            assertEquals(2, run(lookup));
            assertEquals(moved.getUrl(), lookup.getResult().getRegionFqdns().get(0).getApi());
            assertEquals(moved.getPort(), config.getServerUrl().getPort());
        } finally {
            moved.stop();
        }
    }
}
