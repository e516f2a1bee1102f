package com.galsario.remote.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.JNILib2;
import com.galsario.remote.player.PlayerView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What the user does on the session screen reaches the remote computer.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionInputTest extends SessionScreenTestBase {

    private static PlayerView player(View view) {
        if (view instanceof PlayerView) {
            return (PlayerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                PlayerView found = player(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void onScreenKeyboardTypesOnTheRemoteComputer() throws Exception {
        SessionFragment2 live = openLive(officePc());
        JNILib2.Connection remote = JNILib2.getConnection(live.getArguments().getLong("INTENT_KEY_SESSION_ID"));

        live.getView().findViewById(R.id.toolbar_kbd).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());

        player(live.getView()).onCreateInputConnection(new EditorInfo()).commitText("hello", 1);
        assertTrue(remote.sent.contains("hello"));
    }

    @Test
    public void tapClicksAndMultiTouchSendsEveryFinger() throws Exception {
        SessionFragment2 live = openLive(officePc());
        JNILib2.Connection remote = JNILib2.getConnection(live.getArguments().getLong("INTENT_KEY_SESSION_ID"));

        // Gesture mode: a tap is a click where it lands (the pointer-up goes out with x and y
        // swapped, as the forwarder encodes it).
        touch(MotionEvent.ACTION_DOWN, new float[]{150, 300});
        touch(MotionEvent.ACTION_UP, new float[]{150, 300});
        idleUntil(() -> inputs(remote).size() == 2);
        assertEquals(Arrays.asList("0:150,300", "0:300,150"), inputs(remote));

        // Multi-touch mode: the finger goes out as it moves, after the 200 ms that tell a pinch.
        live.getView().findViewById(R.id.toolbar_gesture).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        touch(MotionEvent.ACTION_DOWN, new float[]{100, 300});
        touch(MotionEvent.ACTION_MOVE, new float[]{120, 300});
        touch(MotionEvent.ACTION_UP, new float[]{120, 300});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        idleUntil(() -> inputs(remote).size() == 5);
        assertEquals(Arrays.asList("0:150,300", "0:300,150", "0:100,300", "0:120,300", "0:300,120"), inputs(remote));
    }
}
