/*
 * Runs one GET request against a deadline with two threads: this daemon thread sends the request
 * and buffers the body, and a watcher thread blocks for at most timeOut seconds on a latch of
 * count one. A buffered body is stored in content before the countdown, and the watcher passes it
 * to onReciveResponse. An error sets isException, counts down and is reported by this thread
 * through onException. An expired wait makes the watcher report onTimeOut and shut the connections
 * down, so listeners are called from background threads.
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
public class HttpTask extends Thread implements ITask{
	
	private ITaskListener listener;
	private HttpClient client;
	private CountDownLatch latch;
	
	private String url;
	private String sessionId;
	
	private byte[] content;
	
	
	private volatile boolean isStop = false;
	private volatile boolean isTimeout = false;
	private volatile boolean isException = false;
	private int timeOut = 0;
	
	@Override
	public void execute(String url, ITaskListener listener) {
		// Without an explicit value the timeout is 30 seconds, the same value CheckVersionFunction
		// passes.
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
		
		// 超时监视线程：在超时时间内等待请求完成，超时则通知并关闭连接
		new Thread(){
			@Override
			public void run() {
				try {
					// True once the reader counts down, false after timeOut seconds; a timeOut of
					// 0, for example, gives an immediate timeout unless the request has already
					// finished.
					if(latch.await(timeOut, TimeUnit.SECONDS)){
						if(!isException){
							// content is written before countDown, and the latch makes that write
							// visible on this thread.
							listener.onReciveResponse(sessionId, content);
						}
					}else{
						isTimeout = true;
						if(!isStop){
							listener.onTimeOut();
						}
						this.interrupt();
						// Closes the live connection, so a blocked execute or read in the reader
						// fails and, with isTimeout set, is reported no further.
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
					// Checked after every chunk: a stop leaves the latch held, so the watcher
					// later times out silently, skipping onTimeOut because isStop is set.
					if(isStop){
						return;
					}
					if(isTimeout){
						return;
					}
				}
				// A stop or timeout noticed after the last chunk discards the body.
				if(!isStop&&!isTimeout){
					content = baos.toByteArray();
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
