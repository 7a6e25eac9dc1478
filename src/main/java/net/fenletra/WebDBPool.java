package net.fenletra;

import com.omniti.reconnoiter.StratconConfig;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * A JDBC connection pool set up from fenletra/dbconfig: url, user, password, poolsize (idle
 * connections kept, default 10) and driver (class name, default org.postgresql.Driver).
 * getConnection hands out an idle connection or opens a new one, so it never waits; closing the
 * handed-out connection gives it back, and it is kept if fewer than poolsize are idle.
 */
public class WebDBPool {
  private static Logger logger = Logger.getLogger(WebDBPool.class.getName());
  private static final String SECTION = "fenletra/dbconfig";

  private static String url;
  private static Properties props;
  private static int poolsize;
  private static final ArrayDeque<Connection> idle = new ArrayDeque<Connection>();

  /**
   * Reads the settings and opens a first connection, so an unreachable database fails here.
   */
  public static void setupDriver(StratconConfig config) throws ClassNotFoundException, SQLException {
    String driver = config.getIepParameter(SECTION, "driver");
    if(driver == null) driver = "org.postgresql.Driver";
    Class.forName(driver);
    String u = config.getIepParameter(SECTION, "url");
    if(u == null) throw new SQLException("no " + SECTION + "/url in the config");
    Properties p = new Properties();
    String user = config.getIepParameter(SECTION, "user");
    if(user != null) p.setProperty("user", user);
    String password = config.getIepParameter(SECTION, "password");
    if(password != null) p.setProperty("password", password);
    String size = config.getIepParameter(SECTION, "poolsize");
    int n = (size == null) ? 10 : Integer.parseInt(size.trim());
    // A server that accepts the connection but never answers must not hang startup.
    if(DriverManager.getLoginTimeout() == 0) DriverManager.setLoginTimeout(10);

    Connection first = DriverManager.getConnection(u, p);
    synchronized(idle) {
      url = u;
      props = p;
      poolsize = n;
      for(Connection c : idle) {
        try { c.close(); } catch(SQLException e) {}
      }
      idle.clear();
      idle.push(first);
    }
    logger.info("database pool ready: " + u);
  }

  /**
   * A pooled connection; its close() returns it to the pool.
   */
  public static Connection getConnection() throws SQLException {
    Connection real = null;
    String u;
    Properties p;
    synchronized(idle) {
      if(url == null) throw new SQLException("database pool is not set up");
      real = idle.poll();
      u = url;
      p = props;
    }
    if(real == null) real = DriverManager.getConnection(u, p);
    return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
                                               new Class<?>[] { Connection.class },
                                               new Handout(real));
  }

  private static void giveBack(Connection real) {
    try {
      if(real.isClosed()) return;
      // A caller that turned autocommit off may leave a transaction open.
      if(!real.getAutoCommit()) {
        real.rollback();
        real.setAutoCommit(true);
      }
    } catch(SQLException e) {
      try { real.close(); } catch(SQLException e2) {}
      return;
    }
    synchronized(idle) {
      if(idle.size() < poolsize) {
        idle.push(real);
        return;
      }
    }
    try { real.close(); } catch(SQLException e) {}
  }

  /* Passes calls to the real connection until close(), which returns it to the pool. */
  private static class Handout implements InvocationHandler {
    private Connection real;

    Handout(Connection real) {
      this.real = real;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      String name = method.getName();
      Connection c;
      synchronized(this) {
        c = real;
        if(name.equals("close")) {
          real = null;
          if(c != null) giveBack(c);
          return null;
        }
      }
      if(name.equals("isClosed") && (args == null || args.length == 0)) {
        return c == null || c.isClosed();
      }
      if(name.equals("equals") && args != null && args.length == 1) return proxy == args[0];
      if(name.equals("hashCode") && (args == null || args.length == 0)) return System.identityHashCode(proxy);
      if(c == null) throw new SQLException("connection already returned to the pool");
      try {
        return method.invoke(c, args);
      } catch(InvocationTargetException e) {
        throw e.getCause();
      }
    }
  }
}
