/*
 * Three fixed int layout ids, kept as public static fields that are not final.
 */
package app.timetable;

public abstract class LayoutIds {
    public static int layoutId1 = 2131558563;
    public static int layoutId2 = 2131558565;
    public static int weekWidget = 2131558568;
}
