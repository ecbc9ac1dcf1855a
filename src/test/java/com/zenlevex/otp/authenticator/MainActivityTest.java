/*
 * Checks MainActivity's first screen. After setup and an idle, the navigation host's primary page
 * is SoftFragment, the title and the four tab labels are set, and tapping About changes the title.
 */
package com.zenlevex.otp.authenticator;

import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.zenlevex.otp.authenticator.fragments.SoftFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() {
        // Clears the app-wide instances the activity created, so later tests start fresh.
        Singletons.reset();
    }

    @Test
    public void startsOnThePhonePageWithTheTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs the navigation work posted during setup before the fragment is looked up.
        shadowOf(activity.getMainLooper()).idle();

        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // The shown page is the host's primary navigation fragment, not a direct fragment of the
        // activity.
        Fragment page = host.getChildFragmentManager().getPrimaryNavigationFragment();
        assertTrue(page instanceof SoftFragment);
        assertEquals("Phone", activity.getSupportActionBar().getTitle());
        assertEquals("Phone", ((TextView) activity.findViewById(R.id.tab_phone)).getText().toString());
        assertEquals("Device", ((TextView) activity.findViewById(R.id.tab_device)).getText().toString());
        assertEquals("Burn", ((TextView) activity.findViewById(R.id.tab_burn)).getText().toString());
        assertEquals("About", ((TextView) activity.findViewById(R.id.tab_about)).getText().toString());

        activity.findViewById(R.id.tab_about).performClick();
        // The title changes only once the tab's navigation has run on the looper.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("About", activity.getSupportActionBar().getTitle());
    }
}
