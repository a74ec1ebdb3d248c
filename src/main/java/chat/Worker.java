/*
 * Contract for a background task that can be cancelled, paused and resumed, and that reports its
 * status message, state, start time and elapsed time.
 */
package chat;

/**
 * Defines background worker with status message.
 */
public interface Worker extends Runnable {

	public void cancel();
	public void reset();
	public void setMessage(String m);
	public String getState();
	public long getStartTime();
	public boolean isActive();
	public long getElapsed();
    public void pause();
    public void resume();

}
