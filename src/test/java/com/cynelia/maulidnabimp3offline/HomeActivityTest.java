/*
 * Opens the app from its launcher intent and checks that each row of the home list starts its own
 * audio screen with the expected title, and that the screen's Up item leads back to HomeActivity.
 * startLauncher and openRow are static and package-visible. openRow connects each screen's
 * bindService to the one AudioService the test created, through Robolectric's binding table, since
 * no service is started by itself here.
 */
package com.cynelia.maulidnabimp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /** Starts the manifest's launcher activity, as the phone's launcher would. */
    static Activity startLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher intent comes from the manifest, so the test checks which activity is the
        // entry point instead of naming HomeActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            // Loads the component's class by name; a missing class becomes an AssertionError, so
            // callers need no throws clause.
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() runs create, start, postCreate, resume and visible, as a real launch would.
            return Robolectric.buildActivity(launcher, launch).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps row i of the home screen and starts the screen it asks for, with the service bound as on a phone. */
    static ActivityController<? extends Activity> openRow(Activity home, int row, AudioService service) {
        // Takes the content view's first child to be the list of screens; the row is passed as
        // both position and id.
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, row, row);
        // The click only records the intent; the test builds the target activity from it itself.
        Intent intent = shadowOf(home).getNextStartedActivity();
        Application app = RuntimeEnvironment.getApplication();
        // Registers the service's binder for the AudioService component, so the screen's
        // bindService call connects to the test's own service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(intent));
        try {
            Class<? extends Activity> screen =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
            // Idling lets the queued service connection and any broadcasts run before the caller
            // inspects the screen.
            shadowOf(Looper.getMainLooper()).idle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * JUnit builds a new test instance for each test, so each test gets its own created service,
     * destroyed in tearDown.
     */
    private final ServiceController<AudioService> service = Robolectric.buildService(AudioService.class).create();

    @After
    public void tearDown() {
        service.destroy();
    }

    @Test
    public void eachRowOpensItsScreenAndUpReturnsHome() {
        // Any media opened while the screens are shown gets a 250 ms source with no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(250, 0));
        Activity home = startLauncher();
        assertTrue(home instanceof HomeActivity);
        Class<?>[] screens = {Audio547162.class, Audio547181.class, Audio547190.class};
        int[] titles = {R.string.Audio547162_activity_title, R.string.Audio547181_activity_title,
                R.string.Audio547190_activity_title};
        for (int row = 0; row < screens.length; row++) {
            ActivityController<? extends Activity> controller = openRow(home, row, service.get());
            Activity screen = controller.get();
            assertEquals(screens[row], screen.getClass());
            assertEquals(home.getString(titles[row]), screen.getTitle().toString());
            // android.R.id.home is the Up item; selecting it must start HomeActivity and finish
            // the screen.
            screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            Intent up = shadowOf(screen).getNextStartedActivity();
            assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
            assertTrue(screen.isFinishing());
            // The screens' receivers live in the process-wide LocalBroadcastManager: let them go.
            controller.pause().stop().destroy();
        }
    }
}
