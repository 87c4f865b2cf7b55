/*
 * Key names the push service reads from an incoming message's data map and copies onto the intent
 * opened by a tap.
 */
package tw.com.caldara.onecampusmobile.fcm;

public class FCMBundleKeys {
    public static final String SENDER = "sender";
    public static final String TITLE = "title";
    public static final String BODY = "body";
    public static final String MESSAGE_TYPE = "msg_type";

    public static final String MESSAGE_ID = "message_id";
    public static final String ITEM_ID = "item_id";
}
