/*
 * Boots the service from a single configuration file: the constructor reads settings, initialises
 * subsystems and registers message types, starts a multicast heartbeat for leader tracking, builds
 * an HTTP server with an extra SSL connector and servlets, and creates one MQ listener per
 * configured broker, all sharing one event handler. start then launches the server, the listener
 * threads and, when rule processing is on, the metric preload; join waits on the listeners. Two
 * background threads write a self-report every ten seconds and optionally purge rule sets on a
 * fixed interval. Static helpers route log text by level and write exception traces to a database
 * table.
 */
package net.fenletra.ernie;

import com.omniti.reconnoiter.IEventHandler;
import com.omniti.reconnoiter.MQListener;
import com.omniti.reconnoiter.StratconConfig;
import com.omniti.reconnoiter.StratconMessage;
import com.omniti.reconnoiter.broker.IMQMQ;
import com.omniti.reconnoiter.broker.MQFactory;
import com.sun.tracing.ProviderFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.UUID;

import net.fenletra.LogUtils;
import net.fenletra.NetHeartBeat;
import net.fenletra.ResmonResult;
import net.fenletra.WebDBPool;
import net.fenletra.snowth.SnowthClientException;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;

class Ernie {
    public static ErnieProvider trace;
    /**
     * Read from configuration in the constructor; it gates both creating the preloader and calling
     * it in start.
     */
    public static boolean processRules = true;
    static ResmonResult rr = ErnieResmon.getModule("core");
    static ResmonResult rrc = ErnieResmon.getModule("composites");

    /**
     * Set by the constructor; isLeader must not be called before that, while this is still null.
     */
    static NetHeartBeat nethb = null;
    public static boolean isLeader() {
        return nethb.isLeader();
    }

    /**
     * With include_accounts "3,7", accounts 3 and 7 give true and 5 gives false; with
     * exclude_accounts "3", 3 gives false and 5 gives true. With neither list the set is empty and
     * every account gives true.
     */
    public static boolean handleAccount(Integer accountid) {
        if(accountSet.contains(accountid)) return accountsInclude;
        return !accountsInclude;
    }

    private Thread[] listeners;
    private Server server;
    private MQListener[] mql;
    private PreLoader preload;

    private class ErnieMQListener extends MQListener {
       public ErnieMQListener(IEventHandler eh, IMQMQ b) {
          super(eh, b);
       }
       public void booted() {
         super.booted();
       }
    }

    /**
     * The connector asks for, but does not require, client certificates, and is added alongside
     * the plain HTTP connector.
     */
    protected void setupSSL(Server server, String keystore, String password, int port) {
        RawSslSocketConnector conn = new RawSslSocketConnector(new NoitProtocolConnection());
        conn.setKeystore(keystore);
        conn.setKeyPassword(password);
        conn.setWantClientAuth(true);
        conn.setPort(port);
        server.addConnector(conn);
    }

    private static Logger logger = Logger.getLogger(Ernie.class.getName());
    private static Logger firelog = Logger.getLogger("fire");
    private static StratconConfig sc;
    private static UUID uuid = UUID.fromString("00000000-0000-0000-0000-000000000000");
    /**
     * Fixed when the class loads, so getUptime measures from then.
     */
    private static long boottime = new Date().getTime();
    private static String ipaddress = "0.0.0.0";
    public static UUID getId() { return uuid; }
    public static String getIpaddress() { return ipaddress; }
    public static long getUptime() {
      return new Date().getTime() - boottime;
    }
    /**
     * Minutes between rule purges; zero or less disables the reload thread.
     */
    private static int rule_reload_interval = 0;

    static {
      ProviderFactory factory = ProviderFactory.getDefaultFactory();
      // The trace provider must exist before any Equation traces an update or evaluation.
      Ernie.trace = factory.createProvider(ErnieProvider.class);
    }

    /**
     * false means accountSet lists accounts to skip; true means it lists the only accounts to
     * handle.
     */
    private static Boolean accountsInclude = false; // exclude accounts by default
    private static HashSet<Integer> accountSet = new HashSet<Integer>();

    /**
     * Configuration problems in the startup steps below end the process with exit status 2 instead
     * of throwing.
     */
    public Ernie(StratconConfig sconf) {
        sc = sconf;
        String uuid_str = sconf.getIepParameter("fenletra/ernie", "id");
        if(uuid_str != null) {
            Ernie.uuid = UUID.fromString(uuid_str);
            Ernie.rr.set("id", uuid_str);
        }

        String do_rule_processing = sconf.getIepParameter("fenletra/ernie", "process_rules");
        if(do_rule_processing == null) do_rule_processing = "true";
        Ernie.processRules = Boolean.parseBoolean(do_rule_processing);
        logger.error("Processing rules? " + Ernie.processRules);

	// Entries must be bare integers; a space after a comma makes parseInt throw.
	String account_list_include = sconf.getIepParameter("fenletra/ernie", "include_accounts");
        if(account_list_include != null) {
          Ernie.accountsInclude = true;
          for(String id : account_list_include.split(",")) {
            Ernie.accountSet.add(Integer.parseInt(id));
          }
        }

	String account_list_exclude = sconf.getIepParameter("fenletra/ernie", "exclude_accounts");
        if(account_list_exclude != null) {
          for(String id : account_list_exclude.split(",")) {
            Ernie.accountSet.add(Integer.parseInt(id));
          }
        }

        // Checked only after both lists are parsed, because both fill the same accountSet.
        if(account_list_include != null && account_list_exclude != null) {
          System.err.println("Cannot include_accounts and exclude_accounts simultaneously");
          System.exit(2);
        }

        String ip_str = sconf.getIepParameter("fenletra/ernie", "ipaddress");
        if(ip_str != null) {
            Ernie.ipaddress = ip_str;
        }

        /* Stratcon scanning initialization */
        try {
          // Everything here must succeed for the service to run; the exception is printed and,
          // when it has a message, also sent to the error table before exiting.
          WebDBPool.setupDriver(sconf);
          Maintenance.initialize(sconf);
          DependencyCache.initialize(sconf);
          FaultRulesNumeric.initialize(sconf);
          FaultRulesText.initialize(sconf);
          BrokerState.initBrokers(sconf);
          StratconMessage.registerType(FaultRulesEventHandler.class);
          StratconMessage.registerType(DependencyEventHandler.class);
          StratconMessage.registerType(ErnieEvent.class);
          StratconMessage.registerType(CompositeMetricAddEventHandler.class);
          StratconMessage.registerType(CompositeMetricRemoveEventHandler.class);
          StratconMessage.registerType(FaultMaintenanceEventHandler.class);
          StratconMessage.registerType(NoitMetricNumericTransformed.class);
          StratconMessage.registerType(AbsenceWindowEventHandler.class);
        } catch(Exception e) {
          e.printStackTrace();
          if(e.getMessage() != null) logException(e);
          System.exit(2);
        }

  // Each heartbeat setting falls back to a built-in default when absent, and is converted to a
  // number only when the heartbeat starts.
  String hb_ip = sconf.getIepParameter("fenletra/ernie/heartbeat", "address");
  if(hb_ip == null) { hb_ip = "225.0.1.9"; }
  String hb_port = sconf.getIepParameter("fenletra/ernie/heartbeat", "port");
  if(hb_port == null) { hb_port = "8082"; }
  String hb_period = sconf.getIepParameter("fenletra/ernie/heartbeat", "period");
  if(hb_period == null) { hb_period = "500"; }
  String hb_skew = sconf.getIepParameter("fenletra/ernie/heartbeat", "skew");
  if(hb_skew == null) { hb_skew = "5000"; }
  String hb_age = sconf.getIepParameter("fenletra/ernie/heartbeat", "age");
  if(hb_age == null) { hb_age = "2000"; }
  try {
    // leaderChanged logs the new leader and publishes it, plus whether this node is the leader, to
    // the core resmon module.
    nethb = new NetHeartBeat("ernie", new Short(hb_port), InetAddress.getByName(hb_ip)) {
      public void leaderChanged() {
        logger.error("Leader is now: " + (isLeader() ? "me" : getLeader()));
        Ernie.rr.set("leader", getLeader());
        Ernie.rr.set("isleader", isLeader() ? 1 : 0);
      }
    };
    nethb.start(new Integer(hb_period), new Integer(hb_skew), new Integer(hb_age));
  } catch (Exception e) {
    logger.error("Could not start net heartbeat", e);
    System.exit(2);
  }

        String journal = sconf.getIepParameter("fenletra/ernie", "journal");
        ErnieJournal.setJlogPath(journal);
        String port = sconf.getIepParameter("fenletra/ernie", "port");
        if(port == null) port = "8082";
        // The plain HTTP port falls back to 8082 when not configured.
        server = new Server(new Integer(port));

        String sslport = sconf.getIepParameter("fenletra/ernie", "sslport");
        String keystore = sconf.getIepParameter("fenletra/ernie/keystore", "path");
        String kspass = sconf.getIepParameter("fenletra/ernie/keystore", "password");
        if(sslport == null) sslport = "43191";
        // The SSL connector is always added, using 43191 when no sslport is given.
        setupSSL(server, keystore, kspass, new Integer(sslport));

        Context root = new Context(server, "/", Context.SESSIONS);

        root.addServlet(new ServletHolder(new ErnieResmon()),
                        "/resmon");

        String concurrency = sconf.getIepParameter("fenletra/ernie", "concurrency");
        // The same concurrency value sizes the event handler and the preload thread count.
        if(concurrency == null) concurrency = "11";
        String processor_backlog = sconf.getIepParameter("fenletra/ernie", "processor_backlog");
        if(processor_backlog == null) processor_backlog = "1000";

        RubberDucky.init(sconf);
        RubberDucky.connect();
        IMQMQ[] mqs = MQFactory.getMQs(sconf);
        IEventHandler eh = new ErnieEventHandler(mqs, new Integer(concurrency), new Integer(processor_backlog));
        FaultRules.setPreloadThreadCount(new Integer(concurrency));
        if(Ernie.processRules) {
          logger.info("preloading metrics with absence timers");
          preload = new PreLoader(sconf, eh);
        }
        /* Kick the Composite Code */
        Ernie.rrc.set("error", "");
        try {
          logger.info("Initializing composites");
          CompositeMetric.initComposites(sconf);
          logger.info("composite maintain");
          CompositeMetric.maintain();
        } catch(Exception e2) {
          Ernie.rrc.set("error", e2.getMessage());
          logger.error(e2.getMessage());
        }
        logger.info("Setting up selfcheck");
        // One report is written before startup continues, then the thread repeats it every 10
        // seconds forever, ignoring interrupted sleeps.
        ErnieJournal.selfReport();
        new Thread("Selfcheck") {
          public void run() {
            while(true) {
              ErnieJournal.selfReport();
              try { Thread.sleep(10000); } catch(Exception e) {}
            }
          }
        }.start();

        logger.info("Setting up MQ listener");
        mql = new MQListener[mqs.length];
        // All listeners share one event handler and one observer, so every broker's messages reach
        // the same processing pipeline.
        MQObserver shared_observer = new MQObserver(eh);
        for(int i=0;i<mqs.length;i++) {
          logger.info("Starting MQListener " + mqs[i]);
          mql[i] = new ErnieMQListener(eh, mqs[i]);
          mql[i].addObserver(shared_observer);
        }

        String rule_reload_str = sconf.getIepParameter("fenletra/ernie", "rule_reload_interval_min");
        if(rule_reload_str != null) {
          rule_reload_interval = Integer.parseInt(rule_reload_str);
        }
        if(rule_reload_interval > 0) {
          new Thread("RuleReload") {
            public void run() {
              while(true) {
                // The interval is in minutes, so 15 sleeps 15 * 60 * 1000 = 900000 ms before each
                // purge.
                try { Thread.sleep(Ernie.rule_reload_interval * 60 * 1000); } catch(Exception e) {}
                Ernie.log("Purging rulesets for reload", "debug");
                FaultRulesNumeric.purge();
                FaultRulesText.purge();
              }
            }
          }.start();
        }

        logger.info("Configuring servlets");
        // Servlets are added before the server starts; nothing listens until start runs.
        root.addServlet(new ServletHolder(new RuleManager((ErnieEventHandler)eh)),
            "/admin/rules/*");
        root.addServlet(new ServletHolder(new CompositeMetricManager()),
            "/composite/*");
        root.addServlet(new ServletHolder(new BrokerStateManager()),
            "/broker/*");
    }
    /**
     * The server starts on its own thread and each listener on another; the preload runs on the
     * calling thread, so start returns only after it.
     */
    public void start() {
      /* These sections must run and won't exit. */
      new Thread() {
        // A failure to start the server is logged; the listener threads still start.
        public void run() {
          try {
            server.start();
          } catch (Exception e) {
            Ernie.logException(e);
          }
        }
      }.start();
      listeners = new Thread[mql.length];
      for(int i=0;i<mql.length;i++) {
        listeners[i] = new Thread(mql[i]);
        listeners[i].start();
      }
      if(Ernie.processRules)
        preload.preload();
    }
    /**
     * Waits only for the listener threads, not the server thread, and requires start to have
     * created them.
     */
    public void join() throws InterruptedException {
      for(int i=0;i<listeners.length; i++)
        listeners[i].join();
    }
    /**
     * A null message is ignored, a null level counts as "error", and any other level name is
     * dropped without logging.
     */
    public static void log(String s, String level) {
      if(s == null) return;
      if(level == null) level = "error";
      if(level.equalsIgnoreCase("error"))
        Ernie.logger.error(s);
      else if(level.equalsIgnoreCase("info"))
        Ernie.logger.info(s);
      else if(level.equalsIgnoreCase("debug"))
        Ernie.logger.debug(s);
    }
    /**
     * Fire messages go at warn level to the separate "fire" logger, so they can be routed apart
     * from normal logs.
     */
    public static void fire(String s) {
      if(s == null) return;
      Ernie.firelog.warn(s);
    }
    public static void logException(Exception e) {
      Ernie.logException(e.toString(), e);
    }
    /**
     * Builds a text trace of the thread name, the exception, its frames, each cause with its
     * frames, and the top-level exception's suppressed exceptions with theirs. The exception goes
     * to log4j, and the text is also stored in the database unless it is a SnowthClientException.
     */
    public static void logException(String error, Exception e) {
      String trace = "[" + Thread.currentThread().getName() + "] ";
      trace += e.toString() + "\n";
      StackTraceElement[] elements;
      elements = e.getStackTrace();
      for(StackTraceElement se : elements) {
        trace += se.toString() + "\n";
      }
      Throwable c = e.getCause();
      while(c != null) {
        trace += "Caused by: " + c.toString() + "\n";
        elements = c.getStackTrace();
        for(StackTraceElement se : elements) {
          trace += se.toString() + "\n";
        }
        c = c.getCause();
      }
      Throwable[] suppressed = e.getSuppressed();
      if(suppressed != null && suppressed.length > 0) {
        for(int i=0; i<suppressed.length; i++) {
          trace += "Suppressed: " + suppressed[i].toString() + "\n";
          elements = suppressed[i].getStackTrace();
          for(StackTraceElement se : elements) {
            trace += se.toString() + "\n";
          }
        }
      }
      logger.error(error, e);
      /* Snowth client exceptions are not written to the error log table */
      if(!(e instanceof SnowthClientException)) {
        Ernie.exceptionTraceLogger(error + "\n" + trace);
      }
    }

    /**
     * Runs the statement configured as log_error with the trace as parameter 1 and 1 as parameter
     * 2 in its own transaction. SQL errors are logged, not rethrown, so a failing database cannot
     * break the caller's error handling.
     */
    public static void exceptionTraceLogger(String trace) {
      Connection conn = null;
      PreparedStatement stmt = null;
      try {
          conn = WebDBPool.getConnection();
          conn.setAutoCommit(false);
          stmt = conn.prepareStatement(sc.getIepParameter("fenletra/editdb", "log_error"));
          stmt.setString(1, trace);
          stmt.setInt(2, 1);
          stmt.execute();
          conn.commit();
      } catch(SQLException se) {
          logger.error(se.toString(), se);
      } finally {
          try { conn.setAutoCommit(true); } catch (Exception e) {}
          try { if (conn != null) conn.close(); } catch (Exception e) {}
          try { if (stmt != null) stmt.close(); } catch (Exception e) {}
      }
  }

    /**
     * The single argument is the configuration file path; log shipping is set up before the
     * constructor so startup messages are included.
     */
    public static void main(String[] args) {
        BasicConfigurator.configure();
        if (!(args.length ==  1)) {
            System.err.println("Requires exactly one argument");
            return;
        }

        StratconConfig sconf = new StratconConfig(args[0]);
        String loghost = sconf.getIepParameter("fenletra/ernie", "loghost");
        if (loghost != null) {
            LogUtils.setLogHost("ernie", "logstash", loghost);
        }

        Ernie e = new Ernie(sconf);
        e.start();
        Ernie.log("Ernie ready...", "info");
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        boolean keep_going = true;
        // An interrupt while waiting is ignored and the wait restarts, so main returns only after
        // every listener thread ends.
        while(keep_going) {
            try {
                e.join();
                keep_going = false;
            } catch(InterruptedException ie) {
            }
        }
    }
}
