/*
 * Stores favourite items in the favourite table and turns rows back into ClientItem objects for
 * display. Every method builds its own DBHelper, opens the database, and closes the cursor and
 * database in a finally block, so no connection is held between calls. Adding an item either
 * inserts a row or, when its id is already present, only refreshes its add time. Listing and
 * trimming both sort by that time, newest first, so re-adding an item moves it to the front and
 * keeps it from being trimmed.
 */
package com.seldaro.ddl.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.seldaro.ddl.common.Tools;
import com.seldaro.ddl.protocol.DDLProtocol;

import java.util.Vector;

public class FavouriteDataManager {
	
	private final Context context;
	
	/**
	 * Cursor reads use positions in this array, so reordering entries here changes which column
	 * each getInt or getString call sees.
	 */
	private static final String[] ROW_PROJECTION = new String[] {
		DBHelper.COL_ITEM_ID,
		DBHelper.COL_ITEM_TITLE,
		DBHelper.COL_ITEM_CONTENT,
		DBHelper.COL_ITEM_PIC,
		DBHelper.COL_ITEM_VEDIO,
		DBHelper.COL_ITEM_STAR,
		DBHelper.COL_ITEM_DEFAULT_PLAYTIME,
		DBHelper.COL_FAVOURITE_ADDTIME,
    }; 
	
	/**
	 * Row limit applied by trimFavourite.
	 */
	private static final int MAX_ITEMS = 500;
	
	public FavouriteDataManager(Context context){
		this.context = context;
	}
	
	/**
	 * 获取收藏夹中的条目
	 * @return 收藏夹条目列表，按收藏时间倒序
	 */
	public Vector<DDLProtocol.Item> getFavouriteItems(){
        DBHelper helper = new DBHelper(context);

        Vector<DDLProtocol.Item> items = new Vector<DDLProtocol.Item>();
		
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = null;
        
        try{
        	cursor = db.query(DBHelper.TABLE_FAVOURITE, ROW_PROJECTION, 
        			null, null, null, null, DBHelper.COL_FAVOURITE_ADDTIME + " DESC");
        	
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                String title = cursor.getString(1);
                String content = cursor.getString(2);
                String picUrl = cursor.getString(3);
                // ClientItem takes no video argument, so the stored value is set on the item.
                String video = cursor.getString(4);
                short star = (short) cursor.getInt(5);
                int playTime = cursor.getInt(6);
                // Passing a null bitmap makes the ClientItem constructor load the cached picture
                // by file name, so each row may read one file from external storage.
                ClientItem item = new ClientItem(id, title, content, 
    					picUrl, null, playTime, star);
                item.Veido = video;
                items.add(item);
            }
        }finally{
        	if(cursor != null)
        		cursor.close();
        	db.close();
        }
        return items;
	}
	
	/**
	 * 添加条目到收藏夹中，已存在时只更新收藏时间
	 * @param item 需要添加的条目
	 */
	public void addFavouriteItem(ClientItem item){
		if(item!=null){
			DBHelper helper = new DBHelper(context);
			SQLiteDatabase db = helper.getWritableDatabase();
			Cursor cursor = null;
			try {
				cursor = db.query(DBHelper.TABLE_FAVOURITE, new String[] {
		                DBHelper.COL_ITEM_ID
		        }, DBHelper.COL_ITEM_ID + "=?", new String[] {item.ItemId+""}, null, null, null, null);
				
				if(cursor.moveToNext()){
					ContentValues values = new ContentValues();
		            values.put(DBHelper.COL_FAVOURITE_ADDTIME, System.currentTimeMillis());
		            db.update(DBHelper.TABLE_FAVOURITE, values, DBHelper.COL_ITEM_ID + "=?",
		                    new String[] {item.ItemId+""});
		            Tools.debug("update history time OK");
		            
				}else{
					ContentValues values = new ContentValues();
					values.put(DBHelper.COL_ITEM_ID, item.ItemId);
					values.put(DBHelper.COL_ITEM_TITLE, item.Title);
					values.put(DBHelper.COL_ITEM_CONTENT, item.Text);
					values.put(DBHelper.COL_ITEM_PIC, item.Pic);
					values.put(DBHelper.COL_ITEM_VEDIO, item.Veido);
					values.put(DBHelper.COL_ITEM_DEFAULT_PLAYTIME, item.DefaultPlayTime);
					values.put(DBHelper.COL_ITEM_STAR, item.StarNum);
					values.put(DBHelper.COL_FAVOURITE_ADDTIME, System.currentTimeMillis());
					
					// The nullColumnHack argument only matters when values is empty; here values
					// always holds the id.
					db.insert(DBHelper.TABLE_FAVOURITE, DBHelper.COL_ITEM_ID, values);
				}
			} finally {
				if(cursor!=null)
					cursor.close();
				db.close();
			}
		}
	}
	
	/**
	 * 从收藏夹中移除条目
	 * @param item 需要移除的条目
	 */
	public void deleteFavouriteItem(DDLProtocol.Item item){
		if(item!=null){
			DBHelper helper = new DBHelper(context);
			SQLiteDatabase db = helper.getWritableDatabase();
			try {
				db.delete(DBHelper.TABLE_FAVOURITE, 
						DBHelper.COL_ITEM_ID + "=?", 
						new String[]{item.ItemId+""});
			} finally {
				db.close();
			}
		}
	}
	
	/**
	 * 整理收藏夹，保留最近收藏的MAX_ITEMS个条目
	 */
	public void trimFavourite(){
		DBHelper helper = new DBHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query(DBHelper.TABLE_FAVOURITE, new String[] {
	                DBHelper.COL_ITEM_ID
	        }, null, null, null, null, DBHelper.COL_FAVOURITE_ADDTIME + " DESC");
			
			int counter = 0;
			
			// The first loop steps past the newest MAX_ITEMS rows, and the second loop deletes
			// each remaining, older row by id. With 503 rows, 500 are skipped and the 3 oldest are
			// deleted; with 500 or fewer rows, the second loop has nothing to visit.
			while(counter < MAX_ITEMS && cursor.moveToNext())
				counter++;
			
			while(cursor.moveToNext()){
				// The id text from column 0 is placed directly into the where clause rather than
				// bound as an argument.
				db.delete(DBHelper.TABLE_FAVOURITE, 
						DBHelper.COL_ITEM_ID + "=" + cursor.getString(0), null);
			}
		} finally {
			if(cursor!=null)
				cursor.close();
			db.close();
		}
	}
	
	/**
	 * 清空收藏夹
	 */
	public void clearFavourite(){
		DBHelper helper = new DBHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			// A null where clause deletes every row in the favourite table.
			db.delete(DBHelper.TABLE_FAVOURITE, null, null);
		} finally {
			db.close();
		}
	}
}
