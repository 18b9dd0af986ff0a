/*
 * Holds one shared SoundPool with a single loaded sound under key 1, kept in static fields that
 * initSoundPool must fill before play is called. play scales the sound to the music stream's
 * current volume, so level 7 of a maximum 15 plays at about 0.47 on both channels.
 */
package com.example.uartdemo;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;
import java.util.Map;

public class Util {
	public static SoundPool sp;
	public static Context context;
	public static Map<Integer, Integer> suondMap;
	public static void initSoundPool(Context context){
		Util.context = context;
		sp=new SoundPool(1, AudioManager.STREAM_MUSIC, 1);
		suondMap=new HashMap<Integer, Integer>(); 
		suondMap.put(1, sp.load(context, R.raw.msg, 1));
	}
	
	public static void play(int music,int loop){
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);  
		float audioMaxVolumn = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float stremVolumnCurrent = am.getStreamVolume(AudioManager.STREAM_MUSIC) / audioMaxVolumn;  
		sp.play(suondMap.get(music), stremVolumnCurrent, stremVolumnCurrent, 1, loop, 1);
		
	}

}
