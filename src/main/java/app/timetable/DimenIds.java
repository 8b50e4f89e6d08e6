package app.timetable;

/**
 * Literal resource ids in mutable static fields. They do not follow any later regeneration of
 * resource ids.
 */
public abstract class DimenIds {
    public static int dimenId1 = 2131100644;
    public static int dimenId2 = 2131100646;
    public static int dimenId3 = 2131100647;
    public static int dimenId4 = 2131100653;
    public static int dimenId5 = 2131100654;
    public static int dimenId6 = 2131100655;
    public static int dimenId7 = 2131100656;
}
