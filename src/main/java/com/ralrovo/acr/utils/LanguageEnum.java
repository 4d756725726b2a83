/*
 * Fixed table of twelve languages, built once in a static array through a private constructor, so
 * no other instances can exist. Each entry holds a name, a numeric id from 1 to 12, a display
 * label and a two-letter code; the class has no lookup method, so finding an entry means scanning
 * the array.
 */
package com.ralrovo.acr.utils;

public final class LanguageEnum {
    private LanguageEnum( String name, int id, String displayName, String code){

        this.id = id;
        this.name = name;
        this.displayName = displayName;
        this.code=code;

    }
   public final String name, displayName, code;

    /**
     * Only the first entry has a mixed-case display label; every other entry repeats its
     * upper-case name.
     */
    public static final LanguageEnum[] languages = new LanguageEnum[]{
           new LanguageEnum("ENGLISH", 1, "English","en"),
           new LanguageEnum("SPANISH", 2, "SPANISH","es"),
           new LanguageEnum("RUSSIAN", 3, "RUSSIAN","ru"),
           new LanguageEnum("FRENCH", 4, "FRENCH","fr"),
           new LanguageEnum("GERMAN", 5, "GERMAN","de"),
           new LanguageEnum("ARABIC", 6, "ARABIC","ar"),
           new LanguageEnum("THAI", 7, "THAI","th"),
           new LanguageEnum("HINDI", 8, "HINDI","hi"),
           new LanguageEnum("PERSIAN", 9, "PERSIAN","fa"),
           new LanguageEnum("KOREAN", 10, "KOREAN", "ko"),
           new LanguageEnum("JAPANESE", 11, "JAPANESE", "ja"),
           new LanguageEnum("TURKISH",12, "TURKISH", "tr")
       };

  public final  int id;
}
