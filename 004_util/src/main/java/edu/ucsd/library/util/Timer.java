package edu.ucsd.library.util;

/**
 * Thread that calls the listener with m_object every m_cycle seconds, without end.
 */
public class Timer extends Thread 
{
	// m_timerListener is the listener
	TimerListener m_timerListener;
	
	// Cycle period in seconds
	int m_cycle;
	
	// m_object sent back when timer fires.
	Object m_object;

	/**
	 * Create a timer.
	 * @param timerListener The listener.
	 * @param cycle Cycle period in seconds.
	 */
	public Timer(TimerListener timerListener, int cycle) {
	    m_timerListener = timerListener;
	    m_cycle = cycle;
	    m_object = null;
	}
	
	/**
	 * Create a timer
	 * @param timerListener The listener.
	 * @param cycle Cycle period in seconds.
	 * @param object Object sent back when timer fires.
	 */
	public Timer(TimerListener timerListener, int cycle, Object object) {
	    m_timerListener = timerListener;
	    m_cycle = cycle;
	    m_object = object;
	}
	
	 public void run () {
		 
		 while (true) {
	            try {
	                // An interrupt only cuts the current sleep short. The listener still fires and
	                // the loop goes on.
	                sleep(m_cycle*1000);
	            } catch (InterruptedException ex) {
	            }
	            // With a null listener the thread keeps cycling and does nothing.
	            if (m_timerListener != null) m_timerListener.TimerEvent(m_object);
		 }
	 }
}
