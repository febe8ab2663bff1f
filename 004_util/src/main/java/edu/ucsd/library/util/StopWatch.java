package edu.ucsd.library.util;

/**
 * A class that tracks and reports time intervals
 */

public class StopWatch 
{

    private String  name;
    private long    startTime, lastTime;

    /** Construct the stop watch and start the clock
    **/
    public StopWatch( String name )
    {
        this.name = name;

        // Times are wall-clock milliseconds, so a change to the system clock shifts the reported
        // figures.
        startTime = (new java.util.Date()).getTime();

        lastTime = startTime;
    }

    /** Construct the stop watch and start the clock
    **/
    public StopWatch()
    {
        startTime = (new java.util.Date()).getTime();

        lastTime = startTime;
    }


    /** Return the time since the last call
    **/
    public String lap( String label )
    {
        long stamp = (new java.util.Date()).getTime();

        // Total counts from construction and Delta from the previous lap. With the no-argument
        // constructor, name prints as "null".
        String r = name + " [" + label + "] Total: " + (stamp-startTime) + " Delta: " + (stamp-lastTime);

        lastTime = stamp;

        return(r);
    }

}
