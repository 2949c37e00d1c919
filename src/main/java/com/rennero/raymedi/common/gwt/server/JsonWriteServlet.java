/*
 * Handles a write request by collecting every request parameter plus the session's LOGIN_ID and
 * passing them to CommonAjaxUtil.setDefaultValues. It then turns the JSON text in the "map"
 * parameter into a HashMap and hands it to a DBWriter chosen by the map's "sender" entry. The map
 * the writer returns is serialized back to the client as plain text. GET and POST take the same
 * path, and any exception surfaces as a ServletException.
 */
package com.rennero.raymedi.common.gwt.server;

import com.rennero.raymedi.common.gwt.client.DBWriter;
import com.rennero.raymedi.common.util.CommonAPILoader;
import com.rennero.raymedi.common.util.CommonAjaxUtil;
import com.rennero.raymedi.common.util.CommonUtil;
import com.rennero.raymedi.common.util.WebUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonWriteServlet extends HttpServlet {

    private Logger logger = Logger.getLogger("JsonWriteServlet.class");

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        processRequest(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        processRequest(req, resp);
    }

    private void processRequest(HttpServletRequest req,
            HttpServletResponse resp) throws ServletException, IOException {

        // Only String parameter names are copied, and for a name sent several times getParameter
        // keeps a single value.
        Enumeration e = req.getParameterNames();
        Map<String, String> mapColumn = new HashMap<String, String>();
        try {
            while (e.hasMoreElements()) {
                Object name = e.nextElement();
                if (name instanceof String) {
                    String key = (String) name;
                    mapColumn.put(key, req.getParameter(key));
                }
            }
            // The logged-in user from the session is stored under HQ_DEFA_USER, replacing any
            // request parameter of that name. With no LOGIN_ID attribute the stored value is null,
            // and getSession() creates a session when none exists.
            mapColumn.put("HQ_DEFA_USER", (String) req.getSession().getAttribute("LOGIN_ID"));
            CommonAjaxUtil.setDefaultValues(mapColumn);
            resp.setContentType("text/plain");
            // These three headers keep clients and proxies from caching the write result.
            resp.setHeader("Pragma", "no-cache");
            resp.setHeader("Expires", "0");
            resp.setHeader("Cache-Control", "no-store");
            HashMap hashMap = new HashMap();
            String mapJson = req.getParameter("map");
            // Without a "map" parameter that CommonUtil.isValidString accepts, nothing is written
            // and the empty map goes straight to CommonAjaxUtil.getJSONObject.
            if (CommonUtil.isValidString(mapJson)) {
                JSONTokener parser = new JSONTokener(mapJson);
                JSONObject json = new JSONObject(parser);
                hashMap = CommonAjaxUtil.getHashMap(json);
                // A "queries" parameter aborts the request only when CommonUtil.isHQ and
                // CommonUtil.isSecurityEnforcement both hold.
                if(CommonUtil.isValidString(mapColumn.get("queries"))){
                   if(CommonUtil.isHQ() && CommonUtil.isSecurityEnforcement()){
                       throw new Exception("Invalid parameter 'query' present in request");
                   }
                }
                String processName = (String) hashMap.get("sender");
                System.out.println(" process name from json servlet ---------"+ processName);
                // "remoteWrite" is the writer id used when the map has no "sender"; otherwise
                // WebUtil.getWriterId maps the sender to an id.
                String writerId="remoteWrite";
                if (processName != null) {
                    writerId = WebUtil.getWriterId(processName);
                    System.out.println(" process name from json servlet ---------"+ processName + " writer id==" + writerId);
                }
                // The loaded API object must implement DBWriter, otherwise the cast fails and the
                // request ends in a ServletException.
                DBWriter  writer= (DBWriter) CommonAPILoader.getApiObject(writerId);
                hashMap = writer.write(hashMap);
            }
            JSONObject result = CommonAjaxUtil.getJSONObject(hashMap);
            
            
            // The full response text is logged at INFO level.
            logger.log(Level.INFO, "number of rows sent to client =" + result.toString());
            PrintWriter out = resp.getWriter();
            out.write(result.toString());
            out.close();
        } catch (Exception e2) {
            throw new ServletException(e2);
        }
    }
}
