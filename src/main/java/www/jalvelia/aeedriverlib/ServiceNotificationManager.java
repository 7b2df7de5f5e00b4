/*
 * Builds and posts the library's notifications on one shared high-importance channel. The static
 * NotificationManager and channel are created lazily by chekcNotifyManager, which
 * createNotification and notify call first. removeNotification deletes the channel and clears it,
 * so the next call recreates it. createNotification only builds a notification for the caller,
 * while notify posts one itself.
 */
package www.jalvelia.aeedriverlib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

public class ServiceNotificationManager {
    //通知事件管理器,用于创建和移除前台通知
    public static NotificationManager mNotificationManager;
    private static NotificationChannel mChannel;
    /**
     * Used both as the channel id and as the visible channel name.
     */
    static final String ChannelID="AEEDriverChannel";
    public static final int NOTIFICATION_FOREGROUND_ID=1;
    /**
     * notify posts under this id, so it never replaces the FOREGROUND notification that
     * removeNotification cancels.
     */
    public static final int NOTIFICATION_NOTIFY_ID=2;

    /**
     * The channel is created on the manager, so the manager is obtained first; repeated calls
     * reuse both.
     */
    static void chekcNotifyManager(Context context){
        if(mNotificationManager==null)
            mNotificationManager= (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(mChannel==null)
        {
            mChannel=new  NotificationChannel(ChannelID, ChannelID ,  NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

    public static Notification createNotification(Context context,String notifyText){
        chekcNotifyManager( context);
        // Returns null when notifications are turned off for the app, so callers must handle null.
        if(!mNotificationManager.areNotificationsEnabled())
            return null;
        NotificationCompat.Builder builder=new NotificationCompat.Builder(context, ChannelID).setSmallIcon(R.drawable.ic_outline_notifications_24) .setContentTitle(notifyText);
        // Long text gets an expandable style: a 20-character text shows its first 16 characters
        // plus "..." as the summary, and the full text when expanded.
        if(notifyText.length()>16)
        {
            NotificationCompat.BigTextStyle big=new NotificationCompat.BigTextStyle();
            big.setBigContentTitle("Notify").setSummaryText(notifyText.substring(0,16)+"...").bigText(notifyText);
            builder.setStyle(big);
        }
        return builder.build();
    }

    public static void removeNotification(){
        if(mNotificationManager==null)return;
        mNotificationManager.cancel(NOTIFICATION_FOREGROUND_ID);
        // Deleting the channel removes it from the system, and clearing mChannel makes
        // chekcNotifyManager create it again.
        mNotificationManager.deleteNotificationChannel(ChannelID);
        mChannel=null;

    }

    public static void notify(Context context, String notifyText){
        chekcNotifyManager( context);
        if(!mNotificationManager.areNotificationsEnabled())
            return;
        // setAutoCancel dismisses the notification when it is tapped.
        NotificationCompat.Builder builder=new NotificationCompat.Builder(context, ChannelID).setSmallIcon(R.drawable.ic_outline_notifications_24) .setContentTitle(notifyText).setAutoCancel(true);
        if(notifyText.length()>16)
        {
            NotificationCompat.BigTextStyle big=new NotificationCompat.BigTextStyle();
            big.setBigContentTitle("Notify").setSummaryText(notifyText.substring(0,16)+"...").bigText(notifyText);
            builder.setStyle(big);
        }
        mNotificationManager.notify(NOTIFICATION_NOTIFY_ID, builder.build());
    }
}
