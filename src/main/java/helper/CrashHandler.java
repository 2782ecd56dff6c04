/*
 * Logs uncaught exceptions on the thread that constructs it, naming the activity class, then
 * passes each one to the handler that thread had before. Only that one thread is covered; with no
 * earlier handler the exception is only logged.
 */
package helper;

import android.app.Activity;

public final class CrashHandler implements Thread.UncaughtExceptionHandler
{
	private final Thread.UncaughtExceptionHandler m_hDefaultHandler;

	private final String m_sActivityName;

	public CrashHandler(final Activity hActivity)
	{
		m_sActivityName = hActivity.getClass().getSimpleName();
		m_hDefaultHandler = Thread.currentThread().getUncaughtExceptionHandler();
		Thread.currentThread().setUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(final Thread hThread, final Throwable hThrowable)
	{
		L.e("Crash in " + m_sActivityName, hThrowable);

		if (m_hDefaultHandler != null)
			m_hDefaultHandler.uncaughtException(hThread, hThrowable);
	}
}
