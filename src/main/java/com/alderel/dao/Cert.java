/*
 * A mutable holder with a no-argument constructor and a getter and setter for each column, so a
 * row is filled field by field. The privateKey, encryptKey and pin fields sit beside the
 * certificates. JsonUtil's cert list copies only containerId, signCert, encryptCert and userInfo
 * to the page.
 */
package com.alderel.dao;

/**
 * One row of the cert table: a container's keys, certificates, pin and user info.
 */
public class Cert {
	/**
	 * id stays 0 until setId is called.
	 */
	private int id;
	private String containerId;
	private String privateKey;
	private String signCert;
	private String encryptKey;
	private String encryptCert;
	private String pin;
	private String userInfo;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getContainerId() {
		return containerId;
	}

	public void setContainerId(String containerId) {
		this.containerId = containerId;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public String getSignCert() {
		return signCert;
	}

	public void setSignCert(String signCert) {
		this.signCert = signCert;
	}

	public String getEncryptKey() {
		return encryptKey;
	}

	public void setEncryptKey(String encryptKey) {
		this.encryptKey = encryptKey;
	}

	public String getEncryptCert() {
		return encryptCert;
	}

	public void setEncryptCert(String encryptCert) {
		this.encryptCert = encryptCert;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public String getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(String userInfo) {
		this.userInfo = userInfo;
	}
}
