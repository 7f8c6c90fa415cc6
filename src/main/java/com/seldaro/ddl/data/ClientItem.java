package com.seldaro.ddl.data;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.seldaro.ddl.R;
import com.seldaro.ddl.common.Tools;
import com.seldaro.ddl.common.Util;
import com.seldaro.ddl.protocol.DDLProtocol;

/**
 * A protocol item that also holds its picture. picName is derived from the Pic URL and names the
 * file in the local image cache.
 */
public class ClientItem extends DDLProtocol.Item{
	
	public final String picName;
	
	private Bitmap bmPic;

	/**
	 * 由协议条目构造条目类
	 * 以下属性被使用：
	 * int ItemId;
	 * String Title;
	 * String Text;
	 * String Pic;
	 * int DefaultPlayTime;
	 * short StarNum;
	 */
	public ClientItem(DDLProtocol.Item item){
		// Passing a null bitmap makes the other constructor try the local image cache.
		this(item.ItemId, item.Title, item.Text, item.Pic, null, item.DefaultPlayTime, item.StarNum);

		Tools.debug("ItemId:"+ItemId+",Pic:"+Pic+",StarNum:"+StarNum);
		
	}
	
	/**
	 * 构造条目类，bm为null时从本地缓存加载图片
	 */
	public ClientItem(int id, String title, String content,
			String picUrl, Bitmap bm, int defaultPlayTime, short star){
		ItemId=id;
		Title=title;
		Text=content;
		Pic=picUrl;
		picName=Util.getPicNameByUrlPath(picUrl);
		// The load yields null when storage is unmounted or the file is not cached, so
		// getPicBitmap may return null.
		if(bm==null){
			bmPic=ImageDataManager.loadBitmapByFileName(picName);
		}else{
			bmPic=bm;
		}
		StarNum=star;
		DefaultPlayTime=defaultPlayTime;
	}
	
	/**
	 * 获取图片Bitmap
	 * @return 图片Bitmap
	 */
	public Bitmap getPicBitmap(){
		return bmPic;
	}
	
	/**
	 * 设置图片Bitmap
	 * @param bm 图片Bitmap
	 */
	public void setPicBitmap(Bitmap bm){
		bmPic=bm;
	}
	
	/**
	 * 分享该条目
	 * @param context 该activity的context
	 */
	public void shareItem(Context context){
		Uri uri = null;
		// Without a bitmap, or when the media store cannot take it, the stream extra is a null
		// uri, and only text is shared.
		if(bmPic!=null){
			String saved = MediaStore.Images.Media.insertImage(
						context.getContentResolver(), this.getPicBitmap(), null, null);
			uri = saved == null ? null : Uri.parse(saved);
		}
		
		String text = Text;
		// An empty text falls back to the title. For example, the title "abc" becomes "abc @" plus
		// the app name.
		if (text == null || text.length() == 0)
			text = Title;
		text += " @" + context.getString(R.string.app_name);
		
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		
		// NEW_TASK lets the chooser start even when the context is not an Activity.
		shareIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
		// These extras are read by SMS apps. The EXTRA_* keys below serve other targets.
		shareIntent.putExtra("address", "");
		shareIntent.putExtra("compose_mode", false);
		shareIntent.putExtra("exit_on_sent", true);
		shareIntent.putExtra("subject", "");
		shareIntent.putExtra("sms_body",text);

		
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, Title);
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		shareIntent.setType("image/png");
		context.startActivity(Intent.createChooser(shareIntent,
				context.getString(R.string.shareto)));
	}
}
