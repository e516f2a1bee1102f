package com.galsario.remote.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.dialog.ProgressDialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionSingleActivityTest extends SessionScreenTestBase {

    @Test
    public void openedFromTheComputerListItConnectsThenShowsTheSession() throws Exception {
        final List<Class<?>> shown = new ArrayList<>();
        build(officePc()).get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentAttached(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull Context context) {
                shown.add(f.getClass());
            }
        }, false);

        SessionFragment2 live = openLive(officePc());

        // The connecting screen came first, then the live session with the remote picture.
        assertEquals(SessionFragment.class, shown.get(0));
        assertTrue(shown.contains(ProgressDialogFragment.class));
        assertTrue(((ViewGroup) live.getView().findViewById(R.id.session_video)).getChildCount() > 0);
    }
}
