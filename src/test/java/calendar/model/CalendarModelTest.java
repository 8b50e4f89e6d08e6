package calendar.model;

import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

public class CalendarModelTest {
    @Test
    public void entriesFollowDeclarationAndCodesMatchComments() {
        assertEquals(Arrays.asList(AccessRole.values()), AccessRole.getEntries());
        assertEquals(Arrays.asList(ReminderMethod.values()), ReminderMethod.getEntries());
        int[] roles = AccessRole.getEntries().stream().mapToInt(r -> ((AccessRole) r).getValue()).sorted().toArray();
        for (int i = 0; i < roles.length; i++) assertEquals(i * 100, roles[i]);
        assertEquals(800, AccessRole.ROOT.getValue());
        assertTrue(AccessRole.EDITOR.compareTo(AccessRole.FREEBUSY) < 0);
        for (Object e : AttendeeType.getEntries()) assertEquals(((AttendeeType) e).ordinal(), ((AttendeeType) e).getValue());
        for (Object e : AvailabilityStatus.getEntries()) assertEquals(((AvailabilityStatus) e).ordinal(), ((AvailabilityStatus) e).getValue());
        for (Object e : ReminderMethod.getEntries()) assertEquals(((ReminderMethod) e).ordinal(), ((ReminderMethod) e).getValue());
        assertEquals(3, AvailabilityStatus.getEntries().size());
    }
}
