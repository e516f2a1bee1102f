package com.galsario.remote.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.galsario.remote.RemoteApp;
import com.galsario.remote.bean.AccountInfo;
import com.galsario.remote.login2.LoginArgument;
import com.galsario.remote.login2.LoginOption;
import com.galsario.remote.login2.RemoteSession.SessionState;
import com.galsario.remote.utils.ActivityHelper;

import cloud.CloudStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegionLookupTest {
    private CloudStandIn cloud;
    private RemoteApp app;

    @Before
    public void startCloud() throws Exception {
        cloud = CloudStandIn.start(0);
        System.setProperty("fulong.status.url", cloud.getUrl());
        app = (RemoteApp) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopCloud() {
        app.getSettings().logout();
        cloud.stop();
    }

    @Test
    public void theLookupPicksTheAccountsRegionAppliesItAndKeepsIt() {
        SignInHarness form = new SignInHarness(app);
        form.form.userEdit.setText("bob@example.com");
        form.form.passwordEdit.setText("bob-pass");
        LoginOption option = new LoginOption.Builder()
                .globalLookUp(true)
                .fqdn(cloud.getUrl())
                .lookUpVersion("3.4.8.0")
                .sso(true)
                .build();
        form.presenter.start(new LoginArgument.Builder().account(form.form.getHandler().readAccount(form.form)).option(option).build());
        form.await(SessionState.ST_LOGGED);

        assertEquals("us", app.getSettings().getAccount().deviceId);
        assertEquals(cloud.getUrl(), app.getSettings().getAccount().serverUrl);
        assertEquals(cloud.getUrl(), app.getSettings().getFulongContext().getServerUrl().toString());

        AccountInfo kept = null;
        for (AccountInfo info : new ActivityHelper(app).getAccounts(0)) {
            if (info.getLookupJson() != null) {
                kept = info;
            }
        }
        assertNotNull(kept);
        assertEquals("bob@example.com", kept.getEmail());
        assertEquals("us", kept.getLookupJson().getRecommendedRegion());
        assertEquals("3.4.8.0", kept.getVersion());
    }
}
