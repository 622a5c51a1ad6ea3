/*
 * Routes bottom-navigation taps to the learning, identity or settings screen by starting an
 * activity from the stored context. For the identity tab, a Shared plan value of -10 sends the
 * user to UpgradeActivity instead of IdentityActivity. Any other item id starts nothing.
 */
package com.dalmetra.StudyChineseVocabulary;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import com.google.android.material.bottomnavigation.BottomNavigationView;

class OnNavigationItemSelectedListener implements BottomNavigationView.OnNavigationItemSelectedListener {
    Context context;
    Shared shared;

    public OnNavigationItemSelectedListener(Context context) {
        this.context = context;
        shared = new Shared(context);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.action_learning:
                intent = new Intent(context, MainActivity.class);
                break;
            case R.id.action_identity:
                if (shared.getUpgradedPlan() == -10) {
                    intent = new Intent(context, UpgradeActivity.class);
                } else {
                    intent = new Intent(context, IdentityActivity.class);
                }
                break;
            case R.id.action_settings:
                intent = new Intent(context, SettingsActivity.class);
                break;
        }
        if (intent != null) {
            context.startActivity(intent);
        }

        // Returning false tells BottomNavigationView not to mark the tapped item as selected.
        return false;
    }
}
