package com.rennero.raymedi.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

/**
 * Stand-in for the report module's exporter (the report renderer is not part of this program). Exported files go to
 * the folder "reports" under java.io.tmpdir; the export writes a plain text rendering of the report (name, id, time)
 * under the file name of the requested type.
 */
public final class ReportExporterUtil {

	private ReportExporterUtil() {
	}

	/** The exported file of the report, with its folder and without the extension; null without a report. */
	public static String getCustomizedFileName(ReportDesigner designer) {
		if (designer == null) {
			return null;
		}
		String name = designer.reportName == null ? "report" : designer.reportName.replaceAll("[^A-Za-z0-9]+", "_");
		return new File(new File(System.getProperty("java.io.tmpdir"), "reports"), name + "_" + designer.reportId).getPath();
	}

	/** Writes the report as &lt;customized file name&gt;.&lt;exportType&gt; and answers that file's path. */
	public static String exportReport(ReportDesigner designer, String exportType) throws IOException {
		File file = new File(getCustomizedFileName(designer) + "." + exportType);
		file.getParentFile().mkdirs();
		String text = "Report " + (designer.reportName == null ? "" : designer.reportName + " ") + "(id " + designer.reportId + "), exported "
				+ new Date() + System.lineSeparator();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}
}
