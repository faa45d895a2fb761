package com.garmeto.Db;

/**
 * One tracked user as stored locally: the tracking user's name, the tracked user's mail and name.
 */
public class ChildModel {
	/**
	 * userName and childMail together pick the row in DatbaseHelper.updateOrInsert. On a match,
	 * the update rewrites childName.
	 */
	private String userName;
	private String childMail;
	private String childName;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getChildMail() {
		return childMail;
	}

	public void setChildMail(String childMail) {
		this.childMail = childMail;
	}

	public String getChildName() {
		return childName;
	}

	public void setChildName(String childName) {
		this.childName = childName;
	}
}
