// Stand-in for the reporting engine's logging: levels 1 error .. 5 paranoid, written to stderr.
package com.inet.report;

public class BaseUtils
{
    private static volatile int level = 2;

    public static void setLogLevel( int newLevel )
    {
        level = newLevel;
    }

    public static boolean isError()
    {
        return level >= 1;
    }

    public static boolean isWarning()
    {
        return level >= 2;
    }

    public static boolean isInfo()
    {
        return level >= 3;
    }

    public static boolean isDebug()
    {
        return level >= 4;
    }

    public static boolean isParanoid()
    {
        return level >= 5;
    }

    public static void error( Object msg )
    {
        log( 1, "ERROR", msg );
    }

    public static void warning( Object msg )
    {
        log( 2, "WARNING", msg );
    }

    public static void info( Object msg )
    {
        log( 3, "INFO", msg );
    }

    public static void debug( Object msg )
    {
        log( 4, "DEBUG", msg );
    }

    public static void paranoid( Object msg )
    {
        log( 5, "PARANOID", msg );
    }

    private static void log( int msgLevel, String name, Object msg )
    {
        if( level < msgLevel )
        {
            return;
        }
        if( msg instanceof Throwable )
        {
            System.err.print( name + ": " );
            ((Throwable)msg).printStackTrace();
        }
        else
        {
            System.err.println( name + ": " + msg );
        }
    }
}
