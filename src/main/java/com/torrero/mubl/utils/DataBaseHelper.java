package com.torrero.mubl.utils;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

/**
 * 앱의 로컬 DB (저장한 프로젝트와 그 씬들). 처음 시작할 때 만든다.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "mubl.db";
	private static final int DB_VERSION = 1;

	public DataBaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Creates the database file and its tables if they do not exist yet, then closes it.
	 */
	public void createDataBase() throws IOException {
		getWritableDatabase();
		close();
	}

	public void openDataBase() throws SQLException {
		getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// rows are addressed by the implicit rowid, so no table declares an INTEGER PRIMARY KEY
		db.execSQL("create table t_project(f_th_id INTEGER, f_th_theme_id TEXT, f_th_name TEXT, f_th_thumb TEXT, f_th_media TEXT, "
				+ "f_th_music_title TEXT, f_th_music_artist TEXT, f_th_music_limit TEXT, "
				+ "f_th_image_caption INTEGER, f_th_text_title INTEGER, f_th_text_description INTEGER, "
				+ "f_create_date TEXT, f_state INTEGER DEFAULT 0, f_muble_id TEXT, f_project_id TEXT, f_video_date INTEGER, "
				+ "f_title TEXT, f_content TEXT, f_percent INTEGER DEFAULT 0)");
		db.execSQL("create table t_scenes(f_pno INTEGER, f_type INTEGER, f_state INTEGER DEFAULT 0, f_filename TEXT)");
		db.execSQL("create table t_textscene(f_sno INTEGER, f_text TEXT, f_subtext TEXT)");
		db.execSQL("create table t_photoscene(f_sno INTEGER, f_text TEXT, f_src TEXT, f_width INTEGER, f_height INTEGER)");
		db.execSQL("create table t_videoscene(f_sno INTEGER, f_src TEXT, f_duration REAL, f_oriduration REAL, f_start REAL, "
				+ "f_playaudio INTEGER, f_preparing INTEGER)");
		db.execSQL("create table t_musicscene(f_sno INTEGER, f_music TEXT, f_type TEXT, f_descryption TEXT, f_time TEXT, f_limit TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
