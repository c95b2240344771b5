/*
 * Base for a feature that owns one ITask and receives its callbacks: timeouts and exceptions pass
 * straight to the IFunctionListener, while subclasses handle the response and stopping.
 */
package com.calvafen.function;

import com.calvafen.net.ITask;
import com.calvafen.net.ITaskListener;

/**
 * 功能类
 * 此类用来开启一个独立的Task执行功能
 * 此类作为一个功能的基础
 * 此类与具体的任务运行类结合使用
*/
public abstract class Function implements ITaskListener{
	
	public IFunctionListener listener;
	public ITask task;

	public Function(IFunctionListener listener) {
		this.listener = listener;
	}

	@Override
	public void onTimeOut() {
		listener.onTimeOut();
	}

	@Override
	public void onException(Exception e) {
		listener.onException(e);
	}
	
	public abstract void stop();
	
}
