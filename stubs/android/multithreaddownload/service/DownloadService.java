// Stand-in for the multithreaddownload library's DownloadService, written for this app from its callers; not the library's code.
// Learns the file's size when made (throws if the server does not give it); download() fetches the file in
// threadNum ranged parts into saveDir/<last path segment of url>, reports the bytes done (earlier sessions
// included) about once a second and fileSize once at the end, and stops when isPause or isStop is set; when its
// parts give up on errors before the file is whole, it throws.
// Each part's progress is kept in DBHelper's table fileDownloading, so a new service for the URL resumes;
// the rows go when the file is whole.
package multithreaddownload.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicIntegerArray;

import multithreaddownload.bean.DBHelper;
import multithreaddownload.bean.DownloadListener;

public class DownloadService {
	public int fileSize;
	public volatile boolean isPause;
	public volatile boolean isStop;

	private String url;
	private File file;
	private int threadNum;
	private DBHelper dbHelper;

	public DownloadService(String url, File saveDir, int threadNum, Context ctx) throws Exception {
		this.url = url;
		this.threadNum = threadNum;
		file = new File(saveDir, url.substring(url.lastIndexOf('/') + 1));
		dbHelper = new DBHelper(ctx);
		long size = contentLength("HEAD");
		if (size <= 0)
			size = contentLength("GET");
		if (size <= 0 || size > Integer.MAX_VALUE)
			throw new IOException("size of " + url + " unknown");
		fileSize = (int) size;
	}

	private HttpURLConnection open() throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(10000);
		c.setReadTimeout(15000);
		return c;
	}

	private long contentLength(String method) throws IOException {
		HttpURLConnection c = open();
		try {
			c.setRequestMethod(method);
			return c.getResponseCode() == HttpURLConnection.HTTP_OK ? c.getContentLengthLong() : -1;
		} finally {
			c.disconnect();
		}
	}

	public void download(DownloadListener listener) throws Exception {
		int block = (fileSize + threadNum - 1) / threadNum;
		AtomicIntegerArray done = new AtomicIntegerArray(threadNum);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int rows = 0;
		Cursor c = db.rawQuery("SELECT threadId,downLength FROM fileDownloading WHERE downPath=?",
				new String[] { url });
		while (c.moveToNext()) {
			int id = c.getInt(0);
			if (id >= 0 && id < threadNum) {
				done.set(id, c.getInt(1));
				rows++;
			}
		}
		c.close();
		if (rows != threadNum || file.length() != fileSize) {// nothing to resume: start afresh
			db.delete("fileDownloading", "downPath=?", new String[] { url });
			for (int i = 0; i < threadNum; i++) {
				done.set(i, 0);
				ContentValues v = new ContentValues();
				v.put("downPath", url);
				v.put("threadId", i);
				v.put("downLength", 0);
				db.insert("fileDownloading", null, v);
			}
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			raf.setLength(fileSize);
			raf.close();
		}

		Thread[] parts = new Thread[threadNum];
		for (int i = 0; i < threadNum; i++) {
			final int id = i;
			final int from = Math.min(fileSize, i * block), to = Math.min(fileSize, from + block);
			parts[i] = new Thread(() -> fetch(id, from, to, done));
			parts[i].start();
		}
		boolean alive = true;
		while (alive) {
			long tick = System.currentTimeMillis() + 1000;
			alive = false;
			for (Thread t : parts) {
				t.join(Math.max(1, tick - System.currentTimeMillis()));
				alive |= t.isAlive();
			}
			if (alive && !isPause && !isStop) {
				save(db, done);
				int sum = sum(done);
				if (sum < fileSize)
					listener.onDownload(sum);
			}
		}
		if (sum(done) == fileSize) {
			db.delete("fileDownloading", "downPath=?", new String[] { url });
			dbHelper.close();
			listener.onDownload(fileSize);
		} else {// paused, stopped or failed: keep the progress for a resume
			save(db, done);
			dbHelper.close();
			if (!isPause && !isStop)
				throw new IOException("download of " + url + " failed");
		}
	}

	// Fetches bytes [from, to) of the file, after what part id already has; retries a few times on errors.
	private void fetch(int id, int from, int to, AtomicIntegerArray done) {
		int failures = 0;
		byte[] buf = new byte[8192];
		while (!isPause && !isStop && from + done.get(id) < to) {
			HttpURLConnection c = null;
			try {
				c = open();
				c.setRequestProperty("Range", "bytes=" + (from + done.get(id)) + "-" + (to - 1));
				if (c.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
					throw new IOException("no ranged answer: " + c.getResponseCode());
				InputStream in = c.getInputStream();
				RandomAccessFile raf = new RandomAccessFile(file, "rw");
				try {
					raf.seek(from + done.get(id));
					int n;
					while (!isPause && !isStop && from + done.get(id) < to && (n = in.read(buf)) != -1) {
						n = Math.min(n, to - from - done.get(id));
						raf.write(buf, 0, n);
						done.addAndGet(id, n);
						failures = 0;
					}
				} finally {
					raf.close();
					in.close();
				}
			} catch (IOException e) {
				if (++failures > 3) {
					e.printStackTrace();
					return;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					return;
				}
			} finally {
				if (c != null)
					c.disconnect();
			}
		}
	}

	private void save(SQLiteDatabase db, AtomicIntegerArray done) {
		for (int i = 0; i < threadNum; i++) {
			ContentValues v = new ContentValues();
			v.put("downLength", done.get(i));
			db.update("fileDownloading", v, "downPath=? AND threadId=?", new String[] { url, String.valueOf(i) });
		}
	}

	private static int sum(AtomicIntegerArray done) {
		int s = 0;
		for (int i = 0; i < done.length(); i++)
			s += done.get(i);
		return s;
	}
}
