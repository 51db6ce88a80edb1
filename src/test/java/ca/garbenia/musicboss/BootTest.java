/*
 * Tests the boot path end to end. A boot broadcast must start MainService and post exactly one
 * notification. The screen its content intent opens must send an ACTION_VIEW to
 * MBConstants.PAS_LINK, cancel the notification and finish. A second boot restarts the service
 * without posting again.
 */
package ca.garbenia.musicboss;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Boot starts MainService and posts the heart notification once; its screen opens the
 * Pebble appstore and cancels the notification.
 */
@RunWith( RobolectricTestRunner.class )
public class BootTest {

    @Test
    public void bootStartsServiceAndHeartNotificationOpensAppstore() {
        TestHost.setUp();
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf( app );
        ShadowNotificationManager notifications = shadowOf(
                ( NotificationManager ) app.getSystemService( Context.NOTIFICATION_SERVICE ) );

        app.sendBroadcast( new Intent( Intent.ACTION_BOOT_COMPLETED ) );
        // The boot receiver's work is queued on the main looper, so it is drained before the
        // started service and the notification are checked.
        shadowOf( Looper.getMainLooper() ).idle();
        assertEquals( MainService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName() );
        assertEquals( 1, notifications.size() );
        Notification heart = notifications.getAllNotifications().get( 0 );

        // getSavedIntent gives the Intent the notification's PendingIntent would deliver, so the
        // screen is built exactly as a tap on the notification would open it.
        Intent opened = shadowOf( heart.contentIntent ).getSavedIntent();
        Activity screen = Robolectric.buildActivity( HeartAppActivity.class, opened ).create().get();
        Intent store = shadowOf( screen ).getNextStartedActivity();
        assertEquals( Intent.ACTION_VIEW, store.getAction() );
        assertEquals( MBConstants.PAS_LINK, store.getDataString() );
        // Opening the screen alone must remove the notification; nothing else cancels it in this
        // test.
        assertEquals( 0, notifications.size() );
        assertTrue( screen.isFinishing() );

        // A later boot starts the service again but posts no second heart.
        app.sendBroadcast( new Intent( Intent.ACTION_BOOT_COMPLETED ) );
        shadowOf( Looper.getMainLooper() ).idle();
        assertEquals( MainService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName() );
        assertEquals( 0, notifications.size() );
        // The queue of started services is empty after one read, so the second boot started
        // MainService exactly once.
        assertNull( shadowApp.getNextStartedService() );
    }
}
