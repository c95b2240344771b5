package com.calvafen.net;

/**
 * 任务接口<br>
 * 所有实现此接口的任务类都将开启一个任务执行<br>
 * 开启一个对服务器的连接并拿到服务器返回的数据<br>
*/
public interface ITask {

	/**
	 * 开启任务
	 * @param url 执行地址
	 * @param listener 监听器
	 */
	public void execute(String url,ITaskListener listener);
	
	/**
	 * 开启任务
	 * @param timeOut 任务超时时间,单位为秒
	 * @param url 执行地址
	 * @param listener 监听器
	 */
	public void execute(int timeOut,String url,ITaskListener listener);
	
	/**
	 * 开启任务
	 * @param timeOut 任务超时时间,单位为秒
	 * @param url 执行地址
	 * @param sessionId 会话ID
	 * @param listener 监听器
	 */
	public void execute(int timeOut,String url,String sessionId,ITaskListener listener);
	
	/**
	 * 停止任务的运行
	 */
	public void stopTask();
}
