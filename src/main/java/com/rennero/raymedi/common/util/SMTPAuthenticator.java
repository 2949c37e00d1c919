package com.rennero.raymedi.common.util;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * The SMTP user and password of a mail session; also used for the POP-before-SMTP login.
 */
public class SMTPAuthenticator extends Authenticator {

	String username;
	String password;

	public SMTPAuthenticator(String username, String password) {
		this.username = username;
		this.password = password;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(username, password);
	}
}
