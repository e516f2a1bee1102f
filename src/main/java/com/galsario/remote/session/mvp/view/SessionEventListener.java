package com.galsario.remote.session.mvp.view;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.galsario.remote.bean.ConnectOptionBean;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.session.builder.Session;
import com.galsario.remote.xpad.dialog.XpadHelpItemType;

/**
 * What the in-session presenter asks of the session screen. The presenter may call from any
 * thread; the screen posts view work to its own.
 */
public interface SessionEventListener {

    void onSessionAdd(long sessionId, String deviceId);

    void onSessionRemove(long sessionId, String uuid, Session.DisconnectReason reason);

    void addSessionView(View view);

    void removeSessionView(View view);

    void onSessionFinished(long sessionId);

    void enterImmersive(View view);

    void exitImmersive(View view);

    void showQuitDialog();

    void showXpadHelp(Message message);

    void showXpadHelpItem1(XpadHelpItemType type, Bundle bundle);

    void showXpadHelpItem2(XpadHelpItemType type, Bundle bundle);

    void showXpadHelpItem3(XpadHelpItemType type, Bundle bundle);

    void showXpadIconEmpty(Message iconMessage);

    void showXpadDefaultShortcuts();

    void showXpadTriggerMode();

    void showWbRecordingError(String errMsg);

    void showWbHelp(boolean show);

    void showWbProgress();

    void dismissWbProgress();

    void showWbAuthReject(String errMsg);

    void showGestureToast(Bundle bundle, Message message);

    void showHints(Bundle bundle);

    void showFreeze(Bundle bundle, Message message);

    void dismissFreeze();

    void setSessionMargin(int gravity, int offset);

    void startFileTransfer(ServerBean serverBean);

    void showSessionControlTip(Bundle bundle);

    void showTipMsg(int titleRes, int tipRes);

    void setExitCode(Integer exitCode);

    void showOscDialog(ConnectOptionBean connectOption);
}
