/*
 * Picks a reachable proxy address when constructed. The constructor joins the primary proxy with
 * the secondary list into one comma-separated string. It parses each trimmed entry through
 * parseAddress and probes it with a TCP connect, and the first entry that connects becomes
 * activeAddress. If none connects, the primary is parsed again and used anyway. parseAddress also
 * writes resolvedUrl, so toString reports the last entry that parsed.
 */
package app.proxy;

import android.text.TextUtils;

import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;

import shared.text.util.helper.Logger;
import nu.bi.binuproxy.BinuProxy;
import nu.bi.binuproxy.ProxySettings;

public class ProxyResolver {

    public InetSocketAddress activeAddress = null;
    public URL resolvedUrl;

    public ProxyResolver() throws IllegalArgumentException {
        ProxySettings bpSettings = BinuProxy.getSettings();
        String primaryProxy = bpSettings.mDeployment.mProxy;
        // With an empty secondary list the joined text is "primary," and split drops the trailing
        // empty entry, so only the primary is probed.
        String allProxies = Logger.builderOf(primaryProxy, ",")
                .append(TextUtils.join(",", bpSettings.mDeployment.mSecondaryProxies))
                .toString();

        String [] list = allProxies.split(",");
        for ( String proxy : list) {
            proxy = proxy.trim();
            InetSocketAddress addr = parseAddress(proxy);
            boolean active;
            try {
                Socket socket = new Socket();
                // A two-second timeout bounds each probe; a null address from a malformed entry
                // makes connect throw, and the catch records that entry as inactive.
                socket.connect(addr, 2000);
                socket.close();
                active = true;
                String tag = "isActive: true - " + addr.toString();
            } catch (Exception e) {
                active = false;
                String tag = Logger.newBuilder("isActive: false - ").append(String.valueOf(addr)).toString();
            }
            if (active) {
                activeAddress = addr;
                break;
            }
        }
        if (activeAddress == null) {
            String tag = "ActiveProxy: No active proxy - set to " + primaryProxy;
            activeAddress = parseAddress(primaryProxy);
        }
    }

    public final InetSocketAddress parseAddress(String urlString) {
        InetSocketAddress addr = null;
        try {
            URL url = new URL(urlString);
            if (url.getPort() < 0) {
                int port = 80;
                resolvedUrl = new URL (url.getProtocol(), url.getHost(), port, url.getFile());
            } else {
                resolvedUrl = url;
            }
            addr = new InetSocketAddress(resolvedUrl.getHost(), resolvedUrl.getPort());
        } catch (MalformedURLException e) {
            Logger.message("parse: invalid proxy setting ", urlString);
        }
        return addr;
    }

    @Override
    public String toString() {
        return String.valueOf(resolvedUrl);
    }
}
