package kr.ac.lanririo.m.app.gcm;

import android.content.Context;
import android.content.Intent;

/**
 * Helper constants and methods used to broadcast GCM related messages to the UI.
 */
public final class CommonUtilities {

    // Google project id
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Every broadcast on DISPLAY_MESSAGE_ACTION carries this extra, and its value is the key of
     * whichever extra holds the payload, so a receiver can tell which of the other extras to read.
     */
    public static final String EXTRA_MESSAGE_CATEGORY = "extramessagecategory";
    /**
     * Tag used on log messages.
     */
    public static final String TAG = "GCM";
    /**
     * Intent used to display a message in the screen.
     */
    public static final String DISPLAY_MESSAGE_ACTION = "com.google.android.gcm.app.DISPLAY_MESSAGE";
    /**
     * Intent's extra that contains the message to be displayed.
     */
    public static final String EXTRA_MESSAGE = "message";
    /**
     * Intent's extra that contains the message count to be displayed.
     */
    public static final String EXTRA_MESSAGE_COUNT = "messagecount";
    /**
     * The key strings below must match what receivers read; changing one here changes the wire
     * contract with every listener of DISPLAY_MESSAGE_ACTION.
     */
    public static final String EXTRA_MESSAGE_ID = "messagedeid";
    public static final String EXTRA_WIDGET_MOBILE_ID = "extrawidgetmobileid";
    public static final String EXTRA_FOODLIST_URL = "foodlisturl";
    public static final String EXTRA_ERROR_MESSAGE = "errormessage";

    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    public static void displayMessage(Context context, String message) {
        // The category is set to EXTRA_MESSAGE, meaning the text sits under that key.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_MESSAGE_CATEGORY, EXTRA_MESSAGE);
        context.sendBroadcast(intent);
    }

    /**
     * Broadcasts a message id so the UI can open the matching detail page; category
     * EXTRA_MESSAGE_ID points at the id extra.
     */
    public static void pushDetailPage(Context context, String messageid) {
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE_ID, messageid);
        intent.putExtra(EXTRA_MESSAGE_CATEGORY, EXTRA_MESSAGE_ID);
        context.sendBroadcast(intent);
    }

    /**
     * Same action as displayMessage but the category EXTRA_ERROR_MESSAGE tells receivers to read
     * the error text instead.
     */
    public static void displayErrorMessage(Context context, String msg) {
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_ERROR_MESSAGE, msg);
        intent.putExtra(EXTRA_MESSAGE_CATEGORY, EXTRA_ERROR_MESSAGE);
        context.sendBroadcast(intent);
    }

}
