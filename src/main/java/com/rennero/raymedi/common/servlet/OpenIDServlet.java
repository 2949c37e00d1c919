/*
 * Implements the OpenID relying-party side of login: discovery and the authentication request on
 * the way out, then verification and recording of the provider's answer on the way back. GET and
 * POST both go to one dispatcher, which sends callbacks (is_return=true) to processReturn, sends
 * requests carrying openid_identifier to authRequest, and forwards everything else to /index.do.
 * authRequest stores the chosen DiscoveryInformation in the session under "openid-disc", and
 * verifyAuthResponse reads it back, so the outbound step must run first in the same session. The
 * single ConsumerManager built in init holds associations and nonces for every request.
 */
package com.rennero.raymedi.common.servlet;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.DebugUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.openid4java.OpenIDException;
import org.openid4java.consumer.ConsumerException;
import org.openid4java.consumer.ConsumerManager;
import org.openid4java.consumer.InMemoryConsumerAssociationStore;
import org.openid4java.consumer.InMemoryNonceVerifier;
import org.openid4java.consumer.VerificationResult;
import org.openid4java.discovery.DiscoveryInformation;
import org.openid4java.discovery.Identifier;
import org.openid4java.message.AuthRequest;
import org.openid4java.message.AuthSuccess;
import org.openid4java.message.MessageExtension;
import org.openid4java.message.ParameterList;
import org.openid4java.message.ax.FetchRequest;
import org.openid4java.message.ax.FetchResponse;
import org.openid4java.message.sreg.SRegRequest;
import org.openid4java.message.sreg.SRegResponse;

public class OpenIDServlet extends HttpServlet {

	/**
	 * Gates the request, URL and discovery logging in doPost and authRequest; nothing in this
	 * class assigns it, so that logging always runs.
	 */
	private static boolean					debugEnabled	= true;
	/**
	 * Created once in init and shared by all requests to this servlet instance.
	 */
	private ConsumerManager					consumerManager;

	/**
	 * The logger is looked up by the literal string given, not by the class object.
	 */
	private static final Logger				logger			= Logger.getLogger("OpenIDServlet.class");

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		ServletContext context = config.getServletContext();

		logger.log(Level.INFO, "context: " + context);
		try {
			consumerManager = new ConsumerManager();
			// Association and nonce stores live in memory, so they are lost on restart and a
			// callback must reach the same instance that started the login.
			consumerManager.setAssociations(new InMemoryConsumerAssociationStore());
			consumerManager.setNonceVerifier(new InMemoryNonceVerifier(5000));
		} catch (ConsumerException e) {
			// Wrapping the library exception makes the container fail initialisation instead of
			// serving requests without a manager.
			throw new ServletException(e);
		}
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Provider callbacks usually arrive as GET redirects while login forms may POST, so both
		// verbs share one handler.
		doPost(request, response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws javax.servlet.ServletException, IOException {
		if (OpenIDServlet.debugEnabled) {
			StringBuilder requestBuilder = DebugUtil.getRequestDetails(request);
			logger.log(Level.INFO, requestBuilder.toString());
		}
		String identifier = null;
		// The is_return flag is checked first, so a callback that also carries openid_identifier
		// is treated as a return, not a new login.
		if ("true".equals(request.getParameter("is_return"))) {
			processReturn(request, response);
		} else if ((identifier = request.getParameter("openid_identifier")) != null) {
			authRequest(identifier, request, response);
		} else {
			getServletContext().getRequestDispatcher("/index.do").forward(request, response);
			return;
		}

	}

	/**
	 * Returns null on every path; on OpenIDException it only logs, so no redirect or forward is
	 * issued for that request.
	 */
	public String authRequest(String userSuppliedString, HttpServletRequest request, HttpServletResponse response) throws IOException,
			ServletException {
		try {
			String returnToUrl;
			// The return URL carries is_return=true so the provider's callback routes to
			// processReturn; with openid_returnpage=/home.jsp and type=x on /app/openid it becomes
			// "/app/openid?is_return=true&returnPage=/home.jsp&clienttype=x", whose extra values
			// are read back later.
			if (request.getParameter("openid_returnpage") == null) {
				returnToUrl = request.getRequestURI() + "?is_return=true";
			} else {
				returnToUrl = request.getRequestURI() + "?is_return=true&returnPage=" + request.getParameter("openid_returnpage")
						+ "&clienttype=" + request.getParameter("type");
			}
			String scheme = request.getHeader("x-forwarded-proto");
			if (scheme == null) {
				scheme = request.getScheme();
			}

			if (("http".equals(request.getScheme()) && request.getServerPort() == 80)
					|| ("https".equals(request.getScheme()) && request.getServerPort() == 443)) {
				returnToUrl = scheme + "://" + request.getServerName() + returnToUrl;
			} else {
				returnToUrl = scheme + "://" + request.getServerName() + ":" + request.getServerPort() + returnToUrl;
			}

			if (OpenIDServlet.debugEnabled) {
				logger.log(Level.INFO, "returnToUrl=" + returnToUrl);
				logger.log(Level.INFO, "userSuppliedString=" + userSuppliedString);
			}
			// Discovery lists endpoints for the identifier, associate picks one and sets up the
			// shared association, and the result is stored in the session for verifyAuthResponse
			// to check the answer against.
			List<?> discoveries = consumerManager.discover(userSuppliedString);
			if (OpenIDServlet.debugEnabled) {
				logger.log(Level.INFO, "discoveries=" + discoveries);
			}
			DiscoveryInformation discovered = consumerManager.associate(discoveries);
			if (OpenIDServlet.debugEnabled) {
				logger.log(Level.INFO, "discovered=" + discovered);
			}
			request.getSession().setAttribute("openid-disc", discovered);
			AuthRequest authReq = consumerManager.authenticate(discovered, returnToUrl);
			FetchRequest fetch = FetchRequest.createFetchRequest();
			SRegRequest sregReq = SRegRequest.createFetchRequest();

			// The attribute type URIs depend on which substring the user-supplied identifier
			// contains; tests are case-sensitive and run in order, so the first match wins and
			// anything unmatched gets the schema.openid.net URIs.
			if (userSuppliedString.indexOf("yahoo") >= 0) {
				fetch.addAttribute("email", "http://axschema.org/contact/email", true);
				fetch.addAttribute("fullname", "http://axschema.org/namePerson", true);
			} else if (userSuppliedString.indexOf("anyopenid") >= 0) {
				fetch.addAttribute("email", "http://axschema.org/contact/email", true);
				fetch.addAttribute("fullname", "http://axschema.org/namePerson", true);
			} else if (userSuppliedString.indexOf("google") >= 0) {
				fetch.addAttribute("email", "http://axschema.org/contact/email", true);
				fetch.addAttribute("fullname", "http://axschema.org/namePerson/first", true);
			} else if (userSuppliedString.indexOf("sam") >= 0) {
				fetch.addAttribute("email", "http://axschema.org/contact/internet/email", true);
				fetch.addAttribute("fullname", "http://axschema.org/namePerson/fullname", true);
				fetch.addAttribute("id", "http://axschema.org/namePerson/id", true);
				fetch.addAttribute("groupids", "http://axschema.org/namePerson/groupids", true);
				fetch.addAttribute("roleid", "http://axschema.org/namePerson/roleid", true);
			} else {
				fetch.addAttribute("email", "http://schema.openid.net/contact/email", true);
				fetch.addAttribute("fullname", "http://schema.openid.net/namePerson", true);
			}

			// Each optional flag equal to "1" asks for the attribute through both simple
			// registration and AX; only dob is marked required on the AX side.
			if ("1".equals(request.getParameter("nickname")))
				sregReq.addAttribute("nickname", false);
			if ("1".equals(request.getParameter("email"))) {
				fetch.addAttribute("email", "http://schema.openid.net/contact/email", false);
				sregReq.addAttribute("email", false);
			}
			if ("1".equals(request.getParameter("fullname"))) {
				fetch.addAttribute("fullname", "http://schema.openid.net/contact/fullname", false);
				sregReq.addAttribute("fullname", false);
			}
			if ("1".equals(request.getParameter("dob"))) {
				fetch.addAttribute("dob", "http://schema.openid.net/contact/dob", true);
				sregReq.addAttribute("dob", false);
			}
			if ("1".equals(request.getParameter("gender"))) {
				fetch.addAttribute("gender", "http://schema.openid.net/contact/gender", false);
				sregReq.addAttribute("gender", false);
			}
			if ("1".equals(request.getParameter("postcode"))) {
				fetch.addAttribute("postcode", "http://schema.openid.net/contact/postcode", false);
				sregReq.addAttribute("postcode", false);
			}
			if ("1".equals(request.getParameter("country"))) {
				fetch.addAttribute("country", "http://schema.openid.net/contact/country", false);
				sregReq.addAttribute("country", false);
			}
			if ("1".equals(request.getParameter("language"))) {
				fetch.addAttribute("language", "http://schema.openid.net/contact/language", false);
				sregReq.addAttribute("language", false);
			}
			if ("1".equals(request.getParameter("timezone"))) {
				fetch.addAttribute("timezone", "http://schema.openid.net/contact/timezone", false);
				sregReq.addAttribute("timezone", false);
			}

			// Simple registration is attached only when at least one flag asked for something,
			// whereas the AX fetch is always attached.
			if (!sregReq.getAttributes().isEmpty()) {
				authReq.addExtension(sregReq);
			}
			authReq.addExtension(fetch);
			if (OpenIDServlet.debugEnabled)
				logger.log(Level.INFO, "isversion2=" + discovered.isVersion2());
			// Version 1 providers get a plain redirect with the message encoded in the URL;
			// version 2 requests are handed to a JSP as request attributes "message" and
			// "prameterMap" so it can submit them as a form.
			if (!discovered.isVersion2()) {
				response.sendRedirect(authReq.getDestinationUrl(true));
				return null;
			} else {
				RequestDispatcher dispatcher = getServletContext().getRequestDispatcher("/common/pages/commonOpenidFormredirection.jsp");
				request.setAttribute("prameterMap", request.getParameterMap());
				request.setAttribute("message", authReq);
				dispatcher.forward(request, response);
			}
		} catch (OpenIDException e) {
			logger.log(Level.INFO, "Exception", e);
		}
		return null;
	}

	/**
	 * On success the verified identity is recorded and routed by processVerifiedIdentity;
	 * otherwise the configured properties decide between redirecting to the extension URL and
	 * forwarding to /login.do. Any exception on the failure path is logged and swallowed.
	 */
	private void processReturn(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ResultSet rs = null;
		JSONObject dataJSON = new JSONObject();
		Identifier identifier = verifyAuthResponse(request, dataJSON);
		logger.log(Level.INFO, "identifier: " + identifier + " Email id " + request.getAttribute("email"));
		if (identifier != null)
			processVerifiedIdentity(request, response, identifier, dataJSON);
		else {
			String host = request.getHeader("host");
			logger.log(Level.INFO, "host : " + host);
			String chromeExtensionappdomain = null;
			String chromeExtensionRedirectUrl = null;

			Connection dbConnection = null;
			try {
				// The ResultSet and connection are closed in nested finally blocks, in reverse
				// order of opening.
				dbConnection = ConnectionUtil.getBaseDBConnection(null, false, false);
				try {
					rs = DatabaseUtil.getResultSet(dbConnection,
							"Select PROP_NAME,PROP_VALUE from PROJECT_PROPERTIES where PROP_NAME in ('CHROME_DOMAIN_NAME','CHROME_REDIRECT_URL')");
					try {
						while (rs.next()) {
							if ("CHROME_DOMAIN_NAME".equalsIgnoreCase(rs.getString("PROP_NAME"))) {
								chromeExtensionappdomain = rs.getString("PROP_VALUE");
							} else if ("CHROME_REDIRECT_URL".equalsIgnoreCase(rs.getString("PROP_NAME"))) {
								chromeExtensionRedirectUrl = rs.getString("PROP_VALUE");
							}
						}
						// Only an exact, case-insensitive match of the Host header with the
						// configured domain triggers the external redirect.
						if (host.equalsIgnoreCase(chromeExtensionappdomain)) {
							logger.log(Level.INFO, "... returning to " + chromeExtensionRedirectUrl + " due to identifier is null");
							response.sendRedirect(chromeExtensionRedirectUrl);
						} else {
							logger.log(Level.INFO, "... returning to login.do due to identifier is null");
							getServletContext().getRequestDispatcher("/login.do").forward(request, response);
						}
					} finally {
						if (rs != null)
							rs.close();
					}
				} finally {
					if (dbConnection != null)
						dbConnection.close();
				}
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception  in processReturn: ", e);
			}
		}
	}

	/**
	 * Rebuilds the URL the provider redirected to, because verify compares it with the return_to
	 * inside the response. It uses the same scheme and default-port rules as authRequest so the
	 * two strings match. Returns null when verification fails or an OpenID or JSON error occurs.
	 */
	private Identifier verifyAuthResponse(HttpServletRequest request, JSONObject dataJSON) {
		try {
			ParameterList response = new ParameterList(request.getParameterMap());
			DiscoveryInformation discovered = (DiscoveryInformation) request.getSession().getAttribute("openid-disc");
			StringBuilder reqUrl = null;
			String scheme = request.getHeader("x-forwarded-proto");
			if (scheme == null) {
				scheme = request.getScheme();
			}

			if (("http".equals(request.getScheme()) && request.getServerPort() == 80)
					|| ("https".equals(request.getScheme()) && request.getServerPort() == 443)) {

				reqUrl = new StringBuilder().append(scheme).append("://").append(request.getServerName())
						.append(request.getRequestURI());
			} else {
				reqUrl = new StringBuilder().append(scheme).append("://").append(request.getServerName()).append(":")
						.append(request.getServerPort()).append(request.getRequestURI());
			}
			String queryString = request.getQueryString();
			// Appending the query string keeps is_return, returnPage and clienttype, which were
			// part of the return URL sent out.
			if (queryString != null && queryString.length() > 0)
				reqUrl.append('?').append(request.getQueryString());

			logger.log(Level.INFO, "discovered : " + discovered + " , Reciving Url : " + reqUrl.toString());
			VerificationResult result = consumerManager.verify(reqUrl.toString(), response, discovered);
			Identifier verified = result.getVerifiedId();
			if (verified == null) {
				return null;
			}
			String claimedId = verified.toString();
			logger.log(Level.INFO, "checkin if the data recived is verified");
			String client = request.getParameter("clienttype");
			AuthSuccess authSuccess = (AuthSuccess) result.getAuthResponse();
			MessageExtension ext;
			// Simple registration values go into request attributes only, while AX values also go
			// into dataJSON; AX runs second, so it overwrites a same-named request attribute.
			if (authSuccess.hasExtension("http://openid.net/sreg/1.0")
					&& (ext = authSuccess.getExtension("http://openid.net/sreg/1.0")) instanceof SRegResponse) {
				SRegResponse sregResp = (SRegResponse) ext;
				for (String attrName : (List<String>) sregResp.getAttributeNames()) {
					String value = sregResp.getParameterValue(attrName);
					request.setAttribute(resolveAttributeAlias(attrName, claimedId, client), value);
				}
			}

			if (authSuccess.hasExtension("http://openid.net/srv/ax/1.0")) {
				FetchResponse fetchResp = (FetchResponse) authSuccess.getExtension("http://openid.net/srv/ax/1.0");
				List<String> aliases = fetchResp.getAttributeAliases();
				for (String alias : aliases) {
					List<String> values = fetchResp.getAttributeValues(alias);
					// Only the first value of a multi-valued attribute is kept, and aliases with
					// no values are skipped.
					if (values.size() > 0) {
						String atrType = resolveAttributeAlias(alias, claimedId, client);
						logger.log(Level.INFO, atrType + " : " + values.get(0));
						request.setAttribute(atrType, values.get(0));
						dataJSON.put(atrType, values.get(0));
					}
				}

			}
			return verified;
		} catch (OpenIDException e) {
			logger.log(Level.INFO, "Exception", e);
			return null;
		} catch (JSONException e) {
			logger.log(Level.INFO, "Exception", e);
			return null;
		}
	}

	/**
	 * Renames provider-specific aliases to the common names used downstream. The first rule
	 * applies only when clienttype equals the checked value (alias1 becomes email, alias2 becomes
	 * fullname). The second applies when the claimed id contains the checked substring:
	 * "namePerson_fullname" becomes "fullname". Anything unmatched, such as a roleid alias, is
	 * returned unchanged.
	 */
	private static String resolveAttributeAlias(String atrType, String claimedId, String client) {
		if ("facebook".equalsIgnoreCase(client)) {
			if ("alias1".equalsIgnoreCase(atrType))
				atrType = "email";
			else if ("alias2".equalsIgnoreCase(atrType))
				atrType = "fullname";
		}
		if (claimedId != null && claimedId.contains("sam")) {
			if ("contact_internet_email".equals(atrType))
				atrType = "email";
			else if ("namePerson_fullname".equals(atrType))
				atrType = "fullname";
			else if ("namePerson_groupids".equals(atrType))
				atrType = "groupids";
			else if ("namePerson_id".equals(atrType))
				atrType = "id";
		}
		logger.log(Level.INFO, "ALIASSS" + atrType);
		return atrType;
	}

	/**
	 * Records the login in openid_authinfo, then either redirects the extension domain to a tenant
	 * or configured URL, or forwards to a return page with the identifier and row key as request
	 * attributes.
	 */
	private void processVerifiedIdentity(HttpServletRequest request, HttpServletResponse response, Identifier identifier, JSONObject dataJSON)
			throws ServletException, IOException {
		String chromeExtensionappdomain = null;
		String chromeExtensionTenantRedirectPath = null;
		String chromeExtensionRedirectUrl = null;

		Connection writableDbConnection = null;
		ResultSet rs = null;
		ResultSet writableRs = null;

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		SimpleDateFormat keyFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
		Date date = new Date();
		String loginTime = sdf.format(date);
		String keyTime = keyFormat.format(date);

		String id = identifier.getIdentifier();
		String host = request.getHeader("host");
		// The key joins Host and second-resolution time with colons swapped for '@': host
		// "a.b:8443" gives "a.b@8443-" plus fourteen digits. Two logins from one host within the
		// same second produce the same key.
		String ukey = (host + "-" + keyTime).replace(':', '@');
		// This email may come from simple registration or AX, while the emailid column below uses
		// dataJSON, which holds only AX values.
		String email = (String) request.getAttribute("email");
		request.setAttribute("attributes", dataJSON.toString());

		try {
			Object emailId = dataJSON.opt("email");

			writableDbConnection = ConnectionUtil.getBaseDBConnection(null, false, false);
			try {
				PreparedStatement insertStmt = writableDbConnection.prepareStatement(
						"insert into openid_authinfo(ukey,emailid,host,identifier,attributes,logintime) values(?,?,?,?,?,?)");
				try {
					insertStmt.setString(1, ukey);
					insertStmt.setString(2, emailId == null ? null : String.valueOf(emailId));
					insertStmt.setString(3, host);
					insertStmt.setString(4, id);
					insertStmt.setString(5, dataJSON.toString());
					insertStmt.setString(6, loginTime);
					insertStmt.executeUpdate();
				} finally {
					insertStmt.close();
				}

				writableRs = DatabaseUtil.getResultSet(writableDbConnection,
						"Select PROP_NAME,PROP_VALUE from PROJECT_PROPERTIES where PROP_NAME in ('CHROME_DOMAIN_NAME','CHROME_REDIRECT_PATH','CHROME_REDIRECT_URL')");
				try {
					while (writableRs.next()) {
						if ("CHROME_DOMAIN_NAME".equalsIgnoreCase(writableRs.getString("PROP_NAME"))) {
							chromeExtensionappdomain = writableRs.getString("PROP_VALUE");
						} else if ("CHROME_REDIRECT_PATH".equalsIgnoreCase(writableRs.getString("PROP_NAME"))) {
							chromeExtensionTenantRedirectPath = writableRs.getString("PROP_VALUE");
						} else if ("CHROME_REDIRECT_URL".equalsIgnoreCase(writableRs.getString("PROP_NAME"))) {
							chromeExtensionRedirectUrl = writableRs.getString("PROP_VALUE");
						}
					}
					if (host.equalsIgnoreCase(chromeExtensionappdomain)) {
						PreparedStatement tenantStmt = writableDbConnection
								.prepareStatement("Select TENANT_DOMAIN_NAME from TENANT_INFO where TENANT_EMAIL_ID=?");
						try {
							tenantStmt.setString(1, email);
							rs = tenantStmt.executeQuery();
							try {
								String redirectUrl = null;
								if (rs.next()) {
									redirectUrl = "http://" + rs.getString(1) + chromeExtensionTenantRedirectPath;
								} else {
									redirectUrl = chromeExtensionRedirectUrl;
								}
								logger.log(Level.INFO, "Redirecting to URL " + redirectUrl + " for emailid=" + email);
								response.sendRedirect(redirectUrl);
							} finally {
								if (rs != null)
									rs.close();
							}
						} finally {
							tenantStmt.close();
						}
						return;
					}
				} finally {
					if (writableRs != null)
						writableRs.close();
				}
			} finally {
				if (writableDbConnection != null)
					writableDbConnection.close();
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception", e);
		}
		// Reached when the host is not the extension domain, or when storing/looking up the login failed
		request.setAttribute("identifier", identifier.getIdentifier());
		// Passing the row key lets the return page refer to the openid_authinfo row just inserted.
		request.setAttribute("secretkey", ukey);
		logger.log(Level.INFO, "... returning to commonOpenidReturn.jsp");
		String redirectAction = (String) request.getSession().getAttribute("currentPage");
		logger.log(Level.INFO, "Openid Return Url : " + request.getParameter("returnPage"));
		String returnPage = null;
		// A caller-supplied returnPage is used only if it does not resolve into a protected
		// directory; it then gets the session's currentPage appended as redirectAction, which
		// reads "null" when that attribute is unset.
		if (request.getParameter("returnPage") == null || isProtectedResource(request.getParameter("returnPage")))
			returnPage = "/common/pages/commonOpenidReturn.jsp";
		else
			returnPage = request.getParameter("returnPage") + "?redirectAction=" + redirectAction;
		getServletContext().getRequestDispatcher(returnPage).forward(request, response);
	}

	/**
	 * Normalises the page path the way a dispatcher path would resolve. It cuts at the first '?',
	 * '#' or ';', turns backslashes into slashes, drops empty and "." segments, and pops on "..".
	 * A ".." above the root counts as protected. Example: "/x/../WEB-INF/web.xml?a" leaves
	 * [WEB-INF, web.xml] and returns true, while "/" leaves nothing and returns false.
	 */
	private static boolean isProtectedResource(String page) {
		String path = page.split("[?#;]", 2)[0].replace('\\', '/');
		java.util.LinkedList<String> segments = new java.util.LinkedList<String>();
		for (String segment : path.split("/")) {
			if (segment.isEmpty() || ".".equals(segment)) {
				continue;
			}
			if ("..".equals(segment)) {
				if (segments.isEmpty()) {
					return true;
				}
				segments.removeLast();
			} else {
				segments.add(segment);
			}
		}
		if (segments.isEmpty()) {
			return false;
		}
		// Trimming and ignoring case also catch variants such as " web-inf" in the first segment.
		String first = segments.getFirst().trim();
		return "WEB-INF".equalsIgnoreCase(first) || "META-INF".equalsIgnoreCase(first);
	}
}
