package com.galsario.remote.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import android.util.Base64;

import java.security.GeneralSecurityException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CryptoHelperTest {

    @Test
    public void secretsAreStoredUnreadableAndComeBackWhole() throws Exception {
        CryptoHelper crypto = CryptoHelper.getInstance(RuntimeEnvironment.getApplication());
        String first = crypto.encrypt("s3cret-pass");
        String second = crypto.encrypt("s3cret-pass");

        assertFalse(first.contains("s3cret"));
        assertNotEquals("a fresh IV each time", first, second);
        assertEquals("s3cret-pass", crypto.decrypt(first));
        assertEquals("s3cret-pass", crypto.decrypt(second));
    }

    @Test
    public void alteredOrForeignTextIsRefused() throws Exception {
        CryptoHelper crypto = CryptoHelper.getInstance(RuntimeEnvironment.getApplication());
        byte[] sealed = Base64.decode(crypto.encrypt("s3cret-pass"), Base64.NO_WRAP);
        sealed[sealed.length - 1] ^= 1;
        for (String bad : new String[]{Base64.encodeToString(sealed, Base64.NO_WRAP), "AAAA", "s3cret-pass"}) {
            try {
                crypto.decrypt(bad);
                fail("decrypted " + bad);
            } catch (GeneralSecurityException | IllegalArgumentException expected) {
                // refused
            }
        }
    }
}
