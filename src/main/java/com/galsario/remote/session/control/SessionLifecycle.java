/*
 * Declares the callbacks a session component receives, most of them mirroring the Android activity
 * and fragment lifecycle from onAttach through onCreate, onStart, onResume, onPause, onSaveState,
 * onStop and onDestroy to onDetach. The rest carry touch, option and orientation changes, whether
 * the component is active, attaching its view into a container, access to its Session, and
 * per-task notices keyed by a long task id.
 */
package com.galsario.remote.session.control;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.galsario.remote.bean.ConnectOptionBean;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.ServerInfoBean;
import com.galsario.remote.session.builder.Session;

public interface SessionLifecycle {

    void onAttach(Activity activity);

    void onInit(Context context);

    void onCreate(Context context, Bundle savedInstanceState);

    void onTouchEvent(MotionEvent e);

    void updateOptions(ConnectOptionBean o);

    boolean isActive();

    boolean attachView(Context context, ViewGroup container);

    void onPause();

    void onDetach(Activity activity);

    void onResume(Context context);

    void onSaveState(Context context, Bundle outState);

    Session getSession();

    void onStart(Context context);

    void onStop(Context context);

    void onDestroy(Context context);

    void onOrientationChanged(int o);

    void onSessionRemoved(long taskId);

    void onSessionInfoUpdated(long taskId, ServerBean server, ServerInfoBean serverInfo);
}
