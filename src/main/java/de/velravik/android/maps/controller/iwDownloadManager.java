package de.velravik.android.maps.controller;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import de.velravik.android.maps.utils.iwBitmapAndroid;
import de.velravik.mobile.maps.constants.iwMapsConstants;
import de.velravik.mobile.maps.controller.DownloadInfo;
import de.velravik.mobile.maps.controller.iwTileController;
import de.velravik.mobile.maps.utils.streamUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Downloads tiles on a fixed pool of ten threads. Every outcome reaches the listener as a
 * TileEvent posted to the main looper, so listener code runs on the UI thread. Failures carry a
 * null image and mDownloadStatus 1.
 */
public class iwDownloadManager implements iwMapsConstants {
	
	public final String DEBUGTAG = "IWDOWNLOADMANAGER";

	public static final int DEFAULT_PRI = 10;

	/**
	 * Used for prefetching
	 */
	public static final int LOW_PRI = 9;	

	/**
	 * Task states.
	 */
	protected final int mWaiting = 0;
	protected final int mRunning = 1;
	protected final int mStopped = 2;

	/**
	 * A list of <code>DownloadInfo</code> objects that represent the tiles
	 * currently pending.
	 */
	protected HashSet<DownloadInfo> mPending;
	
	private static int cnt = 0;
	
	protected int mMaxNoOfTasks = 64;
	
	/**
	 * The download queue.
	 */
	protected PriorityQueue<DownloadThread> mDownloadQueue;

	/**
	 * The listener for download status.
	 */
	protected iwTileController mListener;
	
	private String mHostAddress = null;
	
	/**
	 * The lock for maintaining <code>mPending</code>.
	 */
	private final ReentrantLock mLock = new ReentrantLock();
	
	private boolean isOnlineMode = true;
	private String offlineTilePath = "";
	
	private static String CONTENTTYPE_IMAGE = "image/";
	
	protected ThreadPoolExecutor mThreadPool ;

	/**
	 * Creates a new <code>DownloadManager</code> with the specified listener.
	 *
	 * @param listener the listener for download status
	 */
	public iwDownloadManager (iwTileController listener, boolean largeView) {
		mListener = listener;
		mDownloadQueue = new PriorityQueue<DownloadThread>(40, new PriorityTaskComparator());
		mPending = new HashSet<DownloadInfo>();
		mThreadPool = (ThreadPoolExecutor)Executors.newFixedThreadPool(10);
	}
	
	
	/**
	 * Orders by DownloadThread.compareTo, which puts the higher priority at the head. A
	 * DEFAULT_PRI task comes before a LOW_PRI one.
	 */
	private static class PriorityTaskComparator implements Comparator<DownloadThread>{

		@Override
		public int compare(DownloadThread lhs, DownloadThread rhs) {
			return lhs.compareTo(rhs);
		}
		
	}
	
	public void setMaxNoOfTasks (int aMax) {
		if (aMax != mMaxNoOfTasks) {
		}
		mMaxNoOfTasks = aMax;
	}

	/**
	 * Adds the given request and notifies the queue that a new item
	 * is available.  Updates <code>mPending</code> as well.
	 *
	 * @param aTileInfo the tile info parameters
	 */
	public synchronized void asyncRequest(DownloadInfo aTileInfo){
		if(mLock.isLocked())	{
		}
		mLock.lock(); 
		try {
			// A tile that is already pending is queued again only when its mUpdateStatus is 205.
			// Otherwise the request is logged and dropped.
			if (mPending.contains(aTileInfo)) {
				if (aTileInfo.mUpdateStatus != TILE_NEEDSRELOAD) {
						Log.v("DownloadManager", "asyncRequest: pending contains " + aTileInfo.mURL);
				} else {
					// Adding an element equal to one already in the HashSet leaves the set
					// unchanged.
					mPending.add(aTileInfo);
					getRemoteImageAsync(aTileInfo);
				}
			} else {
				mPending.add(aTileInfo);
				getRemoteImageAsync(aTileInfo);
			}
		} finally {
			mLock.unlock(); 
		}
	}	
	
	public final String getHostAddress() {
		return mHostAddress;
	}

	/**
	 * This method cancels all tasks and shuts down the thread pool
	 */ 
	public void clearAllTAsks(){
		mLock.lock();
		try {
			//cancel all queued download tasks
			for(DownloadThread dt:mDownloadQueue) {
				dt.setValid(DownloadThread.toBeRemoved);
			}
			mDownloadQueue.clear();
			mThreadPool.shutdownNow();
		} finally {
			mLock.unlock();
		}
	}		
	
	public void getRemoteImageAsync (final DownloadInfo aTileInfo) {
		final DownloadThread act = new DownloadThread(aTileInfo.getDownloadPri()); 
		act.mTileInfo = aTileInfo;
		act.setValid(DownloadThread.toBeStarted);
		
		mDownloadQueue.offer(act);
		
		// Counts tasks that are queued or running. For example, 70 scheduled minus 5 completed
		// gives 65, which reaches the default limit of 64.
		long taskCount = mThreadPool.getTaskCount() - mThreadPool.getCompletedTaskCount();
		
		if(taskCount >= mMaxNoOfTasks) {
			//limit reached, cancel waiting requests; region prefetches (store requests) are kept,
			//since nothing would ask for a cancelled one again
			for(Iterator<DownloadThread> it = mDownloadQueue.iterator(); it.hasNext();) {
				DownloadThread dt = it.next();
				if(dt.getValid()==DownloadThread.toBeStarted && dt.mTileInfo.mKindOfRequest != TILE_STOREREQUEST) {
					Log.i("downloader","thread to be stopped");
					dt.setValid(DownloadThread.toBeRemoved);
					//remove from pending
					mPending.remove(dt.mTileInfo);
					dt.mTileInfo.mDownloadStatus = TILEDOWNLOAD_FAIL_ID;
					dt.mTileInfo.mUpdateStatus = TILE_UPDATESTOPPED;
					// A task taken out of the executor before it started never runs, so it leaves
					// the queue and its failure is posted here. Any other cancelled task, such as
					// the one just queued, posts its failure itself when it runs.
					if (mThreadPool.remove(dt)) {
						it.remove();
						final TileEvent event = new TileEvent(this,null, dt.mTileInfo);
						Handler handler = new Handler(Looper.getMainLooper());
						handler.post(new Runnable() {
							public void run() {
								mListener.tileDownloaded(event);
							}
						});
					}
					taskCount--;
					if(taskCount<mMaxNoOfTasks)break;
				} else if(dt.getValid()==DownloadThread.toBeRemoved) {
					//subtract already stopped requests from active request counter
					taskCount--;
				}
			}
		}
		
		
		// A rejected execute, as after clearAllTAsks shut the pool down, is logged, and the task
		// runs on a new pool with five threads.
		try
		{
			mThreadPool.execute(act);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			mThreadPool = (ThreadPoolExecutor)Executors.newFixedThreadPool(5);
			mThreadPool.execute(act);
		}
	}

	/**
	 * Private class for the internal thread downloading the images.
	 */
	protected class DownloadThread implements Runnable, Comparable<DownloadThread> {

		public DownloadInfo mTileInfo = null;
		private int mValid = 0;
		public static final int toBeStarted = 0 ;
		public static final int running = 1;
		public static final int toBeRemoved = 2;
		private static final int DOWNLOAD_TIMEOUT = 15000;
		private final int priority;

		public DownloadThread (final int priority) {
			this.priority = priority;
		}
		synchronized void setValid (int value) {
			this.mValid = value;
		}
		synchronized int getValid() {
			return mValid;
		}
		public void run () {
			// A cancelled task only reports failure and leaves the queue. Its tile already left
			// mPending when it was cancelled, and the finally below is not reached.
			if(getValid()==toBeRemoved) {
				mLock.lock();
				mDownloadQueue.remove(this);
				mLock.unlock();
				mTileInfo.mDownloadStatus = TILEDOWNLOAD_FAIL_ID;
				mTileInfo.mUpdateStatus = TILE_UPDATESTOPPED;
				final TileEvent event = new TileEvent(iwDownloadManager.this,null, mTileInfo);
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					public void run() {
						mListener.tileDownloaded(event);
					}
				});
			}
			else {
				setValid(running);

				InputStream in = null;
				OutputStream out = null;

				Thread.currentThread().getId();
				// Every return inside this try still runs the finally. That finally clears the
				// tile from mPending and takes this task out of the queue.
				try {
					mTileInfo.mUpdateStatus = TILE_UPDATING;

					if (mTileInfo.mURL == null) {
						mTileInfo.mDownloadStatus = TILEDOWNLOAD_FAIL_ID;
						mTileInfo.mUpdateStatus = TILE_UPDATESTOPPED;
						final TileEvent event = new TileEvent(iwDownloadManager.this,null, mTileInfo);
						Handler handler = new Handler(Looper.getMainLooper());
						handler.post(new Runnable() {
							public void run() {
								mListener.tileDownloaded(event);
							}
						});
						return;
					}
					if (!mTileInfo.mURL.startsWith("http"))
					{
						mTileInfo.mDownloadStatus = TILEDOWNLOAD_FAIL_ID;
						mTileInfo.mUpdateStatus = TILE_UPDATESTOPPED;
						final TileEvent event = new TileEvent(iwDownloadManager.this,null, mTileInfo);
						Handler handler = new Handler(Looper.getMainLooper());
						handler.post(new Runnable() {
							public void run() {
								mListener.tileDownloaded(event);
							}
						});
						return;
					}
					
					URL url = new URL(mTileInfo.mURL);
					HttpURLConnection urlConnection = null;
					int status;
					
					if (isOnlineMode == true)
					{
						urlConnection = (HttpURLConnection)url.openConnection();
						urlConnection.setConnectTimeout(DOWNLOAD_TIMEOUT);
						urlConnection.setReadTimeout(DOWNLOAD_TIMEOUT);
						in = new BufferedInputStream(urlConnection.getInputStream(), 8*1024);
						
						status = urlConnection.getResponseCode();
						if (!url.getHost().equals(urlConnection.getURL().getHost())) {
							Log.i("downloader", "REDIRECT URL: " + urlConnection.getURL().toString());
						}
					}
					else if ( (isOnlineMode == false) && (url.getHost().indexOf("offline.tiles.example")>0))
					{
						// offline mode: load the tile from the local tile directory
						int beginfile = url.getFile().lastIndexOf("/");
						String filetoload = "";
						// drop the leading slash if the path already ends with one
						if (offlineTilePath.endsWith("/")) 
							filetoload = url.getFile().substring(beginfile+1);
						else
							filetoload = url.getFile().substring(beginfile);
						filetoload = offlineTilePath + filetoload;
						in = new BufferedInputStream(new FileInputStream(filetoload), 8*1024);
						
						ByteArrayOutputStream tmpbuf = new ByteArrayOutputStream();
						out = new BufferedOutputStream(tmpbuf, 8*1024);
						
						streamUtils.copy(in, out);
						out.flush();
						handleHttpImage(tmpbuf);
						return;
					}
					else
					{
						urlConnection = (HttpURLConnection)url.openConnection();
						in = new BufferedInputStream(urlConnection.getInputStream(), 8*1024);
						status = urlConnection.getResponseCode();
					}

					if (status == 200) {
						boolean isImage = false;
						String sValue = urlConnection.getHeaderField("Server");
						if (sValue != null && sValue.indexOf("iwMapDispatcher")  >= 0)
							isImage = true;
						// A Content-Type header overrides the Server check. The URL is checked for
						// png or jpg only when the header is absent.
						sValue = urlConnection.getContentType();
						if (sValue != null) {
							isImage = sValue.startsWith(CONTENTTYPE_IMAGE);
						} else {
							if ((url.toString().indexOf("png")>0) || (url.toString().indexOf("jpg")>0))
								isImage = true;
						}
						ByteArrayOutputStream tmpbuf = new ByteArrayOutputStream();
						out = new BufferedOutputStream(tmpbuf, 8*1024);
						streamUtils.copy(in, out);
						out.flush();
						urlConnection.disconnect();
						// A 200 reply that is not judged an image, such as an error page, is
						// reported as a failure.
						if (isImage) {
							handleHttpImage(tmpbuf);
						} else {
							mTileInfo.mDownloadStatus = TILEDOWNLOAD_FAIL_ID;
							final TileEvent event = new TileEvent(iwDownloadManager.this,null, mTileInfo);
							Handler handler = new Handler(Looper.getMainLooper());
							handler.post(new Runnable() {
								public void run() {
									mListener.tileDownloaded(event);
								}
							});
						}
					} else {
						// mUpdateStatus keeps the 203 set at the start on this path and in the
						// catch below.
						if (mTileInfo!= null) {
							mTileInfo.mDownloadStatus = TILEDOWNLOAD_FAIL_ID;
							final TileEvent event = new TileEvent(iwDownloadManager.this,null, mTileInfo);
							Handler handler = new Handler(Looper.getMainLooper());
							handler.post(new Runnable() {
								public void run() {
									mListener.tileDownloaded(event);
								}
							});
						}
					}
				} catch (Exception e) {
					Log.e("downloader", "Error Downloading MapTile. Exception: " + e.getClass().getSimpleName(), e);
					mTileInfo.mDownloadStatus = TILEDOWNLOAD_FAIL_ID;
					final TileEvent event = new TileEvent(iwDownloadManager.this,null, mTileInfo);
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable() {
						public void run() {
							mListener.tileDownloaded(event);
						}
					});
				} finally {
					streamUtils.closeStream(in);
					streamUtils.closeStream(out);

					mLock.lock();
					mPending.remove(mTileInfo);
					mDownloadQueue.remove(this);
					mLock.unlock();
				}
			}
		}
		
		private void handleHttpImage(ByteArrayOutputStream tmpbuf) {
			// decode the downloaded data and pass the image directly to the listener
			iwBitmapAndroid res = new iwBitmapAndroid();
			res.byteArrayToImage(tmpbuf.toByteArray());
			mTileInfo.mDownloadStatus = TILEDOWNLOAD_SUCCESS_ID;
			mTileInfo.mUpdateStatus = TILE_GOTUPDATED;
			final TileEvent event = new TileEvent(iwDownloadManager.this,res, mTileInfo);
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				public void run() {
					mListener.tileDownloaded(event);
				}
			});
		}
				
		/**
		 * A higher priority sorts first. With this at 9 and another at 10, the difference is 1,
		 * the method returns 1, and this sorts after.
		 */
		public int compareTo (DownloadThread another) {
			long taskDiff = 0;
			taskDiff = another.priority - priority;
			if ( 0L == taskDiff )
				return 0;
			else return (0L > taskDiff ? -1 : 1);
		}

	}

	public void setOnlineModus(boolean onlineModus) {
		isOnlineMode = onlineModus;
	}
	
	public boolean isOnlineModus() {
		return isOnlineMode;
	}
	
	public void setOfflineTilePath(String Path) {
		offlineTilePath = Path;
	}
}
