/*
 * Sends tagged, level-marked log lines to the running AEEService instead of Android logcat; when
 * no service is available the line is dropped.
 */
package www.jalvelia.aeedriverlib;

public final class Log {
    static void writeLog(String text){
        // AEEService.instance may itself be null or may yield null.
        AEEService service= AEEService.instance==null? null: AEEService.instance.get();
        if (service!=null) //如果服务类不为空，则通过服务输出日志
            try {
                service.AeedriverLogPrintf(text);
            }catch (Exception e){
                // Failures in the service's logger go to logcat, so logging never throws.
                android.util.Log.e("Log",ExceptionHelper.getErrorMessage(e));
            }

    }
    //按级别输出日志: I 信息, V 详细, E 错误
    public static void  i(String tag , String msg)
    {writeLog(String.format("%s~I %s",tag,msg));}

    /**
     * For example, v("Config","x") produces "Config~V x".
     */
    public static void  v(String tag , String msg)
    {writeLog(String.format("%s~V %s",tag,msg));}

    public static void  e(String tag , String msg)
    {writeLog(String.format("%s~E %s",tag,msg));}

    public static void  e(String tag , String msg,Throwable e)
    {writeLog(String.format("%s~E %s",tag,msg));}

}
