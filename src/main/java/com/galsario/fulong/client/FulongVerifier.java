package com.galsario.fulong.client;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.api.ApiRequest;
import com.galsario.fulong.api.RefreshTokenRequest;
import com.galsario.fulong.client.callback.VerifyCallback;
import com.galsario.fulong.json.FulongRefreshToken;
import com.galsario.fulong.response.ApiResponse;
import com.galsario.fulong.task.DiscoveryErrorInfo;
import com.galsario.fulong.task.FulongTask;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the sign-in alive while the service runs: at start and then every half hour it trades the
 * refresh token for new tokens. When the cloud refuses (signed out elsewhere, account locked) the
 * callback hears the server's message and code; a network failure waits for the next round.
 */
public class FulongVerifier {
    private static final Logger logger = LoggerFactory.getLogger("ST-Fulong");
    private static final long PERIOD_MS = 30 * 60 * 1000L;

    private volatile ApiConfig config;
    private volatile VerifyCallback callback;
    private Timer timer;

    public FulongVerifier(ApiConfig config) {
        this.config = config;
    }

    /** The config the next refresh is sent through (the signed-in account's, with its server). */
    public void setConfig(ApiConfig config) {
        this.config = config;
    }

    public void setVerifyCallback(VerifyCallback callback) {
        this.callback = callback;
    }

    public synchronized void startVerify() {
        if (timer != null) {
            return;
        }
        timer = new Timer("fulong-verify", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                verify();
            }
        }, 0L, PERIOD_MS);
    }

    public synchronized void stopVerify() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void verify() {
        final ApiConfig config = this.config;
        final String refreshToken = config.getAuth().getRefreshToken();
        if (refreshToken == null) {
            logger.debug("not signed in, nothing to verify");
            return;
        }
        FulongTask refresh = new FulongTask(config) {
            @Override
            protected ApiRequest createRequest() {
                return new RefreshTokenRequest.Builder(getConfig(), refreshToken).build();
            }

            @Override
            protected ApiRequest onSuccess(ApiRequest request, ApiResponse response) {
                FulongRefreshToken tokens = response.getResult();
                getConfig().getAuth().setTokens(tokens.getToken(), tokens.getRefreshToken());
                return null;
            }
        };
        refresh.setRequestListener((task, status, finished) -> {
            DiscoveryErrorInfo error = task.getErrorInfo();
            VerifyCallback cb = callback;
            if (status != 2 && error != null && error.getCode() != null && task.getResponse() != null && cb != null) {
                cb.onVerifyFailed(error.getMessage(), error.getCode());
            }
        });
        refresh.execute();
    }
}
