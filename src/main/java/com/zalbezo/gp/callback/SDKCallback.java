package com.zalbezo.gp.callback;

/**
 * 
 * @Class SDKCallback
 * @Description SDK回调接口
 * @Method	onComplete( final String result,final String errorInfo )
 * 				result 正确传参的返回结果
 * 				errorInfo 错误返回的 提示
 */
public interface SDKCallback {
	/**
	 * Exactly one of the two arguments is non-empty in the shown callers; an empty result means
	 * errorInfo holds the message.
	 */
	public void onComplete(final String result, final String errorInfo);
}
