package com.galsario.remote.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.galsario.remote.flavor.DefaultUriChain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptedLinkTargetTest {

    @Test
    public void theLinkChainReadsUserServerAndFlags() {
        LinkTarget target = new DefaultUriChain()
                .setUri(Uri.parse("remote://login?user=alice%40example.com&password=p%26w&center=http%3A%2F%2F127.0.0.1%3A8080&lock=1&supported=0"))
                .resolve();

        assertTrue(target.isValid());
        assertEquals("alice@example.com", target.getUser());
        assertEquals("p&w", target.getPassword());
        assertEquals("http://127.0.0.1:8080", target.getServerAddress());
        assertTrue(target.isLocked());
        assertFalse(target.isRemote());
        assertEquals(Boolean.FALSE, target.isSupported());
    }

    @Test
    public void aLinkWithoutUserIsNotTaken() {
        assertNull(new DefaultUriChain().setUri(Uri.parse("remote://login?center=host")).resolve());
        assertNull(new DefaultUriChain().setUri(Uri.parse("mailto:alice@example.com")).resolve());
        assertNull(new EncryptedLinkTarget.LinkTargetBuilder().setUri(Uri.parse("remote://login?user=a")).build().isSupported());
    }
}
