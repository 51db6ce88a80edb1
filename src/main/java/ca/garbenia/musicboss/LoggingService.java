/*
 * Collects the device log and hands it to the user's mail app, and also offers a general email
 * helper. writeLogFileToSD runs logcat in dump mode, gathers its output into a static
 * StringBuilder, passes that text to the private sendEmail, then writes the same text to a file on
 * external storage. Both sendEmail versions try a mailto SENDTO chooser first, fall back to a
 * plain text SEND chooser, and show a toast if both fail.
 */
package ca.garbenia.musicboss;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class LoggingService {

	    private static final String TAG = "FileIOService";
	    /**
	     * Rebuilt on each writeLogFileToSD call and read right after; between calls it keeps the
	     * last dump.
	     */
	    private static StringBuilder log;


	    // This method is to write a logfile to the SD card to analyze in case of emergencies
	    public static void writeLogFileToSD(Context context) {

	    	// Get the information to be added to the log file
	    	try {
		    	// The -d flag makes logcat print the buffered log and exit, so the read loop below
		    	// ends at end of stream instead of blocking.
		    	Process process = Runtime.getRuntime().exec("logcat -d");
		    	BufferedReader bufferedReader = new BufferedReader(
		    		new InputStreamReader(process.getInputStream()));

		    	log = new StringBuilder();
		    	String line;
		    	while ((line = bufferedReader.readLine()) != null) {
		    	log.append(line + "\n");
		    	}
		    	bufferedReader.close();
		    	process.destroy();
	    	} catch (IOException e) {
	    	}

	    	String logString = new String(log.toString());
	    	// startActivity only queues the chooser, so the file write below goes ahead without
	    	// waiting for the user.
	    	sendEmail(log.toString(),context);

	    	File dir = new File(Environment.getExternalStorageDirectory(),
					"MusicBoss/Logs");

	    	try {

	    	    if(!dir.exists())
	    	        dir.mkdirs();

	    	    // The file name is the same each time and FileOutputStream truncates the file, so
	    	    // only the latest dump is kept.
	    	    File file = new File(dir, "MusicBossLog" + ".txt");
	    	    FileOutputStream fOut = new FileOutputStream(file);

	    	    OutputStreamWriter osw = new OutputStreamWriter(fOut);
	    	    try {
	    	        osw.write(logString);

	    	        osw.flush();
	    	    } finally {
	    	        // Closing in finally releases the file even when write or flush throws; that
	    	        // IOException then reaches the outer catch.
	    	        osw.close();
	    	    }

	    	}      catch(FileNotFoundException ex) {
	    	    Log.d(TAG, "File Not Found...where are my bananas?");
	    	    ex.printStackTrace();
	    	}    catch(IOException e) {
	    	    e.printStackTrace();
	    	}

	    }

	    private static void sendEmail(String logFileString, Context context) {

	        // A mailto SENDTO intent matches only apps that handle email, and the chooser lets the
	        // user pick one.
	        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
	          "mailto","support@app-logs.example", null));
	        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Log File for Music Boss");
	        emailIntent.putExtra(Intent.EXTRA_TEXT, logFileString);

	        try {
	            	context.startActivity(Intent.createChooser(emailIntent, "Send Log File"));
	        }
	        catch (Exception e){
		        	try {
		        		// The fallback SEND intent with text/plain can match any text-sharing app,
		        		// so the address moves into EXTRA_EMAIL.
		        		Intent emailIntent2 = new Intent(android.content.Intent.ACTION_SEND);
		        		emailIntent2.setType("text/plain");

		        		emailIntent2.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"support@app-logs.example", "support@app-logs.example"});

		        		emailIntent2.putExtra(android.content.Intent.EXTRA_SUBJECT, "Log File for Music Boss");
		        		emailIntent2.putExtra(android.content.Intent.EXTRA_TEXT, logFileString);
		        		context.startActivity(Intent.createChooser(emailIntent2, "Send Log File"));
		        	}
		        	catch (Exception e2){
		        		Toast.makeText(context, "An error has occured, please manually email support@app-logs.example", Toast.LENGTH_LONG).show();
		        	}
	        }

	    }

	    
	    /**
	     * Makes the same two attempts as the private overload, with the recipient, chooser title,
	     * subject and body taken from the caller; the last-resort toast still names the fixed
	     * support address.
	     */
	    public static void sendEmail(String toRecipient, String popupTitle, String subject, String body, Context context) {

	        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
	          "mailto", toRecipient, null));
	        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
	        emailIntent.putExtra(Intent.EXTRA_TEXT, body);

	        try {
	            	context.startActivity(Intent.createChooser(emailIntent, popupTitle));
	        }
	        catch (Exception e){
		        	try {
		        		Intent emailIntent2 = new Intent(android.content.Intent.ACTION_SEND);
		        		emailIntent2.setType("text/plain");

		        		emailIntent2.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {toRecipient, toRecipient});

		        		emailIntent2.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		        		emailIntent2.putExtra(android.content.Intent.EXTRA_TEXT, body);
		        		context.startActivity(Intent.createChooser(emailIntent2, popupTitle));
		        	}
		        	catch (Exception e2){
		        		Toast.makeText(context, "An error has occured, please manually email support@app-logs.example", Toast.LENGTH_LONG).show();
		        	}
	        }

	    }

	    
}
