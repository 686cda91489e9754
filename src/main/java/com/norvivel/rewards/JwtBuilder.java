package com.norvivel.rewards;

import android.util.Base64;

import com.google.gson.Gson;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs request tokens. The canonical string of a request travels in the qsh claim, so the server
 * reads the signed values from the token itself.
 */
public class JwtBuilder {

    /** Seconds a token stays valid after it is issued. */
    private static final long LIFETIME = 180;

    /** HMAC-SHA256 of data under secret, as lowercase hex. */
    public static String signHmac256(String data, String secret) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : hmac(data, secret)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static String generateJWTToken(String requestUrl, String canonicalUrl, String key, String sharedSecret) throws Exception {
        JwtHeader header = new JwtHeader();
        header.typ = "JWT";
        header.alg = "HS256";

        JwtClaims claims = new JwtClaims();
        claims.setIss(key);
        claims.setIat(System.currentTimeMillis() / 1000);
        claims.setExp(claims.getIat() + LIFETIME);
        claims.setQsh(canonicalUrl);

        Gson gson = new Gson();
        String signingInput = encode(gson.toJson(header).getBytes("UTF-8")) + "." + encode(gson.toJson(claims).getBytes("UTF-8"));
        return signingInput + "." + encode(hmac(signingInput, sharedSecret));
    }

    private static byte[] hmac(String data, String secret) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256"));
        return mac.doFinal(data.getBytes("UTF-8"));
    }

    private static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
