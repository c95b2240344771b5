package com.calvafen.net;

/**
 * 任务执行后的返回监听类
*/
public interface ITaskListener {

	/**
	 * 执行中的回调方法<br>
	 * 当网络上有数据传来时，程序将调用此方法<br>
	 * 参数sessionId用于客户端来唯一标识一个网络连接<br>
	 * @param sessionId SessionID
	 * @param result 执行结果
	 */
	public void onReciveResponse(String sessionId,byte[] result);
	
	/**
	 * 任务超时回调方法
	 */
	public void onTimeOut();
	
	/**
	 * 任务执行异常回调方法
	 * @param e 任务执行异常
	 */
	public void onException(Exception e);
}
