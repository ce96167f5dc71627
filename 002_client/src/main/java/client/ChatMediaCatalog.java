/*
 * Provides the emoji shortcode table used by chat layout and fetches up to twelve GIF URLs from
 * the GIPHY API. gifs looks for an API key in three sources, calls the trending endpoint for an
 * empty query and the search endpoint otherwise, and reads the reply as text. It pulls small
 * fixed-width GIF URLs out of that text with a regular expression rather than a JSON parser. The
 * network call blocks the calling thread.
 */
package client;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

final class ChatMediaCatalog {
    /**
     * Each entry pairs a shortcode name, written without colons, with a hexadecimal code point
     * string; chat layout matches ":name:".
     */
    static final String[][] CHAT_EMOJIS = {
            {"grinning", "1f600"}, {"joy", "1f602"}, {"smiling_hearts", "1f970"}, {"heart_eyes", "1f60d"}, {"sunglasses", "1f60e"},
            {"thinking", "1f914"}, {"sob", "1f62d"}, {"rage", "1f621"}, {"thumbsup", "1f44d"}, {"thumbsdown", "1f44e"},
            {"clap", "1f44f"}, {"raised_hands", "1f64c"}, {"pray", "1f64f"}, {"muscle", "1f4aa"}, {"eyes", "1f440"},
            {"heart", "2764"}, {"fire", "1f525"}, {"sparkles", "2728"}, {"tada", "1f389"}, {"hundred", "1f4af"},
            {"check", "2705"}, {"cross", "274c"}, {"warning", "26a0"}, {"pin", "1f4cd"}, {"lock", "1f512"},
            {"earth", "1f30d"}, {"rocket", "1f680"}, {"game", "1f3ae"}, {"headphones", "1f3a7"}, {"speech", "1f4ac"},
            {"rofl", "1f923"}, {"starstruck", "1f929"}
    };

    /**
     * Throws IOException when no key is found; connection and read failures also propagate to the
     * caller.
     */
    static List<String> gifs(String query) throws Exception {
        // The literal "Search GIPHY" text counts as no query.
        boolean trending = query.isBlank() || query.equals("Search GIPHY");
        // The key comes from the environment, then config/giphy.properties, then the bundled resource
        String key = System.getenv("UUO_GIPHY_API_KEY");
        Path gifConfig = Path.of("config", "giphy.properties");
        Properties giphy = new Properties();
        // The file is read only when the environment gives no usable key; a missing api.key yields
        // an empty string so the next source is still tried.
        if ((key == null || key.isBlank()) && Files.isRegularFile(gifConfig))
            try (java.io.Reader reader = Files.newBufferedReader(gifConfig, StandardCharsets.UTF_8)) {
                giphy.load(reader);
                key = giphy.getProperty("api.key", "");
            }
        // The pattern binds the resource stream only when it is non-null, and the try block closes
        // it.
        if ((key == null || key.isBlank())
                && (ChatMediaCatalog.class.getResourceAsStream("/giphy.properties")) instanceof
                InputStream input)
            try (input; java.io.Reader reader = new java.io.InputStreamReader(input, StandardCharsets.UTF_8)) {
                // Clearing first drops any properties left over from the config file.
                giphy.clear(); giphy.load(reader);
                key = giphy.getProperty("api.key", "");
            }
        if (key == null || key.isBlank()) throw new IOException("GIPHY API key is not configured");
        // Both the key and the query are URL-encoded; results are limited to 12 and a pg rating.
        String endpoint = trending
                ? "https://api.giphy.com/v1/gifs/trending?api_key=" + URLEncoder.encode(key, StandardCharsets.UTF_8) + "&limit=12&rating=pg"
                : "https://api.giphy.com/v1/gifs/search?api_key=" + URLEncoder.encode(key, StandardCharsets.UTF_8) +
                        "&q=" + URLEncoder.encode(query, StandardCharsets.UTF_8) + "&limit=12&rating=pg&lang=en";
        URLConnection connection = new URL(endpoint).openConnection();
        // Timeouts are 6 seconds to connect and 12 to read.
        connection.setConnectTimeout(6000); connection.setReadTimeout(12000); connection.setRequestProperty("User-Agent", "UUO-Cord/1.0");
        String json;
        try (InputStream input = connection.getInputStream()) { json = new String(input.readAllBytes(), StandardCharsets.UTF_8); }
        List<String> found = new ArrayList<>();
        // Finds each fixed_width_small object and takes the first https .gif url inside it, before
        // that object's closing brace.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\\"fixed_width_small\\\":\\{[^}]*?\\\"url\\\":\\\"(https:[^\\\"]+?\\.gif[^\\\"]*)\\\"").matcher(json);
        while (m.find() && found.size() < 12) {
            // Undoes the JSON escapes for slashes and ampersands, skips duplicate URLs and stops
            // at twelve.
            String url = m.group(1).replace("\\/", "/").replace("\\u0026", "&");
            if (!found.contains(url)) found.add(url);
        }
        return found;
    }
}
