/*
 * Wraps one outgoing PebbleDictionary payload with what is needed to send it: a transaction id,
 * one of the TYPE_ codes below, and a retry counter. The counter starts at zero and changes only
 * through incrementRetryCount, which adds one each call. The remaining fields are plain values
 * with matching getters and setters.
 */
package ca.garbenia.musicboss;

import com.getpebble.android.kit.util.PebbleDictionary;

public class AppMessage {

    /**
     * Message type codes, numbered 0 through 14 with no gaps or repeats; the chosen code is stored
     * in messageType and read back through getMessageType.
     */
    public static final int TYPE_MEDIA_DATA_UPDATE = 0;
    public static final int TYPE_PLAY_STATE = 1;
    public static final int TYPE_VOLUME_UPDATE = 2;
    public static final int TYPE_APP_CUSTOMIZATION = 3;
    public static final int TYPE_APP_LIST = 4;
    public static final int TYPE_CHROMECAST_STATUS = 5;
    public static final int TYPE_MEDIA_PROGRESS = 6;
    public static final int TYPE_ALBUM_ART_BEGIN = 7;
    public static final int TYPE_ALBUM_ART_DATA = 8;
    public static final int TYPE_ALBUM_ART_END = 9;
    public static final int TYPE_ALBUM_ART_DOMINANT_COLOUR = 10;
    public static final int TYPE_SEND_SONG_RATING = 11;
    public static final int TYPE_RATING_SUPPORTED_AND_CURRENT_SONG_RATING = 12;
    public static final int TYPE_PT_SCREEN_CONFIG = 13;
    public static final int TYPE_PT_SCREEN_COLOR = 14;

    private PebbleDictionary dictionary;
    private int messageType;
    private int retryCount;
    private int transactionId;

    /**
     * The Integer arguments are unboxed into int fields, so passing null for either one throws a
     * NullPointerException here.
     */
    public AppMessage(PebbleDictionary dict, Integer transactionId, Integer messageType) {

        this.dictionary = dict;
        this.transactionId = transactionId;
        this.messageType = messageType;
        this.retryCount = 0;
    }

    public PebbleDictionary getDictionary() {
        return dictionary;
    }

    public void setDictionary(PebbleDictionary dictionary) {
        this.dictionary = dictionary;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(Integer messageType) {
        this.messageType = messageType;
    }

    public int getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(Integer transactionId) {
        this.transactionId = transactionId;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void incrementRetryCount() {
        this.retryCount = retryCount + 1;
    }
}
