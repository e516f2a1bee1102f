package com.galsario.remote.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DomainAdapterTest {

    @Test
    public void clickOnARowReportsItsDomain() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> clicked = new ArrayList<>();
        DomainAdapter adapter = new DomainAdapter(Arrays.asList("corp", "lab"), app, clicked::add);

        DomainAdapter.DomainViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        adapter.onBindViewHolder(holder, 1);
        assertEquals("lab", holder.domainView.getText().toString());
        holder.domainView.performClick();
        assertEquals(Arrays.asList("lab"), clicked);
        assertEquals(2, adapter.getItemCount());
    }
}
