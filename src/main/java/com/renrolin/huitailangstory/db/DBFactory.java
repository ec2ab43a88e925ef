/*
 * Owns the BabyStory.db SQLite file through SQLiteOpenHelper. onCreate builds the PlayList and
 * PlayListDetail tables and seeds one empty play list for each title in the DefaultPlayLists
 * string array. onUpgrade drops both tables and rebuilds them, so any version change discards the
 * stored lists.
 */
package com.renrolin.huitailangstory.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renrolin.huitailangstory.R;
import com.renrolin.huitailangstory.util.LogUtil;

public class DBFactory extends SQLiteOpenHelper {
	private final static String DataBase_Name = "BabyStory.db";
	private String[] playLists = null;

	public DBFactory(Context context) {
		// 13 is compared with the stored version when the database is first opened; a mismatch
		// runs onUpgrade.
		super(context, DataBase_Name, null, 13);
		// Loaded here because onCreate runs later, lazily on first open, and needs these titles.
		playLists =   context.getResources().getStringArray(R.array.DefaultPlayLists);
	}
	@Override
	public void close() {
		super.close();
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "CREATE TABLE PlayList (_id INTEGER PRIMARY KEY AUTOINCREMENT, title NVARCHAR(128), total INTEGER)";
		db.execSQL(sql);
		sql = "CREATE TABLE PlayListDetail (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, playlist_id INTEGER, title NVARCHAR(128), format NVARCHAR(32), size INTEGER, author NVARCHAR(128), album NVARCHAR(128), duration INTEGER, url NVARCHAR(512), local NVARCHAR(512))";
		db.execSQL(sql);
		if(playLists!=null)
		{
			db.beginTransaction();
			for(String name : playLists)
			{
				// Each default title starts with total 0 and no PlayListDetail rows.
				db.execSQL("insert into PlayList(title, total) values(?,0)", new String[] { name });
			}
		} 
		db.setTransactionSuccessful();
		db.endTransaction();
		LogUtil.d("QN", "onDBCreate ver:"+db.getVersion());
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int   newVersion) {  
		db.execSQL("DROP TABLE IF EXISTS PlayList");
		db.execSQL("DROP TABLE IF EXISTS PlayListDetail");
		this.onCreate(db);
	} 
	
	/**
	 * Opens or creates the database, running onCreate or onUpgrade first when needed.
	 */
	public SQLiteDatabase openDB() {
		return this.getReadableDatabase();
	}

}
