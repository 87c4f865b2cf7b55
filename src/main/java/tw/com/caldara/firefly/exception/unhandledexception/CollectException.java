/*
 * Reports a handled exception through a SendDSAExceptionTask, with userName as the first info
 * field and no completion handler.
 */
package tw.com.caldara.firefly.exception.unhandledexception;

import android.content.Context;

/**
 * 收集已處理的錯誤例外（學校、發生位置、使用者），在背景回報到學校的 DSA。
 */
public class CollectException {

    public void collect(Context context, String dsns, String where, String user, String userName, Exception ex) {
        new SendDSAExceptionTask(user, where, context.getPackageName(), userName, "", dsns, context, ex, null).execute();
    }
}
