/*
 * Creates and versions the SQLite file ddl.db, which holds two tables: one for the items of stored
 * groups and one for favourite items. The data classes in this package open it through new helper
 * instances and refer to tables and columns only through these constants.
 */
package com.seldaro.ddl.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class DBHelper extends SQLiteOpenHelper{
    private static final String DB_NAME = "ddl.db";
    private static final int DB_VERSION = 1;

    /**
     * The group table has no key, so the same item id can appear in several rows, for example once
     * in the current group and once in the next group.
     */
    static final String TABLE_GROUP = "tb_group";//组内的item
    static final String COL_ITEM_ID = "item_id";//条目id
    static final String COL_ITEM_TITLE = "item_title";//标题
    static final String COL_ITEM_CONTENT = "item_content";//文本内容
    static final String COL_ITEM_PIC = "item_pic";//图片
    static final String COL_ITEM_VEDIO = "item_vedio";//视频
    static final String COL_GROUP_STAR = "group_star";//group星级
    static final String COL_GROUP_TYPE = "type";//组的类型1为当前，2为下一组
    static final String COL_ITEM_SORT = "item_sort";//itemgroup中的排序
    static final String COL_ITEM_STAR = "item_star";//item星级
    static final String COL_ITEM_DEFAULT_PLAYTIME = "item_dplayt";//item默认播放时间
    static final String COL_GROUP_ID = "group_id";//组id
    
    static final String TABLE_FAVOURITE = "tb_favourite";//收藏夹
    static final String COL_FAVOURITE_ADDTIME = "f_addtime";//收藏时间

    DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_GROUP + " ("
                + COL_ITEM_ID + " INTEGER, "
                + COL_ITEM_TITLE + " TEXT, "
                + COL_ITEM_CONTENT + " TEXT, "
                + COL_ITEM_PIC + " TEXT, "
                + COL_ITEM_VEDIO + " TEXT, "
                + COL_ITEM_SORT + " INTEGER,"
                + COL_ITEM_STAR + " INTEGER,"
                + COL_ITEM_DEFAULT_PLAYTIME + " INTEGER,"
                + COL_GROUP_TYPE + " INTEGER,"
                + COL_GROUP_STAR + " INTEGER,"
                + COL_GROUP_ID + " INTEGER);");
        // Here item_id is the primary key, so each item can be stored once; callers update the
        // existing row instead of inserting again.
        db.execSQL("CREATE TABLE " + TABLE_FAVOURITE + " ("
                + COL_ITEM_ID + " INTEGER PRIMARY KEY, "
                + COL_ITEM_TITLE + " TEXT, "
                + COL_ITEM_CONTENT + " TEXT, "
                + COL_ITEM_PIC + " TEXT, "
                + COL_ITEM_VEDIO + " TEXT, "
                + COL_ITEM_DEFAULT_PLAYTIME + " INTEGER, "
                + COL_ITEM_STAR + " INTEGER, "
                + COL_FAVOURITE_ADDTIME + " INTEGER);");	
	}

	/**
	 * Runs only when DB_VERSION is raised above the version stored in the file; both tables are
	 * dropped and recreated, so stored groups and favourites are lost.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUP);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVOURITE);
		onCreate(db);
	}
}
