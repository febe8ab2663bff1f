/*
 * Writes activity events to standard output and filters informational messages against a threshold
 * level that defaults to INFO.
 */
package edu.ucsd.library.util;

public class DefaultMessageListener implements MessageListener {

    private int level = INFO;

    public DefaultMessageListener() { }
    public DefaultMessageListener(int level) { this.level = level; }

    public void eventInit(String message) {
        // No newline is printed, so later output continues on this line.
        System.out.print(message+": ");
    }

    public void eventComplete() {
        if(level >= VERBOSE)
            System.out.println();
    }

    public void eventAbort(String message) {
        System.out.println(message+", skipping.");
    }

    public void eventInfo(int level, String message) {
        // Lower numbers are more severe. At threshold INFO (2), ERROR and WARN messages print and
        // DEBUG (4) is dropped.
        if(level <= this.level)
            System.out.println(message);
    }
}
