package edu.ucsd.library.util;

/**
 *
 * TimerListener event mechanism
 * 
 * The TimerEvent method is called from the timer mechanism when the cycle period has expired. 
 *
 */
public interface TimerListener {
	/**
	 * Called on the timer thread with the object given to the Timer, which may be null.
	 */
	public void TimerEvent(Object t);
}
