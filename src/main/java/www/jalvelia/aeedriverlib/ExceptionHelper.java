/*
 * Turns a throwable into a log message and unwraps reflection wrappers.
 */
package www.jalvelia.aeedriverlib;

import java.lang.reflect.InvocationTargetException;

public class ExceptionHelper {
    public static String getErrorMessage(Throwable e) {
        if (e instanceof InvocationTargetException) {
            // A reflectively invoked method's failure is wrapped, so the cause's message is
            // returned; it may be null.
            e = ((InvocationTargetException) e).getTargetException();
            return e.getMessage();
        }
        if (e.getMessage()!=null)
            return e.getMessage();
        // Without a message, it prints the trace and falls back to toString, which gives the class
        // name.
        e.printStackTrace();
        return e.toString();
    }
}
