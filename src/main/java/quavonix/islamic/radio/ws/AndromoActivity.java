/*
 * Sets up each screen in a fixed order. onCreate has the subclass inflate its layout, then makes
 * its toolbar the action bar when there is one and the subclass enables it, with the up arrow when
 * isParentReachable says so. onPostCreate then passes the theme's primary colour to
 * onToolbarSwatchReady and posts onDelayedAdLoad so it runs after the work already queued. The
 * home item finishes the screen rather than starting a parent activity.
 */
package quavonix.islamic.radio.ws;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: the subclass's layout, its toolbar and up navigation.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    public static class NavigationHelper {
        /**
         * A screen started from another of the app's screens can go up to it.
         */
        public boolean isParentReachable(Activity activity, String style) {
            // The style argument is not used; a task root has nothing below it in the back stack
            // to return to.
            return !activity.isTaskRoot();
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    /**
     * Called once the subclass's layout is complete; -1 means no colour.
     */
    protected void onToolbarSwatchReady(int actionBarColor, int textColor) {
    }

    /**
     * Called after the screen is first shown, for content that can wait.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById, because the toolbar is part of the layout the subclass
        // inflates here.
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            // Without a supported action bar the up arrow is never shown, whatever
            // isParentReachable returns.
            if (actionBar != null && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeAttrs.getColor(this, R.attr.colorPrimary), -1);
        // Posting to the decor view queues the call behind work already pending, so onCreate and
        // onPostCreate finish first.
        getWindow().getDecorView().post(new Runnable() {
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            // With no action bar, because there is no toolbar or it is disabled, the title goes to
            // the window instead.
            setTitle(titleId);
        }
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasSearch) {
        // Ignores the inflater and hasSearch and falls back to the framework's default menu
        // handling.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled by finishing, which returns to whatever screen lies below in the back
        // stack.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
