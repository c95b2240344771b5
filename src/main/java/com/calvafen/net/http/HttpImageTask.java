/*
 * Fetches one URL under a timeout using two threads: this daemon thread performs the GET and reads
 * the body, while a watcher thread waits up to timeOut seconds on a one-count latch. On success
 * the reader stores the bytes and counts down, and the watcher delivers onReciveResponse. On
 * failure the reader sets isException, counts down and calls onException itself. If the latch is
 * not released in time, the watcher reports onTimeOut and shuts the connections down, so callbacks
 * arrive on background threads, not the UI thread.
 */
package com.calvafen.net.http;

import com.calvafen.net.ITask;
import com.calvafen.net.ITaskListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
public class HttpImageTask extends Thread implements ITask{
	
	private ITaskListener listener;
	private HttpClient client;
	private CountDownLatch latch;
	
	private String url;
	private String sessionId;
	
	private byte[] data;
	
	
	private volatile boolean isStop = false;
	private volatile boolean isTimeout = false;
	private volatile boolean isException = false;
	private int timeOut = 0;
	
	@Override
	public void execute(String url, ITaskListener listener) {
		// The two-argument form uses a 30-second timeout.
		execute(30 , url,listener);
	}

	@Override
	public void execute(int timeOut, String url,ITaskListener listener) {
		execute(timeOut , url,null,listener);
	}

	@Override
	public void execute(int timeOut, String url , String sessionId,ITaskListener listener) {
		this.listener = listener;
		this.timeOut = timeOut;
		this.sessionId = sessionId;
		this.url = url;
		setDaemon(true);
		start();
	}
	
	@Override
	public void stopTask() {
		isStop = true;
	}

	@Override
	public void run() {
		
		latch = new CountDownLatch(1);
		
		// Also before the watcher, which may shut the client's connections down at once.
		client = new DefaultHttpClient();

		client.getConnectionManager().closeIdleConnections(timeOut, TimeUnit.SECONDS);
		
		// 超时监视线程：在超时时间内等待下载完成，超时则通知并关闭连接
		new Thread(){
			@Override
			public void run() {
				try {
					// Returns false once timeOut seconds pass without a countDown; with a timeOut
					// of 0 it returns false at once unless the reader has already finished.
					if(latch.await(timeOut, TimeUnit.SECONDS)){
						// The reader sets isException before counting down, so after an error the
						// released watcher skips the success call.
						if(!isException){
							listener.onReciveResponse(sessionId, data);
						}
					}else{
						isTimeout = true;
						if(!isStop){
							listener.onTimeOut();
						}
						this.interrupt();
						// Shutting down aborts a read still in progress; the reader's resulting
						// IOException is then silent because isTimeout is already set.
						client.getConnectionManager().shutdown();
					}
				} catch (InterruptedException e) {
				}
			};
		}.start();
		
		HttpGet get = new HttpGet(url);
		try {
			HttpResponse response = client.execute(get);

			HttpEntity entity = response.getEntity();
			
			if(entity!=null){
				
				InputStream is = entity.getContent();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buf = new byte[500];
				for (int ch; (ch = is.read(buf)) > 0;) {
					baos.write(buf, 0, ch);
					// Returning here leaves the latch held, so after a stop the watcher waits out
					// the full timeout. It then only shuts the connections down, because onTimeOut
					// is skipped while isStop is set.
					if(isStop){
						return;
					}
					if(isTimeout){
						return;
					}
				}
				if(!isStop&&!isTimeout){
					data = baos.toByteArray();
					latch.countDown();
				}
			}else if(!isStop&&!isTimeout){
				isException = true;
				latch.countDown();
				listener.onException(new Exception("服务器错误，无数据返回！"));
			}
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			if(!isStop&&!isTimeout){
				isException = true;
				latch.countDown();
				listener.onException(new Exception("服务器错误，服务器无响应！"));
			}
		} catch (IOException e) {
			e.printStackTrace();
			if(!isStop&&!isTimeout){
				isException = true;
				latch.countDown();
				listener.onException(new Exception("连接错误，网络连接已断开！"));
			}
		}catch (Exception e) {
			e.printStackTrace();
			if(!isStop&&!isTimeout){
				isException = true;
				latch.countDown();
				listener.onException(new Exception("服务器错误，其他未知错误！"));
			}
		}finally {
			client.getConnectionManager().shutdown();
		}
	}

}
