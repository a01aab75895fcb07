/*
 * Passes a few calls to android.util.Log under one fixed tag and turns boxed numbers and
 * characters into strings. The d/e/i/v/w overloads write nothing and return 0, so only isLoggable,
 * getStackTraceString and println reach the platform log.
 */
package kr.ac.lanririo.m.util.helper;

import android.util.Log;

public class LogHelper {

    /**
     * Only isLoggable and println use this tag; overloads that take their own tag argument ignore
     * it.
     */
    private static final String TAG = "huk";

    /**
     * This asks the platform whether the level is enabled for the fixed tag; the answer does not
     * change what the no-op methods below do.
     */
    public static boolean isLoggable(int level) {
        return Log.isLoggable(TAG, level);
    }
    public static String getStackTraceString(Throwable tr) {
        return Log.getStackTraceString(tr);
    }
    /**
     * Returns the number of bytes written, as Log.println does.
     */
    public static int println(int priority, String msg) {
        return Log.println(priority, TAG, msg);
    }
    /**
     * Only Integer, Long, Float, Double and Character are converted; any other value, including
     * null, Boolean and String, gives "". For example, getString(3L) gives "3" and getString("x")
     * gives "".
     */
    public static String getString(Object value) {
    	String str = "";
    	if (value instanceof Integer) {
    		str = Integer.toString((Integer)value);
    	}
    	else if (value instanceof Long) {
    		str = Long.toString((Long)value);
    	}
    	else if (value instanceof Float) {
    		str = Float.toString((Float)value);
    	}
    	else if (value instanceof Double) {
    		str = Double.toString((Double)value);	
    	}
    	else if (value instanceof Character) {
    		str = Character.toString((Character)value);
    	}
    	
    	return str;
    }

    // Logging is disabled: the methods below write nothing and return 0.

    public static int d(Object message) {
        return 0;
    }

    public static int d(Object message, Throwable t) {
        return 0;
    }

    public static int d(String tag, String message) {
        return 0;
    }
    /**
     * The parameter named TAG hides the class field but is never read.
     */
    public static int d(String TAG, Throwable t) {
        return 0;
    }
    public static int d(String message) {
        return 0;
    }

    

    public static int e(String message) {
        return 0;
    }
    
    public static int e(Throwable e) {
        return 0;
    }

    public static int e(Object message) {
        return 0;
    }

    public static int e(Object message, Throwable t) {
        return 0;
    }

    public static int e(String tag, String message) {
        return 0;
    }

    

    

    public static int e(String TAG, Throwable t) {
        return 0;
    }

    public static int i(Object message) {
        return 0;
    }

    public static int i(Object message, Throwable t) {
        return 0;
    }

    public static int i(String tag, String message) {
        return 0;
    }
    public static int i(String tag, Throwable t) {
        return 0;
    }

    public static int i(String message) {
        return 0;
    }

    public static int v(Object message) {
        return 0;
    }

    public static int v(Object message, Throwable t) {
        return 0;
    }

    public static int v(String message) {
        return 0;
    }
    public static int v(String TAG, Throwable t) {
        return 0;
    }

    public static int w(Object message) {
        return 0;
    }

    public static int w(Object message, Throwable t) {
        return 0;
    }

    public static int w(String message) {
        return 0;
    }

    public static int w(String TAG, Throwable t) {
        return 0;
    }
    public static int w(Throwable t) {
        return 0;
    }
}
