/*
 * Pulls readable text and buttons out of a posted notification. It inflates the notification's
 * RemoteViews layout in the posting package's resources, replays the recorded view actions and
 * walks the resulting view tree. getInstance runs that work on a new thread with its own Looper
 * and blocks until the thread ends, so the returned object is already filled. processRemoteView
 * visits every view depth-first, and processTextView copies text into fields chosen by each view's
 * resource entry name. When parceled, the text fields travel as one Gson JSON string and the
 * Button views are left behind.
 */
package ca.garbenia.musicboss;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;

public class NotificationHandler implements Parcelable {
	final static String TAG = "NotificationHandler";
	
	/**
	 * Set by getInstance before extraction, so it is present even when extraction fails.
	 */
	private String packageName = null;
	
	/**
	 * Filled only by processTextView when a view with the matching entry name is found; otherwise
	 * it stays null.
	 */
	private String title = null;
	private String text = null;
	private String info = null;
	private String subText = null;
	/**
	 * HTML form of the big_text view when its text is Spanned, otherwise the same plain string as
	 * text.
	 */
	private String htmlText = null;
	/**
	 * Holds the Button views found during extraction. Views are not parceled.
	 */
	private transient ArrayList<Button> buttons = new ArrayList<Button>();


    /**
     * Objects come only from getInstance and from Gson in CREATOR; Gson can use this private
     * constructor, so the field initialisers run.
     */
    private NotificationHandler(){}

    private NotificationHandler(Parcel in) {
        String jsonInString = in.readString();

        Gson gson = new Gson();

        gson.fromJson(jsonInString, NotificationHandler.class);

    }
	public String getPackageName() {
		return packageName;
	}

	protected void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getTitle() {
		return title;
	}

	protected void setTitle(String title) {
		this.title = title;
	}

	public ArrayList<Button> getButtons() {
		return buttons;
	}

	
	public String getText() {
		return text;
	}

	protected void setText(String text) {
		this.text = text;
	}
	
	public String getHtmlText() {
		return htmlText;
	}
	
	protected void setHtmlText(String htmlText) {
		this.htmlText = htmlText;
	}

	public String getInfo() {
		return info;
	}

	protected void setInfo(String info) {
		this.info = info;
	}

	public String getSubText() {
		return subText;
	}

	protected void setSubText(String subText) {
		this.subText = subText;
	}
	
	/**
	 * Entry names that processTextView matches, which subclasses can override. Note the pairing: a
	 * view named text fills subText, and a view named big_text fills text and htmlText.
	 */
	protected String getTitleId() {
		return "title";
	}
	
	protected String getInfoId() {
		return "info";
	}
	
	protected String getSubTextId() {
		return "text";
	}
	
	protected String getTextId() {
		return "big_text";
	}
		
	
	/**
	 * Blocks the caller until the worker thread ends. Every failure inside run is logged and
	 * swallowed, so the result is never null but may carry only packageName.
	 */
	public static NotificationHandler getInstance(Notification notification, String packageName, ContextWrapper context) {
		final NotificationHandler nh = new NotificationHandler();
		
		nh.setPackageName(packageName);
		
		final ContextWrapper appContext = context;
		final Runnable runnable = new Runnable(){

			@TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
			@Override
			public void run() {
				
				Log.d(TAG, "onNotificationPosted RUN!!!");
				
				try {
					// Gives this new thread a Looper for the view work below; it is quit at the
					// end of run.
					Looper.prepare();
					
					if (appContext == null) throw new Exception("Application Context is Null");
					
					LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					ViewGroup view = null;
					new NotificationCompat.WearableExtender(notification);
					// Layouts are tried big, then normal, then ticker. A layout that fails to
					// inflate is dropped. Once one inflates, remoteView stays set, so the later
					// steps inflate that same layout again and the first success wins. A layout is
					// inflated from the resources of the package that made it.
					RemoteViews remoteView = notification.bigContentView;
					
					if (remoteView != null) {
						try { view = (ViewGroup) inflater.cloneInContext(appContext.createPackageContext(remoteView.getPackage(), 0)).inflate(remoteView.getLayoutId(), null); } catch (Exception e) { Log.d(TAG, "Failed to inflate bigContentView", e); remoteView = null; }
					}
					
					if (remoteView == null) remoteView = notification.contentView;
					
					if (remoteView != null) {
						try { view = (ViewGroup) inflater.cloneInContext(appContext.createPackageContext(remoteView.getPackage(), 0)).inflate(remoteView.getLayoutId(), null); } catch (Exception e) { Log.d(TAG, "Failed to inflate contentView", e); remoteView = null; }
					}

					if (remoteView == null) remoteView = notification.tickerView;
					
					if (remoteView != null) {
						try { view = (ViewGroup) inflater.cloneInContext(appContext.createPackageContext(remoteView.getPackage(), 0)).inflate(remoteView.getLayoutId(), null); } catch (Exception e) { Log.d(TAG, "Failed to inflate tickerView", e); remoteView = null; }
					}
					
					// Reached only when no layout inflated; the catch below turns this into a
					// result that holds only packageName.
					if (remoteView == null) throw new Exception("No remote view found");
					
					// Once a view exists, reapply replays the notification's recorded actions on
					// it, so the views show the posted text instead of the layout defaults.
					if (view == null) throw new Exception("Failed to inflate RemoteView");
										
					//-----------------------------------------
					remoteView.reapply(appContext, view);

					//-----------------------------------------
					
					nh.processRemoteView(context, view);
					
					Log.d(TAG, "onNotificationPosted DONE!!!");
					
				} catch (Throwable e) {
					// Catching Throwable also covers errors, so nothing escapes the thread; the
					// problem is only logged.
					Log.d(TAG, "onNotificationPosted ERROR", e);
				}
				
				Looper.myLooper().quit();
			}
			
		};
		
		Thread thread = new Thread(runnable);
		
		thread.start();
		
		// If the wait is interrupted, nh is returned at once while the worker may still be writing
		// to it.
		try { thread.join(); } catch (InterruptedException e) {
			Log.d(TAG, "onNotificationPosted ERROR", e);
		}
		
		return nh;
	}	
		
	/**
	 * Same layout order, reapply and tree walk as getInstance, but it takes a plain Context and
	 * has no WearableExtender step; it also blocks until its worker thread ends.
	 */
	public static NotificationHandler getInstanceOld(Notification notification, String packageName, Context context) {
		final NotificationHandler nh = new NotificationHandler();
		
		nh.setPackageName(packageName);
		
		final Context appContext = context;
		
		final Runnable runnable = new Runnable(){


            @SuppressLint("NewApi")
            @Override
			public void run() {
				
				Log.d(TAG, "onNotificationPosted RUN!!!");
				
				try {
					Looper.prepare();
					
					if (appContext == null) throw new Exception("Application Context is Null");
					
					LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					ViewGroup view = null;
					RemoteViews remoteView = null;
					
					remoteView = notification.bigContentView;
					
					if (remoteView != null) {
						try { view = (ViewGroup) inflater.cloneInContext(appContext.createPackageContext(remoteView.getPackage(), 0)).inflate(remoteView.getLayoutId(), null); } catch (Exception e) { Log.d(TAG, "Failed to inflate bigContentView", e); remoteView = null; }
					}
					
					if (remoteView == null) remoteView = notification.contentView;
					
					if (remoteView != null) {
						try { view = (ViewGroup) inflater.cloneInContext(appContext.createPackageContext(remoteView.getPackage(), 0)).inflate(remoteView.getLayoutId(), null); } catch (Exception e) { Log.d(TAG, "Failed to inflate contentView", e); remoteView = null; }
					}
					if (remoteView == null) remoteView = notification.tickerView;
					
					if (remoteView != null) {
						try { view = (ViewGroup) inflater.cloneInContext(appContext.createPackageContext(remoteView.getPackage(), 0)).inflate(remoteView.getLayoutId(), null); } catch (Exception e) { Log.d(TAG, "Failed to inflate tickerView", e); remoteView = null; }
					}
					
					if (remoteView == null) throw new Exception("No remote view found");
					
					if (view == null) throw new Exception("Failed to inflate RemoteView");
										
					//-----------------------------------------
					remoteView.reapply(appContext, view);
					//-----------------------------------------
									
					nh.processRemoteView(context, view);
					
					Log.d(TAG, "onNotificationPosted DONE!!!");
					
				} catch (Throwable e) {
					Log.d(TAG, "onNotificationPosted ERROR", e);
				}
				
				Looper.myLooper().quit();
			}
			
		};
		
		Thread thread = new Thread(runnable);
		
		thread.start();
		
		try { thread.join(); } catch (InterruptedException e) {
			Log.d(TAG, "onNotificationPosted ERROR", e);
		}
		
		return nh;
	}
	
	 /**
     * Get instance from a StatusBarNotification.
     */
	@TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
	public static NotificationHandler getInstance(StatusBarNotification statusBarNotification, ContextWrapper context) {
		// StatusBarNotification carries both the Notification and the posting package, so this
		// only unpacks them.
		return getInstance(statusBarNotification.getNotification(), statusBarNotification.getPackageName(), context);
	}

	/**
	 * Recurses depth-first in child order, so a view visited later overwrites a field already set
	 * by an earlier view with the same entry name.
	 */
	private String processRemoteView(Context context, ViewGroup view) {
		for (int i = 0; i < view.getChildCount(); i++) {
			View v = null;
			
			// A child that cannot be read, or is null, is skipped rather than ending the walk.
			try { v = view.getChildAt(i); } catch (Exception e) { continue; }
			
			if (v == null) continue;
			
			if (v instanceof ViewStub) {
				final ViewStub stub = (ViewStub) v;
				Log.d(TAG, "onNotificationPosted (ViewStub) before: " + v.getClass());
				// inflate puts the inflated view in the stub's place in its parent, and v now
				// points at that view so the checks below inspect it.
				v = stub.inflate();
				Log.d(TAG, "onNotificationPosted (ViewStub) after: " + v.getClass());
			}
			
			Log.d(TAG, "onNotificationPosted (view - class): " + v.getClass());
			
			if (v instanceof ProgressBar) {
				ProgressBar pb = (ProgressBar) v;
				Log.d(TAG, "onNotificationPosted (view - progress) " + v.getId() + ": [" + pb.getProgress() + "]");
				Log.d(TAG, "onNotificationPosted (view - progress) " + v.getId() + ": [" + pb.getMax() + "]");
			}
			
			if (v instanceof Button) {
				Button b = (Button) v;
				// Entry names are looked up only for views with an id, and the name is used only
				// for logging.
				String identifier = b.getId() == View.NO_ID ? "" : b.getResources().getResourceEntryName(b.getId());
				Log.d(TAG, "onNotificationPosted (view - button) (" + identifier + ")(" + b.getText() + ") "+ v.getId());
				buttons.add(b);
			}
			
			// Button extends TextView, so a Button is collected above and also passed to
			// processTextView here.
			if (v instanceof TextView) {
				
				TextView text = (TextView) v;
				CharSequence charSequence = text.getText();
				
				if (charSequence != null) {
					Log.d(TAG, "onNotificationPosted (view - text) " + v.getId() + ": [" + charSequence.toString() + "]");
				}else{
					Log.d(TAG, "onNotificationPosted (view - text) is NULL!!!");
				}
				
				processTextView(context, text);
			}
			
			if (v instanceof ViewGroup) {
				Log.d(TAG, "onNotificationPosted (processRemoteView - ViewGroup): " + v.getClass());
				processRemoteView(context, (ViewGroup) v);
			}
		}

		return "Failed to process";
	}
	
	/**
	 * Example: a TextView with entry name title and text Song A sets title to Song A; one named
	 * big_text with styled text sets text to the plain string and htmlText to its HTML.
	 */
	protected void processTextView(Context context, TextView v) {
		String identifier = "";
		String value = "";
		String valueHtml = "";
		
		// A view without an id matches no field. Names are looked up in the resources the layout
		// was inflated from.
		if (v.getId() == View.NO_ID) return;
		// getResourceEntryName throws Resources.NotFoundException when the id is missing from
		// those resources; nothing here catches it, so it ends the whole walk at the catch in
		// getInstance's run.
		identifier = v.getResources().getResourceEntryName(v.getId());
		
		if (v.getText() != null) value = v.getText().toString();

		Log.d(TAG, "onNotificationPosted (view - text) " + v.getId() + "(" + identifier + ") : [" + value + "] [" + valueHtml + "]");
		
		if (identifier.equals(getTextId())) { 
			setText(value);
			
			// Html.toHtml keeps styling spans, such as bold, as HTML tags.
			if (v.getText() instanceof Spanned) valueHtml = Html.toHtml((Spanned) v.getText());
			else valueHtml = value;
			
			setHtmlText(valueHtml);
		}
		if (identifier.equals(getTitleId())) setTitle(value);
		if (identifier.equals(getInfoId())) setInfo(value);
		if (identifier.equals(getSubTextId())) setSubText(value);
	}
	
	
	/**
	 * Only the package and the four text fields appear; htmlText and buttons are left out.
	 */
	public String toString() {
		StringBuilder builder = new StringBuilder();
		
		builder.append("packageName : ").append(packageName).append("\n");
		builder.append("title : ").append(title).append("\n");
		builder.append("text : ").append(text).append("\n");
		builder.append("info : ").append(info).append("\n");
		builder.append("subText : ").append(subText).append("\n");
		
		return builder.toString();
	}

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Gson skips transient fields by default, which is how buttons stays out of the JSON.
        Gson gson = new Gson();

        // The object's text fields go out as one JSON string, and CREATOR reads it back the same way.
        out.writeString(gson.toJson(this));

    }

    /**
     * Reads the one JSON string written by writeToParcel; Gson builds the object through the
     * private no-argument constructor, so buttons starts as an empty list.
     */
    public static final Parcelable.Creator<NotificationHandler> CREATOR
            = new Parcelable.Creator<NotificationHandler>() {
        public NotificationHandler createFromParcel(Parcel in) {
            Gson gson = new Gson();

            return gson.fromJson(in.readString(), NotificationHandler.class);
        }

        public NotificationHandler[] newArray(int size) {
            return new NotificationHandler[size];
        }
    };
}
