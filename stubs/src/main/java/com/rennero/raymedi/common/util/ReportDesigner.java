package com.rennero.raymedi.common.util;

import java.io.Serializable;

/**
 * Stand-in for the report module's ReportDesigner (the report renderer is not part of this program): the report a
 * user has open, kept in the session as "ReportDesigner". It carries what this program reads of it: id and name.
 */
public class ReportDesigner implements Serializable {

	private static final long serialVersionUID = 1L;

	public String reportId;
	public String reportName;

	public ReportDesigner(String reportId, String reportName) {
		this.reportId = reportId;
		this.reportName = reportName;
	}
}
