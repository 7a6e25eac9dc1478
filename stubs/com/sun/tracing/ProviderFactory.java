/*
 * Stand-in for the JDK's removed com.sun.tracing API, written from Ernie's callers (Ernie's static
 * setup). A provider is a dynamic proxy of the provider interface; its probe methods reach no
 * consumer, so a call does nothing and returns null.
 */
package com.sun.tracing;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class ProviderFactory {
  private static final ProviderFactory defaultFactory = new ProviderFactory();

  private ProviderFactory() { }

  public static ProviderFactory getDefaultFactory() {
    return defaultFactory;
  }

  public <T extends Provider> T createProvider(final Class<T> cls) {
    InvocationHandler probes = new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) {
        if(method.getDeclaringClass() == Object.class) {
          switch(method.getName()) {
            case "equals": return proxy == args[0];
            case "hashCode": return System.identityHashCode(proxy);
            case "toString": return cls.getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
          }
        }
        return null;
      }
    };
    return cls.cast(Proxy.newProxyInstance(cls.getClassLoader(), new Class<?>[] { cls }, probes));
  }
}
