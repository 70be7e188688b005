/*
 * Tests how VersionControl classifies a launch from what it has stored and from the installed
 * version code. The first check on a fresh app gives DOWNLOAD, and another check with the same
 * version gives null. After the package's versionCode is raised to 2, one check gives UPDATE and
 * the next gives null again. Each new VersionControl sees what the one before it recorded.
 */
package com.ixridor.adformtrackingsdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.ixridor.adformtrackingsdk.TrackPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VersionControlTest {

    @Test
    public void firstRunIsDownloadSameVersionNothingNewVersionUpdate() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(TrackPoint.TrackType.DOWNLOAD, new VersionControl(app).checkTrackType());
        assertNull(new VersionControl(app).checkTrackType());

        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        assertEquals(TrackPoint.TrackType.UPDATE, new VersionControl(app).checkTrackType());
        assertNull(new VersionControl(app).checkTrackType());
    }
}
