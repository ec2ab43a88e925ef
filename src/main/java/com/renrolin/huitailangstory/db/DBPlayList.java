/*
 * Implements play-list storage on top of DBFactory: PlayList rows hold a title and a cached song
 * count, and PlayListDetail rows hold one song each, linked by playlist_id. Every public method
 * opens the database, does its work and ends with close(), so no connection is held between calls.
 * Multi-row writes run inside a transaction that is ended in finally, so an SQLException there
 * rolls back the whole batch. addtoPlayList and removeFromList recompute total from the detail
 * rows.
 */
package com.renrolin.huitailangstory.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.renrolin.huitailangstory.model.CategoryEntity;
import com.renrolin.huitailangstory.model.MediaEntity;

import java.util.ArrayList;
import java.util.List;

public class DBPlayList  extends   DBFactory{
	private final static String TB_PLAYLIST_DETAIL = "PlayListDetail";
	private final static String TB_PLAYLIST = "PlayList";

	public DBPlayList(Context context) {
		super(context);
	}

	/**
	 * Reads every play list in table order; an empty table yields an empty list.
	 */
	public List<CategoryEntity> getPlayLists() {
		CategoryEntity cate = null;
		List<CategoryEntity> lst = new ArrayList<CategoryEntity>();
		SQLiteDatabase db = this.openDB();
		String sql = "select _id,title,total from PlayList";
		Cursor cur = db.rawQuery(sql, null);
		while (cur != null && cur.moveToNext()) {
			cate = new CategoryEntity();
			cate.id = cur.getInt(0);
			cate.title = cur.getString(1);
			cate.total = cur.getInt(2);
			lst.add(cate);
		}
		cur.close();
		this.close();
		return lst;
	}
	
	/**
	 * When no row has this id, the result is a fresh CategoryEntity with no fields read from the
	 * database, not null.
	 */
	public CategoryEntity getPlayList(int id) {
		CategoryEntity cate = new CategoryEntity();
		SQLiteDatabase db = this.openDB();
		String sql = "select _id,title,total from PlayList where _id="+id;
		Cursor cur = db.rawQuery(sql, null);
		if (cur != null && cur.moveToNext()) {
			cate.id = cur.getInt(0);
			cate.title = cur.getString(1);
			cate.total = cur.getInt(2);
		}
		cur.close();
		this.close();
		return cate;
	}

	/**
	 * Returns the songs of one play list; neither the local column nor the row key _id is read, so
	 * MediaEntity.id is the song id stored at insert.
	 */
	public List<MediaEntity> getPlayListDetail(int playListId) {
		MediaEntity detail = null;
		List<MediaEntity> lst = new ArrayList<MediaEntity>();
		SQLiteDatabase db = this.openDB();
		String sql = "select id,title,format,size,author,album,duration,url from "
				+ TB_PLAYLIST_DETAIL + " where playlist_id=?";
		Cursor cur = db.rawQuery(sql, new String[] { String.valueOf(playListId) });

		while (cur != null && cur.moveToNext()) {
			detail = new MediaEntity();
			detail.id = cur.getInt(0);
			detail.title = cur.getString(1);
			detail.format = cur.getString(2);
			detail.size =cur.getInt(3);
			detail.author = cur.getString(4);
			detail.album = cur.getString(5);
			detail.duration = cur.getInt(6);
			detail.url = cur.getString(7);
			lst.add(detail);
		}
		cur.close();
		this.close();
		return lst;
	}

	/**
	 * 创建歌单并写入歌曲。成功返回rowid，失败返回-1
	 * 
	 * @param list
	 * @return rowId
	 */
	public long createPlayList(String title, ArrayList<MediaEntity> list) {
		long id = -1;
		// total is taken from list.size() before any detail row is written and is not recounted
		// afterwards.
		int total = list.size();
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("total", total);
		SQLiteDatabase db = this.openDB();
		try {
			// SQLiteDatabase.insert returns -1 on failure rather than throwing, so id is -1
			// whenever the row was not added.
			id =  db.insert(TB_PLAYLIST, null, values);

		} catch (SQLException e) {
			id = -1;
		} finally {
			this.close();
		}
		System.out.println("createPlayList:rowId="+id);
		// Songs are written only when the play-list row exists; rowids start at 1, so id > 0 means
		// the insert succeeded.
		if (id > 0) {
			// 下面代码用来添加记录内容
			db = this.openDB();

			// The new rowid is written into the SQL text, and the nine placeholders follow the
			// column list after playlist_id, so bind index 1 is title and index 9 is the song id.
			SQLiteStatement stmt =  db.compileStatement("insert into "
					+ TB_PLAYLIST_DETAIL + "(playlist_id, title,format,size,author,album,duration,url,local,id) values("+id+",?,?,?,?,?,?,?,?,?)");
			db.beginTransaction();  
			try {
				for (MediaEntity media : list) {
					stmt.bindString(1, media.title);
					stmt.bindString(2, media.format);
					stmt.bindLong(3, media.size);
					stmt.bindString(4, media.author);
					stmt.bindString(5, media.album);
					stmt.bindLong(6, media.duration);
					stmt.bindString(7, media.url);
					// local is always stored as an empty string.
					stmt.bindString(8, "");
					stmt.bindLong(9, media.id);
					stmt.executeInsert();
				}
				// Reached only if every insert succeeded; an SQLException leaves it unset, so
				// endTransaction rolls back all songs, while the play-list row, committed earlier,
				// remains with its total.
				db.setTransactionSuccessful();
			} catch (SQLException e) {
			}finally { //这段代码一定要有，否贼事务提交不会执行，导致数据不会写入到数据库
				  stmt.close();
				  db.endTransaction();
				  this.close();
			}
		}
		return id;
	}

	/**
	 * Creates an empty play list and returns its rowid, or -1 when the insert fails.
	 */
	public long createPlayList(String title) {
		// 数据库中写入歌单数据
		long id = -1;
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("total", 0);
		SQLiteDatabase db = this.openDB();
		try {
			id =  db.insert(TB_PLAYLIST, null, values);
	 
		} catch (SQLException e) {
			id = -1;
		} finally {
			this.close();
		}
		return id;
	}



	/**
	 * Inserts songs into an existing play list, deleting its current songs first when clear is
	 * true. The delete, the inserts and the count update share one transaction, so on an
	 * SQLException none of them take effect and nothing is reported to the caller.
	 */
	public void addtoPlayList(int playListId, List<MediaEntity> songs, boolean clear) {
		SQLiteDatabase db = this.openDB();		
		SQLiteStatement stmt =  db.compileStatement("insert into "
				+ TB_PLAYLIST_DETAIL + "(playlist_id, title,format,size,author,album,duration,url,local,id) values("+playListId+",?,?,?,?,?,?,?,?,?)");
		db.beginTransaction();  
		try {
			if(clear){
				db.execSQL("delete from PlayListDetail where playlist_id=?", new String[] { String.valueOf(playListId) });
			}
			for (MediaEntity media : songs) {
				stmt.bindString(1, media.title);
				stmt.bindString(2, media.format);
				stmt.bindLong(3, media.size);
				stmt.bindString(4, media.author);
				stmt.bindString(5, media.album);
				stmt.bindLong(6, media.duration);
				stmt.bindString(7, media.url);
				stmt.bindString(8, "");
				stmt.bindLong(9, media.id);
				stmt.executeInsert();
			}
			// total is set from a fresh count rather than incremented: with clear false, 3
			// existing songs and 2 new ones, it becomes 5 whatever it held before.
			db.execSQL("update PlayList set total=(select count(*) from PlayListDetail where playlist_id=?) where _id=?", new String[] { String.valueOf(playListId), String.valueOf(playListId) });

			db.setTransactionSuccessful();
		} catch (SQLException e) {
		}finally { //这段代码一定要有，否贼事务提交不会执行，导致数据不会写入到数据库
			  // The statement is closed and the transaction ended before close(), while the
			  // database is still open.
			  stmt.close();
			  db.endTransaction();
			  this.close();
		}
		
 	}
	
	/**
	 * Appends without removing existing songs; the schema has no unique key on the song id, so the
	 * same song can be stored twice.
	 */
	public void addtoPlayList(int playListId, List<MediaEntity> songs){
		addtoPlayList(playListId, songs, false);
	}
	
	/**
	 * Replaces the play list's songs with the given ones.
	 */
	public void savePlayList(int playListId, List<MediaEntity> songs){
		addtoPlayList(playListId, songs, true);
	}

	/**
	 * 删除歌单
	 * 
	 * @param id
	 * @return false:删除失败，true:删除成功
	 */
	public boolean deletePlayList(int id) {
		boolean result = true;
		SQLiteDatabase db = this.openDB();
		db.beginTransaction();
		try {
			db.execSQL("delete from " + TB_PLAYLIST_DETAIL
					+ " where playlist_id=" + id);
			db.execSQL("delete from " + TB_PLAYLIST + " where _id=" + id);
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			result = false;
		} finally { //这段代码一定要有，否贼事务提交不会执行，导致数据不会写入到数据库
			  db.endTransaction();
			  this.close();
		}

		return result;
	}
	
	/**
	 * 歌单重命名
	 * 
	 * @param id
	 *            歌单id
	 * @param title
	 *            新的歌单名称
	 * @return
	 */
	public boolean rename(int id, String title) {
		// Stays true even when no row has this id, since an update that touches zero rows is not
		// an error.
		boolean result = true;
		SQLiteDatabase db = this.openDB();
		try {
			db.execSQL("update " + TB_PLAYLIST + " set title=? where _id="
					+ id, new String[] { title });

		} catch (SQLException e) {
			result = false;
		} finally {
			this.close();
		}
		return result;
	}

	/**
	 * 从歌单中删除歌曲
	 * 
	 * @param playListId
	 *            歌单id
	 * @param ids
	 *            要删除的歌曲id列表
	 * @return
	 */
	public boolean removeFromList(int playListId, int[] ids) {
		// Deletes each listed song id from this play list, then recounts total; ids that are not
		// present are skipped without error, and any SQLException rolls back all the deletions and
		// returns false.
		boolean result = true;
		SQLiteDatabase db = this.openDB();
		SQLiteStatement stmt =  db.compileStatement("delete from PlayListDetail where playlist_id=? and id=?");
		db.beginTransaction();  
		try {
			for (int id : ids) {
				stmt.bindLong(1, playListId);
				stmt.bindLong(2, id);
 				stmt.execute();
			}
			db.execSQL("update PlayList set total=(select count(*) from PlayListDetail where playlist_id=?) where _id=?", new String[] { String.valueOf(playListId), String.valueOf(playListId) });
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			result = false;
		} finally { 
			  stmt.close();
			  db.endTransaction();
			  this.close();
		}
		return result;
	}
	
	/**
	 * Sets url on every song whose title matches, across all play lists, and returns true even if
	 * no title matched.
	 */
	public boolean refreshUrl(String url,String title){
		boolean result=true;
		SQLiteDatabase db = this.openDB();
		try {			
			db.execSQL("update " + TB_PLAYLIST_DETAIL + " set url=? where title=?", new String[] { url ,title});
		} catch (SQLException e) {
			result = false;
		} finally {
			this.close();
		}
		return result;
	}

}
