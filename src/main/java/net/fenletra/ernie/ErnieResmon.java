/*
 * A servlet that writes one shared Resmon report on GET, plus a registry of named result modules
 * registered under "ernie".
 */
package net.fenletra.ernie;

import java.util.Hashtable;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.fenletra.Resmon;
import net.fenletra.ResmonResult;

public class ErnieResmon extends HttpServlet {
  private static Resmon r = new Resmon();
  private static Hashtable<String,ResmonResult> mods = new Hashtable<String,ResmonResult>();

  public void doGet(HttpServletRequest request,
                    HttpServletResponse response)
  {
    r.write(response);
  }

  /**
   * Synchronized so concurrent first requests for one name create a single result; later calls
   * return the cached instance.
   */
  public static synchronized ResmonResult getModule(String modname) {
    ResmonResult mod = mods.get(modname);
    if(mod == null) {
      mod = r.addResult("ernie", modname);
      mods.put(modname,mod);
    }
    return mod;
  }

};
