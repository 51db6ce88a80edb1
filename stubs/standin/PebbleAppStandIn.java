// Stand-in for the Pebble Android app and its watch, PebbleKit's far end. PebbleKit (served,
// 4.0.1) asks the Pebble app's content provider for the watch state and talks to it by broadcasts;
// this class takes the Pebble app's side:
// - Provider answers PebbleKit's state query (authority com.getpebble.android.provider, and
//   com.getpebble.android.provider.basalt, which PebbleKit asks first);
// - Receiver keeps what the phone sends to the watch (SEND: uuid, transaction id, dictionary JSON)
//   and which watch app runs (START/STOP), and answers each SEND as the watch acknowledges it:
//   com.getpebble.action.app.RECEIVE_ACK (RECEIVE_NACK when no watch is connected) with its
//   transaction id, the broadcast PebbleKit 4.0.1's ACK/NACK handlers listen to (app.ACK/NACK
//   are the phone's answers to the watch);
// - deliver() brings a watch message to the phone as the Pebble app does (RECEIVE).
// Not in the app's manifest: tests and the start register it, e.g.
//   Robolectric.setupContentProvider(PebbleAppStandIn.Provider.class, PebbleAppStandIn.AUTHORITY);
//   PebbleAppStandIn.register(context);
package standin;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;

import com.getpebble.android.kit.util.PebbleDictionary;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class PebbleAppStandIn {
    public static final String AUTHORITY = "com.getpebble.android.provider";
    public static final String AUTHORITY_BASALT = "com.getpebble.android.provider.basalt";

    // PebbleKit's Constants: broadcast actions and extras.
    static final String ACTION_SEND = "com.getpebble.action.app.SEND";
    static final String ACTION_START = "com.getpebble.action.app.START";
    static final String ACTION_STOP = "com.getpebble.action.app.STOP";
    static final String ACTION_RECEIVE_ACK = "com.getpebble.action.app.RECEIVE_ACK";
    static final String ACTION_RECEIVE_NACK = "com.getpebble.action.app.RECEIVE_NACK";
    static final String ACTION_RECEIVE = "com.getpebble.action.app.RECEIVE";
    static final String EXTRA_UUID = "uuid";
    static final String EXTRA_TRANSACTION_ID = "transaction_id";
    static final String EXTRA_MSG_DATA = "msg_data";

    // The watch: connected with firmware 3.12.0 until a test says otherwise.
    private static boolean watchConnected = true;
    private static int fwMajor = 3;
    private static int fwMinor = 12;
    private static int fwPoint = 0;
    private static String fwTag = "v3.12.0";

    private static final List<Message> sent = new ArrayList<Message>();
    private static UUID runningApp;

    private PebbleAppStandIn() {
    }

    // One message the phone sent to the watch.
    public static final class Message {
        public final UUID uuid;
        public final int transactionId;
        public final String json;

        Message(UUID uuid, int transactionId, String json) {
            this.uuid = uuid;
            this.transactionId = transactionId;
            this.json = json;
        }

        public PebbleDictionary getDictionary() throws JSONException {
            return PebbleDictionary.fromJson(json);
        }
    }

    public static synchronized void setWatch(boolean connected, int major, int minor, int point, String tag) {
        watchConnected = connected;
        fwMajor = major;
        fwMinor = minor;
        fwPoint = point;
        fwTag = tag;
    }

    // Registers the Pebble app's receiver of SEND, START and STOP; the caller may unregister it.
    public static Receiver register(Context context) {
        Receiver receiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_SEND);
        filter.addAction(ACTION_START);
        filter.addAction(ACTION_STOP);
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        return receiver;
    }

    // A message from the watch app `uuid` reaches the phone, as the Pebble app broadcasts it.
    public static void deliver(Context context, UUID uuid, int transactionId, PebbleDictionary data) {
        Intent intent = new Intent(ACTION_RECEIVE);
        intent.putExtra(EXTRA_UUID, uuid);
        intent.putExtra(EXTRA_TRANSACTION_ID, transactionId);
        intent.putExtra(EXTRA_MSG_DATA, data.toJsonString());
        context.sendBroadcast(intent);
    }

    // What the phone sent to the watch, oldest first.
    public static synchronized List<Message> getSent() {
        return new ArrayList<Message>(sent);
    }

    // The watch app running on the watch, or null.
    public static synchronized UUID getRunningApp() {
        return runningApp;
    }

    // For tests: nothing sent, no app running, a connected watch with firmware 3.12.0.
    public static synchronized void reset() {
        sent.clear();
        runningApp = null;
        setWatch(true, 3, 12, 0, "v3.12.0");
    }

    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            UUID uuid = (UUID) intent.getSerializableExtra(EXTRA_UUID);
            boolean connected;
            synchronized (PebbleAppStandIn.class) {
                connected = watchConnected;
                if (ACTION_START.equals(action)) {
                    runningApp = uuid;
                } else if (ACTION_STOP.equals(action)) {
                    if (uuid != null && uuid.equals(runningApp)) {
                        runningApp = null;
                    }
                }
            }
            if (!ACTION_SEND.equals(action)) {
                return;
            }
            int transactionId = intent.getIntExtra(EXTRA_TRANSACTION_ID, -1);
            synchronized (PebbleAppStandIn.class) {
                sent.add(new Message(uuid, transactionId, intent.getStringExtra(EXTRA_MSG_DATA)));
            }
            Intent answer = new Intent(connected ? ACTION_RECEIVE_ACK : ACTION_RECEIVE_NACK);
            answer.putExtra(EXTRA_TRANSACTION_ID, transactionId);
            context.sendBroadcast(answer);
        }
    }

    // Columns in the order PebbleKit reads them by index (Constants.KIT_STATE_COLUMN_*).
    public static class Provider extends ContentProvider {
        private static final String[] COLUMNS = {
                "connected", "appmsg_support", "datalogging_support",
                "version_major", "version_minor", "version_point", "version_tag"};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(COLUMNS);
            synchronized (PebbleAppStandIn.class) {
                int connected = watchConnected ? 1 : 0;
                // App messages only; the stand-in keeps no data logs.
                cursor.addRow(new Object[]{connected, connected, 0, fwMajor, fwMinor, fwPoint, fwTag});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
