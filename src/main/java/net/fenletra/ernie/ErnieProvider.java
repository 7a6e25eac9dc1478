/*
 * Declares a set of tracing probes through com.sun.tracing.Provider. Each method is one probe, and
 * its parameters are the values recorded when it fires. The probes cover metric arrival,
 * processing and skipping, equation updates and evaluation, listener updates and publishing, rule
 * creation and application, alerts, absence scheduling, event processing, timeouts and
 * cancellations.
 */
package net.fenletra.ernie;

import com.sun.tracing.Provider;

public interface ErnieProvider extends Provider {
  public void metricDuplicate(String msg);
  public void metricArrival(String type, String uuid, String name, long time);
  public void metricProcess(String type, String uuid, String name);
  public void metricSkip(String uuid);
  public void equationUpdateBegin(String type, String name, String message);
  public void equationUpdateEnd(String type, String name, int active);
  public void equationEvalBegin();
  public void equationEvalEnd(String result);
  public void updateListener(String uuid, String name, int port, int hits);
  public void metricListenerPublish(String uuid, int port, String message);
  public void ruleApply(String env, int ruleset, boolean numeric, boolean active, String uuid, String name);
  public void ruleUpdate(String env, int ruleset, boolean numeric, boolean active, String name);
  public void ruleCreate(String env, int ruleset, boolean numeric);
  public void alert(String env, String msg, int severity, int hits, int cmp, String type, String facilities);
  public void scheduleAbsence(String env, String type, int severity, long delay, boolean clear, String uuid, String name);
  public void processEvent(String type, String uuid, String name, String message);
  public void processTimeout(String type, String uuid, int severity);
  /**
   * Records the timer id, whether cancellation happened as a boxed Boolean, and the delay, next to
   * type, uuid and severity.
   */
  public void processTimoutBrokerCancel(String type, String uuid, int severity, String timerId, Boolean cancelled, long delay);
  public void stopProcessing(String type, String uuid);
  public void processTransformCancel(String type, String uuid, int severity);
};
