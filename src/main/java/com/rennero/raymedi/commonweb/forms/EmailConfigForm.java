package com.rennero.raymedi.commonweb.forms;

import com.rennero.raymedi.common.base.CommonCoreActionForm;

public class EmailConfigForm extends CommonCoreActionForm {
	
	private String			submitButton;
	private String			mailServerName;
	private String			mailUserName;
	private String			mailPassword;
	private String			fromEmailId;
	private String			toEmailId;
	private String			message;
	private String			subject;
	private String			reportId;
	private String			reportName;
	private String			emailStatus;
	private String			fromDate;
	private String			mailPort;
	private String			tlsStatus;
	
	public void setSubmitButton(String submitButton) {
		this.submitButton = submitButton;
	}
	/**
	 * @param mailServerName the mailServerName to set
	 */
	public void setMailServerName(String mailServerName) {
		this.mailServerName = mailServerName;
	}
	/**
	 * @param mailUserName the mailUserName to set
	 */
	public void setMailUserName(String mailUserName) {
		this.mailUserName = mailUserName;
	}
	/**
	 * @param mailPassword the mailPassword to set
	 */
	public void setMailPassword(String mailPassword) {
		this.mailPassword = mailPassword;
	}
	/**
	 * @param fromEmailId the fromEmailId to set
	 */
	public void setFromEmailId(String fromEmailId) {
		this.fromEmailId = fromEmailId;
	}
	/**
	 * @param toEmailId the toEmailId to set
	 */
	public void setToEmailId(String toEmailId) {
		this.toEmailId = toEmailId;
	}
	/**
	 * @param message the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}
	/**
	 * @param subject the subject to set
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * @param reportId the reportId to set
	 */
	public void setReportId(String reportId) {
		this.reportId = reportId;
	}
	/**
	 * @param reportName the reportName to set
	 */
	public void setReportName(String reportName) {
		this.reportName = reportName;
	}
	/**
	 * @param emailStatus the emailStatus to set
	 */
	public void setEmailStatus(String emailStatus) {
		this.emailStatus = emailStatus;
	}
	/**
	 * @param fromDate the fromDate to set
	 */
	public void setFromDate(String fromDate) {
		this.fromDate = fromDate;
	}
	/**
	 * @param mailPort the mailPort to set
	 */
	public void setMailPort(String mailPort) {
		this.mailPort = mailPort;
	}
	/**
	 * @param tlsStatus the tlsStatus to set
	 */
	public void setTlsStatus(String tlsStatus) {
		this.tlsStatus = tlsStatus;
	}
	public String getSubmitButton() {
		return submitButton;
	}
	/**
	 * @return the mailServerName
	 */
	public String getMailServerName() {
		return mailServerName;
	}
	/**
	 * @return the mailUserName
	 */
	public String getMailUserName() {
		return mailUserName;
	}
	/**
	 * @return the mailPassword
	 */
	public String getMailPassword() {
		return mailPassword;
	}
	/**
	 * @return the fromEmailId
	 */
	public String getFromEmailId() {
		return fromEmailId;
	}
	/**
	 * @return the toEmailId
	 */
	public String getToEmailId() {
		return toEmailId;
	}
	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}
	/**
	 * @return the subject
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * @return the reportId
	 */
	public String getReportId() {
		return reportId;
	}
	/**
	 * @return the reportName
	 */
	public String getReportName() {
		return reportName;
	}
	/**
	 * @return the emailStatus
	 */
	public String getEmailStatus() {
		return emailStatus;
	}
	/**
	 * @return the fromDate
	 */
	public String getFromDate() {
		return fromDate;
	}
	/**
	 * @return the mailPort
	 */
	public String getMailPort() {
		return mailPort;
	}
	/**
	 * @return the tlsStatus
	 */
	public String getTlsStatus() {
		return tlsStatus;
	}
}
