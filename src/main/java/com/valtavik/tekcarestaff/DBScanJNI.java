/*
 * Parses one text line according to a format string through a native routine from the
 * "DBScanJNIBindings" library, returning the fields as typed holder objects. The public
 * DBScanResult first turns the format into one empty holder per character with
 * createOutputVariables. It then passes the holders as an array to the native overload and returns
 * those same holders, from which the results are read back. The library is loaded when the class
 * initializes, so any use of the class needs it present. main runs both the direct native call and
 * the list-building path on a sample line.
 */
package com.valtavik.tekcarestaff;

import android.util.Log;

import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.List;

public class DBScanJNI {
    private static final String TAG = DBScanJNI.class.getSimpleName();

    /**
     * Returns the holders in format order, or an empty list when the native call reports a nonzero
     * status. An overlong or invalid format throws before the native call is made.
     */
    public ArrayList<OutputObject> DBScanResult(String inputline, String format) throws ProtocolException {
        ArrayList<OutputObject> outputList = createOutputVariables(format);

        // toArray copies references, so the holders in the returned list are the very objects
        // handed to the native call.
        int parseResult = DBScanResult(inputline, format, outputList.toArray( new OutputObject[format.length()] ) );

        if( parseResult != 0 ) {
            Log.e(TAG, "DBScan returned an error when parsing line '" + inputline + "' Status: " + parseResult);

            return new ArrayList<>();
        }

        return outputList;
    }

    /**
     * Maps each format character to a holder: 'Y', 'S' and 'R' to OutputString, 'C' to
     * OutputCharacter, 'N' to OutputInteger. For "YYNNSNCR" that gives eight holders: two strings,
     * two integers, a string, an integer, a character and a string. 'T' and every other character
     * throw ProtocolException.
     */
    private ArrayList<OutputObject> createOutputVariables(String format) throws ProtocolException {
        // Lengths above 20 throw the unchecked IllegalArgumentException, while bad characters
        // throw the checked ProtocolException.
        if( format.length() > MAX_FORMAT_LENGTH )
            throw new IllegalArgumentException("Format strings for DBScanJNI are currently limited to a length of " + MAX_FORMAT_LENGTH);

        ArrayList<OutputObject> outputList = new ArrayList<>( format.length() );
        for(int i = 0; i < format.length(); ++ i) {
            switch( format.charAt(i) ) {
                case 'Y':
                case 'S':
                case 'R':
                    outputList.add( new OutputString() );
                    break;
                case 'C':
                    outputList.add( new OutputCharacter() );
                    break;
                case 'N':
                    outputList.add( new OutputInteger() );
                    break;

                case 'T':
                default:
                    throw new ProtocolException("Invalid format string given.");
            }
        }

        return outputList;
    }

    /**
     * Overloads the public method; the varargs array carries one holder per format character in
     * order, and the public caller treats any nonzero return as failure.
     */
    private native int DBScanResult(String inputline, String fmt, OutputObject ... params);

    public interface OutputObject {
        public String toString();
    }
    public static class OutputString implements OutputObject {
        /**
         * Starts as null, so toString returns null until a value is set.
         */
        private String value;

        public OutputString() {}

        public OutputString(String string) {
            this.value = string;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String string) {
            this.value = string;
        }

        public String toString() {
            return value;
        }
    }
    public static class OutputInteger implements OutputObject {
        /**
         * Reads as 0 until a value is set.
         */
        private int value;

        public int getValue() {
            return value;
        }

        public void setValue(int integer) {
            this.value = integer;
        }

        public String toString() {
            return Integer.toString(value);
        }
    }
    public static class OutputCharacter implements OutputObject {
        private char value;

        public char getValue() {
            return value;
        }

        public void setValue(char character) {
            this.value = character;
        }

        public String toString() {
            return Character.toString(value);
        }
    }

    /**
     * Upper bound on the format length, checked in createOutputVariables.
     */
    private static final int MAX_FORMAT_LENGTH = 20;

    static{
        System.loadLibrary("DBScanJNIBindings");
    }

    public static void main(String[] args) {
        DBScanJNI dbscan = new DBScanJNI();

        //DBScan format string YYNNSNCR
        //B CS 71 36 "Button Name" 22 "x" 0 one "two" 3
        OutputString command = new OutputString();
        OutputString command2 = new OutputString();
        OutputInteger x = new OutputInteger();
        OutputInteger y = new OutputInteger();
        OutputString label = new OutputString();
        OutputInteger i = new OutputInteger();
        OutputCharacter c = new OutputCharacter();
        OutputString remainder = new OutputString();

        int result =
                dbscan.DBScanResult("B CS 71 36 \"Button Name\" 22 \"x\" 0 one \"two\" 3",
                        "YYNNSNCR",
                        command, command2, x, y, label, i, c, remainder);

        System.out.println("Return value in Java: " + result);
        System.out.println("Output param command in Java: " + command.getValue());
        System.out.println("Output param command2 in Java: " + command2.getValue());
        System.out.println("Output param x in Java: " + x.getValue());
        System.out.println("Output param y in Java: " + y.getValue());
        System.out.println("Output param label in Java: " + label.getValue());
        System.out.println("Output param i in Java: " + i.getValue());
        System.out.println("Output param c in Java: " + c.getValue());
        System.out.println("Output param remainder in Java: " + remainder.getValue());

        // test the function that returns an arraylist
        try {
            List<OutputObject> testList =
                    dbscan.createOutputVariables("YYNNSNCR");

            // Uses holders built by createOutputVariables instead of hand-made ones; the array
            // size of 8 matches the eight format characters.
            int result2 =
                    dbscan.DBScanResult("B CS 71 36 \"Button Name\" 22 \"x\" 0 one \"two\" 3",
                            "YYNNSNCR",
                            testList.toArray(new OutputObject[8]));

            System.out.println("Return value in Java: " + result2);
            System.out.println("Output param command in Java: " + ((OutputString) testList.get(0)).getValue());
        } catch (ProtocolException pe) {
            throw new RuntimeException(pe);
        }
    }
}
