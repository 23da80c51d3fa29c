/*
 * Lists the server environments the library can target, and each constant bundles five endpoints:
 * the proxy, the image optimizer host, the URL encoder, the ad server and the Piwik tracking
 * server. ProxySettings keeps one constant as mDeployment, and other classes read its fields from
 * there, for example ImageOptimizer reading mImageServer.
 */
package nu.bi.binuproxy;

public enum Deployment {
    /**
     * PRODUCTION and PRODUCTION_H2 carry identical values, as do SANDBOX and SANDBOX_H2 and
     * SYSTEST and SYSTEST_H2, so any code that must treat such a pair differently has to compare
     * the constants themselves rather than their fields.
     */
    PRODUCTION(1, "http://h2opt.vendor.example", "h2image.vendor.example", "http://rp.vendor.example/", "http://ads.vendor.example", "https://dfi.vendor.example/"),
    SANDBOX(2, "http://h2optsandbox.vendor.example", "h2imagesandbox.vendor.example", "http://rp.sandbox.vendor.example/", "http://ads.vendor.example", "https://dfi.vendor.example/"),
    SYSTEST(3, "http://h2optsystest.vendor.example", "h2imagesystest.vendor.example", "http://rp.systest.vendor.example/", "http://ads.systest.vendor.example", "https://piwik.systest.vendor.example/"),
    HTTP2(4, "http://h2optsystest.vendor.example:443/", "h2imagesystest.vendor.example", "http://rp.vendor.example/", "http://ads.systest.vendor.example", "https://dfi.vendor.example/"),
    PRODUCTION_H2(5, "http://h2opt.vendor.example", "h2image.vendor.example", "http://rp.vendor.example/", "http://ads.vendor.example", "https://dfi.vendor.example/"),
    SANDBOX_H2(6, "http://h2optsandbox.vendor.example", "h2imagesandbox.vendor.example", "http://rp.sandbox.vendor.example/", "http://ads.vendor.example", "https://dfi.vendor.example/"),
    SYSTEST_H2(7, "http://h2optsystest.vendor.example", "h2imagesystest.vendor.example", "http://rp.systest.vendor.example/", "http://ads.systest.vendor.example", "https://piwik.systest.vendor.example/"),
    DEVELOPMENT(8, "https://h2optsandbox.vendor.example:443", "h2imagesandbox.vendor.example", "http://rp.sandbox.vendor.example/", "http://ads.vendor.example", "https://piwik.systest.vendor.example/"),
    FAIL_OVER(9, "http://h2optfra.vendor.example", "h2imagefra.vendor.example", "http://rp.vendor.example/", "http://ads.vendor.example", "https://dfi.vendor.example/"),
    LOCAL(10, "http://192.168.56.101", "h2imagesandbox.vendor.example", "http://rp.systest.vendor.example/", "http://ads.systest.vendor.example", "https://piwik.systest.vendor.example/");

    public final String[] mSecondaryProxies = {};
    public final String mProxy;
    public final String mImageServer;
    public final String mUrlEncoder;
    public final String mAdServerUrl;
    public final String mPiwikServer;

    Deployment(int id, String proxy, String image, String encoder, String adServer, String piwik) {
        mProxy = proxy;
        mImageServer = image;
        mUrlEncoder = encoder;
        mAdServerUrl = adServer;
        mPiwikServer = piwik;
    }
}
