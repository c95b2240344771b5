/*
 * Fetches a JSON version record through an HttpTask with a 30-second timeout and hands the parsed
 * version, description and download url to an OnCheckVersionListener. Timeouts and task failures
 * reach the same listener through Function.
 */
package com.calvafen.function.version;

import com.calvafen.function.Function;
import com.calvafen.function.IFunctionListener;
import com.calvafen.net.http.HttpTask;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检测版本
*/
public class CheckVersionFunction extends Function{

	public CheckVersionFunction(OnCheckVersionListener listener) {
		super(listener);
	}

	public void doCehck(String url){
		task = new HttpTask();
		task.execute(30 , url , this);
	}
	
	@Override
	public void onReciveResponse(String sessionId, byte[] content) {
		try {
			
			// The body must be UTF-8 JSON with the keys version, desc and url; a missing key
			// throws JSONException, which is reported through onException.
			String detail = new String(content, "UTF-8");
			JSONObject jsonObject = new JSONObject(detail);
			String version = jsonObject.getString("version");
			String desc = jsonObject.getString("desc");
			
			// desc arrives percent-encoded over GB2312 bytes, so for example a%20b becomes a b.
			desc = URLDecoder.decode(desc,"GB2312");
			
			String url = jsonObject.getString("url");
			((OnCheckVersionListener) listener).onVersion(Float.parseFloat(version),desc,url);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			listener.onException(e);
		} catch (JSONException e) {
			e.printStackTrace();
			listener.onException(e);
		}
		
	}

	@Override
	public void stop() {
		// task is set only by doCehck, so that must run first.
		task.stopTask();
	}
	

	
	/**
	 * 检测版本的监听器
	*/
	public interface OnCheckVersionListener extends IFunctionListener{
		/**
		 * 响应版本号
		 * @param version 版本号
		 * @param desc 描述内容
		 * @param url 下载安装包地址
		 */
		public void onVersion(float version,String desc,String url);
	}
}
