package dev.sentinel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The rules evidence lines and dashboard replies rest on: what Json writes, JsonParse reads back typed. */
class JsonParseTest {

    @Test
    void evidenceLineRoundTripsWithTypesAndEscapes() {
        String text = "say \"hi\"\\\nnext\tline\u0001 ‹ok›";
        String line = new Json().put("time", 1_700_000_000_000L).put("check", "speed-a").put("detail", text)
                .put("vl", 2.5).put("shadow", true).put("nan", Double.NaN).put("none", (String) null)
                .putRaw("list", "[1,2.0,\"x\",null,{}]").toString();
        assertFalse(line.contains("\n"), "one entry per line");

        Map<String, Object> m = JsonParse.object(line);
        assertEquals(1_700_000_000_000L, m.get("time"));
        assertEquals(text, m.get("detail"));
        assertEquals(2.5, m.get("vl"));
        assertEquals(Boolean.TRUE, m.get("shadow"));
        assertNull(m.get("nan"));
        assertNull(m.get("none"));
        assertEquals(List.of(1L, 2.0, "x"), ((List<?>) m.get("list")).subList(0, 3));
        assertEquals(Map.of(), ((List<?>) m.get("list")).get(4));
        assertEquals("A\u00e9", JsonParse.object("{\"k\":\"\\u0041\\u00e9\"}").get("k"));
    }

    @Test
    void badInputGivesNullNeverThrows() {
        for (String bad : new String[] {null, "", "[1,2]", "\"s\"", "{", "{\"a\":}", "{\"a\":1,}", "{\"a\":1} x",
                "{'a':1}", "{\"a\":tru}", "{\"a\":\"\\q\"}", "{\"a\":-}", "{\"a\":\"\\u12\"}"}) {
            assertNull(JsonParse.object(bad), String.valueOf(bad).substring(0, Math.min(20, String.valueOf(bad).length())));
        }
    }
}
