/*
 * Seven fixed int color ids, kept as public static fields that are not final, so code can reassign
 * them at run time.
 */
package app.timetable;

public abstract class ColorIds {
    public static int colorId1 = 2131100644;
    public static int colorId2 = 2131100646;
    public static int gridLine = 2131100647;
    public static int hintText = 2131100653;
    public static int primaryText = 2131100654;
    public static int secondaryText = 2131100655;
    public static int widgetBackground = 2131100656;
}
