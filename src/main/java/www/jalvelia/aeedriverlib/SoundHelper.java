/*
 * Plays short notification sounds through SoundPool, with one pool per sound resource kept in a
 * static table. initSounds must run first, since it stores the context and preloads the notice
 * sound; until then playSound does nothing.
 */
package www.jalvelia.aeedriverlib;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.Dictionary;
import java.util.Hashtable;

public class SoundHelper {
    //声音帮助类
     static final Dictionary<Integer,SoundPool> soundPools=new Hashtable<>();
     static Context mContext=null;

    public static void initSounds(Context context) {
        mContext=context;
        // Allows up to 10 simultaneous streams on the system audio stream.
        SoundPool soundPool =new SoundPool(10, AudioManager.STREAM_SYSTEM,5);
        soundPool.load(context,R.raw.notice,1);
        soundPools.put(R.raw.notice,soundPool);
    }

    public static void playSound(int id) {
        try {
            if (mContext == null)
                return;
            SoundPool soundPool = soundPools.get(id);
            if (soundPool == null) {
                soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
                soundPool.load(mContext, id, 1);
            }
            //获取音频管理器,仅在普通铃声模式下播放
            AudioManager audioManager = (AudioManager)mContext. getSystemService(Context.AUDIO_SERVICE);
            // Silent and vibrate modes play nothing.
            switch (audioManager.getRingerMode()){
                case AudioManager.RINGER_MODE_NORMAL:
                    soundPool.play(1, 1, 1, 0, 0, 1);
                    break;

            }
        }catch (Exception e){e.printStackTrace();}
    }
    public static void playNotice()
    {
        playSound(R.raw.notice);
    }

}
