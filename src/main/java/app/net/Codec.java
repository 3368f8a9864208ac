/*
 * Turns strings into percent-encoded URL text byte by byte, and turns raw byte arrays back into
 * text by mapping listed multi-byte patterns to single accented characters through two parallel
 * lookup tables. One shared instance is reached through getInstance and keeps no per-call state,
 * so encodeUrl, decodeAmpersands and decodeBytes can be called in any order. decodeBytes drives
 * findSequence, which tries each SEQUENCES entry in turn through matchesAt. The index it finds
 * picks the output character from CHARS.
 */
package app.net;

import app.core.Util;

import java.io.UnsupportedEncodingException;

public final class Codec {

    /**
     * Created eagerly when the class loads; the class has no instance fields, so every caller
     * shares this one object.
     */
    private static final Codec INSTANCE = new Codec();

    public static final Codec getInstance() {
        return INSTANCE;
    }

    // Cannot instantiate externally
    private Codec() {
        // NOP
    }

    public String encodeUrl(String value) {
        if (value == null) {
            return null;
        }

        byte b[] = null;
        try {
            // The fallback uses the platform default charset instead of UTF-8.
            b = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException x) {
            b = value.getBytes();
        }

        final StringBuffer result = new StringBuffer();

        try {
            // Digits, A-Z and a-z are copied as they are; every other byte becomes % plus
            // lowercase hex. Java bytes are signed, so bytes above 127 arrive negative and take
            // the first branch, where adding 256 restores 0-255: byte -61 gives 195, written %c3.
            // A space (32) gives %20, and a byte below 16, such as 10, gets a zero pad to %0a.
            for (int i = 0; i < b.length; ++i) {
                final byte current = b[i];
                if (current < 48) {
                    result.append("%");
                    String hex = Integer.toString((current < 0) ? current + 256 : current, 16);
                    if (hex.length() == 1) {
                        result.append("0");
                    }
                    result.append(hex);
                } else if (current <= 57) {
                    result.append((char) current);
                } else if (current < 65) {
                    // Values 58 to 64 are all at least 16, so two hex digits come out without
                    // padding; the same holds for the later % branches.
                    result.append("%");
                    result.append(
                            Integer.toString((current < 0) ? current + 256 : current, 16));
                } else if (current <= 90) {
                    result.append((char) current);
                } else if (current < 97) {
                    result.append("%");
                    result.append(
                            Integer.toString((current < 0) ? current + 256 : current, 16));
                } else if (current <= 122) {
                    result.append((char) current);
                } else if (current < 128) {
                    result.append("%");
                    result.append(
                            Integer.toString((current < 0) ? current + 256 : current, 16));
                }
            }
        } catch (Exception e) {
        }

        return result.toString();
    }

    public String decodeAmpersands(String value) {
        // Passes the entity text and its replacement to Util.replaceAll; how null is handled
        // depends on that helper.
        return Util.replaceAll(value, "&amp;", "&");
    }

    public String decodeBytes(byte[] bytes) {
        if (bytes == null) {
            return null;
        }

        // Each loop step consumes at least one byte and writes exactly one char, so bytes.length
        // chars always suffice and resultPos never passes it.
        char[] result = new char[bytes.length];

        int resultPos = 0;
        int inProcessStart = -1;
        for (int i = 0; i < bytes.length; ) {
            // A non-negative byte keeps its code as a char; a negative byte that matches no
            // sequence is cast with sign extension, so -61 becomes char 0xFFC3.
            char decodedChar = (char) bytes[i];
            int seqIndex = -1;
            if (bytes[i] < 0) {
                // inProcessStart marks where the current run of negative bytes began; it is
                // cleared when an ASCII byte ends the run or when a sequence matches.
                if (inProcessStart < 0) {
                    inProcessStart = i;
                }
                seqIndex = findSequence(bytes, i);
            } else if (inProcessStart >= 0) {
                onUnknownRange(bytes, inProcessStart, i);
                inProcessStart = -1;
            }
            if (seqIndex == -1) {
                i++;
            } else {
                // The reported range covers only the unmatched bytes before i; when the first
                // negative byte of a run matches, start equals i and the range is empty.
                if (inProcessStart >= 0) {
                    onUnknownRange(bytes, inProcessStart, i);
                    inProcessStart = -1;
                }
                decodedChar = CHARS[seqIndex];
                // Skipping the whole matched pattern keeps its trailing bytes from being decoded
                // again, so a two-byte pattern advances i by two and yields one char.
                i += SEQUENCES[seqIndex].length;
            }
            result[resultPos++] = decodedChar;
            Thread.yield();
        }

        return new String(result, 0, resultPos);
    }

    private void onUnknownRange(byte[] bytes, int startIndex, int endIndex) {
    }

    /**
     * Linear scan in table order: the first matching entry wins, so an earlier entry shadows any
     * later one that begins with the same bytes. Returns -1 when nothing matches.
     */
    private int findSequence(byte[] text, int startIndex) {
        for (int i=0; i<SEQUENCES.length; i++) {
            if (matchesAt(text, startIndex, SEQUENCES[i])) {
                return i;
            }
        }
        return -1;
    }

    private boolean matchesAt(byte[] text, int startIndex, byte[] pattern) {
        for (int j=0; j<pattern.length; j++) {
            // A pattern that would run past the end of text fails here rather than reading out of
            // bounds, so a truncated sequence at the end of the input is never matched.
            if (startIndex + j >= text.length) {
                return false;
            }
            if (text[startIndex + j] != pattern[j]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Byte patterns looked up by decodeBytes; entry k decodes to CHARS[k], so both arrays must
     * keep the same order and length. An entry added here without its char in CHARS shifts every
     * later mapping or overruns CHARS.
     */
    private static final byte[][] SEQUENCES = new byte[][] {
        {-31},          // á
            {-61, -95},     // &aacute;
            {-61, -125, -62, -95},  // UTF+&aacute;;
        {-63},          // Á
            {-61, -127},    // &Aacute;
            {-61, -125, -62, -127}, // UTF+Á
        {-19},          // í
            {-61, -83},     // &iacute;
            {-61, -125, -62, -83},  // UTF+&iacute;
        {-51},          // Í
            {-61, -125, -62, -115}, // UTF+Í
        {-5},           // ű
            {-59, -79},     // &#369;
            {-61, -69},     // &ucirc;
            {-61, -123, -62, -79},   // UTF+&#369;
        {-37},          // Ű
            {-61, -123, -62, -80},   // UTF+Ű
        {-11},          // ő
            {-59, -111},    // &#337;
            {-61, -75},     // &otilde;
            {-61, -123, -30, -128, -104}, // UTF+&#337;
        {-43},          // Ő
            {-61, -123, -62, -112}, // UTF+Ő
        {-4},           // ü,
            {-61, -68},    // &#252;;
            {-61, -125, -62, -68}, // UTF+&uuml;;
        {-36},          // Ü
            {-61, -125, -59, -109},  // UTF+&Uuml;
        {-10},          // ö
            {-61, -74}, // &ouml;
            {-61, -125, -62, -74},   // UTF+&ouml;;
        {-42},          // Ö
            {-61, -106}, // &Ouml;
            {-61, -108},     // Ô
            {-61, -125, -30, -128, -109},  // UTF+&Ouml;
        {-6},           //ú
            {-61, -70},     // &uacute;
            {-61, -125, -62, -70},   // UTF+&uacute;;
        {-38},          // Ú
            {-61, -125, -59, -95},   // UTF+&Uacute;;
        {-13},          // ó
            {-61, -77},     // &oacute;
            {-61, -125, -62, -77},   // UTF+&oacute;;
        {-45},          // Ó
            {-61, -125, -30, -128, -100}, // UTF+&Oacute;
        {-23},          // é
            {-61, -87},     // &eacute;
            {-61, -125, -62, -87},   // UTF+&eacute;;
        {-55},          // É
            {-61, -119},    // &Eacute;
            {-61, -125, -30, -128, -80}, //UTF+&Eacute;

        // common UTF chars
        {-17, -65, -67},
        {-30, -128, -103},
    };

    /**
     * Output characters kept in step with SEQUENCES, one per pattern, position for position.
     */
    private static final char[] CHARS = new char[] {
        'á',
            'á', 'á',
        'Á',
            'Á', 'Á',
        'í',
            'í', 'í',
        'Í', 'Í',
        'ű',
            'ű', 'ű', 'ű',
        'Ű',
            'Ű',
        'ő',
            'ő', 'ő', 'ő',
        'Ő',
            'Ő',
        'ü',
            'ü', 'ü',
        'Ü',
            'Ü',
        'ö',
            'ö', 'ö',
        'Ö',
            'Ö', 'Ö', 'Ö',
        'ú',
            'ú', 'ú',
        'Ú',
            'Ú',
        'ó',
            'ó', 'ó',
        'Ó',
            'Ó',
        'é',
            'é', 'é',
        'É',
            'É', 'É',
        // common UTF-chars
        '?', '\''
    };

}
