/*
 * Failure callbacks a Function forwards from its task.
 */
package com.calvafen.function;

public interface IFunctionListener {
	public void onTimeOut();
	public void onException(Exception e);
}
