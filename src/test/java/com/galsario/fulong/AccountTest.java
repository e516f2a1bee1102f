package com.galsario.fulong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galsario.fulong.api.UploadLogRequest;
import com.galsario.fulong.json.FulongPolicySRCJson;
import com.galsario.fulong.task.FulongFeaturesTask;
import com.galsario.fulong.task.FulongTeamsRequest;
import com.galsario.fulong.task.UploadLogTask;
import com.galsario.fulong.task.policy.FulongPolicyTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends CloudTestBase {

    @Test
    public void featuresAndTeamsAreUnpaidUntilPaid() throws Exception {
        ApiConfig alice = signedIn("alice@example.com", "alice-pass");
        FulongFeaturesTask features = new FulongFeaturesTask(alice);
        FulongTeamsRequest teams = new FulongTeamsRequest(alice, null);
        assertEquals(2, run(features));
        assertEquals(2, run(teams));
        assertTrue(features.getResult().getFeatures().isEmpty());
        assertNull(features.getResult().getBusinessTeam());
        assertNull(teams.getTeams().getBusinessTeam());

        cloud.markPaid("alice@example.com");
        features = new FulongFeaturesTask(alice);
        teams = new FulongTeamsRequest(alice, null);
        assertEquals(2, run(features));
        assertEquals(2, run(teams));
        assertTrue(features.getResult().getBusinessTeam().isEnabledSeat());
        assertEquals("alice@example.com", teams.getTeams().getBusinessTeam().getOwner());
    }

    @Test
    public void policyIsStoredAndReadBack() throws Exception {
        ApiConfig alice = signedIn("alice@example.com", "alice-pass");
        FulongPolicySRCJson.PolicySRC.WebSocket webSocket = new FulongPolicySRCJson.PolicySRC.WebSocket();
        webSocket.setPingPong("30");
        FulongPolicySRCJson policy = new FulongPolicySRCJson().withDevUid("device-1")
                .withPolicy(new FulongPolicySRCJson.PolicySRC().withWebSocket(webSocket));
        assertEquals(2, run(new FulongPolicyTask(alice, policy)));

        FulongPolicySRCJson cached = new FulongPolicySRCJson().withDevUid("device-1");
        cached.setReadonly(true);
        FulongPolicyTask read = new FulongPolicyTask(alice, cached);
        assertEquals(2, run(read));
        assertEquals("30", read.getPolicy().getPolicy().getWebSocket().getPingPong());
    }

    @Test
    public void logFileIsUploaded() throws Exception {
        ApiConfig alice = signedIn("alice@example.com", "alice-pass");
        File log = File.createTempFile("app", ".log");
        Files.write(log.toPath(), "started\n".getBytes(StandardCharsets.UTF_8));
        UploadLogTask upload = new UploadLogTask(alice, log, UploadLogRequest.UploadReason.UPLOAD_RESON_USER);
        assertEquals(2, run(upload));
        assertNotNull(upload.getSessionCode());
        assertEquals(3, run(new UploadLogTask(config(), log, UploadLogRequest.UploadReason.UPLOAD_RESON_BACKEND)));
    }
}
