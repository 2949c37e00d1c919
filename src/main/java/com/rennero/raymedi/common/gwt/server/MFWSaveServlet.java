/*
 * Saves data sent to /mfwservlet-save.view by parsing the request body as one JSON object and
 * converting it with JSONUtil.getHashMap. The result is passed to MFWServiceImpl.saveData, and the
 * returned map is written back as application/json. GET and POST behave alike, and parse or
 * service failures reach the container as a ServletException.
 */
package com.rennero.raymedi.common.gwt.server;

import com.rennero.raymedi.common.mfw.server.MFWServiceImpl;
import com.rennero.raymedi.common.util.CommonAjaxUtil;
import com.rennero.raymedi.common.util.JSONUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

@WebServlet("/mfwservlet-save.view")
public class MFWSaveServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger("MFWSaveServlet.class");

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
            // The session's LOGIN_ID goes under HQ_DEFA_USER, and the parameter map runs through
            // CommonAjaxUtil.setDefaultValues before the save.
            mapColumn.put("HQ_DEFA_USER", (String) req.getSession().getAttribute("LOGIN_ID"));
            CommonAjaxUtil.setDefaultValues(mapColumn);
            // A new MFWServiceImpl is created for every request.
            MFWServiceImpl mfwService = new MFWServiceImpl();
            HashMap<String, Object> response = mfwService.saveData(JSONUtil.getHashMap(readJsonRequest(req)));
            resp.setContentType("application/json");
            resp.getWriter().print(JSONUtil.getJSONObject(response));
        } catch (Exception ex) {
            throw new ServletException(ex);
        }
    }

    /**
     * Reads the whole body line by line and joins the lines without separators, which JSON
     * tolerates because raw line breaks can only sit between tokens. A malformed or empty body
     * becomes an IOException, which processRequest wraps in a ServletException.
     */
    private static JSONObject readJsonRequest(HttpServletRequest request) throws IOException {
        try {
            StringBuilder jb = new StringBuilder();
            String line;
            BufferedReader reader = request.getReader();
            while ((line = reader.readLine()) != null) {
                jb.append(line);
            }
            return new JSONObject(jb.toString());
        } catch (JSONException e) {
            throw new IOException("Error parsing JSON request string");
        }
    }
}
