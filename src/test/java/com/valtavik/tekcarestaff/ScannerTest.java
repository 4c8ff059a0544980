/*
 * Checks how the line parser splits server lines into typed holders. Each holder is shown as its
 * class name without "Output", followed by its value. One test parses against a given format
 * string, one covers every server command the app handles, and one covers lines the parser refuses
 * or cuts short.
 */
package com.valtavik.tekcarestaff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    /**
     * For example, an OutputInteger holding 12 is rendered as Integer:12, and the list keeps the
     * parse order.
     */
    private static String values(List<DBScanJNI.OutputObject> parsed) {
        List<String> values = new ArrayList<String>();
        for (DBScanJNI.OutputObject value : parsed) {
            values.add(value.getClass().getSimpleName().replace("Output", "") + ":" + value);
        }
        return values.toString();
    }

    private static String parse(String line) {
        return values(TekCAREProtocol.parseLine(line));
    }

    @Test
    public void manualCheckLineFillsEveryHolder() throws Exception {
        // Each format letter takes one field: Y and S give strings (S with its quotes removed), N
        // gives integers, C gives a character, and R keeps the rest of the line verbatim, inner
        // quotes included.
        List<DBScanJNI.OutputObject> parsed = new DBScanJNI().DBScanResult(
                "B CS 71 36 \"Button Name\" 22 \"x\" 0 one \"two\" 3", "YYNNSNCR");
        assertEquals("[String:B, String:CS, Integer:71, Integer:36, String:Button Name, Integer:22,"
                + " Character:x, String:0 one \"two\" 3]", values(parsed));
    }

    @Test
    public void everyServerCommandParses() {
        // Every successful parse ends with a String holding what remains of the line, which is
        // empty when nothing is left.
        assertEquals("[String:B, Integer:0, Integer:7, Integer:10, Integer:20, Integer:110, Integer:70,"
                        + " String:OK now, Integer:12, Integer:0, Integer:16777215, String:]",
                parse("B 0 7 10 20 110 70 \"OK now\" 12 0 16777215"));
        assertEquals("[String:B2, Integer:0, Integer:8, Integer:0, Integer:0, Integer:100, Integer:50,"
                        + " String:Top, String:, Integer:10, Integer:1, Integer:2, Integer:3, String:]",
                parse("B2 0 8 0 0 100 50 Top \"\" 10 1 2 3"));
        // Tabs separate fields like spaces do, \" escapes a quote inside a quoted field, and +2
        // reads as 2. The leftover "extra  words" keeps its double space.
        assertEquals("[String:B4, Integer:0, Integer:9, Integer:0, Integer:0, Integer:100, Integer:50,"
                        + " String:a, String:b c, String:d\"e, String:f, Integer:10, Integer:-1, Integer:2, Integer:3, String:extra  words]",
                parse("B4\t0 9 0 0 100 50 a \"b c\" \"d\\\"e\" f 10 -1 +2 3 extra  words"));
        // The | in the URL is kept as it stands at parse time; ServerDrawnScreenTest shows it
        // replaced by the server address later.
        assertEquals("[String:U, String:http://|/x, String:]", parse("U http://|/x"));
        assertEquals("[String:N, Integer:12, Integer:0, Integer:7, Integer:3, String:Bed 4, String:]",
                parse("N 12 0 7 3 \"Bed 4\""));
        assertEquals("[String:I, Integer:5, Integer:1, Integer:2, Integer:3, Integer:4, String:http://|/i.png, Integer:0, String:]",
                parse("I 5 1 2 3 4 \"http://|/i.png\" 0"));
        assertEquals("[String:R, Integer:0, Integer:7, Integer:0, Integer:0, Integer:0, Integer:0, String:]",
                parse("R 0 7 0 0 0 0"));
        assertEquals("[String:C, Integer:0, String:]", parse("C 0"));
        assertEquals("[String:O, Integer:1, String:]", parse("O 1"));
        assertEquals("[String:AUFE, Integer:4000, String:]", parse("AUFE 4000"));
        for (String bare : new String[] {"F", "P", "X", "AUC", "AUEND"}) {
            assertEquals("[String:" + bare + ", String:]", parse(bare));
        }
        // ERROR takes the whole remainder as its message, so "bad id" stays one string.
        assertEquals("[String:ERROR, String:bad id]", parse("ERROR bad id"));
    }

    @Test
    public void unknownCommandMissingFieldAndBadNumber() {
        // An unknown command, or an empty line, yields an empty list rather than a bare command.
        assertTrue(TekCAREProtocol.parseLine("Q 1 2").isEmpty());
        assertTrue(TekCAREProtocol.parseLine("").isEmpty());
        // A field that is missing or malformed leaves just the command.
        assertEquals("[String:C]", parse("C"));
        assertEquals("[String:C]", parse("C x"));
        assertEquals("[String:AUFE]", parse("AUFE 12x"));
        // 99999999999 does not fit in an int, so it counts as a malformed number. Like a missing
        // field, it drops the rest of the line and the trailing String.
        assertEquals("[String:AUFE]", parse("AUFE 99999999999"));
        assertEquals("[String:U]", parse("U \"unterminated"));
        assertEquals("[String:N]", parse("N 12 0 7 3"));
    }
}
