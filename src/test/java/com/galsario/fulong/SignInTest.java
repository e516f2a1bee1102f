package com.galsario.fulong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galsario.fulong.json.FulongPolicySRCJson;
import com.galsario.fulong.response.FulongResponse;
import com.galsario.fulong.task.DiscoveryError;
import com.galsario.fulong.task.FulongLoginTask;
import com.galsario.fulong.task.FulongLookupTask;
import com.galsario.fulong.task.FulongRegionInfoTask;
import com.galsario.fulong.task.ResetTask;
import com.galsario.fulong.task.sso.SsoLoginTask;
import com.galsario.fulong.task.sso.SsoVerifyTask;
import com.galsario.fulong.util.UrlUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends CloudTestBase {

    @Test
    public void signInSetsUpTheSession() throws Exception {
        ApiConfig config = config();
        config.getClient().setCredentials("alice@example.com", "alice-pass");
        FulongPolicySRCJson policy = new FulongPolicySRCJson().withDevUid("device-1").withPolicy(new FulongPolicySRCJson.PolicySRC());
        FulongLoginTask login = new FulongLoginTask.Builder(config, true).setFreshLogin(true).setPolicy(policy).build();

        assertEquals(2, run(login));
        assertEquals("Alice", login.getVerifyJson().getUser().getName());
        assertNotNull(config.getAuth().getToken());
        assertNotNull(login.getPolicy());
        assertTrue(login.getFeaturesJson().getFeatures().isEmpty());
        assertEquals("Planned maintenance on Sunday 02:00-04:00 UTC.", login.getNotificationJson().getText());
        // the next sign-in of this client sends the password hashed as the cloud asked
        assertTrue(config.getAuth().getAuthInfo().isEnabled());
        assertEquals(2, run(new FulongLoginTask.Builder(config, true).setFreshLogin(true).build()));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        ApiConfig config = config();
        config.getClient().setCredentials("alice@example.com", "guess");
        FulongLoginTask login = new FulongLoginTask.Builder(config, false).setFreshLogin(true).build();

        assertEquals(3, run(login));
        assertEquals(Integer.valueOf(FulongResponse.ERROR_AUTH), login.getErrorInfo().getCode());
        assertNull(config.getAuth().getToken());
    }

    @Test
    public void twoStepCodeIsAskedThenAccepted() throws Exception {
        ApiConfig config = config();
        config.getClient().setCredentials("erin@example.com", "erin-pass");
        FulongLoginTask first = new FulongLoginTask.Builder(config, false).setFreshLogin(true).build();
        assertEquals(20, run(first));
        assertEquals("1", first.get2SVMethod());
        assertNotNull(first.get2SVError());

        FulongLoginTask wrong = new FulongLoginTask.Builder(config, false)
                .setTwoStepInfo(first.get2SVMethod(), "000000x", false).build();
        assertEquals(3, run(wrong));

        assertEquals(20, run(new FulongLoginTask.Builder(config, false).setFreshLogin(true).build()));
        FulongLoginTask second = new FulongLoginTask.Builder(config, false)
                .setTwoStepInfo("1", cloud.getTwoStepCode("erin@example.com"), true).build();
        assertEquals(2, run(second));
        // a trusted device is not asked again
        assertEquals(2, run(new FulongLoginTask.Builder(config, false).setFreshLogin(true).build()));
    }

    @Test
    public void verifierRefreshesTheTokens() throws Exception {
        // as the app does: the first config has no server; the account's config is built from it
        ApiConfig first = new ApiConfig.Builder().setDomain("device-1").setProtocol(ServerType.Product.STE).build();
        first.getVerifier();
        ApiConfig config = new ApiConfig.Builder(first).setUrl(UrlUtils.toHttpUrl(cloud.getUrl())).build();
        config.getClient().setCredentials("alice@example.com", "alice-pass");
        assertEquals(2, run(new FulongLoginTask.Builder(config, false).setFreshLogin(true).build()));
        String before = config.getAuth().getToken();

        config.getVerifier().startVerify();
        for (int i = 0; i < 400 && before.equals(config.getAuth().getToken()); i++) {
            Thread.sleep(50);
        }
        config.getVerifier().stopVerify();

        assertNotEquals(before, config.getAuth().getToken());
        assertEquals(2, run(new DiscoveryError.Builder(config).setType(3).build()));
    }

    @Test
    public void lookupAndRegionPointAtTheirServers() throws Exception {
        ApiConfig config = config();
        FulongLookupTask lookup = new FulongLookupTask.Builder(config).setAccount("bob@example.com")
                .setPurpose("signin").setVersion("3.0").build();
        assertEquals(2, run(lookup));
        assertEquals("us", lookup.getResult().getRecommendedRegion());
        assertEquals(cloud.getUrl(), lookup.getResult().getRegionFqdns().get(0).getApi());

        FulongRegionInfoTask region = new FulongRegionInfoTask.Builder(config).setRegionCode("eu").build();
        assertEquals(2, run(region));
        assertEquals("Europe", region.getResult().getRegionName());
        assertEquals(17, run(new FulongRegionInfoTask.Builder(config).setRegionCode("mars").build()));
    }

    @Test
    public void ssoRoundSignsIn() throws Exception {
        ApiConfig config = config();
        SsoLoginTask start = new SsoLoginTask.Builder(config, "carol@example.com").build();
        assertEquals(2, run(start));
        String session = start.getResult().getxSessionId();
        assertEquals(3, run(new SsoVerifyTask.Builder(config, "carol@example.com", session).build()));

        String page = post(start.getResult().getxUrl(), "session=" + session + "&password=carol-pass");
        assertTrue(page.contains("name=\"xauth-result\" content=\"1\""));
        assertTrue(page.contains("name=\"xauth-email\" content=\"carol@example.com\""));

        SsoVerifyTask verify = new SsoVerifyTask.Builder(config, "carol@example.com", session).build();
        assertEquals(2, run(verify));
        config.getClient().setCredentials("carol@example.com", verify.getResult().getxToken());
        config.getClient().setAutoSignIn(true);
        assertEquals(2, run(new FulongLoginTask.Builder(config, true).setFreshLogin(true).build()));
    }

    @Test
    public void resetPasswordIsSentForKnownAccountsOnly() throws Exception {
        assertEquals(2, run(new ResetTask(config(), "alice@example.com")));
        assertEquals(17, run(new ResetTask(config(), "nobody@example.com")));
    }

    /** What the WebView does when the user signs in on the SSO page. */
    private static String post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.next();
        }
    }
}
