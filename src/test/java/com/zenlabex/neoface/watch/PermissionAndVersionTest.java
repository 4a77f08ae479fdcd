/*
 * Runs with no server. It checks that PreferenceUtil.provideUserPermissions turns the JSON array
 * stored under "permissions" into UserPermission values. It also checks that ServerVersion
 * compares dotted versions part by part, both against each other and against the version stored
 * under "Global.ServerVersion".
 */
package com.zenlabex.neoface.watch;

import com.zenlabex.neoface.watch.permission.UserPermission;
import com.zenlabex.neoface.watch.util.ServerVersion;
import com.zenlabex.neoface.watch.util.preference.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.zenlabex.neoface.watch.permission.UserPermission.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PermissionAndVersionTest {

    @Before
    public void setUp() {
        AppHost.reset();
    }

    @Test
    public void storedPermissionNamesParseToUserPermissions() {
        // Nothing stored gives null, while "[]" gives an empty list, so callers must tell the two
        // apart.
        assertNull(PreferenceUtil.provideUserPermissions(AppHost.app()));
        AppHost.prefs().edit().putString("permissions", "[\"MobileAppFaceSearch\",\"MobileAppLogout\",\"MobileAppIpCamera\","
                + "\"MobileAppDeleteAlerts\",\"MobileAppViewAlerts\",\"MobileAppSubjectEnrolment\",\"MobileAppOther\"]").commit();
        // Order is kept and the unknown "MobileAppOther" becomes a null entry instead of being
        // dropped, so the list is as long as the array.
        assertEquals(Arrays.asList(FACE_SEARCH_PERMISSION_NAME, LOGOUT_PERMISSION_NAME, IP_CAMERA_PERMISSION_NAME,
                DELETE_ALERTS_PERMISSION_NAME, VIEW_ALERTS_PERMISSION_NAME, SUBJECT_ENROLMENT_PERMISSION_NAME, null),
                PreferenceUtil.provideUserPermissions(AppHost.app()));
        AppHost.prefs().edit().putString("permissions", "[]").commit();
        assertEquals(Arrays.<UserPermission>asList(), PreferenceUtil.provideUserPermissions(AppHost.app()));
    }

    @Test
    public void serverVersionsCompareNumericallyPartByPart() {
        assertEquals(0, new ServerVersion("2.5.0").compareTo(new ServerVersion("2.5.0")));
        // Parts compare as numbers: 10 beats 5 even though "10" sorts before "5" as text.
        assertTrue(new ServerVersion("2.10.0").compareTo(new ServerVersion("2.5.0")) > 0);
        assertTrue(new ServerVersion("2.4.9").compareTo(new ServerVersion("2.5.0")) < 0);
        assertTrue(new ServerVersion("3").compareTo(new ServerVersion("2.9.9")) > 0);
        // A missing trailing part counts as lower, so "2.5" sorts below "2.5.0" instead of equal.
        assertTrue(new ServerVersion("2.5").compareTo(new ServerVersion("2.5.0")) < 0);

        // With no stored server version the comparison returns exactly -1.
        assertEquals(-1, ServerVersion.compareToServerVersion(AppHost.app(), ServerVersion.checkPointVersion));
        AppHost.prefs().edit().putString("Global.ServerVersion", "2.4.0").commit();
        // By these two checks checkPointVersion lies above 2.4.0 and below 2.5.1.
        assertTrue(ServerVersion.compareToServerVersion(AppHost.app(), ServerVersion.checkPointVersion) < 0);
        AppHost.prefs().edit().putString("Global.ServerVersion", "2.5.1").commit();
        assertTrue(ServerVersion.compareToServerVersion(AppHost.app(), ServerVersion.checkPointVersion) > 0);
    }
}
