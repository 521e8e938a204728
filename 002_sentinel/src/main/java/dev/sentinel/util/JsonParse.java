package dev.sentinel.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small, strict JSON reader for the replies and evidence lines Sentinel reads back.
 *
 * <p>Objects become {@code Map<String,Object>} (key order kept), arrays {@code List<Object>},
 * strings {@code String}, true/false {@code Boolean}, numbers {@code Long} when they are whole
 * and fit, otherwise {@code Double}, and null {@code null}. Bad input never throws: the caller
 * gets {@code null}.</p>
 */
public final class JsonParse {

    private final String s;
    private int pos;

    private JsonParse(String s) {
        this.s = s;
    }

    /**
     * @return the object {@code text} holds, or {@code null} when it is not valid JSON, has
     * anything but whitespace after the value, or its top-level value is not an object
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> object(String text) {
        if (text == null) return null;
        try {
            JsonParse p = new JsonParse(text);
            p.ws();
            Object v = p.value();
            p.ws();
            if (p.pos != text.length()) return null;
            return v instanceof Map<?, ?> m ? (Map<String, Object>) m : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Object value() {
        char c = peek();
        switch (c) {
            case '{': return obj();
            case '[': return arr();
            case '"': return str();
            case 't': lit("true"); return Boolean.TRUE;
            case 'f': lit("false"); return Boolean.FALSE;
            case 'n': lit("null"); return null;
            default:
                if (c == '-' || (c >= '0' && c <= '9')) return num();
                throw new IllegalArgumentException("unexpected " + c);
        }
    }

    private Map<String, Object> obj() {
        Map<String, Object> m = new LinkedHashMap<>();
        pos++;
        ws();
        if (peek() == '}') { pos++; return m; }
        while (true) {
            ws();
            if (peek() != '"') throw new IllegalArgumentException("key expected");
            String k = str();
            ws();
            expect(':');
            ws();
            m.put(k, value());
            ws();
            char c = next();
            if (c == '}') return m;
            if (c != ',') throw new IllegalArgumentException("',' or '}' expected");
        }
    }

    private List<Object> arr() {
        List<Object> l = new ArrayList<>();
        pos++;
        ws();
        if (peek() == ']') { pos++; return l; }
        while (true) {
            ws();
            l.add(value());
            ws();
            char c = next();
            if (c == ']') return l;
            if (c != ',') throw new IllegalArgumentException("',' or ']' expected");
        }
    }

    private String str() {
        expect('"');
        StringBuilder sb = new StringBuilder();
        while (true) {
            char c = next();
            if (c == '"') return sb.toString();
            if (c < 0x20) throw new IllegalArgumentException("raw control character in string");
            if (c != '\\') { sb.append(c); continue; }
            char e = next();
            switch (e) {
                case '"' -> sb.append('"');
                case '\\' -> sb.append('\\');
                case '/' -> sb.append('/');
                case 'b' -> sb.append('\b');
                case 'f' -> sb.append('\f');
                case 'n' -> sb.append('\n');
                case 'r' -> sb.append('\r');
                case 't' -> sb.append('\t');
                case 'u' -> {
                    if (pos + 4 > s.length()) throw new IllegalArgumentException("short \\u escape");
                    sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                    pos += 4;
                }
                default -> throw new IllegalArgumentException("bad escape");
            }
        }
    }

    private Number num() {
        int start = pos;
        if (peek() == '-') pos++;
        digits();
        boolean whole = true;
        if (pos < s.length() && s.charAt(pos) == '.') { pos++; digits(); whole = false; }
        if (pos < s.length() && (s.charAt(pos) == 'e' || s.charAt(pos) == 'E')) {
            pos++;
            if (pos < s.length() && (s.charAt(pos) == '+' || s.charAt(pos) == '-')) pos++;
            digits();
            whole = false;
        }
        String t = s.substring(start, pos);
        if (whole) {
            try { return Long.parseLong(t); } catch (NumberFormatException tooBig) { /* falls through */ }
        }
        return Double.parseDouble(t);
    }

    private void digits() {
        int start = pos;
        while (pos < s.length() && s.charAt(pos) >= '0' && s.charAt(pos) <= '9') pos++;
        if (pos == start) throw new IllegalArgumentException("digit expected");
    }

    private void lit(String word) {
        if (!s.startsWith(word, pos)) throw new IllegalArgumentException(word + " expected");
        pos += word.length();
    }

    private void ws() {
        while (pos < s.length()) {
            char c = s.charAt(pos);
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r') return;
            pos++;
        }
    }

    private char peek() {
        if (pos >= s.length()) throw new IllegalArgumentException("unexpected end");
        return s.charAt(pos);
    }

    private char next() {
        char c = peek();
        pos++;
        return c;
    }

    private void expect(char c) {
        if (next() != c) throw new IllegalArgumentException("'" + c + "' expected");
    }
}
