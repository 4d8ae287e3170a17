/*
 * Stand-in for the servlet bridge's BridgeServlet, which in the served servletbridge deploys only
 * from /WEB-INF/eclipse: starts Equinox from the init parameter equinoxLocation, with the system
 * properties and the config.ini that WebClient wrote, and stops it on destroy. Requests get the
 * plain answers of a stand-in RWT UI: a POST opens a UI session and answers a JSON head with its
 * cid; a POST whose head holds "shutdown":true ends the session of the ?cid= parameter.
 */
package org.eclipse.equinox.servletbridge;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.adaptor.EclipseStarter;

public class BridgeServlet extends HttpServlet {
    private final Set<String> uiSessions = ConcurrentHashMap.newKeySet();

    @Override
    public void init() throws ServletException {
        if (System.getProperty("osgi.install.area") == null) {
            System.setProperty("osgi.install.area", getInitParameter("equinoxLocation"));
        }
        try {
            EclipseStarter.startup(new String[0], null);
        } catch (Exception e) {
            throw new ServletException("Could not start the framework from " + getInitParameter("equinoxLocation"), e);
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String body = new String(req.getInputStream().readAllBytes(), "UTF-8");
        String head;
        if (body.replace(" ", "").contains("\"shutdown\":true")) {
            String cid = req.getParameter("cid");
            if (cid == null || !uiSessions.remove(cid)) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No UI session " + cid);
                return;
            }
            head = "{}";
        } else {
            String cid = UUID.randomUUID().toString();
            uiSessions.add(cid);
            head = "{\"cid\":\"" + cid + "\"}";
        }
        resp.setContentType("application/json");
        resp.setCharacterEncoding("UTF-8");
        resp.getWriter().write("{\"head\":" + head + ",\"operations\":[]}");
    }

    @Override
    public void destroy() {
        try {
            EclipseStarter.shutdown();
        } catch (Exception e) {
            log("Could not stop the framework", e);
        }
    }
}
