/*
 * Inflates the layout, takes the NavController from the nav host fragment, keeps the action bar
 * title in step with the current destination, and wires four tab views to their destinations. Each
 * tab tap pops back to the start destination before navigating. A new intent that carries an NFC
 * tag is wrapped whole into an app-local ordered broadcast so pages can pick it up.
 */
package com.zenlevex.otp.authenticator;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.NavOptions;
import androidx.navigation.fragment.NavHostFragment;

import com.zenlevex.otp.authenticator.entity.Constant;

/**
 * The start: hosts the navigation graph under an action bar that shows the pages' option menus,
 * with a tab bar for the phone, device, burn and about pages. NFC tag intents from the foreground
 * dispatch are handed on to the pages as the app's ordered broadcast.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Assigned once in onCreate; the tab listeners read it, so the bindTab calls come after its
     * assignment.
     */
    private NavController mNavController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must follow setContentView, since the nav host fragment comes from the inflated layout.
        NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        mNavController = navHostFragment.getNavController();
        mNavController.addOnDestinationChangedListener(new NavController.OnDestinationChangedListener() {
            @Override
            public void onDestinationChanged(@NonNull NavController controller, @NonNull NavDestination destination,
                                             @Nullable Bundle arguments) {
                // Runs on every navigation, and at once for the current destination when the
                // listener is added, so the title follows each page's label.
                getSupportActionBar().setTitle(destination.getLabel());
            }
        });
        bindTab(R.id.tab_phone, R.id.navigation_phone);
        bindTab(R.id.tab_device, R.id.navigation_device);
        bindTab(R.id.tab_burn, R.id.navigation_burn);
        bindTab(R.id.tab_about, R.id.navigation_about);
    }

    /**
     * destinationId is final so the anonymous listener can capture it.
     */
    private void bindTab(int tabId, final int destinationId) {
        findViewById(tabId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Popping to the start destination (kept, not inclusive) leaves at most the start
                // page under the chosen tab; single-top stops a tap on the current tab from
                // stacking a copy. From phone, tapping device then burn leaves phone, burn.
                mNavController.navigate(destinationId, null, new NavOptions.Builder()
                        .setLaunchSingleTop(true)
                        .setPopUpTo(mNavController.getGraph().getStartDestinationId(), false)
                        .build());
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents without a tag extra are ignored after the default handling.
        if (intent.hasExtra(NfcAdapter.EXTRA_TAG)) {
            // setPackage keeps delivery inside this app; the original NFC intent travels as the
            // BUNDLE_ACTION extra so receivers read the tag from it.
            Intent broadcast = new Intent(Constant.ACTION_BROADCAST)
                    .setPackage(getPackageName())
                    .putExtra(Constant.BUNDLE_ACTION, intent);
            // Ordered: receivers run one at a time by priority and any of them may abort it; null
            // means no permission is required of receivers.
            sendOrderedBroadcast(broadcast, null);
        }
    }
}
