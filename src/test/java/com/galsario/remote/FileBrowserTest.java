package com.galsario.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galsario.remote.FileBrowser.NavigationResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {

    @Test
    public void aStorageRootIsNotLeftUpwardsAndBackWalksTheShownFolders() {
        FileBrowser browser = new FileBrowser();
        ExcludingPathFilter filter = new ExcludingPathFilter();
        filter.setExcludedPath("/storage/emulated/0");
        browser.setPathFilter(filter);
        browser.enterFolder("/storage/emulated/0");
        browser.setCurrentPath(browser.getRequestPath());
        browser.enterFolder("/storage/emulated/0/DCIM");
        browser.setCurrentPath(browser.getRequestPath());
        assertTrue(browser.hasParent());

        browser.enterFolder("/storage/emulated/0/DCIM/missing");
        browser.revertPath();
        assertEquals("/storage/emulated/0/DCIM", browser.getRequestPath());

        assertEquals(NavigationResult.PATH_BACK, browser.navigateBack());
        assertEquals("/storage/emulated/0", browser.getRequestPath());
        browser.setCurrentPath(browser.getRequestPath());
        assertFalse(browser.hasParent());
        assertEquals(NavigationResult.NONE, browser.navigateParent());
        assertEquals(NavigationResult.PATH_HOME, browser.navigateBack());
        assertEquals(NavigationResult.SYSTEM_BACK, browser.navigateBack());
    }
}
