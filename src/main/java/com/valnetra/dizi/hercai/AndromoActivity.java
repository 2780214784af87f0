package com.valnetra.dizi.hercai;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: lays out the subclass's content under the action bar, titles
 * it, reports the bar's colours, and offers up navigation to a parent screen when the subclass
 * allows it.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /** Tells whether an activity's theme is of a named kind ("material", "light"...). */
    static class ThemeChecker {
        boolean usesTheme(Context context, String name) {
            int theme = context.getApplicationInfo().theme;
            try {
                theme = context.getPackageManager().getActivityInfo(
                        ((AndromoActivity) context).getComponentName(), 0).getThemeResource();
            } catch (PackageManager.NameNotFoundException | ClassCastException e) {
                // The application's theme stands.
            }
            return theme != 0 && context.getResources().getResourceEntryName(theme)
                    .toLowerCase().contains(name.toLowerCase());
        }
    }

    /** Lays out the screen's content. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** The bar's background and text colours, -1 where the theme gives none. */
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            if (isToolbarEnabled()) {
                bar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                bar.hide();
            }
        }
        Log.i("AndromoActivity", "screen " + getActivityTitleForAnalytics() + " (" + getActivityTypeForAnalytics() + ")");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass's views exist now, so they can take the bar's colours.
        onToolbarSwatchReady(getSupportActionBar() != null && isToolbarEnabled()
                ? ThemeUtils.getAttributeColor(this, R.attr.colorPrimary) : -1, -1);
        if (getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(ThemeUtils.getAttributeColor(this, R.attr.colorPrimaryDark));
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Lets the subclass's menu stand, adding nothing when showDefaults is false. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showDefaults) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes to the first parent screen this app has, or closes this one.
            for (String name : getParentClassNamesArray()) {
                try {
                    Intent up = new Intent(this, Class.forName(name));
                    up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(up);
                    break;
                } catch (ClassNotFoundException e) {
                    // Not a screen of this app.
                }
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
