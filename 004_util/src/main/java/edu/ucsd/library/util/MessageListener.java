package edu.ucsd.library.util;

/**
* Use this to listen to the status of an activity that can generate notification
* events.  Specify the level of event information with the level argument
* of eventInfo().  By convention the following may be used:
* 0: ERROR
* 1: WARN
* 2: INFO
* 3: VERBOSE
* 4: DEBUG
*/
public interface MessageListener 
{
    
    /**
     * Lower values are more severe. DefaultMessageListener prints a message whose level is at or
     * below its own, so a DEBUG listener shows all five levels.
     */
    public static final int ERROR = 0;
    public static final int WARN = 1;
    public static final int INFO = 2;
    public static final int VERBOSE = 3;
    public static final int DEBUG = 4;

    
    /**
    * Call on startup of procedure.
    */
    public void eventInit(String message);
    
    /**
    * Call on completion procedure.
    */
    public void eventComplete();
    
    /**
    * Call on abort of procedure.
    */
    public void eventAbort(String message);
    
    /**
    * Call on all informational events.
    * @param level value defining the amount information present in the message
    * @param message the message text
    */
    public void eventInfo(int level, String message);
    

}
