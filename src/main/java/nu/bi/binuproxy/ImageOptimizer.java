package nu.bi.binuproxy;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class for dynamic image optimization using a URL pattern service, to determine what size image to download
 * based on an image URL pattern and various attributes describing the target view.
 */
public class ImageOptimizer {
    /**
     * Matches "key_value" pairs such as "w_300" or "c_crop", with an optional trailing semicolon;
     * group 1 is the key and group 2 the value, which may hold '|' and ':'. Commas between pairs
     * are skipped by find().
     */
    public static Pattern optionPattern = Pattern.compile("([\\w]+)\\s*_\\s*([\\w|:]+)[;]?");
    public static DisplayMetrics displayMetrics;
    public static String imageBaseUrl;

    /**
     * Initialize the display metrics and the image server base URL
     * @param context Current context, from which resources can be fetched
     */
    public static void init(Context context) {
        displayMetrics = context.getResources().getDisplayMetrics();
        // Must run before any optimize call, since optimize reads displayMetrics and imageBaseUrl
        // without checking them.
        imageBaseUrl = "http://" + BinuProxy.getSettings().mDeployment.mImageServer + context.getResources().getString(R.string.binu_img_optimizer_str);
        String msg = "init: [" + imageBaseUrl + "]";
    }

    /**
     * Get optimized image URL for the specified dimensions
     * @param w Desired image width, in device pixels. A value of zero means that the image width is not known, or it should not be constraint
     * @param h Desired image height, in device pixels. A value of zero means that the image height is not known, or it should not be constraint
     * @param url Original URL to the image in the source media bank, to which the parameters returned by this method will be appended
     * @param map Optional map where this method will put optimized image size (width and height)
     * @return A new URL for the image in the image server, which when loaded will give an optimized image based on the specified parameters,
     * or {@code null} if the proxy is not enabled (see ProxySettings.isEnabled())
     */
    @SuppressWarnings("unused")
    @Nullable
    public static String optimize(int w, int h, String url, @Nullable HashMap<String, Integer> map) {
        return optimize(w, h, url, null, null, map);
    }

    /**
     * Get optimized image URL for the specified dimensions
     * @param w Desired image width, in device pixels. A value of zero means that the image width is not known, or it should not be constraint
     * @param h Desired image height, in device pixels. A value of zero means that the image height is not known, or it should not be constraint
     * @param url Original URL to the image in the source media bank, to which the parameters returned by this method will be appended
     * @param globalOptions A string with global image parameters, or null if not specified
     * @param localOptions A string with image parameters for this image, or null if not specified
     * @param map Optional map where this method will put optimized image size (width and height)
     * @return A new URL for the image in the image server, which when loaded will give an optimized image based on the specified parameters,
     * or {@code null} if the proxy is not enabled (see ProxySettings.isEnabled())
     */
    @Nullable
    public static String optimize(int w, int h, String url, @Nullable String globalOptions, @Nullable String localOptions, @Nullable HashMap<String, Integer> map) {
        String result = url;
        float density = displayMetrics.density;
        ProxySettings settings = BinuProxy.getSettings();
        String binuUrl = "http://" + settings.mDeployment.mImageServer;
        // URLs already pointing at the image server are returned unchanged so they are not wrapped
        // a second time.
        if (url.startsWith(binuUrl)) {
            // Url is already an image server URL, so just return it (unless the Proxy is disabled)
            return settings.isEnabled() ? result : null;
        }

        // Prepare a map containing all image parameters for this image
        HashMap<String, String> imageParams = new HashMap<>();

        // First check if there are URL-specific parameters
        Uri uri = Uri.parse(url);
        // Per-URL options come from the binuImgOpt query parameter and are applied last.
        String urlOptions = uri.getQueryParameter("binuImgOpt");

        // Combine global and local options
        String inputStr = "";
        if (globalOptions != null) {
            inputStr = inputStr + globalOptions;
        }
        if (localOptions != null) {
            inputStr = inputStr + "," + localOptions;
        }
        if (urlOptions != null) {
            inputStr = inputStr + "," + urlOptions;
        }

        // Prepare a map from the combined options parameters
        Matcher matcher = optionPattern.matcher(inputStr.trim());
        while (matcher.find()) {
            imageParams.put(matcher.group(1), matcher.group(2));
        }

        String c = imageParams.get("c");
        if (c == null || !c.equalsIgnoreCase("crop")) {
            // No cropping of the image, so don't set any gravity param
            imageParams.remove("g");
        }

        // Use the measured size unless width or height is given in the options
        if (!imageParams.containsKey("w") && !imageParams.containsKey("h")) {
            // A zero size is treated as unknown and is not sent.
            if (w != 0) {
                imageParams.put("w", Integer.toString(w));
            }
            if (h != 0) {
                imageParams.put("h", Integer.toString(h));
            }
        }

        if (imageParams.containsKey("w") && Util.getIntValue(imageParams.get("w"), -1) >= 0) {
            // Add the width parameter to our image
            int width = Integer.parseInt(imageParams.get("w"));
            // Pixels are divided by density and truncated, e.g. w=300 at density 2.0 becomes
            // "150". A non-integer "w" or "h" option, such as "auto", is passed on as given.
            imageParams.put("w", Integer.toString((int) (width / density)));
        }
        if (imageParams.containsKey("h") && Util.getIntValue(imageParams.get("h"), -1) >= 0) {
            // And the height parameter
            int height = Integer.parseInt(imageParams.get("h"));
            imageParams.put("h", Integer.toString((int) (height / density)));
        }

        // Defaults to the measured width even when it is zero.
        if (!imageParams.containsKey("dw")) {
            // The device width is not specified in the options, so set it to the value measured on the device
            imageParams.put("dw", Integer.toString(w));
        }
        if (map != null) {
            String dw = imageParams.get("dw");
            int width;
            try {
                width = Integer.parseInt(dw);
            } catch (NumberFormatException e) {
                // A non-integer dw is read as a factor of the measured width, e.g. dw_0.5 with
                // w=400 gives 200. A value that is neither gives the measured width.
                double factor = 1;
                try {
                    factor = Double.parseDouble(dw);
                } catch (NumberFormatException notNumber) {
                }
                width = (int)(w * factor);
            }
            map.put("dw", width);
            // The width parameter is only dropped when a map is supplied; without a map a zero dw
            // leaves "w" in place.
            if (width == 0) {
                // If device width was set to zero, we should remove the optimized width parameter
                // to make sure the original image size is used.
                imageParams.remove("w");
            }
        }
        // Device width parameter is not part of the image url
        imageParams.remove("dw");

        if (!imageParams.containsKey("dh")) {
            // The device height is not specified in the options, so set it to the value measured on the device
            imageParams.put("dh", Integer.toString(h));
        }
        if (map != null) {
            String dh = imageParams.get("dh");
            int height;
            try {
                height = Integer.parseInt(dh);
            } catch (NumberFormatException e) {
                double factor = 1;
                try {
                    factor = Double.parseDouble(dh);
                } catch (NumberFormatException notNumber) {
                }
                height = (int)(h * factor);
            }
            map.put("dh", height);
        }
        // Device height parameter is not part of the image url
        imageParams.remove("dh");

        // Finally put together all our parameters in the image url (unless disabled)
        if ((globalOptions == null || !globalOptions.equalsIgnoreCase("false")) &&
                (localOptions == null || !localOptions.equalsIgnoreCase("false")) &&
                (urlOptions == null || !urlOptions.equalsIgnoreCase("false"))) {
            String param = "";
            // HashMap order is unspecified, so parameter order in the URL may vary between runs.
            Iterator<String> iterator = imageParams.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                param = param + key + "_" + imageParams.get(key) + ",";
            }
            if (param.length() > 1 && param.charAt(param.length() - 1) == ',') {
                // Remove the trailing comma
                param = param.substring(0, param.length() - 1);
            }
            // SVG images ignore all collected parameters and use only "w_1".
            if (uri.getPath().matches(".+\\.(svg)")) {
                param = "w_1";
            }
            // The original URL is appended whole after the parameter segment, e.g. base +
            // "w_150,h_100/" + url.
            result = String.format(imageBaseUrl + "%s/%s", param, url);
            if (uri.getPath().matches(".+\\.(svg)")) {
                // With param fixed to "w_1" for SVG, this replacement only affects an "f_webp,"
                // that is already in imageBaseUrl or in the URL.
                result = result.replaceAll("f_webp,","f_svg,");
            }
        }
        return settings.isEnabled() ? result : null;
    }
}
