package com.melbera.camera.store.download;

import com.melbera.camera.util.AsyncTask;

import java.io.Serializable;

public class LoadTask<T extends Serializable> extends AsyncTask {

	DownloadTask task = null;
	String url = null;
	T contentInfo;
	int type;
	
	@Override
	protected Object doInBackground(Object[] params) {
		
		return download((String[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {

		onDownloaded((LoadInfo) result);
	}

	public LoadTask(T contentInfo, int type) {
		this.contentInfo = contentInfo;
		this.type = type;
	}

	@Override
	protected void onPreExecute() {

	}

	/**
	 * params are url, local path and thread count as a decimal string. This returns null while the
	 * task is running or when prepareDownload failed, so onDownloaded then starts nothing.
	 */
	protected LoadInfo download(String... params) {
		url = params[0];
		String path = params[1];
		int threadCount = Integer.parseInt(params[2]);
		LoadInfo loadInfo = null;

		task = DownloadManager.getInstance().getTask(url, path, threadCount,
				contentInfo,this.type);
		boolean isRunning = task.isRunning();

		if (!isRunning) {
			loadInfo = task.prepareDownload();
		}
		return loadInfo;
	}

	protected void onDownloaded(LoadInfo info) {
		if (info != null) {
			task.startThreads();
		}
	}

}
