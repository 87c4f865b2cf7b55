/*
 * Turns one message JSON object into flat string fields plus its attachment list. Top-level keys
 * give the id and the send and read times. The nested "content" object gives the text fields and
 * the attachments, and its "meta" object gives the role and ids. The helper methods derive the
 * display time, read state and icon from these fields.
 */
package tw.com.caldara.onecampusmobile.models;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.caldara.firefly.util.StringUtil;
import tw.com.caldara.onecampusmobile.R;
import tw.com.caldara.onecampusmobile.util.TimeParser;

public class SMSRecord {

    public static final String MESSAGE_TYPE_BULTIN = "notice";
    public static final String MESSAGE_TYPE_SCORE = "score";
    public static final String MESSAGE_TYPE_ATTENDANCE = "attendance";
    public static final String MESSAGE_TYPE_AWARD = "award";
    public static final String MESSAGE_TYPE_BOOK = "book";

    private static final String TAG = "SMSRecord";

    public String id;
    public String dsns;
    public String title;
    public String msgContent;
    public String sender;
    public String msg_type;
    public String role;
    public String notice_id;
    public String student_id;
    public String send_date;
    public String read_time;

    public String attachmentItem;
    public ArrayList<AttachmentRecord> AttachmentList;

    /**
     * Every field gets a default before parsing, so a failure partway leaves a usable record with
     * empty strings and an empty attachment list instead of nulls.
     */
    public SMSRecord(JSONObject object){

        id="";
        dsns="";
        title="";
        msgContent="";
        sender="";
        // This initial default is what getIconResId falls back on.
        msg_type="notice";            //preset  訊息種類
        role="";
        notice_id="";
        student_id="";
        send_date="";
        read_time="";
        attachmentItem="";
        AttachmentList=new ArrayList<>();


        try {

            // Optional keys are checked with has() and fall back to "".
            id = object.has("message_id") ?  object.getString("message_id") : "";
            send_date = object.has("send_time") ? object.getString("send_time") : "";
            read_time = object.has("read_time") ?  object.getString("read_time") : "";

            // "content" and "meta" are read with getJSONObject, which throws if they are absent.
            // Any exception ends parsing, keeping what was set before it and the defaults after
            // it.
            JSONObject contentObject = object.getJSONObject("content");

            dsns = contentObject.has("dsns") ? contentObject.getString("dsns") : "";
            title = contentObject.has("title") ? contentObject.getString("title") : "";
            msgContent = contentObject.has("body") ? contentObject.getString("body") : "";
            sender = contentObject.has("sender") ? contentObject.getString("sender") : "";


            //attachment
            JSONArray attachmentArray=contentObject.has("attachment")? contentObject.getJSONArray("attachment") : new JSONArray();
            // Attachments are parsed before "meta", so a message without "meta" still keeps its
            // attachments. Each element is cast to JSONObject, so an element of any other kind
            // throws and stops the loop.
            for(int i = 0 ; i<attachmentArray.length(); i++){
                AttachmentRecord attach=new AttachmentRecord((JSONObject)attachmentArray.get(i));
                AttachmentList.add(attach);
            }


            JSONObject meta = contentObject.getJSONObject("meta");
            role = meta.has("role") ? meta.getString("role") : "";
            notice_id = meta.has("notice_id") ? meta.getString("notice_id") : "";
            student_id = meta.has("student_id") ? meta.getString("student_id") : "";
        }
        catch (Exception ex) {
            Log.d(TAG, ex.getLocalizedMessage());
        }

    }

    /**
     * The raw send_time string is formatted by TimeParser, so its format decides the result.
     */
    public String getDisplayTime(){
        return new TimeParser(this.send_date).getDisplayTime();
    }

    public boolean hasRead(){
        // The message counts as read once read_time holds any non-blank text. Both "" and
        // whitespace mean unread.
        return !StringUtil.isNullOrWhitespace(read_time);
    }

    /**
     * The message icon is the default. Only the score and attendance types get their own icons, so
     * "award", "book" and any unknown type show the message icon.
     */
    public int getIconResId(){
        int result = R.mipmap.ic_message;
        if(msg_type.equals(MESSAGE_TYPE_BULTIN)){
            result = R.mipmap.ic_message;
        }
        else if(msg_type.equals(MESSAGE_TYPE_SCORE)){
            result = R.mipmap.ic_examscore;
        }
        else if(msg_type.equals(MESSAGE_TYPE_ATTENDANCE)){
            result = R.mipmap.ic_attendance;
        }
        return result;
    }

}
