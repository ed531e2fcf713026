package shiva.nm.utilities;

/**
 * Debug trace output, printed the way the rest of the code traces.
 */
public class Trace
{
    public static void debug(String message)
    {
        System.out.println(message);
    }
}
