package com.rennero.raymedi.webreporter.util;

/**
 * Tells phones and tablets from the User-Agent header: the two device tiers the session keeps.
 */
public class UAgentInfo {

	public boolean isTierIphone;
	public boolean isTierTablet;

	public UAgentInfo(String userAgent, String httpAccept) {
		String ua = userAgent == null ? "" : userAgent.toLowerCase();
		boolean android = ua.contains("android");
		isTierTablet = ua.contains("ipad") || ua.contains("tablet") || ua.contains("kindle") || ua.contains("silk")
				|| ua.contains("playbook") || (android && !ua.contains("mobile"));
		isTierIphone = !isTierTablet && (ua.contains("iphone") || ua.contains("ipod") || ua.contains("windows phone")
				|| ua.contains("bb10") || ua.contains("opera mobi") || (android && ua.contains("mobile")));
	}
}
