/*
 * Starts MainActivity once under Robolectric with native graphics, prints the texts of its main
 * window and writes two PNG screenshots, first with the drawer closed and then open. printTexts
 * walks the view tree depth first, skipping hidden subtrees, and prints the drawer's items from
 * its adapter under their own heading. The screenshots go to paths under target/ relative to the
 * working directory.
 */
package ca.garbenia.musicboss;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (mvn -Pstart test): launches MainActivity from the manifest under Robolectric as the
 * launcher would, prints the texts on the main screen and writes a screenshot of the window.
 */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class StartApp {

    @Test
    public void start() throws Exception {
        TestHost.setUp();
        MainActivity activity = Robolectric.buildActivity( MainActivity.class ).setup().get();
        // Runs posted main-thread work so the window is laid out before texts are read or drawn.
        shadowOf( Looper.getMainLooper() ).idle();

        View window = activity.getWindow().getDecorView();
        System.out.println( "== Music Boss main screen ==" );
        // The drawer view is passed so printTexts can print it apart from the rest of the window.
        printTexts( window, activity.findViewById( R.id.left_drawer ) );

        screenshot( window, "target/main-screen.png" );
        // The drawer, opened as the toolbar's menu button does, shows the placeholder art.
        ( ( DrawerLayout ) activity.findViewById( R.id.drawer_layout ) ).openDrawer( GravityCompat.START, false );
        // Lets the drawer, opened without animation, settle before the second shot.
        shadowOf( Looper.getMainLooper() ).idle();
        screenshot( window, "target/main-screen-drawer.png" );
    }

    private static void screenshot( View window, String path ) throws Exception {
        // Sized from the laid-out window; a zero width or height would make createBitmap throw.
        Bitmap shot = Bitmap.createBitmap( window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888 );
        window.draw( new Canvas( shot ) );
        File png = new File( path );
        // Creates target/ when it is missing.
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream( png );
        shot.compress( Bitmap.CompressFormat.PNG, 100, out );
        out.close();
        System.out.println( "Screenshot: " + png.getAbsolutePath() );
    }

    // Texts that show, and the closed drawer's items under their own heading.
    private static void printTexts( View view, View drawer ) {
        // The drawer is matched by identity, before the visibility check, so a closed drawer still
        // prints; each item is built fresh from the adapter with no view to reuse, and the
        // recursion passes null so the item views never match again.
        if ( view == drawer ) {
            System.out.println( "-- drawer --" );
            ListView list = ( ListView ) drawer;
            for ( int i = 0; i < list.getCount(); i++ ) {
                printTexts( list.getAdapter().getView( i, null, list ), null );
            }
            return;
        }
        // A hidden or gone view hides its whole subtree.
        if ( view.getVisibility() != View.VISIBLE ) {
            return;
        }
        // Empty texts are skipped.
        if ( view instanceof TextView && ( ( TextView ) view ).getText().length() > 0 ) {
            System.out.println( ( ( TextView ) view ).getText() );
        }
        if ( view instanceof ViewGroup ) {
            for ( int i = 0; i < ( ( ViewGroup ) view ).getChildCount(); i++ ) {
                printTexts( ( ( ViewGroup ) view ).getChildAt( i ), drawer );
            }
        }
    }
}
