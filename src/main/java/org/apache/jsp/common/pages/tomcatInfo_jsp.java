/*
 * Renders a page where a user picks a date and downloads the server log for that date. _jspService
 * rejects unsupported HTTP methods, opens a page context and writes the shared style and script
 * includes, choosing the stylesheet from the session's "theme" attribute. It then hands off to
 * _jspx_meth_html_form_0, which runs the access checks and writes the date picker; a true return
 * from that method or from either rewrite helper ends the page at once. The closing client script
 * calls ConvertlogzipServlet through AJAX and, when that servlet answers "true", points a hidden
 * iframe at TomcatLogServlet so the browser downloads the file. The tag handlers are drawn from
 * pools that _jspInit creates and _jspDestroy releases.
 */
package org.apache.jsp.common.pages;

import com.rennero.raymedi.common.util.CommonAuthUtil;
import com.rennero.raymedi.common.util.CommonUtil;

import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet container creates one instance and calls _jspService for each request, so this class
 * keeps no per-request state in fields. It reports its dependants and imports to the Jasper
 * runtime through the two interfaces it implements.
 */
public final class tomcatInfo_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent,
                 org.apache.jasper.runtime.JspSourceImports {

  /**
   * Shared by every instance; it hands out and takes back page contexts and gives access to the
   * JSP application context.
   */
  private static final javax.servlet.jsp.JspFactory _jspxFactory =
          javax.servlet.jsp.JspFactory.getDefaultFactory();

  /**
   * Maps each included fragment path to a Long the runtime compares against the fragment's current
   * state.
   */
  private static java.util.Map<java.lang.String,java.lang.Long> _jspx_dependants;

  /**
   * Package imports exposed through getPackageImports; the runtime can use them to resolve
   * unqualified class names, for example in EL.
   */
  private static final java.util.Set<java.lang.String> _jspx_imports_packages;

  private static final java.util.Set<java.lang.String> _jspx_imports_classes;

  static {
    // The initial capacity of 1 matches the single fragment this page includes.
    _jspx_dependants = new java.util.HashMap<java.lang.String,java.lang.Long>(1);
    _jspx_dependants.put("/common/pages/jspf/common_include.jspf", Long.valueOf(1578135551000L));
    _jspx_imports_packages = new java.util.HashSet<>();
    _jspx_imports_packages.add("java.sql");
    _jspx_imports_packages.add("javax.servlet");
    _jspx_imports_packages.add("java.util");
    _jspx_imports_packages.add("javax.servlet.http");
    _jspx_imports_packages.add("javax.servlet.jsp");
    _jspx_imports_classes = new java.util.HashSet<>();
    _jspx_imports_classes.add("java.io.PrintWriter");
    _jspx_imports_classes.add("com.rennero.raymedi.common.util.CommonAuthUtil");
    _jspx_imports_classes.add("org.apache.struts.util.LabelValueBean");
    _jspx_imports_classes.add("com.rennero.raymedi.common.util.WebUtil");
    _jspx_imports_classes.add("java.io.File");
    _jspx_imports_classes.add("com.rennero.raymedi.common.util.CommonUtil");
  }

  /**
   * Returns the static map itself, so any change a caller makes is seen by every later call.
   */
  public java.util.Map<java.lang.String,java.lang.Long> getDependants() {
    return _jspx_dependants;
  }

  public java.util.Set<java.lang.String> getPackageImports() {
    return _jspx_imports_packages;
  }

  public java.util.Set<java.lang.String> getClassImports() {
    return _jspx_imports_classes;
  }

  /**
   * volatile is required for the double-checked locking below, so a thread that skips the lock
   * still sees a fully built object.
   */
  private volatile javax.el.ExpressionFactory _el_expressionfactory;
  private volatile org.apache.tomcat.InstanceManager _jsp_instancemanager;

  /**
   * Fetched lazily from the servlet context's JSP application context; the second null check under
   * the lock keeps two threads from both assigning it.
   */
  public javax.el.ExpressionFactory _jsp_getExpressionFactory() {
    if (_el_expressionfactory == null) {
      synchronized (this) {
        if (_el_expressionfactory == null) {
          _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
        }
      }
    }
    return _el_expressionfactory;
  }

  /**
   * Same lazy double-checked pattern as _jsp_getExpressionFactory, here with the InstanceManager
   * for this servlet config.
   */
  public org.apache.tomcat.InstanceManager _jsp_getInstanceManager() {
    if (_jsp_instancemanager == null) {
      synchronized (this) {
        if (_jsp_instancemanager == null) {
          _jsp_instancemanager = org.apache.jasper.runtime.InstanceManagerFactory.getInstanceManager(getServletConfig());
        }
      }
    }
    return _jsp_instancemanager;
  }

  /**
   * One pool per tag and attribute set. Both rewrite helpers share the first pool, and the form
   * helper uses the second.
   */
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_s_rewrite_page;
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_html_form_name_action;

  /**
   * Must run before any request, because the helper methods take handlers from these pools without
   * a null check.
   */
  public void _jspInit() {
    _jspx_tagPool_s_rewrite_page = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jspx_tagPool_html_form_name_action = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
  }

  /**
   * Releases the pooled handlers when the container takes the servlet out of service.
   */
  public void _jspDestroy() {
    _jspx_tagPool_s_rewrite_page.release();
    _jspx_tagPool_html_form_name_action.release();
  }

  public void _jspService(final javax.servlet.http.HttpServletRequest request, final javax.servlet.http.HttpServletResponse response)
        throws java.io.IOException, javax.servlet.ServletException {

    final java.lang.String _jspx_method = request.getMethod();
    // An ERROR dispatch passes whatever its method, so an error forwarded from a PUT request still
    // renders; any other request that is not GET, POST or HEAD gets a 405 and nothing more.
    if (!"GET".equals(_jspx_method) && !"POST".equals(_jspx_method) && !"HEAD".equals(_jspx_method) && !javax.servlet.DispatcherType.ERROR.equals(request.getDispatcherType())) {
      response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "JSPs only permit GET POST or HEAD");
      return;
    }

    final javax.servlet.jsp.PageContext pageContext;
    javax.servlet.jsp.JspWriter out = null;
    javax.servlet.jsp.JspWriter _jspx_out = null;
    javax.servlet.jsp.PageContext _jspx_page_context = null;


    try {
      response.setContentType("text/html");
      // Arguments: errorpage.jsp handles uncaught exceptions, a session is required, the buffer is
      // 8192 characters and autoflush is on.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			"/common/pages/errorpage.jsp", true, 8192, true);
      _jspx_page_context = pageContext;
      // These return values are unused; the theme lookup further down calls request.getSession()
      // on its own.
      pageContext.getServletContext();
      pageContext.getServletConfig();
      pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

out.write('\n');
out.write('\n');




out.write("\n\n\n\n\n\n\n\n\n\n<link type=\"text/css\" rel=\"stylesheet\" href=\"css/ajax.css\" />\n");

   // The request attribute acts as a once-per-request guard, so if these includes are written
   // again in the same request the scripts are not emitted twice.
   if (request.getAttribute("hq_ajaxtags.js") == null) {  out.write("\n<script type=\"text/javascript\" src=\"js/popup.js\"></script>\n<script type=\"text/javascript\" src=\"common_web/js/prototype.js\"></script>\n<script type=\"text/javascript\" src=\"common_web/js/ajaxtags.js\"></script>\n");  request.setAttribute("hq_ajaxtags.js", "1");
out.write('\n'); }

	// Theme matching ignores case, so "w" and "W" both pick portalStyle.css; a missing or
	// unmatched theme falls through to style.css. The hq_style.css attribute guards this block the
	// same way as the scripts above.
	if (request.getAttribute("hq_style.css") == null) {
            if("W".equalsIgnoreCase((String) request.getSession().getAttribute("theme"))) {
                out.write("\n                <link href=\"css/aqua/portalStyle.css\" rel=\"stylesheet\" type=\"text/css\">\n");  
            } else if("CP".equalsIgnoreCase((String) request.getSession().getAttribute("theme"))) { out.write("\n                <link href=\"");
// A true result means the rewrite tag asked to skip the rest of the page, so the service returns
// and writes nothing more.
if (_jspx_meth_s_rewrite_0(_jspx_page_context))
        return;
out.write("\" rel=\"stylesheet\" type=\"text/css\">\n");  
            } else if("EP".equalsIgnoreCase((String) request.getSession().getAttribute("theme"))) { out.write("\n                <link href=\"");
if (_jspx_meth_s_rewrite_1(_jspx_page_context))
        return;
out.write("\" rel=\"stylesheet\" type=\"text/css\">\n");  
            } else { out.write("\n<link href=\"css/aqua/style.css\" rel=\"stylesheet\" type=\"text/css\">\n    ");
 } 
            
                // Set only after one of the stylesheet links has been written, so a later pass in
                // this request skips the whole theme block.
                request.setAttribute("hq_style.css", "1");
        }
    

out.write("\n<link href=\"common_web/css/report-config.css\" rel=\"stylesheet\" type=\"text/css\">\n");

    request.getParameter("PRINTER_FRIENDLY");

out.write('\n');

out.write("\n\n<script language=\"JavaScript1.2\" src=\"js/calendar.js\"></script>\n<script language=\"JavaScript1.2\" src=\"js/calendar-en.js\"></script>\n<script language=\"JavaScript1.2\" src=\"js/calendar-setup.js\"></script>\n<script language=\"JavaScript1.2\" src=\"js/jquery-1.4.2.js\"></script>\n<link rel=\"stylesheet\" type=\"text/css\" media=\"all\"\nhref=\"css/aqua/calendar-blue.css\">\n\n\n\n\n\n\n<style type=\"text/css\">\n\n#slider {\nbackground-repeat:no-repeat;\nbackground-position: bottom;\nwidth:  196px;\nheight: 95px;\nborder: 1px solid  lightgrey;\nposition: absolute;\ntop: 132px;\nleft:150px;\n}\n\n.getlogs_down{\ncolor: white;\nwidth: 200px;\nheight: 20px;\nfont-size: 12px;\nfont-weight: bold;\ntext-align: left;\ncursor: pointer;\nbackground-image: url(images/panel-down.gif) ; \nbackground-repeat:no-repeat;\nposition: absolute;\ntop: 115px;\nleft:150px;\n}\n\n.getlogs_up{\ncolor: white;\nwidth: 200px;\nheight: 20px;\nfont-size: 12px;\nfont-weight: bold;\ntext-align: left;\ncursor: pointer;\nbackground-image: url(images/panel-up.gif) ; \nbackground-repeat:no-repeat;\nposition: absolute;\ntop: 115px;\nleft:50px;\n}\n\n</style>\n\n\n");
      // A true result comes from a failed access check or from the form tag's SKIP_PAGE. In both
      // cases the trailing script is never written.
      if (_jspx_meth_html_form_0(_jspx_page_context, request, response))
        return;
      // converzip turns the user-format date into year-first order before comparing it with today,
      // for example "05/03/2020" becomes "2020/03/05", and refuses dates later than today. It then
      // sends the hidden DB-format date to ConvertlogzipServlet, and downloadURL handles the
      // reply.
      out.write("\n\n<script type=\"text/javascript\">\njQuery(document).ready(function() {\n\tjQuery.noConflict();\n\tjQuery(\"#getlogs\").addClass(\"getlogs_down\");\n\tjQuery(\"#getlogs\").click(function(){\n\t\n\tvar src=jQuery(\"#imageid\").attr('src');\n\tif (src=='images/panel-down.gif') {\n\t\tjQuery(\"#getlogs\").removeClass('getlogs_down');\n\t\tjQuery(\"#getlogs\").addClass(\"getlogs_up\");\n\t\tvar newSrc = jQuery(\"#imageid\").attr(\"src\").replace(\"panel-down.gif\", \"panel-up.gif\");\n\t\tjQuery(\"#imageid\").attr(\"src\", newSrc); \n\t}else{  \n\t\tjQuery(\"#getlogs\").removeClass('getlogs_up');\n\t\tjQuery(\"#getlogs\").addClass(\"getlogs_down\");\n\t\tvar newSrc = jQuery(\"#imageid\").attr(\"src\").replace(\"panel-up.gif\", \"panel-down.gif\");\n\t\tjQuery(\"#imageid\").attr(\"src\", newSrc); \n\t}\n\tjQuery('#slider').slideToggle();\n\t});\n});\n</script>   \n\n<script type=\"text/javascript\">\n\nfunction converzip(){\njQuery('#Getlog').hide();\n\tvar dateVal=document.getElementById('schDateUserFormat');\n\tvar date=dateVal.firstChild.data;\n\tvar currentdate = new Date();\n\tvar year=currentdate.getFullYear();\n\tvar month=currentdate.getMonth()+1;\n\tvar day=currentdate.getDay();\n\tvar dt=currentdate.getDate();\n\tvar today=dt+'/'+month+'/'+year;\n\tif(date!=null){\n\t\tvar from_date = date.split(\"/\")[2] + '/' + date.split(\"/\")[1] + '/' + date.split(\"/\")[0];\n\t\tvar today_date = today.split('/')[2] + '/' + today.split('/')[1] + '/' + today.split('/')[0];\n\t\tvar givenDate = Date.parse(from_date);\n\t\tvar todayDate = Date.parse(today_date);\n\t\tif(givenDate>todayDate) {\n\t\t\talert('Give a date less than or equal to today Date');\n\t\t\treturn false;\n\t\t}\n\t\tdocument.getElementById(\"image\").style.display=\"block\";\n\t\tvar date=document.getElementById(\"schDateDBFormat\").value;\n\t\tvar url = \"");
      // The context path is inserted so the AJAX URL resolves under whatever prefix the
      // application is deployed at.
      out.print(request.getContextPath());
      out.write("/ConvertlogzipServlet.view?dbdate=\"+date;\n\t\tvar ajax_obj1=new AJAXInteraction(url, downloadURL,'');\n\t\tajax_obj1.doGet();  \n\t}\n}\n\nfunction downloadURL(data)\n{\n\tdocument.getElementById(\"image\").style.display=\"none\";\n\tjQuery('#Getlog').show();\n\tvar xmlDocument = data['txt'];\n\tvar date=document.getElementById(\"schDateDBFormat\").value;\n\tvar dates_user=document.getElementById(\"schDateUserFormat\");\n\tvar dates=dates_user.firstChild.data;\n\tif(xmlDocument==\"true\"){\n\t\tvar path='");
      // Same context path, used here as the base for the TomcatLogServlet download URL that the
      // hidden iframe loads.
      out.print(request.getContextPath());
      out.write("';\n\t\tvar iframe;\n\t\tiframe = document.getElementById(\"hiddenDownloader\");\n\t\tif (iframe === null)\n\t\t{\n\t\t\tiframe = document.createElement('iframe');  \n\t\t\tiframe.id = \"hiddenDownloader\";\n\t\t\tiframe.style.visibility = 'hidden';\n\t\t\tdocument.body.appendChild(iframe);\n\t\t}\n\t\tiframe.src = path+\"/TomcatLogServlet.view?downlad=true&dateval=\"+date;   \n\t}else{\n\t\talert(\"Log is not available for given date \"+dates);\n\t}\n\n}\n</script>");
    } catch (java.lang.Throwable t) {
      // A SkipPageException only means rendering stopped on purpose, so it is ignored. For any
      // other throwable, output already committed is flushed, and otherwise the buffer is cleared
      // so the error page starts from empty output.
      if (!(t instanceof javax.servlet.jsp.SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          try {
            if (response.isCommitted()) {
              out.flush();
            } else {
              out.clearBuffer();
            }
          } catch (java.io.IOException e) {}
        // Forwards to the error page set in getPageContext; if the context was never created, the
        // throwable is wrapped in a ServletException instead.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
        else throw new ServletException(t);
      }
    } finally {
      // Runs on every path, including the early returns from the helper methods, so the page
      // context always goes back to the factory.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  /**
   * Writes the rewritten URL of the stylesheet for the "CP" theme into the open href attribute.
   * Returns true only when the tag's end returns SKIP_PAGE.
   */
  private boolean _jspx_meth_s_rewrite_0(javax.servlet.jsp.PageContext _jspx_page_context)
          throws javax.servlet.jsp.JspException, java.io.IOException {
    _jspx_page_context.getOut();
    // The handler is borrowed from the pool; the finally block returns it even when a tag method
    // throws.
    org.apache.struts.taglib.html.RewriteTag _jspx_th_s_rewrite_0 = (org.apache.struts.taglib.html.RewriteTag) _jspx_tagPool_s_rewrite_page.get(org.apache.struts.taglib.html.RewriteTag.class);
    try {
      _jspx_th_s_rewrite_0.setPageContext(_jspx_page_context);
      _jspx_th_s_rewrite_0.setParent(null);
      _jspx_th_s_rewrite_0.setPage("/css/aqua/portalStyle.css");
      _jspx_th_s_rewrite_0.doStartTag();
      if (_jspx_th_s_rewrite_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        return true;
      }
    } finally {
      _jspx_tagPool_s_rewrite_page.reuse(_jspx_th_s_rewrite_0);
    }
    return false;
  }

  /**
   * Used for the "EP" theme branch; it writes the same page path as _jspx_meth_s_rewrite_0 and
   * follows the same pool borrow and return steps.
   */
  private boolean _jspx_meth_s_rewrite_1(javax.servlet.jsp.PageContext _jspx_page_context)
          throws javax.servlet.jsp.JspException, java.io.IOException {
    _jspx_page_context.getOut();
    org.apache.struts.taglib.html.RewriteTag _jspx_th_s_rewrite_1 = (org.apache.struts.taglib.html.RewriteTag) _jspx_tagPool_s_rewrite_page.get(org.apache.struts.taglib.html.RewriteTag.class);
    try {
      _jspx_th_s_rewrite_1.setPageContext(_jspx_page_context);
      _jspx_th_s_rewrite_1.setParent(null);
      _jspx_th_s_rewrite_1.setPage("/css/aqua/portalStyle.css");
      _jspx_th_s_rewrite_1.doStartTag();
      if (_jspx_th_s_rewrite_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        return true;
      }
    } finally {
      _jspx_tagPool_s_rewrite_page.reuse(_jspx_th_s_rewrite_1);
    }
    return false;
  }

  /**
   * Writes the Struts form with action "tomcatInfo". The body runs once, then again only while
   * doAfterBody returns EVAL_BODY_AGAIN.
   */
  private boolean _jspx_meth_html_form_0(javax.servlet.jsp.PageContext _jspx_page_context,
          final javax.servlet.http.HttpServletRequest request, final javax.servlet.http.HttpServletResponse response)
          throws java.lang.Throwable {
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    org.apache.struts.taglib.html.FormTag _jspx_th_html_form_0 = (org.apache.struts.taglib.html.FormTag) _jspx_tagPool_html_form_name_action.get(org.apache.struts.taglib.html.FormTag.class);
    try {
      _jspx_th_html_form_0.setPageContext(_jspx_page_context);
      _jspx_th_html_form_0.setParent(null);
      _jspx_th_html_form_0.setAction("tomcatInfo");
      int _jspx_eval_html_form_0 = _jspx_th_html_form_0.doStartTag();
      if (_jspx_eval_html_form_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      	do {
      		out.write("\n\t");

                        // The PrintWriter wraps the page's JspWriter, so the denial message lands
                        // in the same response output.
                        final PrintWriter writer = new PrintWriter(out);
                        // Stop rendering the page when the user or the client address may not see the logs
                        if (CommonUtil.isHQ() && !CommonUtil.isHQServiceUser() && CommonUtil.isSecurityEnforcement()) {
                            // Returning true here skips doEndTag and makes _jspService return, so
                            // the page output ends with this message.
                            writer.write("Access Denied. You are not authorized to view this page.");
                            return true;
                        }
                        // The second gate depends on the request's client address. On failure it
                        // returns true and writes no message here, ending the page the same way.
                        if (!CommonAuthUtil.isDebugAllowedForThisIPAddress(request, response)) {
                            return true;
                        }
                    
      		// The hidden input holds the date in year-month-day form (%Y-%m-%d) and the span shows
      		// it in day/month/year form (%d/%m/%Y); Calendar.setup keeps the two in step. If the
      		// "dbdate" or "userdate" attribute is absent, out.print writes the text "null".
      		out.write("\n<table style=\"width: 100%;height:300px;\">\n\t<tr><td align=\"right\"> <font id=\"getlogs\" >Click to get tomcat log</font><img id=\"imageid\" style=\"display:none;\" src=\"images/panel-down.gif\" height=\"33\" width=\"40\" ></td></tr>\n</table>\n\n<div id=\"slider\" class=\"smsyellowblueborder\" >\n\t<br>\n\t<center>\n\t\t<table id=\"slider1\" class=\"smsyellowblueborder\">\n\t\t\t<tr>   <td  nowrap  ><b style=\"font-size:13px;\">Select Date:</b></td>\n\t\t\t<td >\n\t\t\t<input name=\"schDateDBFormat\" type=\"hidden\" id=\"schDateDBFormat\" value=\"");
      		out.print( request.getAttribute("dbdate"));
      		out.write("\" />\n\t\t\t<span id=\"schDateUserFormat\" style=\"width:180px\" class=\"formStyleTextarea\" name=\"schDateUserFormat\" >");
      		out.print( request.getAttribute("userdate"));
      		out.write("</span>\n\t\t\t<img src=\"images/date_time.gif\" title=\"From Date\" class=\"imagecur\" id=\"onceDateIcon\" width=18 height=18 border=0 align=\"absmiddle\">\n\t\t\t\n\t\t\t\t<script type=\"text/javascript\">\n\t\t\t\tCalendar.setup({\n\t\t\t\tinputField :\"schDateDBFormat\",\n\t\t\t\tdisplayArea:\"schDateUserFormat\",\n\t\t\t\tifFormat   :\"%Y-%m-%d\",\n\t\t\t\tdaFormat   :\"%d/%m/%Y\",\n\t\t\t\tbutton :\"onceDateIcon\",\n\t\t\t\talign  :\"Bl\",\n\t\t\t\tsingleClick:true,\n\t\t\t\ttimeFormat : 24 });\n\t\t\t\t</script>\n\t\t\t\n\t\t\t</td></tr><tr ><td colspan=\"2\"></td></tr><tr><td colspan=\"2\" align=\"center\"> <input type=\"button\"  name=\"Getlog\" id=\"Getlog\"  value=\"Getlog\" onclick=\"javascript:converzip();\" class=\"formStylebuttonAct\" /></td></tr>\n\t\t\t<tr><td colspan=\"2\" align=\"center\"> <img id=\"image\" style=\"display: none;width:150px; height: 15px;\" class=\"image\" src=\"common_web/images/progress-bar.gif\"></img></td></tr>\n\t\t</table>\n\t</center> \n</div>\n\n");
      		// doAfterBody's result decides whether the form body is written again.
      		int evalDoAfterBody = _jspx_th_html_form_0.doAfterBody();
      		if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN) break;
      	} while (true);
      }
      // A SKIP_PAGE from the form's end tag is passed up as true so _jspService stops.
      if (_jspx_th_html_form_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        return true;
      }
    } finally {
      // Returns the form handler to its pool on every exit, including the early returns from the
      // access checks.
      _jspx_tagPool_html_form_name_action.reuse(_jspx_th_html_form_0);
    }
    return false;
  }
}
