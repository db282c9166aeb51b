/*
 * Stand-in for the GSLB SDK com.transsion.gslb.GslbSdk, which no registry serves. Instead of asking
 * a load balancer, it maps a host to the address that the Java system property "gslb.<host>" names
 * (e.g. gslb.paytrigger.example=http://127.0.0.1:8080); a host with no such setting stays as it is.
 */
package com.transsion.gslb;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class GslbSdk {

    public interface InitListener {
        void onInitSuccess(Map<String, String> map);

        void onInitFail();
    }

    public static void init(Context context, String[] hosts, InitListener listener) {
        Map<String, String> map = new HashMap<>();
        for (String host : hosts) {
            String address = System.getProperty("gslb." + host);
            if (address != null) {
                map.put(host, address);
            }
        }
        if (listener != null) {
            listener.onInitSuccess(map);
        }
    }

    /**
     * @return the url with its scheme and host (and port) replaced by the address set for that host,
     * else the url unchanged
     */
    public static String getDomain(String url, boolean useCache) {
        Uri uri = Uri.parse(url);
        String address = uri.getHost() == null ? null : System.getProperty("gslb." + uri.getHost());
        if (address == null) {
            return url;
        }
        String origin = uri.getScheme() + "://" + uri.getEncodedAuthority();
        return address + url.substring(origin.length());
    }
}
