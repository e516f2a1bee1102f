package com.galsario.remote.session.builder.state;

import android.content.Context;

import com.galsario.remote.AppContext;
import com.galsario.remote.bean.ClientInfoBean;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.ServerInfoBean;
import com.galsario.remote.bean.SessionConfig;
import com.galsario.remote.bean.SessionConnectOption;
import com.galsario.remote.service.CloudTaskController;
import com.galsario.remote.session.builder.SessionBuilder;
import com.galsario.remote.tracking.SessionSettings;

import java.util.List;

/**
 * State steps read their inputs from this context and write their results back to it.
 * ConnState.stop reads getError, getServerBean and getTrackingInfo, so results must be set before
 * stop. Tracking is skipped once isRetryEnabled returns true.
 */
public interface SessionBuildContext {

    SessionBuilder.ErrorCode getError();
    ServerBean getServerBean();
    CloudTaskController getRemoteService();
    AppContext getAppContext();
    SessionConfig getSessionConfig();
    SessionConnectOption getConnectOption();
    Context getContext();
    ClientInfoBean getClientInfo();
    SessionSettings getTrackingInfo();
    boolean isRetryEnabled();
    void setServerInfo(ServerInfoBean mBuildResult);
    void setError(SessionBuilder.ErrorCode error, String errorMessage);
    void setAuthResult(Integer auth_result);
    long getBuilderId();
    void setServerList(List<ServerBean> serverList);
    int getSessionCount();
    void setServer(ServerBean server);

}
