/*
 * Builds request bodies, makes blocking HTTP calls, checks for installed packages and encrypts one
 * order field for the order server. mapToString produces the form text that sendPost sends.
 * request serves both GET and POST and picks the verb by whether a body is given. It turns any
 * exception, including an HTTP error status, into null. encodeToRSA parses the embedded key on
 * every call and returns Base64 of a single RSA block.
 */
package com.JalroNex.speedDiabloLOL;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

/**
 * Static helpers for the request parameters, HTTP calls, package look-ups and the RSA field of an
 * order. The network calls return null on failure and never throw.
 */
public class Utils {
    /**
     * Milliseconds, applied separately to connecting and to each read, so a stalled server fails
     * the call after about 15 s per stage instead of hanging it.
     */
    private static final int TIMEOUT = 15000;

    /** The order server's public key (X.509, 2048-bit RSA), Base64. */
    private static final String ORDER_PUBLIC_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqj1FBkfErlOUHxooOTs7gRNd1wciyaXNVBauqnZpamm2yysDx5Ou"
            + "BHYJkkrkQFEnIYFqoSrttAXeQKHOBhwYBTT9Q5mALXzotwtDe1C8zFWxbh+0RL8GcEDmhZQeOp+q+/VkdvvdZq3eYQyxESQA"
            + "OZ6V0HbWFBkliqbC562I8M7iaklRfh/sTtlR9BjFjQdLX12JhIQAP2lXyL7LyT5yx+CO07eeV4j1S15R5X3velTTkE0Yi5CP"
            + "6KeE45OGH5ABv6LpjajN8beJb3pvMovN6nnTUdwPiEo/TWRHt3clON7Biq6+YxtcqRQI85l1Twoxi2aS3bNamDPCHMflMOwJ8QIDAQAB";

    /** "k=v&k=v", with the values URL-encoded in UTF-8 when encode is true. */
    public static String mapToString(Map<String, String> map, boolean encode) {
        // Pairs follow the map's iteration order, and keys are never encoded; a null value becomes
        // empty. Example: {a="x y", b=null} with encode true gives "a=x+y&b=".
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String value = entry.getValue() == null ? "" : entry.getValue();
            // The separator goes before every pair but the first, so an empty map yields "".
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=')
                    .append(encode ? URLEncoder.encode(value, StandardCharsets.UTF_8) : value);
        }
        return sb.toString();
    }

    /** Posts the form-encoded body and returns the response body, or null when the request fails. */
    public static String sendPost(String url, String body) {
        // A null body turns this into a GET, since request chooses the verb by whether body is
        // non-null; an empty string still posts, with no bytes.
        return request(url, body);
    }

    public static String sendGet(String url) {
        return request(url, null);
    }

    /**
     * One path for both verbs: any failure is printed and reported as null. That covers a bad URL,
     * a timeout, and an HTTP 4xx or 5xx status, which makes getInputStream throw.
     */
    private static String request(String url, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (body != null) {
                conn.setRequestMethod("POST");
                // setDoOutput must come before getOutputStream, which opens the connection for the
                // body.
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            // For a GET this is the call that actually sends the request.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Copies the stream in 4096-byte chunks until read returns -1 at its end.
            while ((n = in.read(buffer)) != -1) {
                result.write(buffer, 0, n);
            }
            in.close();
            // The body is decoded as UTF-8 whatever charset the server declares.
            return result.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs after the return value is computed, on success and on failure alike.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public static String[] string2Arr(String s, String separator) {
        // Quoting makes the separator literal; unquoted, "." would match every character.
        // String.split also drops trailing empty pieces, so "a;b;" split on ";" gives [a, b].
        return s.split(Pattern.quote(separator));
    }

    public static boolean isHasPackage(Context context, String packageName) {
        // getPackageInfo throws NameNotFoundException for an absent package, which is the only
        // false case.
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** RSA/ECB/PKCS1Padding under the order server's key, as Base64 text; "" when it fails. */
    public static String encodeToRSA(String s) {
        // With PKCS#1 v1.5 padding, a 2048-bit key takes at most 245 plaintext bytes; longer input
        // throws and yields "", as a null s does. The ciphertext is always 256 bytes, or 344
        // Base64 characters, and NO_WRAP keeps line breaks out of the form field.
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(ORDER_PUBLIC_KEY, Base64.DEFAULT)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return Base64.encodeToString(cipher.doFinal(s.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
