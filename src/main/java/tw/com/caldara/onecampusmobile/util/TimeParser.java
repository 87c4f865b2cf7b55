package tw.com.caldara.onecampusmobile.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Reads a message's send_time (ISO-8601, e.g. "2019-05-20T08:30:00+08:00", with or without
 * milliseconds or offset) and shows it in the device's time zone: "HH:mm" for today,
 * "yyyy/MM/dd HH:mm" otherwise. A time it cannot read is shown as given ("" stays "").
 */
public class TimeParser {
    private static final String[] FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss"};

    private final String mSendTime;
    private final Date mDate;

    public TimeParser(String sendTime) {
        mSendTime = sendTime == null ? "" : sendTime.trim();
        mDate = parse(mSendTime);
    }

    public String getDisplayTime() {
        if (mDate == null) {
            return mSendTime;
        }
        Calendar now = Calendar.getInstance();
        Calendar sent = Calendar.getInstance();
        sent.setTime(mDate);
        boolean today = now.get(Calendar.YEAR) == sent.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == sent.get(Calendar.DAY_OF_YEAR);
        return new SimpleDateFormat(today ? "HH:mm" : "yyyy/MM/dd HH:mm", Locale.US).format(mDate);
    }

    private static Date parse(String text) {
        // "Z" (API 21) reads an offset written as +0800: "+08:00" and a "Z" for UTC are rewritten to that form.
        text = text.replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        for (String format : FORMATS) {
            ParsePosition pos = new ParsePosition(0);
            Date d = new SimpleDateFormat(format, Locale.US).parse(text, pos);
            if (d != null && pos.getIndex() == text.length()) {
                return d;
            }
        }
        return null;
    }
}
