/*
 * Declares an empty action-bar activity with no behaviour of its own.
 */
package ca.garbenia.musicboss;

import android.support.v7.app.ActionBarActivity;

public class PurchaseAddonActivity extends ActionBarActivity {
}
