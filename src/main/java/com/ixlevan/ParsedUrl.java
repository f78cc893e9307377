/*
 * Splits a URL string into scheme, host, path and query using plain index searches, with no
 * validation and no unescaping. toString joins the parts with labels produced by decodeString.
 */
package com.ixlevan;

public class ParsedUrl {
    /**
     * Read only by decodeString, whose start argument picks where each slice begins; slices may
     * overlap.
     */
    private static final byte[] ENCODED = new byte[]{-22, 71, -6, -26, 3, -3, -70, -22, 70, -25, 9, -22, -53, -22, 55, 10, -11, -22, -3, -7, -19, 1, -5, -70, 14, -26, -5, -13, -2, -18, -50};
    private String scheme;
    public String host;
    public String path;
    public String query;

    public ParsedUrl(String url) {
        if (url.indexOf("://") == -1) {
            throw new IllegalArgumentException(new StringBuilder().append("Missing \"://\" ").append(url).toString());
        }
        this.scheme = url.substring(0, url.indexOf(':'));
        int hostStart = url.indexOf("://") + 3;
        int pathStart = url.indexOf('/', hostStart);
        if (pathStart == -1) {
            pathStart = url.length();
        }
        this.host = url.substring(hostStart, pathStart);

        // Only the first "?" after the path start splits; any later "?" or "#" stays in the query
        // or path text.
        int pathEnd = url.indexOf('?', pathStart);
        this.path = url.substring(pathStart, pathEnd == -1 ? url.length() : pathEnd);
        if (pathEnd != -1) {
            this.query = url.substring(pathEnd + 1);
        }
    }

    @Override
    public String toString() {
        return ParsedUrl.class + decodeString(24, -4, 23) + scheme + decodeString(13, 0, -24) + host + decodeString(7, -5, -24) + path + decodeString(0, -4, -24) + query + decodeString(7, -11, 25);
    }

    /**
     * Builds length + 12 bytes: the first is value + 68, and each later byte is the previous one
     * plus ENCODED[index] plus 10, with index moving forward from start.
     */
    private static String decodeString(int start, int length, int value) {
        int position = 0;
        int emit = -1;
        int index = start;
        int size = length + 12;
        int current = value + 68;
        byte[] encodedChars = ENCODED;
        final byte[] result = new byte[size];
        int previous = 0;
        int encodedVal = 0;
        if (encodedChars == null) {
            previous = size;
            encodedVal = index;
            emit = 0;
        } else {
            emit = 1;
        }
        while (true) {
            if (emit != 0) {
                result[position] = (byte) current;
                if (++position >= size) {
                    return new String(result, 0);
                }
                previous = current;
                encodedVal = encodedChars[index];
                emit = 0;
            } else {
                emit = 1;
                index += 1;
                current = previous + encodedVal + 10;
            }
        }
    }

}
