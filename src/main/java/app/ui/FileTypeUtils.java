/*
 * Maps numeric file-type codes 1 to 8 to their names, and can store two such names in a map under
 * two given keys.
 */
package app.ui;

import java.util.HashMap;

public abstract class FileTypeUtils {
    public static void putLevelPair(int i, HashMap map, String str, int i2, String str2) {
        map.put(str, getFileTypeName(i));
        map.put(str2, getFileTypeName(i2));
    }

    public static String getFileTypeName(int i) {
        switch (i) {
            case 1:
                return "PDF";
            case 2:
                return "DOC";
            case 3:
                return "DOCX";
            case 4:
                return "XLSX";
            case 5:
                return "TXT";
            case 6:
                return "MD";
            case 7:
                return "CSV";
            case 8:
                return "UNKNOWN";
            default:
                // Any other code throws NullPointerException, so in putLevelPair a bad second code
                // leaves only the first entry put.
                throw null;
        }
    }
}
