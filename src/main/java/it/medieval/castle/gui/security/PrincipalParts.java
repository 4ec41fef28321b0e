package it.medieval.castle.gui.security;

import java.util.Collections;
import java.util.HashMap;

import javax.security.auth.x500.X500Principal;

/**
 * The named parts of a certificate's subject or issuer (CN, O, OU, C, ST, L, EMAILADDRESS), read
 * from its RFC 2253 form. A part that the name lacks gives null; a repeated one gives its first value.
 */
final class PrincipalParts {
    private final HashMap<String, String> parts = new HashMap<String, String>();

    PrincipalParts(X500Principal principal) {
        final String name = principal.getName(X500Principal.RFC2253,
                Collections.singletonMap("1.2.840.113549.1.9.1", "EMAILADDRESS"));
        final StringBuilder value = new StringBuilder();
        String key = null;

        // Walk the name once: '=' ends a key, an unescaped ',' or '+' ends a value, '\' escapes
        for (int i = 0; i <= name.length(); i++) {
            final char c = (i < name.length()) ? name.charAt(i) : ',';

            if ((c == '\\') && (i + 1 < name.length())) {
                value.append(name.charAt(++i));
            } else if ((c == '=') && (key == null)) {
                key = value.toString().trim().toUpperCase();
                value.setLength(0);
            } else if ((c == ',') || (c == '+')) {
                if ((key != null) && !parts.containsKey(key)) {
                    parts.put(key, value.toString());
                }
                key = null;
                value.setLength(0);
            } else {
                value.append(c);
            }
        }
    }

    String commonName() { return parts.get("CN"); }
    String organization() { return parts.get("O"); }
    String organizationalUnit() { return parts.get("OU"); }
    String country() { return parts.get("C"); }
    String state() { return parts.get("ST"); }
    String locality() { return parts.get("L"); }
    String email() { return parts.get("EMAILADDRESS"); }
}
