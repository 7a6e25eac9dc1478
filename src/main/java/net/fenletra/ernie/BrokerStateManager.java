/*
 * Serves GET requests of the form /ernie/<noit> with that broker's state as JSON from BrokerState.
 */
package net.fenletra.ernie;

import java.net.URLDecoder;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BrokerStateManager extends HttpServlet
{
	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		String[] parts = new String[0];
		try {
			String url = URLDecoder.decode(request.getRequestURI(), "UTF-8");
			// "/ernie/x" splits into "", "ernie" and "x", so the broker name is the third element.
			// A shorter path throws, and the exception is caught and printed with no body written.
			parts = url.split("/");
			String noit = parts[2];  // /ernie/<noit>
			ServletOutputStream o = null;

			if (noit != null) {
				o = response.getOutputStream();
				response.addHeader("Content-type", "application/json");
				o.print(BrokerState.toJSON(noit));
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
