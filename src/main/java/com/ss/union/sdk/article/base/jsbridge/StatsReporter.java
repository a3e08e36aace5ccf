/*
 * Loads an optional CommonDependency implementation by reflection when the class is present.
 * createProxy then gives callers a proxy of that interface, which forwards each call to the loaded
 * instance.
 */
package com.ss.union.sdk.article.base.jsbridge;

import com.ss.union.core.base.CommonDependency;
import com.ss.union.util.Logger;
import com.ss.union.util.ReflectHelper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class StatsReporter {
    private static CommonDependency dependencyHandler = null;
    private static InvocationHandler proxyHandler;

    static {
        // The class is instantiated only if it exists and implements CommonDependency, and any
        // failure is logged, so dependencyHandler may stay null.
        if (ReflectHelper.classExists("com.ss.union.sdk.common.a")) {
            try {
                Object obj = Class.forName("com.ss.union.sdk.common.a").newInstance();
                if (obj instanceof CommonDependency) {
                    dependencyHandler = (CommonDependency) obj;
                }
            } catch (Throwable t) {
                Logger.d("CommonDependencyManager", "load CommonDependencyHandler exception: " + t);
            }
        }

        // Forwards calls to the optional handler; returns null when it is absent or fails
        proxyHandler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (dependencyHandler != null) {
                    try {
                        return method.invoke(dependencyHandler, args);
                    } catch (Throwable th) {
                    }
                }
                return null;
            }
        };

    }

    /**
     * Each call returns a new proxy, but every proxy shares the one handler and thus the same
     * loaded instance.
     */
    public static CommonDependency createProxy() {
        return (CommonDependency) Proxy.newProxyInstance(StatsReporter.class.getClassLoader(), new Class[]{CommonDependency.class}, proxyHandler);
    }
}
