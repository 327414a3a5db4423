/*
 * Downloads one URL into a local file using several threads, each fetching its own byte range.
 * prepareDownload asks the server for the length, sizes the local file and splits it into ranges;
 * startThreads then starts one DownloadThread per range. Threads write straight into the file at
 * their offsets and post progress (what 1) or failure (what 2) to the handler with the content
 * info and type. stop sets the shared state that each thread checks after every chunk.
 */
package com.melbera.camera.store.download;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.melbera.camera.store.module.StoreModuleManager;
import com.melbera.camera.store.module.StoreOnlineBean;
import com.melbera.camera.util.CountryUtils;
import com.melbera.camera.util.NetworkUtils;
import com.umeng.statistics.StatisticsUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 线程下载类
 * 
 *
 */
public class DownloadTask<T extends Serializable> {

	/**
	 * State is 1 when idle (initial and after reset), 2 while running (startThreads) and 3 after stop;
	 * worker threads stop only once they see 3.
	 */
	private volatile int state = 1;
	private Context context;
	private int fileSize;// 文件大小
	private String url;// 文件路径
	private String localPath;// 存放文件路径
	private int threadCount;// 下载文件线程数
	private Handler handler;
	private T contentInfo;
	private int type;
	private CopyOnWriteArrayList<DownloadInfo> threads;

	/**
	 * Nothing is split or started here; prepareDownload must run before startThreads does anything.
	 */
	public DownloadTask(String url, String localPath, int threadCount, Context context, Handler handler, T contentInfo, int type) {
		this.url = url;
		this.localPath = localPath;
		this.threadCount = threadCount;
		this.handler = handler;
		this.context = context;
		this.type = type;
		this.contentInfo = contentInfo;
	}

	/**
	 * 判断是否正在下载
	 * 
	 * @return
	 */
	public boolean isRunning() {
		return state == 2;
	}

	/**
	 * 得到下载内容的大小
	 * 
	 * @return null when the size request or the local file failed; the failure then goes out as
	 *         the threads' does (what 2)
	 */
	public LoadInfo prepareDownload() {
		if (!fetchFileSize()) {
			sendFailure();
			return null;
		}
		// The last range takes the remainder: fileSize 10 with 3 threads gives block 3 and ranges
		// 0-2, 3-5 and 6-9. threadCount must be at least 1.
		int block = fileSize / threadCount;// 计算每个下载的文件大小
		threads = new CopyOnWriteArrayList<DownloadInfo>();
		for (int threadId = 0; threadId < threadCount - 1; threadId++) {
			DownloadInfo info = new DownloadInfo(threadId, threadId * block,
					(threadId + 1) * block - 1, 0, url);
			threads.add(info);
		}
		DownloadInfo info = new DownloadInfo(threadCount - 1, (threadCount - 1) * block,
				fileSize - 1, 0, url);
		threads.add(info);
		return new LoadInfo(fileSize, 0, url);
	}

	/**
	 * 连接网络获取长度，并创建本地文件; false when either fails or the length is not positive
	 */
	private boolean fetchFileSize() {
		try {
			URL url1 = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) url1.openConnection();
			conn.setConnectTimeout(5000);
			conn.setRequestMethod("GET");
			// Reading the length sends the request; an unknown length (-1) ends in a false result.
			fileSize = conn.getContentLength();
			// 在本所在文件根目录下创建一个文件
			// 随机访问文件
			File file = new File(localPath);
			//不存在则创建，直接创建父文件夹
			if(!file.exists()){
				//不存在文件夹创建文件夹
				if(!file.getParentFile().exists()){
					file.getParentFile().mkdirs();
				}
				file.createNewFile();
			}
			// The file is sized to the full length before any thread writes, so each range can be
			// written at its own offset.
			RandomAccessFile raf = new RandomAccessFile(file, "rwd");
			try {
				raf.setLength(fileSize);
			} finally {
				raf.close();
			}
			conn.disconnect();// 记得关闭,不写的话造成资源浪费
			return fileSize > 0;
		} catch (Exception e) {
		    e.printStackTrace();
		    return false;
		}
	}

	public void startThreads() {
		// Does nothing before a successful prepareDownload or while running; after stop it may
		// start a new set of threads.
		if (threads == null)
			return;
		if (state == 2)
			return;

		state = 2;
		for (DownloadInfo info : threads) {
			new DownloadThread(info.getThreadId(), info.getStartPos(), info.getEndPos(), info.getCompleteSize(), info.getUrl()).start();
		}
	}

	/**
	 * 停止
	 */
	public void stop() {
		state = 3;
	}
	
	public void reset(){
		state = 1;
	}

	/**
	 * The failure message carries only the content info and type, not the URL.
	 */
	private void sendFailure() {
		Message msg = handler.obtainMessage(2);
		Bundle b = new Bundle();
		b.putSerializable("contentInfoBO", contentInfo);
		b.putInt("type", type);
		msg.setData(b);
		msg.sendToTarget();
	}
	


	/**
	 * 下载线程
	 *
	 */
	public class DownloadThread extends Thread {
		private int index;// 线程编号
		private int startPos;// 开始位置
		private int endPos;// 结束位置
		private int completed;// 完成度
		private String url;// 下载路径

		public DownloadThread(int index, int startPos, int endPos,
				int completed, String url) {
			this.index = index;
			this.startPos = startPos;
			this.endPos = endPos;
			this.completed = completed;
			this.url = url;
		}

		@Override
		public void run() {
			InputStream is = null;
			HttpURLConnection conn = null;
			RandomAccessFile raf = null;
			
			String countryCode = CountryUtils.getCountryCode();
			String phoneName = Build.BRAND + ":" + Build.MODEL;
			
			boolean hasNetwork = NetworkUtils.isNetworkAvailable(context);
			try {
				
				long startTime = System.currentTimeMillis();

				URL url1 = new URL(url);
				conn = (HttpURLConnection) url1.openConnection();
				conn.setConnectTimeout(20000);
				conn.setReadTimeout(20000);
				conn.setRequestMethod("GET");

				// Asks only for what this range still lacks; startPos 3, completed 0 and endPos 5
				// give "bytes=3-5".
				conn.setRequestProperty("Range", "bytes="
						+ (startPos + completed) + "-" + endPos);

				raf = new RandomAccessFile(localPath, "rwd");
				// Writes begin at the same offset the Range header requests.
				raf.seek(startPos + completed);

				is = conn.getInputStream();
				byte[] bt = new byte[1024 * 4];
				int len = 0;
				int downloadCompleted = 0;
				
				long connectTime = System.currentTimeMillis() - startTime;
				
				int contentLength = conn.getContentLength();
				
				float speed = 0;
				while ((len = is.read(bt)) != -1) {
					raf.write(bt, 0, len);
					completed += len;
					downloadCompleted += len;
					// One progress message per read of up to 4 KB; compeleteSize is this thread's
					// byte count, not the file's.
					Message msg = handler.obtainMessage(1);
					Bundle b = new Bundle();
					b.putString("downloadUrl", url);
					b.putInt("compeleteSize", completed);
					b.putInt("fileSize", fileSize);
					b.putString("localFile", localPath);
					b.putInt("type", type);
					b.putSerializable("contentInfoBO", contentInfo);
					msg.setData(b);
					msg.sendToTarget();
					// Stopping returns before the speed report; the finally block still closes the
					// stream, file and connection.
					if (state == 3)
						return;
				}

				long loadedTime = System.currentTimeMillis() - startTime;
				// Speed in KB per second since the request started; 40960 bytes in 2000 ms gives
				// 20, which the report sends divided by 10.
				speed = (float) (downloadCompleted * 1.0 / 1024.0 / (loadedTime * 1.0 / 1000.0));
				
				// Success means this thread read exactly the response's content length.
				String status = downloadCompleted == contentLength ? "speed_test_new_success" : "speed_test_new_incorrect";
				// Statistics go out only if the network was up when the thread began, and they
				// cast contentInfo to StoreOnlineBean.
				if(hasNetwork)
					StatisticsUtils.statisics(status,
							"",
							(int) speed,
							new String[] {
									"speed", (int) speed / 10 + "",
									"country", countryCode,
									"model", phoneName,
									"connectLatency",connectTime / 10 + "",
									"network", NetworkUtils.getNetworkType(),
									"package-name",((StoreOnlineBean) contentInfo).getPkgName(),
									"url", StoreOnlineBean.removeQueryString(url)});
				
			} catch (Exception e) {
				// Any failure, including a connection dropped mid-range, posts what 2 for the
				// whole task; the store module hears of it only if the network is available at
				// that moment.
				sendFailure();
				
				if(NetworkUtils.isNetworkAvailable(context))
					StoreModuleManager.getInstance().onDownloadError();
				if(hasNetwork)
					StatisticsUtils.statisics("speed_test_new_error",
							"",
							0,
							new String[] {
									"error-msg", e.getMessage(),
									"country", countryCode,
									"model", phoneName,
									"network", NetworkUtils.getNetworkType(),
									"package-name",((StoreOnlineBean) contentInfo).getPkgName(),
									"url", StoreOnlineBean.removeQueryString(url)});
			} finally {
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
				}
				try {
					if (raf != null) {
						raf.close();
					}
				} catch (IOException e) {
				}
				try {
					if(conn != null)
					conn.disconnect();
				} catch (Throwable e) {
				}
			}
		}
	}
}
