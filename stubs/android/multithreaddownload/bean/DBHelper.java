// Stand-in for the multithreaddownload library's DBHelper, written for this app from its callers; not the library's code.
// Database "download.db", table fileDownloading: one row per (downPath = URL, threadId) with the bytes
// that part has written (downLength). DownloadService keeps it; DownLoadMap reads it to offer a resume.
package multithreaddownload.bean;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	public DBHelper(Context context) {
		super(context, "download.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE fileDownloading (downPath TEXT, threadId INTEGER, downLength INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
