package com.zalbezo.gp;

/**
 * 支付窗口关闭回调
 */
public interface OnPayListener {
	/**
	 * Called when the payment window closes; no result is passed.
	 */
	void onClose();
}
