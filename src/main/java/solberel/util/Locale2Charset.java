/*
 * Maps a language or language-region code, in any case, to candidate charset names. The names come
 * from a fixed table filled once when the class loads, and a code without its own entry falls back
 * from language-region to the language alone.
 */
package solberel.util;

import java.util.Hashtable;

/**
 * Maps locales to charsets.
 */

public class Locale2Charset {
    /**
     * Keys are lower-case language or language-region codes, matched without regard to case. Each
     * value lists one or more charset names.
     */
    private static Hashtable map = new Hashtable();

    static {
        map.put("en",		     new String [] {"iso-8859-1"});
        map.put("en-us",		 new String [] {"iso-8859-1"});
        // zh-tw has its own entry, so it never falls back to the zh entry, gb2312.
        map.put("zh-tw",         new String [] {"big5"});
        // ja is the only code with several candidates, and they are kept in this order.
        map.put("ja",            new String [] {"shift_jis","iso-2022-jp", "euc-jp"});
        map.put("ar",            new String [] {"iso-8859-6"});
        map.put("be",            new String [] {"iso-8859-5"});
        map.put("bg",            new String [] {"iso-8859-5"});
        map.put("ca",            new String [] {"iso-8859-1"});
        map.put("cs",            new String [] {"iso-8859-2"});
        map.put("da",            new String [] {"iso-8859-1"});
        map.put("de",            new String [] {"iso-8859-1"});
        map.put("el",            new String [] {"iso-8859-7"});
        map.put("es",            new String [] {"iso-8859-1"});
        map.put("et",            new String [] {"iso-8859-1"});
        map.put("fi",            new String [] {"iso-8859-1"});
        map.put("fr",            new String [] {"iso-8859-1"});
        map.put("he",            new String [] {"iso-8859-8"});
        map.put("hr",            new String [] {"iso-8859-2"});
        map.put("hu",            new String [] {"iso-8859-2"});
        map.put("is",            new String [] {"iso-8859-1"});
        map.put("it",            new String [] {"iso-8859-1"});
        // iw and he map to the same charset, so either form of the Hebrew code is found.
        map.put("iw",            new String [] {"iso-8859-8"});
        map.put("ko",            new String [] {"euc-kr"});
        map.put("lt",            new String [] {"iso-8859-2"});
        map.put("lv",            new String [] {"iso-8859-2"});
        map.put("mk",            new String [] {"iso-8859-5"});
        map.put("nl",            new String [] {"iso-8859-1"});
        map.put("no",            new String [] {"iso-8859-1"});
        map.put("pl",            new String [] {"iso-8859-2"});
        map.put("pt",            new String [] {"iso-8859-1"});
        map.put("ro",            new String [] {"iso-8859-2"});
        map.put("ru",            new String [] {"iso-8859-5"});
        map.put("sh",            new String [] {"iso-8859-5"});
        map.put("sk",            new String [] {"iso-8859-2"});
        map.put("sl",            new String [] {"iso-8859-2"});
        map.put("sq",            new String [] {"iso-8859-2"});
        map.put("sr",            new String [] {"iso-8859-5"});
        map.put("sv",            new String [] {"iso-8859-1"});
        map.put("tr",            new String [] {"iso-8859-9"});
        map.put("uk",            new String [] {"iso-8859-5"});
        map.put("zh",            new String [] {"gb2312"});
    }

    /**
     * code must not be null. Returns the array stored in the table itself, so a caller that
     * changes it changes later lookups too. Null means neither the full code nor its language part
     * is listed.
     */
    public static String[] lookup(String code) {
        // Lower-casing lets EN-US match the en-us key.
        code = code.toLowerCase();
        String[] charsets = (String[]) map.get(code);

        if (charsets == null) {
            // Only the part before the first hyphen is retried: en-gb falls back to en and gives
            // iso-8859-1, while en_GB has no hyphen and yields null.
            int idx = code.indexOf("-");
            if (idx != -1) {
                code = code.substring(0, idx);
                charsets = (String[]) map.get(code);
            }
        }

        return charsets;
    }
}
