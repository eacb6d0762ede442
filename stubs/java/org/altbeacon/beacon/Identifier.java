// Replacement for org.altbeacon.beacon.Identifier (AltBeacon android-beacon-library, not served
// here): one beacon identifier. 16 bytes print as a UUID, 1 to 2 bytes as a decimal number, other
// lengths as 0x-hex; parse reads the same forms back, so equal values compare equal.
package org.altbeacon.beacon;

import java.util.Locale;

public class Identifier {
    private final String value;

    private Identifier(String value) {
        this.value = value;
    }

    public static Identifier parse(String text) {
        if (text == null) return null;
        String s = text.trim().toLowerCase(Locale.ROOT);
        if (s.matches("[0-9]+")) return new Identifier(String.valueOf(Integer.parseInt(s)));
        return new Identifier(s);
    }

    static Identifier fromBytes(byte[] data, int start, int end) {
        StringBuilder hex = new StringBuilder();
        for (int i = start; i < end; i++) hex.append(String.format("%02x", data[i] & 0xff));
        int len = end - start;
        if (len == 16) {
            hex.insert(20, '-').insert(16, '-').insert(12, '-').insert(8, '-');
            return new Identifier(hex.toString());
        }
        if (len <= 2) return new Identifier(String.valueOf(Integer.parseInt(hex.toString(), 16)));
        return new Identifier("0x" + hex);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier && ((Identifier) o).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
