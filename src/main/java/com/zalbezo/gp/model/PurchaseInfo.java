package com.zalbezo.gp.model;

import java.io.Serializable;

/**
 * 数据库中的一条支付记录
 */
public class PurchaseInfo implements Serializable {

	/**
	 * Kept fixed so serialized records stay readable while the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Every field is text, mirroring the pay table's columns.
	 */
	private String uid;
	private String sku;
	private String serverId;
	private String product;
	private String lnid;
	/**
	 * "1" marks a Google payment, as in the DBDao queries.
	 */
	private String mode;
	private String coOrderId;
	/**
	 * Encrypted form of coOrderId; DBDao deletes and updates rows by this value.
	 */
	private String encode_coOrderId;
	private String coin;
	private String client_id;
	private String amount;
	private String payStatus;
	private String transactionId;
	/**
	 * Encrypted form of transactionId; queryGooglePay matches on it.
	 */
	private String encode_transactionId;
	private String payMent;
	private String reason;
	private String originalJson;
	private String signture;
	private String currentTime;
	private String ctext;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getSku() {
		return sku;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public String getLnid() {
		return lnid;
	}

	public void setLnid(String lnid) {
		this.lnid = lnid;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getCoOrderId() {
		return coOrderId;
	}

	public void setCoOrderId(String coOrderId) {
		this.coOrderId = coOrderId;
	}

	public void setEncode_coOrderId(String encode_coOrderId) {
		this.encode_coOrderId = encode_coOrderId;
	}

	public String getCoin() {
		return coin;
	}

	public void setCoin(String coin) {
		this.coin = coin;
	}

	public String getClient_id() {
		return client_id;
	}

	public void setClient_id(String client_id) {
		this.client_id = client_id;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getPayStatus() {
		return payStatus;
	}

	public void setPayStatus(String payStatus) {
		this.payStatus = payStatus;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public void setEncode_transactionId(String encode_transactionId) {
		this.encode_transactionId = encode_transactionId;
	}

	public void setPayMent(String payMent) {
		this.payMent = payMent;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public void setOriginalJson(String originalJson) {
		this.originalJson = originalJson;
	}

	public String getSignture() {
		return signture;
	}

	public void setSignture(String signture) {
		this.signture = signture;
	}

	public void setCurrentTime(String currentTime) {
		this.currentTime = currentTime;
	}

	public String getCtext() {
		return ctext;
	}

	public void setCtext(String ctext) {
		this.ctext = ctext;
	}
}
