/* Stand-in for the billing SDK's SdkPayServer. No carrier billing is reached from here: every accepted order
 * is answered unpaid through the caller's handler. */
package com.lyhtgh.pay;

import android.app.Activity;
import android.os.Handler;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class SdkPayServer {

    private static final int PAY_RESULT_MESSAGE = 1000;

    private static final SdkPayServer INSTANCE = new SdkPayServer();

    public static SdkPayServer getInstance() {
        return INSTANCE;
    }

    public int initSdkPayServer() {
        return 0;
    }

    /** MD5, in hex, of the merchant password followed by every name and value in order. */
    public String getSignature(String merchantPasswd, String... namesAndValues) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(merchantPasswd.getBytes(StandardCharsets.UTF_8));
            for (String part : namesAndValues) {
                md5.update((byte) '&');
                md5.update(String.valueOf(part).getBytes(StandardCharsets.UTF_8));
            }
            return String.format("%032x", new BigInteger(1, md5.digest()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Returns 0 and answers unpaid through the handler, or -1 for an order without id, pay point or price. */
    public int startSdkServerPay(Activity activity, Handler handler, String orderInfo) {
        Map<String, String> order = new HashMap<String, String>();
        for (String pair : orderInfo.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                order.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String price = order.get("price");
        if (isEmpty(order.get("orderId")) || isEmpty(order.get("payPointNum")) || isEmpty(price)) {
            return -1;
        }
        handler.obtainMessage(PAY_RESULT_MESSAGE,
                "result_status=1&failed_code=NO_CARRIER_BILLING&pay_price=" + price).sendToTarget();
        return 0;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
