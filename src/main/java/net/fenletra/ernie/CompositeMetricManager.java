/*
 * Serves composite metrics over HTTP. GET with "queue" as the second path segment returns the
 * fire-queue summary. GET with a UUID there returns that composite's JSON. POST to
 * /composite/validate only parses the "equation" parameter and answers with status "success", or
 * with "fail" and the parse error. It does not register anything.
 */
package net.fenletra.ernie;

import java.net.URLDecoder;
import java.util.UUID;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class CompositeMetricManager extends HttpServlet {

  public void doGet(HttpServletRequest request,
                    HttpServletResponse response) {
    String parts[] = new String[0];
    try{
      String url = URLDecoder.decode(request.getRequestURI(),"UTF-8");
      // The leading slash makes parts[0] empty, so "/composite/queue" -> ["", "composite",
      // "queue"]. A path with fewer segments, or a malformed id, throws, and the exception is caught
      // below and answered with 400.
      parts = url.split("/");
      ServletOutputStream o = null;
      o = response.getOutputStream();
      response.addHeader("Content-type", "application/json");

      // Only the second path segment is examined, so "/anything/queue" also returns the queue
      // summary.
      if (parts[2].equals("queue")){
	  o.print(CompositeMetric.toJSON());
      } else {
	UUID id = UUID.fromString(parts[2]);
	o.print(CompositeMetric.toJSON(id));
      }

    } catch (Exception e){
      e.printStackTrace();
      // sendError can itself fail, for example once output has been written, and that failure is
      // ignored.
      try { response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.toString()); } catch (Exception se) { }
    }
  }

  public void doPost(HttpServletRequest request,
                    HttpServletResponse response) {
    try{
      String url = URLDecoder.decode(request.getRequestURI(),"UTF-8");
      if (url.equals("/composite/validate")){
        ServletOutputStream o = null;
        o = response.getOutputStream();
        response.addHeader("Content-type", "application/json");

        String field = request.getParameter("equation");

        JSONObject ro = new JSONObject();
        try{
          new Equation(field);
          ro.put("status","success");
        } catch (Exception eqex) {
          ro.put("status","fail");
          ro.put("error",eqex.toString());
        }
        o.print(ro.toString());
      } else {
        // Any other POST path is answered with 404.
        response.sendError(HttpServletResponse.SC_NOT_FOUND,"Not found.");
      }
    } catch (Exception e){
      // Exceptions here are only printed, and no error status is set for the client.
      e.printStackTrace();
    }
  }
}
