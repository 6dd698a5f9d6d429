/*
 * Holds one static base URL and prefixes it to API paths.
 */
package obnerel.li.util;

/**
 * Builds the web API's URLs from the base URL set at start.
 */
public class UrlUtils {
    private static String baseUrl = "";

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    /**
     * The base URL followed by path, such as "/api/v3/config/mango_android".
     */
    public static String buildUrl(String path) {
        // Plain concatenation adds no slash, and before setBaseUrl the path comes back alone.
        return baseUrl + path;
    }
}
