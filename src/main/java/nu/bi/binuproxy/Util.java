package nu.bi.binuproxy;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RawRes;
import android.util.JsonWriter;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class Util {

    /**
     * GZIP-compress the specified bytes.
     * @param bytes Data to compress
     * @return Compressed data
     * @throws IOException Thrown if the data could not be compressed
     */
    @NonNull
    public static byte[] compress(byte[] bytes) throws IOException {
        // Compresses in memory; the whole input and output are held as arrays.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(bytes.length);
        GZIPOutputStream gzipOut = new GZIPOutputStream(outputStream);
        gzipOut.write(bytes);
        gzipOut.close(); // Must be closed prior to calling toByteArray()
        byte[] compressedData = outputStream.toByteArray();
        outputStream.close();
        return compressedData;
    }

    /**
     * Returns null or empty input unchanged, the host for a valid URL, and "" for a malformed one.
     */
    public static String getDomain(String url) {
        String domain = url;
        if ((url != null) && (!url.isEmpty())) {
            try {
                URL urlObj = new URL(url);
                domain = urlObj.getHost();
            } catch (MalformedURLException e) {
                String msg = "getDomain: Malformed URL " + url;
                domain = "";
            }
        }
        return domain;
    }

    /**
     * Returns def for null or non-numeric input; a parse failure is logged.
     */
    public static int getIntValue(String inStr, int def) {
        int value = def;
        if (inStr != null) {
            try {
                value = Integer.parseInt(inStr);
            } catch (NumberFormatException e) {
                Log.e("Util", "getIntValue: ", e);
            }
        }
        return value;
    }

    public static <K, V> V getOrDefault(Map<K, V> map, K key, V def) {
        // Unlike a plain get, a key explicitly mapped to null returns null rather than def.
        return (map.containsKey(key)) ? map.get(key) : def;
    }

    /**
     * Check the specified value and return a default value if the specified value is null.
     * @param value Value to be checked
     * @param def   Default value to return if specified value is null
     * @param <T>   Data type of value
     * @return      Specified value if it is not null, default value otherwise
     */
    public static <T> T defaultIfNull(@Nullable T value, @NonNull T def) {
        return value == null ? def : value;
    }

    /**
     * Convert a list of items to a string representation of a JSON array.
     * This method does not guarantee that the entire list of items
     * (including their string representation) serializes into a valid JSON-encoded string.
     * @param list List of objects to be encoded as a JSON array
     * @return  String containing the string representation of the list, e.g. "[item1,item2,item3]"
     */
    public static String jsonEncode(List list) {
        if (list == null || list.isEmpty()) {
            return "[]";
        }

        StringBuilder result = new StringBuilder("[");
        for (Object item: list) {
            // Items are written with toString() with no quoting or escaping; a null item throws
            // NullPointerException.
            result.append(item.toString());
            result.append(',');
        }
        // Replaces the last trailing comma with the closing bracket; safe because the empty case
        // returned early.
        result.setCharAt(result.length()-1, ']');
        return result.toString();
    }

    /**
     * JSON-encode the specified string, and return the result without the surrounding brackets.
     * @param inputStr Input string
     * @return JSON-encoded input string
     */
    public static String jsonEncode(String inputStr) {
        StringWriter writer = new StringWriter();
        JsonWriter jsonWriter = new JsonWriter(writer);
        try {
            // Wrapping the value in an array lets JsonWriter accept a bare string; the outer
            // brackets are stripped below, leaving the quoted, escaped value.
            jsonWriter.beginArray().value(inputStr).endArray();
        } catch (Throwable t) {
            Log.e("Util", "Unable to JSON-encode string \"" + inputStr + "\"");
        }
        String result = writer.toString();

        // Remove the array brackets around the encoded string
        return result.substring(1, result.length()-1);
    }

    /**
     * Read the specified raw resource into a string object.
     * @param context Current context, from which resources can be fetched
     * @param id Raw resource ID
     * @return The raw content of the file, or an empty string if the resource could not be read.
     */
    public static String readRawFile(Context context, @RawRes int id) {
        byte[] rawInput = new byte[512];
        Resources resources = context.getResources();
        InputStream inputStream = resources.openRawResource(id);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            int len;
            // Reads in 512-byte chunks until the stream reports no more data.
            while ((len = inputStream.read(rawInput)) > 0) {
                outputStream.write(rawInput, 0, len);
            }
            inputStream.close();
        } catch (IOException e) {
            Log.e("Util", new StringBuilder("readRawFile: Error reading ").append(resources.getResourceName(id)).toString(), e);
            return "";
        }
        // Bytes are decoded with the platform default charset.
        return outputStream.toString();
    }
}
