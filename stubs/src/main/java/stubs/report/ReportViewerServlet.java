package stubs.report;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringEscapeUtils;

import com.rennero.raymedi.common.util.ReportDesigner;
import com.rennero.raymedi.common.util.ReportExporterUtil;

/**
 * Stand-in for the report module's viewer (not part of this program), which opens a report in the user's session and
 * exports it before the user mails it from the "email this report" dialog (emailReport.do).
 * GET /reportViewer?reportId=..&reportName=..&exportType=pdf puts a ReportDesigner into the session, exports
 * the report through ReportExporterUtil, and links the dialog.
 */
@WebServlet("/reportViewer")
public class ReportViewerServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		HttpSession session = req.getSession();
		ReportDesigner designer = new ReportDesigner(req.getParameter("reportId"), req.getParameter("reportName"));
		String exportType = req.getParameter("exportType") == null ? "pdf" : req.getParameter("exportType");
		session.setAttribute("ReportDesigner", designer);
		String file = ReportExporterUtil.exportReport(designer, exportType);
		String link = "emailReport.do?reportId=" + URLEncoder.encode(String.valueOf(designer.reportId), "UTF-8") + "&reportName="
				+ URLEncoder.encode(String.valueOf(designer.reportName), "UTF-8") + "&exportType=" + URLEncoder.encode(exportType, "UTF-8");
		resp.setContentType("text/html; charset=UTF-8");
		resp.getWriter().print("<html><body><p>Exported " + StringEscapeUtils.escapeHtml(file) + "</p><a href=\""
				+ StringEscapeUtils.escapeHtml(link) + "\">E-mail this report</a></body></html>");
	}
}
