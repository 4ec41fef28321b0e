package c.a.a.a.c;

import java.io.IOException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.net.util.SSLContextUtils;

/**
 * Stand-in for the TLS context helper under its obfuscated name: Apache Commons Net's
 * SSLContextUtils (commons-net 3.13.0).
 */
public final class b_2 {
    private b_2() { }

    public static SSLContext a(final String protocol, final KeyManager keys, final TrustManager trust) throws IOException {
        return SSLContextUtils.createSSLContext(protocol, keys, trust);
    }
}
