package com.galsario.fulong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galsario.fulong.json.FulongServerDetailJson;
import com.galsario.fulong.json.FulongServerJson;
import com.galsario.fulong.task.DeleteComputerTask;
import com.galsario.fulong.task.DisconnectSessionTask;
import com.galsario.fulong.task.DiscoveryError;
import com.galsario.fulong.task.FulongRelayTask;
import com.galsario.fulong.task.RebootTask;
import com.galsario.fulong.task.RemoteWakeTask;
import com.galsario.fulong.task.RenameTask;
import com.galsario.fulong.task.ServerDetailTask;
import com.galsario.fulong.task.ServiceTokenTask;
import com.galsario.fulong.task.UpdateNoteTask;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ComputersTest extends CloudTestBase {

    private List<FulongServerJson> list(ApiConfig config) throws InterruptedException {
        DiscoveryError probe = new DiscoveryError.Builder(config).setType(3).setEnabled(true)
                .setDisplayMode(DiscoveryError.DisplayMode.COMPACT).build();
        assertEquals(2, run(probe));
        return probe.getResult().getServers();
    }

    private FulongServerJson find(ApiConfig config, String id) throws InterruptedException {
        for (FulongServerJson server : list(config)) {
            if (id.equals(server.getDevUUID())) {
                return server;
            }
        }
        return null;
    }

    @Test
    public void listAndDetailsShowTheAccountsComputers() throws Exception {
        ApiConfig bob = signedIn("bob@example.com", "bob-pass");
        DiscoveryError probe = new DiscoveryError.Builder(bob).setEnabled(true).build();
        assertEquals(2, run(probe));
        assertEquals("Lab Server", probe.getResult().getServers().get(0).getName());
        assertEquals("Office PC", probe.getResult().getSharedServers().get(0).getName());

        // Alice's Office PC, shared with Bob
        ServerDetailTask detail = new ServerDetailTask(bob, "c-101");
        assertEquals(2, run(detail));
        FulongServerDetailJson.FulongServerInfo info = detail.getServerDetail().getInfo();
        assertEquals("dave@example.com", info.getConnectedBy());
        assertEquals(3, detail.getServerDetail().getActions().getReboot().getOptions().size());
        assertEquals(17, run(new ServerDetailTask(bob, "c-102")));
    }

    @Test
    public void eachActionIsSeenInTheNextList() throws Exception {
        ApiConfig alice = signedIn("alice@example.com", "alice-pass");

        assertEquals(2, run(new RenameTask(alice, "c-101", "Desk PC")));
        assertEquals("Desk PC", find(alice, "c-101").getName());

        assertEquals(2, run(new UpdateNoteTask(alice, "c-101", "2nd floor")));
        ServerDetailTask detail = new ServerDetailTask(alice, "c-101");
        run(detail);
        assertEquals("2nd floor", detail.getServerDetail().getInfo().getAdminNote());

        assertEquals(2, run(new DisconnectSessionTask(alice, "c-101")));
        assertFalse(find(alice, "c-101").getConnected());

        assertEquals(2, run(new RemoteWakeTask(alice, "c-102")));
        assertTrue(find(alice, "c-102").isOnline());

        assertEquals(2, run(new RebootTask(alice, "c-102", 2)));
        assertFalse(find(alice, "c-102").isOnline());

        assertEquals(2, run(new DeleteComputerTask(alice, "c-102")));
        assertNull(find(alice, "c-102"));
        assertEquals(17, run(new RenameTask(alice, "c-102", "gone")));
    }

    @Test
    public void serviceTokenAndRelayForASession() throws Exception {
        ApiConfig bob = signedIn("bob@example.com", "bob-pass");
        ServiceTokenTask own = new ServiceTokenTask.Builder(bob, "c-201").setCategory(4).setSessionTypeName("remote").build();
        assertEquals(2, run(own));
        assertEquals("lab-server", own.getTokenJson().getInfo().getHostName());
        assertNotNull(own.getTokenJson().getInfo().getCredential());

        ServiceTokenTask shared = new ServiceTokenTask.Builder(bob, "share-101").setCategory(3).build();
        assertEquals(2, run(shared));
        assertEquals("c-101", shared.getTokenJson().getServer().getDevUUID());
        assertEquals(17, run(new ServiceTokenTask.Builder(bob, "share-999").setCategory(3).build()));

        FulongRelayTask relay = new FulongRelayTask(bob, "c-201");
        assertEquals(2, run(relay));
        assertEquals("relay-c-201", relay.getRelayInfo().getRelayKeySrc());
        FulongRelayTask sharedRelay = new FulongRelayTask(bob, "c-101");
        assertEquals(2, run(sharedRelay));
        assertEquals("relay-c-101", sharedRelay.getRelayInfo().getRelayKeySrc());
        assertEquals(17, run(new FulongRelayTask(bob, "c-102")));
    }
}
