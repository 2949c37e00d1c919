/*
 * Struts form carrying the paging state that CommonCoreAction reads and rewrites: a zero-based
 * page index, a page size where 0 means the configured default, the total record count used to
 * reach the last page, and the navigation button name.
 */
package com.rennero.raymedi.common.base;

import org.apache.struts.action.ActionForm;

public class CommonCoreActionForm extends ActionForm {

	private int currentPage;
	private int noRows;
	private int totalRecord;

	private String actionButton = null;

	public CommonCoreActionForm() {

	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public void setNoRows(int noRows) {
		this.noRows = noRows;
	}

	public void setTotalRecord(int totalRecord) {
		this.totalRecord = totalRecord;
	}

	public void setActionButton(String actionButton) {
		this.actionButton = actionButton;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public int getNoRows() {
		return noRows;
	}

	public int getTotalRecord() {
		return totalRecord;
	}

	public String getActionButton() {
		return actionButton;
	}

}
