package edu.ucsd.library.util;

import java.text.NumberFormat;

/**
* An instance of Duration represents a time duration in milliseconds.
* Use the toString() method to returns a String represetation in the form:
* "236 years, 6 months, 3 weeks, 4 days, 8 hours, 7 minutes, 50 seconds".
* The format() method offers more customization.
*/
public class Duration
{

    //---- Constants
    // Constants for converting between time units
    private static final double MSEC = 1;
    private static final double SEC = 1000;
    private static final double MIN = 60 * SEC;
    private static final double HOUR = 60 * MIN;
    private static final double DAY = 24 * HOUR;
    private static final double WEEK = 7 * DAY;
    /**
     * MON is exactly 4.34524 weeks (2628001152 ms), and YEAR is 12 × MON, about 365.0002 days.
     * Neither is a whole number of days.
     */
    private static final double MON = 4.34524 * WEEK;
    private static final double YEAR = 12 * MON;

    /**
     * Entry i converts one of unit i into unit i-1, for example 12 months per year. format() uses
     * it to push counts down one unit. Entry 0 is never read.
     */
    private static final double [] TIME_MULTIPLIER = {
        MSEC/MSEC,//1
        SEC/MSEC,//1000
        MIN/SEC,//60
        HOUR/MIN,//60
        DAY/HOUR,//24
        WEEK/DAY,//7
        MON/WEEK,//4.34524
        YEAR/MON//12
    };

    private static final double [] TIME_VALUES = {
        MSEC,//1
        SEC,//1000
        MIN,//60000
        HOUR,//3600000
        DAY,//86400000
        WEEK,//604800000
        MON,//2628001152
        YEAR//31536013824
    };

    /**
     * Indexes line up with TIME_VALUES: 'x' is milliseconds, 'M' is months and 'y' is years.
     */
    private static final char TIME_PATTERNS[] = {

        'x','s','m','h','d','w','M','y'

    };


    //---- Variables
    private long msec;


    //---- Public Methods

    /** The constructor for this class.
    * @param msec     The number of milliseconds this Duration should represent. 
    */
    public Duration( long msec )
    {
        this.msec = msec;
    }



    /** Add a certain number of milliseconds to the time represented by this Duration.
    * @param    amount      The number of milliseconds to add.
    */
    public void add( long amount )
    {
        msec += amount;
    }


    /** Subtract a certain number of milliseconds to the time represented by this Duration.
    * @param     amount      The number of milliseconds to subtract.
    */
    public void subtract( long amount )
    {
        msec -= amount;
    }


    /** Get the number of milliseconds that this Duration represents.
    * @return     The number of milliseconds.
    */
    public long millis()
    {
        return msec;
    }
    
    /**
    * Get an array of up to 8 double values that represent the whole number of
    * the units represented by this time in the order: millis, seconds, minutes, 
    * hours, days, weeks, months, years -- for every value except the lowest 
    * possible value which will represent a double of the range for the lowest 
    * possibe value.
    */
    public double [] getValues()
    {
        // Greedy breakdown from years down. Each unit takes the whole count that fits and passes
        // the remainder on, so 90061001 ms gives 1 day, 1 hour, 1 minute, 1 second and 1 ms. A
        // zero or negative duration gives all zeros.
        double [] retArray = new double [TIME_VALUES.length];
        double dur = msec;
        
        for (int i=retArray.length-1; i>-1; i--)
        {
            if(dur >= TIME_VALUES[i])
            {
                retArray[i] = Math.floor((dur) / TIME_VALUES[i]);
                dur -= (retArray[i] * TIME_VALUES[i]);
            }
        }
        
        return retArray;
    }
    
    /**
    * Get an array of up to 8 double values that represent the whole number of
    * the units represented by this time in the order: millis, seconds, minutes, 
    * hours, days, weeks, months, years -- for every value except the lowest 
    * possible value which will represent a double of the range for the lowest 
    * possibe value.
    * This is a static version that returns the values for the given long value.
    * @see getValues()
    */
    public static double [] getValues(long milli)
    {
        Duration dur = new Duration(milli);
        return dur.getValues();
    }


    /** Return a String representation of this Duration in the form:
    * "236 years, 6 months, 3 weeks, 4 days, 8 hours, 7 minutes, 50 seconds".
    * @return     The String representation.
    */
    public String toString() 
    {
        StringBuffer buf = new StringBuffer();
        NumberFormat fmt = NumberFormat.getNumberInstance();
        
        // Milliseconds, index 0, are left out of this form.
        double timeValues[] = getValues(msec);
    
        buf.append( fmt.format(timeValues[7]) + " years, " );
        buf.append( fmt.format(timeValues[6]) + " months, " );
        buf.append( fmt.format(timeValues[5]) + " weeks, " );
        buf.append( fmt.format(timeValues[4]) + " days, " );
        buf.append( fmt.format(timeValues[3]) + " hours, " );
        buf.append( fmt.format(timeValues[2]) + " minutes, " );
        buf.append( fmt.format(timeValues[1])+" seconds" );

        return buf.toString();
    }



    /** Create a String representation of this Duration given a String pattern. 
    * Any reference to a time unit in the pattern will be replaced by the number of that time unit represented in this Duration.
    * Each time unit is represented by a pattern character. "x" represents milliseconds, 's' represents seconds,
    * 'm' represents minutes, 'h' represents hours, 'd' represents days, 'w' represents weeks, 'M' represents months,
    * and 'y' represents years. The number of instances of that pattern character tells the formatter the minumum number
    * of digits to use. Text between single quotes is left as is.
    * For demonstration consider the Duration of 31556928000 milliseconds (an average year, 365.2422 days).
    * d -- '365'
    * dd -- '365'
    * ddd -- '365'
    * dddd -- '0365'
    *
    * @return the formatted String.
    */
    public String format(String pattern)
    {
        String working = new String(pattern);
        NumberFormat nf = NumberFormat.getInstance();
        // Units are processed from years down. A unit absent from the pattern is folded into the
        // next smaller unit, so "d" alone gives 365 for the demo year rather than 0.
        double timeValues[] = getValues(msec);

        for(int i = TIME_PATTERNS.length-1; i > -1; i--)
        {
            //this does not take fully into account punctuation or other
            //characters which appear in the character set of the pattern
            // that are not part of the pattern characters but behave 
            //the same, for sake of efficiency.

            boolean inComment = false;
            boolean patternUsed = false;

            int currentPos = -1;
            // The length is re-read on each pass because a replacement can make working longer or
            // shorter.
            while(currentPos < working.length()-1)
	        {
                currentPos++;

                //check for comments and skip
                if(working.charAt(currentPos) == '\'' && !inComment)
                {  
                    // A quote preceded by a backslash is literal and does not switch quoting on or
                    // off.
                    if(currentPos > 0 && working.charAt(currentPos-1) == '\\')
                      continue;

                    inComment = true;
                    continue;
                }

                if(working.charAt(currentPos) == '\'' && inComment)
                {  
                    if(currentPos > 0 && working.charAt(currentPos-1) == '\\')
                      continue;

                    inComment = false;
                    continue;
                }

                if(inComment)
                      continue;

                if(working.charAt(currentPos) == TIME_PATTERNS[i])
	                {
                    
                    int start = currentPos;
                    int occurances = 0;

                    patternUsed = true;

                    // The length of the run of identical letters sets the minimum digit count, so
                    // "dddd" pads 365 to 0365.
                    while(working.charAt(start + occurances) == TIME_PATTERNS[i])
                    {
                        occurances++;
                        if(start + occurances == working.length())
                          break;
                    }
                    
                    nf.setMinimumIntegerDigits(occurances);
                    // Grouping is off so that large counts print without separators.
                    nf.setGroupingUsed(false);

                    working = working.substring(0,start) +
                      nf.format(timeValues[i]) +
                      working.substring(start + occurances);

	            }

            } //end while length of working

            //if the last pattern didn't show up and this was not the smallest
            //value, then transfer the fractional value to the smaller value
            if (!patternUsed && i > 0)
            {
                // An unused unit is carried down, for example 1 year becomes 12 more months.
                timeValues[i-1] += (timeValues[i] * TIME_MULTIPLIER[i]);
                timeValues[i] = 0;
            }

            //if this is larger than the smalles unit, then transfer the fraction
            //to the next smaller unit,
            //and make this value an integral value
            if(i > 0)
            {
                // Unit i-1 is made whole before its own turn, and its fraction moves two units
                // down. For example, 52.14288 weeks keeps 52, and 0.14288 × 7 is added to the
                // days.
                double difference = 
                  timeValues[i-1] - Math.floor(timeValues[i-1]);

                if( i > 1)
                  timeValues[i-2] += (difference * TIME_MULTIPLIER[i-1]);

                timeValues[i-1] = Math.floor(timeValues[i-1]);
            }

        }//end for TIME_PATTERNS

            //clean up comment marks
        boolean literalLast = false;
        for (int i=0; i < working.length()-1; i++)
        {             
            // In this pass a backslash-quote becomes a literal quote, a doubled quote is removed
            // entirely, and any other quote is dropped.
            if(working.charAt(i) == '\\' && 
                working.charAt(i+1) == '\'')
            {
                working = working.substring(0,i) + working.substring(i+1);
                literalLast = (i == working.length()-1);
            }
            else if(working.charAt(i) == '\''  && 
                     working.charAt(i+1) == '\'')
            {
                working = working.substring(0, i) + working.substring(i+2);
            }
	          else if(working.charAt(i) == '\'')
            {
                working = working.substring(0,i) + working.substring(i+1);
            }
        }
	      //special check on last character, unless it is a literal quote
        if(!literalLast && working.length() > 0 && working.charAt(working.length()-1) == '\'')
        {	      
	          working = working.substring(0,working.length()-1);
        }

        return working;
    }
    
    /**
    * Create a String representation of the duration given a Pattern
    * @see format(String pattern)
    */
    public static String format(long duration, String pattern)
    {
    	Duration dur = new Duration(duration);
    	return dur.format(pattern);
    }

//---- Accessory Methods

    public static void main(String[] args) 
    {
         // args[0] must be a millisecond count that Long.parseLong accepts.
         Duration d = new Duration( Long.parseLong(args[0]) );
         System.out.println(d.toString());
         d = new Duration(31556930000L);
         System.out.println(d.format("'There are: ' " +
          "dd 'days  and' (hh:mm:ss.xx) 'in an average calendar year'"));
    }

}
