package core.thread.executor;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts tasks to the main thread.
 */
public class MainExecutor
{
    public void execute(Runnable runnable)
    {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
