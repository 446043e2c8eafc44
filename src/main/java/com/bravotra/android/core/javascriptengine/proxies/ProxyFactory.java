/*
 * Lazily builds one process-wide HTTP caching proxy server and hands out URLs routed through it.
 * The first getOurProxy call creates both the factory singleton and the shared cache server, and
 * getOurProxyUrl then reads that server from static state. If the video-cache library cannot be
 * loaded, the server stays null and URLs come back unchanged.
 */
package com.bravotra.android.core.javascriptengine.proxies;

import android.content.Context;

import com.danikula.videocache.HttpProxyCacheServer;

import java.lang.reflect.Method;

public class ProxyFactory {

    private static ProxyFactory sharedOurProxy;
    private static HttpProxyCacheServer sharedProxy;

    private ProxyFactory(){
    }

    public static ProxyFactory getOurProxy(Context context) {
        if (sharedOurProxy==null)
            sharedOurProxy = newOurProxy(context);
        return sharedOurProxy;
    }

    private static ProxyFactory newOurProxy(Context context) {
        if (sharedProxy==null)
            sharedProxy = newProxy(context);
        return new ProxyFactory();
    }

    public String getOurProxyUrl(String url, boolean allowCachedFileUri) {

        // With no proxy server the input URL is returned as is, so callers can use the result
        // either way.
        return sharedProxy!=null?sharedProxy.getProxyUrl(url, allowCachedFileUri):url;
    }

    /* -------------------- AndroidVideoCache proxy class methods -------------------- */

    private static HttpProxyCacheServer newProxy(Context context) {
        String proxyClass = "HttpProxyCacheServer";
        String classPackage = "com.danikula.videocache";
        String methodName = "getProxyUrl";
        Class[] paramTypes = {String.class, boolean.class};
        try{
            // A missing class or method throws here, the catch returns null, and the factory works
            // on without caching.
            Class<?> c = Class.forName(classPackage + "." + proxyClass);
            Method proxyMethod = c.getMethod(methodName, paramTypes);
            if(proxyMethod==null)
                return null;

            // The cache limit is 20 * 1024 * 1024 = 20,971,520 bytes, kept in the app's cache
            // directory.
            return new HttpProxyCacheServer.Builder(context)
                    .maxCacheSize(20 * 1024 * 1024)
                    .cacheDirectory(context.getCacheDir())
                    .build();

        } catch (Exception ex) {
            return null;
        }
    }
}
