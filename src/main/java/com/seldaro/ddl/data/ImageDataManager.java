/*
 * Manages a picture cache in a fixed folder under external storage: it saves downloaded image
 * bytes, loads and removes files by name, and prunes files by count. Every method does nothing, or
 * returns null, when external storage is not mounted, and exceptions from file access are caught
 * and not passed on. ClientItem reads from this cache by picture name when it is built without a
 * bitmap.
 */
package com.seldaro.ddl.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Comparator;

public class ImageDataManager {
	private static final String pathImage = "/dundunle/cache/img/";
	private static final int MAX_IMAGE_NUM = 50;

	/**
	 * 按最后修改时间升序比较文件的比较器
	 */
	private static class ComparatorByLastModified implements Comparator<File>
	{
		@Override
		public int compare(File lhs, File rhs)
		{
			long result = lhs.lastModified() - rhs.lastModified();
			if(result > 0)
			{
				return 1;
			}
			else if(result == 0)
			{
				return 0;
			}
			else
			{
				return -1;
			}
		}  
		@Override
		public boolean equals(Object obj)
		{
			return true;
		}

	}
	
	//只保留最近修改的MAX_IMAGE_NUM张缓存图片
	public static void maintainCacheBitmap(){
		if (Environment.getExternalStorageState().equals(
				   Environment.MEDIA_MOUNTED)) {
			File sdcardDir=Environment.getExternalStorageDirectory();
			try {
				File image=new File(sdcardDir.getPath() + pathImage);
				if(image.exists() && image.isDirectory()){
					File[] imgs=image.listFiles();
					if(imgs.length>MAX_IMAGE_NUM){
						// Sorting oldest first puts the files to drop at the front; with 53 files,
						// the loop deletes indices 0 to 2 and keeps the 50 newest.
						Arrays.sort(imgs, new ComparatorByLastModified());
						int nimgs=imgs.length;
						for(int i=0; i<nimgs-MAX_IMAGE_NUM;i++){
							imgs[i].delete();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static Bitmap loadBitmapByFileName(String fileName){
		Bitmap img=null;
		if (Environment.getExternalStorageState().equals(
				   Environment.MEDIA_MOUNTED)) {
			File sdcardDir=Environment.getExternalStorageDirectory();
			FileInputStream fis=null;
			try {
				File image=new File(sdcardDir.getPath() + pathImage + fileName);
				fis = new FileInputStream(image);
				// Returns null when the file is missing, cannot be decoded, or storage is
				// unavailable, since each of these failures leaves img unset.
				img=BitmapFactory.decodeStream(fis);
			} catch (Exception e) {

			}finally{
				if(fis!=null){
					try {
						fis.close();
					} catch (Exception e2) {
					}
				}
			}
		}
		return img;
	}
	
	public static void removeImageByFileName(String picName){
		// An empty name would point the path at the cache folder itself.
		if(picName==null || picName.length()==0){
			return;
		}
		
		if (Environment.getExternalStorageState().equals(
				   Environment.MEDIA_MOUNTED)) {
			File sdcardDir=Environment.getExternalStorageDirectory();
			try {
				File image=new File(sdcardDir.getPath() + pathImage + picName);
				// 判断文件是否存在
				if(image.exists()){
					image.delete();
				}
			} catch (Exception e) {

			}
		}
	}
	
	public static boolean saveImage2SDCard(byte[] data, String fn){
		if(data==null || data.length<=0 || fn == null){
			return true;
		}
		if (Environment.getExternalStorageState().equals(
				   Environment.MEDIA_MOUNTED)) {
			File sdcardDir=Environment.getExternalStorageDirectory();
			FileOutputStream fos=null;
			try {
				File image=new File(sdcardDir.getPath() + pathImage);
				// 判断目录是否存在
				if(!image.exists()){
					image.mkdirs();
				}else{
					//自动清理
					File[] files=image.listFiles();
					// Once the folder holds more than 200 entries, every one of them is deleted
					// before the new file is written, not only the oldest.
					if(files!=null && files.length>200){
						int leng = files.length;
						for(int i=0; i<leng; i++){
							files[i].delete();
						}
					}
				}
				
				File imgFile=new File(sdcardDir.getPath() + pathImage + fn);
				// An existing file with the same name is kept as it is, and the new bytes are not
				// written.
				if(!imgFile.exists()){
					fos = new FileOutputStream(imgFile);
					fos.write(data);
					fos.flush();
				}
			} catch (Exception e) {

			}finally{
				if(fos!=null){
					try {
						fos.close();
					} catch (Exception e2) {
					}
				}
			}
		}
		return true;
	}
}
