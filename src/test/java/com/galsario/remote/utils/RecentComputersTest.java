package com.galsario.remote.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galsario.remote.RemoteApp;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.session.builder.Session;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The recent-computers table of the user database, as the session tracker and the recent list use
 * it through ActivityHelper.getRepository().
 */
@RunWith(RobolectricTestRunner.class)
public class RecentComputersTest {

    private static ServerBean used(String account, String tag, String uid, Session.SESSION_TYPE type, long time) {
        ServerBean bean = new ServerBean().setMacUid(uid).setMacName("pc " + uid).setSessionKey(account).setTimestamp(time)
                .setMacHWAddrFromString("00:11:22:33:44:55");
        bean.setSessionType(type);
        bean.setRelayHost(tag);
        return bean;
    }

    @Test
    public void computersAreKeptPerAccountGatewayAndKindOfSession() {
        ServerBeanRepository recent = new ActivityHelper(RuntimeEnvironment.getApplication()).getRepository();
        recent.insertServer(used("alice", "gw:443", "c-1", Session.SESSION_TYPE.DESKTOP, 100));
        recent.insertServer(used("alice", "gw:443", "c-2", Session.SESSION_TYPE.FILE_TRANSFER, 300));
        recent.insertServer(used("alice", "other:443", "c-3", Session.SESSION_TYPE.DESKTOP, 200));
        recent.insertServer(used("bob", "gw:443", "c-1", Session.SESSION_TYPE.DESKTOP, 400));

        List<ServerBean> newestFirst = recent.queryServers("alice", true);
        assertEquals(3, newestFirst.size());
        assertEquals("c-2", newestFirst.get(0).getMacUid());
        assertEquals(Session.SESSION_TYPE.FILE_TRANSFER, newestFirst.get(0).getSessionType());
        assertEquals("pc c-2", newestFirst.get(0).getMacName());
        assertEquals(2, recent.queryServersByAccount("alice", "gw:443", true).size());

        ServerBean desktop = recent.findServerByTypeAndTag("alice", Session.SESSION_TYPE.DESKTOP, "gw:443", "c-1");
        assertEquals(100, desktop.getTimestamp());
        assertEquals("00:11:22:33:44:55", desktop.getMacHWAddrString());
        assertNull(recent.findServerByType("alice", Session.SESSION_TYPE.FILE_TRANSFER, "c-1"));

        desktop.setTimestamp(500);
        recent.updateServer(desktop);
        assertEquals("c-1", recent.queryServers("alice", true).get(0).getMacUid());
        recent.deleteServer(desktop);
        assertEquals(2, recent.queryServers("alice", true).size());
        assertEquals(1, recent.queryServers("bob", true).size());
    }
}
