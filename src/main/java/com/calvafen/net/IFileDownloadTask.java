package com.calvafen.net;

/**
 * 文件下载任务
*/
public interface IFileDownloadTask {

	/**
	 * 开始执行任务
	 * @param url 下载地址
	 * @param listener 监听器
	 */
	public void execute(String url,IFileDownloadTaskListener listener);
	
	/**
	 * 开始执行任务
	 * @param timeOut 任务超时时间
	 * @param url 下载地址
	 * @param listener 监听器
	 */
	public void execute(int timeOut,String url,IFileDownloadTaskListener listener);
	
	/**
	 * 开始执行任务
	 * @param timeOut 任务超时时间
	 * @param url 下载地址
	 * @param sessionId 会话ID
	 * @param listener 监听器
	 */
	public void execute(int timeOut,String url,String sessionId,IFileDownloadTaskListener listener);
	
	/**
	 * 停止任务的运行
	 */
	public void stopTask();
}
