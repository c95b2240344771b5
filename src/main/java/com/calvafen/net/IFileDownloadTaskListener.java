package com.calvafen.net;

/**
 * 任务执行后的返回监听类
*/
public interface IFileDownloadTaskListener {

	/**
	 * 完成下载
	 * @param content 内容
	 */
	public void onReciveResponse(byte[] content);
	
	/**
	 * 任务超时回调方法
	 */
	public void onTimeOut();
	
	/**
	 * 任务执行异常回调方法
	 * @param e 任务执行异常
	 */
	public void onException(Exception e);
	
	/**
	 * 任务的下载情况
	 */
	public void onDownload(long length,long downloadLength);
}
