/*
 * Downloads one URL per startDownload on an AsyncTask. The body is read into memory and decoded
 * with the Content-Type charset, or the platform default. In onPostExecute the listener gets
 * downloadFinished for a 2xx status without exception and downloadError with the last status
 * otherwise. The caller object given to startDownload comes back in either callback. isFinished is
 * cleared when a download starts and set when it completes or is stopped; stopDownload cancels
 * only the most recently started task.
 */
package de.velravik.http;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask
{
    private static int cnt = 0;

    private static boolean sslInit = false;

    /**
     * One 8 KB size serves both buffered streams and each read chunk.
     */
    private final int MAX_BUFFER_SIZE = 8 * 1024;
    
    /**
     * Milliseconds, applied to both connect and read. It is read when the request runs, so set it
     * before startDownload.
     */
    private int DOWNLOAD_TIMEOUT = 15000;
  
    /**
     * Only the latest task; a new startDownload replaces this reference without cancelling the
     * earlier task, which still reports to the listener.
     */
    private HTTPTask task = null;
    
    private DownloadListener downloadListener;
    
    public DownloadTask(DownloadListener listener)
    {
    	this.downloadListener = listener;
    	// A process-wide system property: it turns off HTTP keep-alive for every connection in the
    	// app, not only this one.
    	System.setProperty("http.keepAlive", "false");
    }

    public void setDownloadTimeout(int timeout){  	
    	this.DOWNLOAD_TIMEOUT = timeout;
    }
    
    /**
     * A null URL reports downloadError(-1, null) at once without starting a task; with no listener
     * nothing happens.
     */
    public void startDownload(String aUrl) {
    	if (null != aUrl) {
    		startDownload(null, aUrl);
    	}
    	else if (null != downloadListener) {
            this.downloadListener.downloadError(-1,null);
    	}
    }
    
    public void startDownload(final Object aObject, String aUrl)
    {
    	isFinished = false;
        task = new HTTPTask();
        task.setObject(aObject);
        task.execute(aUrl);
    }
    
    /**
     * cancel(true) interrupts the worker, and AsyncTask then calls onCancelled instead of
     * onPostExecute, so the listener gets no callback.
     */
    public void stopDownload() {
    	isFinished = true;
    	if (task != null){
    		task.cancel(true);
    	}
    }
    
    private boolean isFinished = false;
    public boolean isFinished() {
    	return isFinished;
    }
    
    private class HTTPTask extends AsyncTask<String, Double, String> {
    	private Object data;
    	// Each task keeps its own status, so an earlier download's outcome reaches its own listener
    	// call even when a later one was started meanwhile.
    	private int httpStatus = -1;
    	private boolean exceptionOccured = false;
    	
         public void setObject(Object aData)
         {
             data = aData;
         }
         
        @Override
        protected String doInBackground(String... aParams) {
        	// Naming the thread after the URL makes the worker identifiable in thread dumps.
        	Thread.currentThread().setName("HTTPTask " + aParams[0]);
            return sendHttpRequest(aParams[0]);
        }

        @Override
        protected void onPostExecute(String result) {
        	Log.i("HTTPTask", "onPostExecute ");
        	// Runs on the main thread once doInBackground returns.
        	isFinished = true;

            boolean httpResponseWasInOkRange = false;
            // Integer division accepts the whole 2xx range, e.g. 204 / 100 = 2.
            if((httpStatus / 100) == 2)
            	httpResponseWasInOkRange = true;

            // A 204 reaches this branch with a null result, because sendHttpRequest reads a body
            // only for 200.
            if (true == httpResponseWasInOkRange && false == exceptionOccured)
            {
            	downloadListener.downloadFinished(result, data);
            }else if(exceptionOccured){
                /* Transmit last occured status code */
                downloadListener.downloadError(httpStatus, data);            	
            }else
            {            	
                downloadListener.downloadError(httpStatus, data);
            }
        }
        
        /**
         * For "text/html; charset=UTF-8" the parts trim to "text/html" and "charset=UTF-8", giving
         * "UTF-8". The key match ignores case, and the last charset wins.
         */
        private String getEncoding(String contentType){
        	if(contentType == null){
        		return null;
        	}
        	String encoding = null;
        	String[] elems = contentType.split(";");
        	for(String el : elems){
        		el = el.trim();
        		if(el.toLowerCase().startsWith("charset=")){
        			encoding = el.substring("charset=".length());
        		}
        	}
        	return encoding;
        }

        /**
         * Runs on the worker thread and records httpStatus and exceptionOccured for onPostExecute
         * to read.
         */
        private synchronized String sendHttpRequest(String aUrl)
        {
            HttpURLConnection urlConnection = null;
            exceptionOccured = false;
            try{
                URL url = new URL(aUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                if(null == urlConnection){
                	return null;
                }
                urlConnection.setConnectTimeout(DOWNLOAD_TIMEOUT);
                urlConnection.setReadTimeout(DOWNLOAD_TIMEOUT);
                // getInputStream comes before getResponseCode. For error statuses
                // HttpURLConnection throws here, the outer catch runs, httpStatus stays -1, and
                // the listener gets downloadError(-1, ...).
                BufferedInputStream aIn = new BufferedInputStream(urlConnection.getInputStream(), MAX_BUFFER_SIZE);
                ByteArrayOutputStream bout = null;
                BufferedOutputStream out = null;

                try{
                	httpStatus = urlConnection.getResponseCode();
                	// Only exactly 200 reads the body; another 2xx returns null with no exception
                	// flagged.
                	if(httpStatus != 200){
                		return null;
                	}
                	bout = new ByteArrayOutputStream();
                	out = new BufferedOutputStream(bout, MAX_BUFFER_SIZE);
                }catch(Exception e){
                	exceptionOccured = true;
                	e.printStackTrace();
                }
                // out is still null when reading the status threw, so no body is read.
                if(!(null != out)){
                	return null;
                }
                try{
                	byte[] buffer = new byte[MAX_BUFFER_SIZE];
                	int read;
                	while ((read = aIn.read(buffer)) != -1){
                		out.write(buffer, 0, read);
                	}
                	// Flushing pushes the last buffered bytes into bout before it is turned into a
                	// string.
                	out.flush();                    

                	String resultEncoding = getEncoding(urlConnection.getContentType());
                	if(resultEncoding != null){
                		// An unknown charset name makes toString throw; the catch below sets
                		// exceptionOccured, and the result becomes downloadError(200, ...).
                		return bout.toString(resultEncoding);
                	}else{
                		return bout.toString();
                	}

                }catch(Exception e){
                	exceptionOccured = true;
                	e.printStackTrace();
                }
            }catch(Exception e){
                exceptionOccured = true;
                e.printStackTrace();
            }finally{
                if(null != urlConnection){
                    // Runs on every path, early returns included, so each connection is closed.
                    urlConnection.disconnect();
                }
            }
            return null;
        }
    }
}
