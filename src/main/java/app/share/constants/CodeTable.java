/*
 * Holds process-wide settings as public static fields that any class may read and overwrite, plus
 * the Code value in which a login answer is handed over. Tests overwrite configUrl to point the
 * app at their own server, and defaultCode stays null until a login answer sets it.
 */
package app.share.constants;

public class CodeTable {
    // Address of the config server; the encoded request is appended to it
    public static String configUrl = "http://localhost:8080/config?q=";
    public static String cipherKey = "hm7Kq2pAz9Lw4Rt1";
    public static String wxAppId = "";
    public static String config = "";
    public static String coreUrl = "";
    public static String coreVersion = "";
    public static int mode = 0;
    public static Code defaultCode;

    // An answer from WeChat for the page: code 1 is a login, text its code
    public static class Code {
        private final int code;
        private final String text;

        public Code(int code, String text) {
            this.code = code;
            this.text = text;
        }

        public int getCode() {
            return code;
        }

        public String getText() {
            return text;
        }
    }
}
