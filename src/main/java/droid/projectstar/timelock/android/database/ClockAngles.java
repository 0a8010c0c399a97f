/*
 * Converts between clock readings and hand angles in degrees, using 30 degrees per hour and 6 per
 * minute or second.
 */
package droid.projectstar.timelock.android.database;

public class ClockAngles {
	
	public static final float[] HOUR_ANGLES = { 0, 30, 60, 90, 120, 150, 180, 210, 240, 270, 300, 330 };

	public static final float hoursFromDegrees(float degrees)
	{
		return degrees / 30f;
	}
	
	public static final float hourHandDegrees(float hours, float minutes){
		
    	  // This equals (hours + minutes/60) * 30 and does not wrap: 3:30 gives 105, and hour 15
    	  // gives 450 rather than 90.
    	  return (  (hours + (minutes / 60.0f )) * 5.0f ) *6.0f;
      }
	
	public static final float hourHandDegreesForHour(float hour){
	  	  return hourHandDegrees( hour, 0.0f  );
	    }
	
	  /**
	   * Each minute spans 6 degrees: 15 minutes gives 90.
	   */
	  public static final float minuteHandDegrees(float minutes, float seconds)
	  {
	      return (minutes + (seconds/60.0f) )*6.0f;
	  }
	  
	  /**
	   * This inverts minuteHandDegreesForMinutes, so 90 degrees gives 15 minutes.
	   */
	  public static final float minutesFromDegrees(float degrees)
	  {
		  return degrees / 6f;
	  }
	  
	  
      public static final  float minuteHandDegreesForMinutes(float minutes)
      {
    	  return minuteHandDegrees(minutes, 0.0f);
      }
      
      public static final  float secondHandDegrees(float seconds)
      {
    	  return 6.0f * seconds;  
      }


}
