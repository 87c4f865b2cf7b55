/*
 * Installs itself as the default uncaught-exception handler when constructed and keeps the handler
 * it replaced. On a crash it builds a report from the stored account, the current app's DSNS, the
 * activity class and the thread name. It sends the report on a new thread, waits up to 15 seconds,
 * then hands the exception on.
 */
package tw.com.caldara.firefly.exception.unhandledexception;

import android.app.Activity;

import tw.com.caldara.firefly.Pupa;
import tw.com.caldara.firefly.credential.AccountToken;
import tw.com.caldara.firefly.credential.CallerPref;
import tw.com.caldara.firefly.model.AppInfo;

/**
 * 建立時即成為預設的未處理例外處理者：畫面上發生未捕捉的錯誤時，先回報到目前學校的 DSA，再交給原本的處理者。
 */
public class UnHandledExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Activity activity;
    private final Thread.UncaughtExceptionHandler previous;

    public UnHandledExceptionHandler(Activity activity) {
        this.activity = activity;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // A second handler made by another screen passes on to the first one's previous handler.
        this.previous = current instanceof UnHandledExceptionHandler
                ? ((UnHandledExceptionHandler) current).previous : current;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // A missing token or current app gives empty strings; with an empty DSNS, send only logs.
        AccountToken token = CallerPref.get(activity);
        AppInfo app = Pupa.getInstance(activity).getCurrentApp();
        final SendDSAExceptionTask task = new SendDSAExceptionTask(token == null ? "" : token.getLoginName(),
                "UnHandledException", activity.getPackageName(), activity.getClass().getName(), thread.getName(),
                app == null ? "" : app.getDsns(), activity, ex, null);
        // The process is about to end: the report is sent at once, on its own thread.
        Thread sender = new Thread(new Runnable() {
            @Override
            public void run() {
                task.send();
            }
        });
        sender.start();
        try {
            // Waits at most 15 seconds, so a hanging send cannot hold the crashing process longer
            // than that. An interrupt skips the rest of the wait.
            sender.join(15000);
        } catch (InterruptedException ignored) {
        }
        // previous is null when no default handler existed before; then nothing follows the
        // report.
        if (previous != null)
            previous.uncaughtException(thread, ex);
    }
}
