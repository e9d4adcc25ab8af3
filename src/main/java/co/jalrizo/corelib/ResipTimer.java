package co.jalrizo.corelib;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a task every period, first after one period, until stop(). It drives the SIP stack (100 ms,
 * started from native code on a thread that may have no Looper) and the call clocks, so it uses a
 * timer thread of its own rather than a Handler; the tasks only count and post Messages.
 * One use only: a stopped timer is not started again, callers make a new one.
 */
public class ResipTimer {
	private static final String TIMER_TAG = "ResipTimer";

	private final long mPeriod;
	private final Runnable mTask;
	private Timer mTimer;

	public ResipTimer(long periodMs, Runnable task) {
		mPeriod = periodMs;
		mTask = task;
	}

	public synchronized void start() {
		// A second start does nothing, and neither does start after stop(), since mTimer stays
		// set.
		if (mTimer != null) {
			return;
		}
		// Daemon thread, so a timer that is never stopped does not keep the process alive.
		mTimer = new Timer(TIMER_TAG, true);
		// Fixed rate: late ticks are followed by catch-up ticks, so counts keep pace with elapsed
		// time.
		mTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				try {
					mTask.run();
				} catch (Exception e) {
					// A failing tick must not kill the timer thread and stop the stack or the clock.
					Log.v(TIMER_TAG, "tick exception " + e);
				}
			}
		}, mPeriod, mPeriod);
	}

	/** Safe from any thread and more than once; a tick already running finishes. */
	public synchronized void stop() {
		if (mTimer != null) {
			mTimer.cancel();
		}
	}
}
