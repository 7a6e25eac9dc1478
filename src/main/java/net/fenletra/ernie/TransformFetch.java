package net.fenletra.ernie;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public abstract class TransformFetch {
  public final int DEFAULT_MIN_NNT_ROLLUP = 300;
  protected int min_nnt_rollup;

  protected class FetchWindow {
    protected long asked_win;
    protected int base_win;
    protected int min_nnt_window;
    protected TransformValue win[];

    public FetchWindow(int rollup) {
      min_nnt_rollup = rollup;
      base_win = 0;
      asked_win = 0;
      win = new TransformValue[10];
    }
    public synchronized void addTransformValue(long ms, TransformValue tv) {
      int offset;
      // Slot index is the rollup period. With the default 300 s rollup a slot spans 300000 ms, so
      // ms=900000 lands in slot 3.
      offset = (int)(ms / (min_nnt_rollup * 1000));
      if(offset < base_win) return;
      // A newer period slides the window so it lands in the last slot. For example, base 0 with 10
      // slots and offset 12 gives base 3 and drops the three oldest values.
      if(offset >= base_win + win.length) {
        int i;
        int new_base_win = offset - win.length + 1;
        int shift = new_base_win - base_win;
        for(i=0;i<win.length;i++)
          win[i] = ((i+shift < win.length) ? win[i+shift] : null);
        base_win = new_base_win;
      }
      win[offset - base_win] = tv;
    }
    public synchronized TransformValue getTransformValue(long ms) {
      int offset;
      offset = (int)(ms / (min_nnt_rollup * 1000));
      /* Out of our covered range */
      if(offset >= base_win + win.length * 2) return null;
      /* Beyond newer edge */
      if(offset >= base_win + win.length) offset = base_win + win.length - 1;
      /* Beyond older edge */
      if(offset < base_win) return null;
      /* Walk back to the most recent filled slot */
      for(int i = offset - base_win; i>=0 ;i--) if(win[i] != null) return win[i];
      return null;
    }
    public boolean needsRefresh(long ms) {
      int offset = (int)(ms / (min_nnt_rollup * 1000));
      // Only a period later than the last refreshed one triggers a refresh. Repeated or older
      // times reuse the cache.
      return (offset > asked_win);
    }
    public void performedRefresh(long ms) {
      asked_win = (int)(ms / (min_nnt_rollup * 1000));
    }
  }

  public TransformFetch() {
    cache = new ConcurrentHashMap<String,FetchWindow>();
    min_nnt_rollup = DEFAULT_MIN_NNT_ROLLUP;
  }
  protected FetchWindow getFetchWindow(UUID id, String t_name) {
    String key = id + "/" + t_name;
    FetchWindow fw = cache.get(key);
    if(fw == null) {
      fw = new FetchWindow(min_nnt_rollup);
      // On a race the losing caller adopts the stored window, so every caller for a key shares
      // one.
      FetchWindow tfw = cache.putIfAbsent(key, fw);
      if(tfw != null) fw = tfw;
    }
    return fw;
  }
  private ConcurrentHashMap<String, FetchWindow> cache;

  /* Returns the cached value for (id, target) at ms, first asking the
   * subclass to refresh the fetch window when a newer rollup period is
   * requested than the last one refreshed.
   */
  public TransformValue optimisticFetch(UUID id, String target, FaultRulesNumeric.WindowingFunction winfunc, String transform_name, Map<String,String> transform_properties, long ms) {
    FetchWindow fw = getFetchWindow(id, target); // preallocate fetchwindow
    if(fw.needsRefresh(ms)) {
      refreshTransformValue(id, target, winfunc, transform_name, transform_properties, ms, fw);
      // This runs only after refresh returns, so a refresh that throws is retried on the next
      // call.
      fw.performedRefresh(ms);
    }
    return fw.getTransformValue(ms);
  }

  /* Implemented by subclasses to load values into the fetch window
   */
  protected abstract void refreshTransformValue(UUID id, String target, FaultRulesNumeric.WindowingFunction winfunc, String transform_name, Map<String,String> transform_properties, long ms, FetchWindow fw);
}
