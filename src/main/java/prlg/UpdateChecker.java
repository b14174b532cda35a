/*
 * Reads the first line of text from a URL and returns it only when it is a dotted list of decimal
 * numbers, such as "2.10.3"; in every other case, including an empty body, it returns an empty
 * string. Connection and read failures propagate as IOException, and a malformed address as
 * URISyntaxException.
 */
package prlg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

final class UpdateChecker {

    private UpdateChecker() {
        // Utility holder.
    }

    /**
     * The same timeout bounds both connecting and each read; by the URLConnection contract, zero
     * means wait indefinitely.
     */
    static String fetchVersion(String address, int timeoutMillis)
            throws IOException, URISyntaxException {
        URLConnection connection = new URI(address).toURL().openConnection();
        connection.setConnectTimeout(timeoutMillis);
        connection.setReadTimeout(timeoutMillis);
        try (BufferedReader input = new BufferedReader(new InputStreamReader(
                connection.getInputStream(), StandardCharsets.UTF_8))) {
            String version = input.readLine();
            if (version == null) {
                return "";
            }
            version = version.trim();
            // Example: "1.12.3" passes, while "1.2-beta", "1..2" or ".5" return "".
            if (!version.matches("[0-9]+(?:\\.[0-9]+)*")) {
                return "";
            }
            // Each part must also fit in an int, so a part like "99999999999" returns "".
            for (String part : version.split("\\.")) {
                try {
                    Integer.parseInt(part);
                } catch (NumberFormatException e) {
                    return "";
                }
            }
            return version;
        } finally {
            // Runs on every path, including early returns and exceptions, so the HTTP connection
            // is always released.
            if (connection instanceof HttpURLConnection http) {
                http.disconnect();
            }
        }
    }
}
