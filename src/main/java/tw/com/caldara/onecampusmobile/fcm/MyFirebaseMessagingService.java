/*
 * Turns each incoming Firebase message into one inbox-style notification. The message's title and
 * body are appended to MessageTempStorage, then all stored bodies are read back and shown as lines
 * under one fixed notification ID, so each push replaces the previous notification with an updated
 * list. A tap opens WelcomeActivity with the message id and type as extras. The nested
 * RemoteMsgParser reads a wider set of data keys into fields, with fallbacks for title and body
 * and, for a parent identity, a lookup of the target student's name.
 */
package tw.com.caldara.onecampusmobile.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import tw.com.caldara.firefly.Pupa;
import tw.com.caldara.firefly.credential.IdentityEnum;
import tw.com.caldara.firefly.model.AppInfo;
import tw.com.caldara.firefly.model.StudentInfo;
import tw.com.caldara.firefly.util.StringUtil;
import tw.com.caldara.onecampusmobile.R;
import tw.com.caldara.onecampusmobile.WelcomeActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        sendNotification(remoteMessage);
    }

    private void sendNotification(RemoteMessage remoteMessage) {
        Intent pushIntent = new Intent(this, WelcomeActivity.class);
        // If WelcomeActivity is already at the top of its task it is reused rather than recreated,
        // and any activities above it are cleared.
        pushIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Map<String, String> bundle = remoteMessage.getData();

        String message_id = bundle.get(FCMBundleKeys.MESSAGE_ID);
        String msg_type = bundle.get(FCMBundleKeys.MESSAGE_TYPE);

        // A key missing from the data map gives a null extra.
        pushIntent.putExtra(FCMBundleKeys.MESSAGE_ID, message_id);
        pushIntent.putExtra(FCMBundleKeys.MESSAGE_TYPE, msg_type);

        String title = bundle.get(FCMBundleKeys.TITLE);
        String body = bundle.get(FCMBundleKeys.BODY);

        // FLAG_ONE_SHOT lets this tap intent be sent only once; FLAG_UPDATE_CURRENT puts this
        // message's extras on a pending intent left by an earlier push (else the tap opens that one).
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, pushIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationManager mNotifyMgr = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // Because every push posts under this one ID, the notification always shows the whole
        // stored list rather than just the newest message.
        int mNotificationId = MessageTempStorage.getStaticNotificationID();

        //add a new msg
        MessageTempStorage.addMsg(this, title, body);

        List<String> msgs = MessageTempStorage.getMsgs(getBaseContext());
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

        // The count is of all stored non-blank bodies, so with three stored messages the text
        // reads "3 筆新訊息".
        mBuilder.setContentTitle(title)
                .setContentText(String.format("%s 筆新訊息", "" + msgs.size()));

        // 加入所有的msgs
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        // getMsgs already drops blank bodies, so this check only guards the line list.
        for (String msg: msgs) {
            if (!StringUtil.isNullOrWhitespace(msg)) {
                inboxStyle.addLine(msg);
            }
        }

        // 內文摘要
        inboxStyle.setSummaryText(String.format("%d 新訊息", msgs.size()));

        mBuilder.setStyle(inboxStyle);
        // Tapping dismisses the notification but leaves the stored messages; they keep adding up
        // until MessageTempStorage.eraseAll runs.
        mBuilder.setSmallIcon(R.drawable.icon_push_notification)
                .setLargeIcon(BitmapFactory.decodeResource(this.getApplicationContext().getResources(),
                        R.mipmap.ic_read_proverbs))
                .setColor(this.getApplicationContext().getResources().getColor(R.color.notification_icon_bgcolor))
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX);

        mBuilder.build();
        Notification notification = mBuilder.build();

        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Posting under an ID that is already showing updates that notification in place.
        mNotifyMgr.notify(mNotificationId, notification);
    }

    /**
     * Copies routing fields out of a RemoteMessage's data map and supplies display text with
     * fallbacks.
     */
    private class RemoteMsgParser {
        //from firebase
        private String dsns;
        private String msgType;
        private String moduleKey;
        private String role = "";
        private String targetItemID;
        private String targetUserID;
        private String notification_title, notification_body;


        private String message = "";
        private Context context;

        public RemoteMsgParser(RemoteMessage message, Context context) {
            String from = message.getFrom();
            // When the data map has keys, an absent msg_type, module_key, title or body becomes an
            // empty string, while dsns, target_id, target_user_id and role stay null when absent;
            // message takes the title.
            if (message.getData().keySet().size() > 0) {
                dsns = message.getData().get("dsns");
                this.msgType = (message.getData().get("msg_type")== null)?"":message.getData().get("msg_type");
                this.moduleKey = (message.getData().get("module_key")==null)?"":message.getData().get("module_key");
                this.targetItemID = message.getData().get("target_id");
                this.targetUserID = message.getData().get("target_user_id");
                this.role = message.getData().get("role");
                this.notification_title = (message.getData().get("title")==null)?"":message.getData().get("title");
                this.notification_body = (message.getData().get("body") != null)?message.getData().get("body"):"";
                this.message = this.notification_title;
            } else {
                // This branch runs only when the data map has no keys.
                this.message =  message.getData().get("body") != null ? message.getData().get("body") : "";
            }

            this.context = context;
        }

        public String getDsns() {
            return dsns;
        }

        public String getTargetUserID() {
            return targetUserID;
        }

        public String getTargetItemID() {
            return targetItemID;
        }

        public String getMsgType() {
            return msgType;
        }

        public String getRole() {
            return role;
        }

        public String getModuleKey() {
            return moduleKey;
        }

        /**
         * The app name from resources is the fallback title.
         */
        public String getModuleName() {
            return this.context.getResources().getString(R.string.app_name);
        }

        /**
         * For a parent identity, finds the app by dsns and returns the name of the child whose
         * student id equals target_user_id; any other identity, or no match, gives an empty
         * string.
         */
        public String getTargetName() {
            String targetName = "";
            // Uses the service's application context, not the context passed to the constructor.
            if (Pupa.getInstance(getApplicationContext()).getIdentityType() == IdentityEnum.PARENT) {
                AppInfo app = Pupa.getInstance(getApplicationContext()).getAppInfoByDSNS(getDsns());
                if (app != null) {
                    for (StudentInfo child : app.getChildren()) {
                        if (child.getStudentId().equals(this.targetUserID)) {
                            targetName = child.getName();
                            break;
                        }
                    }
                }
            } else if (Pupa.getInstance(getApplicationContext()).getIdentityType() == IdentityEnum.TEACHER) {

            }

            // A found name gets a colon appended, e.g. "X" becomes "X:".
            if (!StringUtil.isNullOrWhitespace(targetName)) {
                targetName = String.format("%s:", targetName);
            }

            return targetName;
        }

        public String getMessage() {
            return this.message;
        }

        public String getNotificationTitle() {
            // A blank or missing title falls back to the app name.
            if (StringUtil.isNullOrWhitespace(this.notification_title)) {
                return this.getModuleName();
            }
            return this.notification_title;
        }

        public String getNotification_body() {
            // A blank body falls back to the message field, which the constructor set to the title
            // when data was present.
            if (StringUtil.isNullOrWhitespace(this.notification_body)) {
                return this.getMessage();
            }
            return this.notification_body;
        }


        private void parseMsg(String msg) {


        }
    }
}
