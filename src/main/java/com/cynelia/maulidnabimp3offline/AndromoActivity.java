/*
 * Shared base for the app's screens, run in a fixed order by the activity lifecycle. onCreate
 * first calls the subclass's setContentView hook, then either shows Up (when isParentReachable
 * says so) or hides the action bar. onPostCreate reports the toolbar colours through
 * onToolbarSwatchReady and then schedules onDelayedAdLoad on the main thread; onDestroy
 * unschedules it. Subclasses supply the layout, the toolbar switch, the parent class names and the
 * colour callback. ParentChecker and onOptionsItemSelected both find the Up target by looking up
 * those parent names in the manifest, in the order given.
 */
package com.cynelia.maulidnabimp3offline;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens. It sets the screen's layout through the {@link #setContentView()} hook, shows the
 * screen's title on the toolbar, offers Up to the screen's parent when that parent is part of the app, reports the
 * toolbar's colours once the screen is built, and calls {@link #onDelayedAdLoad()} shortly after the screen is built.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** How long after the screen is built {@link #onDelayedAdLoad()} runs. */
    static final long AD_LOAD_DELAY_MILLIS = 1000;

    /** Tells whether a screen's parent screen is part of the app. */
    public static class ParentChecker {

        /**
         * True when one of the screen's parent class names ({@link AndromoActivity#getParentClassNamesArray()}) is an
         * activity declared in the app's manifest. The screens pass their theme family as {@code themeFamily}; the
         * answer does not depend on it.
         */
        public boolean isReachable(Activity activity, String themeFamily) {
            return findDeclaredParent(activity) != null;
        }

        /** The first parent class name declared in the manifest, or null. */
        String findDeclaredParent(Activity activity) {
            // Only AndromoActivity subclasses list parent names, so any other activity gets null
            // here and isReachable answers false.
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            String[] parentClassNames = ((AndromoActivity) activity).getParentClassNamesArray();
            // A screen that returns a null array has no parent, the same as one whose names are
            // all undeclared.
            if (parentClassNames == null) {
                return null;
            }
            PackageManager packageManager = activity.getPackageManager();
            for (String className : parentClassNames) {
                try {
                    // getActivityInfo throws NameNotFoundException when the manifest declares no
                    // such component, so reaching the return means the class is declared. The
                    // first declared name wins; later names are only tried when earlier ones fail.
                    packageManager.getActivityInfo(new ComponentName(activity, className), 0);
                    return className;
                } catch (PackageManager.NameNotFoundException notDeclared) {
                    // Try the next name.
                }
            }
            return null;
        }
    }

    /**
     * Bound to the main looper, so the delayed runnable runs on the UI thread whatever thread the
     * handler is used from.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            // A screen that is already closing by the time the delay ends skips the ad load.
            if (!isFinishing()) {
                onDelayedAdLoad();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // With no action bar, neither Up nor hiding applies and the toolbar is left as the theme
        // made it.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // Up is shown only as the subclass's isParentReachable reports;
                // onOptionsItemSelected checks the manifest on its own when Up is pressed.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Colours are reported before the ad load is scheduled, so onToolbarSwatchReady always
        // runs before onDelayedAdLoad.
        reportToolbarColors();
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        // Removing the runnable before super.onDestroy means onDelayedAdLoad cannot run after the
        // screen is destroyed, and the handler no longer keeps the activity reachable.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Shows the string {@code resId} as the screen's title on the toolbar. */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Finishes the screens' options menu once they have inflated their own items into it. Nothing here depends on
     * {@code addDefaultItems}; the base adds no items of its own. Returns true, so the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Up goes to the screen's parent, when the manifest declares it. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The manifest is looked up again on each press rather than stored, so the Up target
            // follows getParentClassNamesArray at that moment.
            String parent = new ParentChecker().findDeclaredParent(this);
            if (parent != null) {
                Intent upIntent = new Intent().setClassName(this, parent);
                // With CLEAR_TOP and SINGLE_TOP, an existing instance of the parent in the task is
                // brought forward and the screens above it are closed, instead of a second parent
                // being created.
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(upIntent);
                finish();
                return true;
            }
        }
        // Any other item, or Up with no declared parent, goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /** The toolbar's background colour and its title colour, -1 for each the screen has none of. */
    private void reportToolbarColors() {
        // -1 marks "no colour"; both values stay -1 when the toolbar is disabled or there is no
        // action bar.
        int toolbarColor = -1;
        int titleColor = -1;
        ActionBar actionBar = getSupportActionBar();
        if (isToolbarEnabled() && actionBar != null) {
            toolbarColor = colorOrNone(ThemeUtils.getColor(this, R.attr.colorPrimary));
            Context toolbarContext = actionBar.getThemedContext();
            // The title colour comes from the action bar's themed context, since the toolbar's
            // theme can differ from the screen's.
            titleColor = colorOrNone(ThemeUtils.getColor(toolbarContext, android.R.attr.textColorPrimary));
        }
        onToolbarSwatchReady(toolbarColor, titleColor);
    }

    /** ThemeUtils gives 0 for a colour the theme lacks; the screens take -1 for that. */
    private static int colorOrNone(int color) {
        // For example, a theme without textColorPrimary gives 0 here and the screens receive -1.
        return color == 0 ? -1 : color;
    }

    /** Called once the screen is built, with the toolbar's background and title colours (-1 where there is none). */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int titleColor);

    /** Called shortly after the screen is built; screens load their ads here. */
    public void onDelayedAdLoad() {
    }

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** True when the screen's parent can be opened with Up. */
    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    /** The class names of the screen's parent screens, in order of preference. */
    public abstract String[] getParentClassNamesArray();
}
