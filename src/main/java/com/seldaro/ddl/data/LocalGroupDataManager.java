/*
 * Keeps two groups of items in the group table, marked by type as current or next, so a following
 * group can be stored ahead of time and later promoted. addGroup writes one row per item with its
 * list position and copies the group id and star onto every row; getGroup reads the rows of one
 * type back in that order and rebuilds the group. Each method opens and closes its own database
 * connection, and the replace and promote steps run as separate statements without a transaction.
 */
package com.seldaro.ddl.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.seldaro.ddl.protocol.DDLProtocol;

import java.util.ArrayList;

public class LocalGroupDataManager {
	
	public static final int TYPE_CURRENT_GROUP=1;
	public static final int TYPE_NEXT_GROUP=2;
	
	private final Context context;
	
	private static final String[] ROW_PROJECTION = new String[] {
		DBHelper.COL_ITEM_ID,
		DBHelper.COL_ITEM_TITLE,
		DBHelper.COL_ITEM_CONTENT,
		DBHelper.COL_ITEM_PIC,
		DBHelper.COL_ITEM_VEDIO,
		DBHelper.COL_ITEM_DEFAULT_PLAYTIME,
		DBHelper.COL_ITEM_STAR,
		DBHelper.COL_GROUP_STAR,
		DBHelper.COL_GROUP_ID,
    }; 
	
	private static final int MAX_ITEMS = 100;
	
	public LocalGroupDataManager(Context context){
		this.context = context;
	}
	
	/**
	 * 获取指定类型的组
	 * @param type 组类型1当前2下一组
	 * @return 组，没有条目时为null
	 */
	public DDLProtocol.Group getGroup(int type){
		DDLProtocol.Group group=null;
        DBHelper helper = new DBHelper(context);

		
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = null;
        
        try{
        	ArrayList<DDLProtocol.Item> items = new ArrayList<DDLProtocol.Item>();
			
        	cursor = db.query(DBHelper.TABLE_GROUP, ROW_PROJECTION, 
        			DBHelper.COL_GROUP_TYPE + "=?", new String[]{type + ""}, null, null, DBHelper.COL_ITEM_SORT + " asc");
        	
        	// Group star and id are taken from the last row read; addGroup writes the same values
        	// on every row of a group, so any row gives the same result.
        	short groupStar=0;
        	
        	int groupId=0;
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                String title = cursor.getString(1);
                String content = cursor.getString(2);
                String picUrl = cursor.getString(3);
                String video = cursor.getString(4);
                int playTime = cursor.getInt(5);
                // addGroup stores item stars as floats, so the value is read with getFloat and
                // truncated to short; for example, 3.0 becomes 3.
                short itemStar = (short) cursor.getFloat(6);
                groupStar = (short) cursor.getInt(7);
                groupId = cursor.getInt(8);
                ClientItem item = new ClientItem(id, title, content, 
    					picUrl, null, playTime, itemStar);
                // ClientItem takes no video argument, so the stored value is set on the item.
                item.Veido = video;
                items.add(item);

            }
            
            // An empty result returns null instead of a group with no items, so callers must check
            // for null.
            if(items.size()>0){
            	group=new DDLProtocol.Group();
            	group.StarNum=groupStar;
            	group.Items=items;
            	group.GroupId=groupId;
            }
        }finally{
        	if(cursor != null)
        		cursor.close();
        	db.close();
        }
        return group;
	}
	
	/**
	 * 将下一组的内容作为当前组
	 */
	public void changeNext2Current(){
		
		// The current rows must be removed first; otherwise the retagged next rows would mix with
		// the old current ones under the same type.
		deleteGroup(TYPE_CURRENT_GROUP);
		
		DBHelper helper = new DBHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
            values.put(DBHelper.COL_GROUP_TYPE, TYPE_CURRENT_GROUP);
            String[] temp = {TYPE_NEXT_GROUP + ""};
            db.update(DBHelper.TABLE_GROUP, values, DBHelper.COL_GROUP_TYPE + "=?",
                    temp);
		} finally {
			db.close();
		}
	}
	
	/**
	 * 保存组的条目，替换同类型的旧组
	 * @param group 需要添加的组
	 * @param type 组类型1当前2下一组
	 */
	public void addGroup(DDLProtocol.Group group, int type){
		if(group != null){
			// Clearing the old group of this type first keeps one group per type; without this
			// step, the new rows would be added to the old ones.
			deleteGroup(type);
			
			DBHelper helper = new DBHelper(context);
			SQLiteDatabase db = helper.getWritableDatabase();
			try {
				int leng=group.Items.size();
				
				for(int i=0; i<leng; i++){
					// Every item in the list must be a ClientItem, or this cast throws.
					ClientItem item=(ClientItem)group.Items.get(i);
					ContentValues values=new ContentValues();
					values.put(DBHelper.COL_ITEM_ID, item.ItemId);
					values.put(DBHelper.COL_ITEM_TITLE, item.Title);
					values.put(DBHelper.COL_GROUP_TYPE, type);
					values.put(DBHelper.COL_ITEM_CONTENT, item.Text);
					values.put(DBHelper.COL_ITEM_PIC, item.Pic);
					values.put(DBHelper.COL_ITEM_VEDIO, item.Veido);
					values.put(DBHelper.COL_ITEM_DEFAULT_PLAYTIME, item.DefaultPlayTime);
					// The list index becomes the sort key that getGroup orders by, so the saved
					// order comes back unchanged.
					values.put(DBHelper.COL_ITEM_SORT, i);
					values.put(DBHelper.COL_ITEM_STAR, (float) item.StarNum);
					values.put(DBHelper.COL_GROUP_ID, group.GroupId);
					values.put(DBHelper.COL_GROUP_STAR, group.StarNum);
					db.insert(DBHelper.TABLE_GROUP, null, values);
				}
			} finally {
				db.close();
			}
		}
	}
	
	/**
	 * 删除组
	 * @param type 组类型1当前2下一组
	 */
	public void deleteGroup(int type){
		DBHelper helper = new DBHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			String[] temp={type+""};
			db.delete(DBHelper.TABLE_GROUP, 
					DBHelper.COL_GROUP_TYPE + "=?",temp);
		} finally {
			db.close();
		}
	}
	
	/**
	 * 清空所有组
	 */
	public void clearGroups(){
		DBHelper helper = new DBHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			db.delete(DBHelper.TABLE_GROUP, null, null);
		} finally {
			db.close();
		}
	}
}
