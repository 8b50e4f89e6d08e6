/*
 * Eight fixed int string ids in public static fields that are not final; the values rise by one
 * from stringId1 to stringId8.
 */
package app.timetable;

public abstract class StringIds {
    public static int stringId1 = 2131951769;
    public static int stringId2 = 2131951770;
    public static int stringId3 = 2131951771;
    public static int stringId4 = 2131951772;
    public static int stringId5 = 2131951773;
    public static int stringId6 = 2131951774;
    public static int stringId7 = 2131951775;
    public static int stringId8 = 2131951776;
}
