package moral;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Runs each task later on the main looper. execute never blocks, so callers holding a lock on a
 * worker thread can post safely.
 */
class CMainThreadExecutor implements Executor {
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	@Override
	public void execute(final Runnable command) {
		mHandler.post(command);
	}
}
