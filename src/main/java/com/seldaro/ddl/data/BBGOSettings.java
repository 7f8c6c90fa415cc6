/*
 * Keeps app settings as key-value pairs in one private SharedPreferences file, read and written
 * through static methods that each take a Context. Every setter writes with commit, which saves
 * synchronously before returning. The auto-open and max-time setters first read the stored value,
 * and they write and call the one static listener only when the new value differs, so setting the
 * same value twice notifies once. Getters fall back to defaults when a key was never written:
 * first-run and auto-open default to true, max time to 4, and user id and update count to 0.
 */
package com.seldaro.ddl.data;

import android.content.Context;
import android.content.SharedPreferences;

public class BBGOSettings {
	
	public interface OnSettingsChangeListenser{
		public void isOpenAutoSettingChanged(boolean isOpen);
		public void maxTimeSettingChanged(int maxTimeOfMinutes);
	}

	private static final String FILE_SETTINGS = "settings.data";
	private static final String KEY_CURRENT_READ_OVER="READ_OVER";
	private static final String KEY_FIRST="KEY_FIRST";
	private static final String KEY_AUTO="KEY_AUTO";
	private static final String KEY_MAXTIME="KEY_MAXTIME";
	private static final String KEY_LOGIN_ID="ID";
	
	private static final String KEY_OPTION_UPDATE_TIMES="OP_U";
	
	/**
	 * One listener is shared by the whole process; registering another replaces it, and passing
	 * null stops notifications.
	 */
	private static OnSettingsChangeListenser mListenser=null;
	
	public static void setNotFirstFlag(Context context){
		SharedPreferences prefer=context.getSharedPreferences(FILE_SETTINGS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=prefer.edit();
		editor.putBoolean(KEY_FIRST, false);
		editor.commit();
	}
	
	/**
	 * Returns true until setNotFirstFlag has stored false, so a fresh install or cleared app data
	 * reads as a first run.
	 */
	public static boolean getIsFirstFlag(Context context){
		SharedPreferences prefer=context.getSharedPreferences(FILE_SETTINGS, Context.MODE_PRIVATE);
		boolean is=prefer.getBoolean(KEY_FIRST, true);
		return is;
	}
	
	public static boolean getIsOpenAuto(Context context){
		SharedPreferences prefer=context.getSharedPreferences(FILE_SETTINGS, Context.MODE_PRIVATE);
		boolean is=prefer.getBoolean(KEY_AUTO, true);
		return is;
	}
	
	public static void setIsOpenAuto(Context context, boolean isOpen){
		boolean old=getIsOpenAuto(context);
		if(old!=isOpen){
			SharedPreferences prefer=context.getSharedPreferences(FILE_SETTINGS, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor=prefer.edit();
			editor.putBoolean(KEY_AUTO, isOpen);
			editor.commit();
			if(mListenser!=null){
				mListenser.isOpenAutoSettingChanged(isOpen);
			}
		}
	}
	
	//返回设置的单个条目的最长播放时间
	public static int getMaxTimeSetting(Context context){
		SharedPreferences prefer=context.getSharedPreferences(FILE_SETTINGS, Context.MODE_PRIVATE);
		int num=prefer.getInt(KEY_MAXTIME, 4);
		return num;
	}
	
	/**
	 * The comparison is against the stored value, which defaults to 4, so setting 4 on a fresh
	 * file writes nothing and fires no callback.
	 */
	public static void setMaxTimeSetting(Context context, int num){
		int old=getMaxTimeSetting(context);
		if(old!=num){
			SharedPreferences prefer=context.getSharedPreferences(FILE_SETTINGS, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor=prefer.edit();
			editor.putInt(KEY_MAXTIME, num);
			editor.commit();
			if(mListenser!=null){
				mListenser.maxTimeSettingChanged(num);
			}
		}
	}
	
	/**
	 * Negative stored ids read back as 0, so a stored -5 returns 0; callers see 0 both when no id
	 * was saved and when a negative one was.
	 */
	public static int getUserId(Context context){
		SharedPreferences prefer=context.getSharedPreferences(FILE_SETTINGS, Context.MODE_PRIVATE);
		int id=prefer.getInt(KEY_LOGIN_ID, 0);
		if(id<0){
			id=0;
		}
		return id;
	}
	
	public static void setUserId(Context context, int id){
		SharedPreferences prefer=context.getSharedPreferences(FILE_SETTINGS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=prefer.edit();
		editor.putInt(KEY_LOGIN_ID, id);
		editor.commit();
	}
	
	public static boolean getIsReadOver(Context context){
		return true;
	}
	
	public static void setIsReadOver(Context context, boolean is){
		SharedPreferences prefer=context.getSharedPreferences(FILE_SETTINGS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=prefer.edit();
		editor.putBoolean(KEY_CURRENT_READ_OVER, is);
		editor.commit();
	}

	public static int getOptionUpdateTimes(Context context){
		SharedPreferences prefer=context.getSharedPreferences(FILE_SETTINGS, Context.MODE_PRIVATE);
		int id=prefer.getInt(KEY_OPTION_UPDATE_TIMES, 0);
		return id;
	}
	
	public static void setOptionUpdateTimes(Context context, int times){
		SharedPreferences prefer=context.getSharedPreferences(FILE_SETTINGS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=prefer.edit();
		editor.putInt(KEY_OPTION_UPDATE_TIMES, times);
		editor.commit();
	}
	
	/**
	 * Listener callbacks run on the thread that called the setter, right after the commit.
	 */
	public static void setOnSettingsChangeListenser(OnSettingsChangeListenser li){
		mListenser=li;
	}
}
