package com.galsario.fulong;

import com.galsario.fulong.task.FulongLoginTask;
import com.galsario.fulong.task.FulongTask;
import com.galsario.fulong.task.TokenQuery;
import com.galsario.fulong.util.UrlUtils;

import org.junit.After;
import org.junit.Before;

import cloud.CloudStandIn;

/**
 * Starts the cloud stand-in for each test and runs tasks the way the session builder does (TokenQuery).
 */
public abstract class CloudTestBase {
    protected CloudStandIn cloud;

    @Before
    public void startCloud() throws Exception {
        cloud = CloudStandIn.start(0);
        System.setProperty("fulong.status.url", cloud.getUrl());
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    protected ApiConfig config() {
        return new ApiConfig.Builder()
                .setDomain("device-1")
                .setClientId("Test phone")
                .setProtocol(ServerType.Product.STE)
                .setUrl(UrlUtils.toHttpUrl(cloud.getUrl()))
                .build();
    }

    protected static int run(FulongTask task) throws InterruptedException {
        TokenQuery query = new TokenQuery(task);
        query.start();
        return query.awaitResult();
    }

    /** A config signed in as this account, as LoginSession leaves it. */
    protected ApiConfig signedIn(String email, String password) throws InterruptedException {
        ApiConfig config = config();
        config.getClient().setCredentials(email, password);
        FulongLoginTask login = new FulongLoginTask.Builder(config, false).setFreshLogin(true).build();
        if (run(login) != 2) {
            throw new AssertionError("sign-in failed: " + login.getErrorInfo());
        }
        return config;
    }
}
