// Stand-in for the multithreaddownload library's DownloadListener, written for this app from its callers; not the library's code.
package multithreaddownload.bean;

public interface DownloadListener {
	// Bytes of the file done so far, earlier sessions included; called from the download thread.
	void onDownload(int downloaded_size);
}
