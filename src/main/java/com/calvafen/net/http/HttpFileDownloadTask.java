/*
 * Downloads one URL on its own daemon thread. execute stores the listener and url and starts the
 * thread; run issues a GET, copies the body in 500-byte chunks with a progress call after each
 * chunk, then delivers the whole body. Failures become exceptions with fixed messages, and
 * stopTask sets a flag that run polls between chunks and before each error callback.
 */
package com.calvafen.net.http;

import com.calvafen.net.IFileDownloadTask;
import com.calvafen.net.IFileDownloadTaskListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * HttpClient任务执行类<br>
 * 此类用来开启一个HttpClientTask<br>
 * 透过Http获取服务器数据<br>
*/
public class HttpFileDownloadTask extends Thread implements IFileDownloadTask{
	
	private IFileDownloadTaskListener listener;
	private HttpClient client;
	
	private String url;
	private volatile boolean isStop = false;
	
	@Override
	public void execute(String url, IFileDownloadTaskListener listener) {
		execute(0 , url,listener);
	}

	@Override
	public void execute(int timeOut, String url,IFileDownloadTaskListener listener) {
		execute(timeOut , url,null,listener);
	}

	@Override
	public void execute(int timeOut, String url , String sessionId,IFileDownloadTaskListener listener) {
		this.listener = listener;
		this.url = url;
		// Daemon, so a pending download does not keep the process alive; start throws if execute
		// is called twice on one task.
		setDaemon(true);
		start();
	}
	
	@Override
	public void run() {
		client = new DefaultHttpClient();

		HttpGet get = new HttpGet(url);
		try {
			HttpResponse response = client.execute(get);

			HttpEntity entity = response.getEntity();
			
			if(entity!=null){
				
				InputStream is = entity.getContent();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buf = new byte[500];
				for (int ch; (ch = is.read(buf)) > 0;) {
					if(isStop){
						// A stop ends the download with no further callback; the finally block
						// still shuts the connections down.
						return;
					}
					baos.write(buf, 0, ch);
					// The total is -1 when the server sends no length; after three full chunks the
					// second argument is 1500.
					listener.onDownload(entity.getContentLength(), baos.size());
				}
				
				listener.onReciveResponse(baos.toByteArray());
				
			}else if(!isStop){
				listener.onException(new Exception("服务器错误，无数据返回！"));
			}
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			if(!isStop){
				listener.onException(new Exception("服务器错误，服务器无响应！"));
			}
		} catch (IOException e) {
			e.printStackTrace();
			if(!isStop){
				listener.onException(new Exception("连接错误，网络连接已断开！"));
			}
		}catch (Exception e) {
			e.printStackTrace();
			if(!isStop){
				listener.onException(new Exception("服务器错误，其他未知错误！"));
			}
		}finally {
			// Runs on every exit, including the return after a stop.
			client.getConnectionManager().shutdown();
		}
	}
	
	@Override
	public void stopTask() {
		isStop = true;
	}

}
