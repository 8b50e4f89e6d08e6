package app.ids;

import static org.junit.Assert.*;

import org.junit.Test;

public class IdsTest {
    @Test
    public void idsEqualOnlyTheirOwnBoxedType() {
        assertEquals(CalendarId.box(-5), CalendarId.box(CalendarId.constructorImpl(-5)));
        assertNotEquals(CalendarId.box(5), EventId.box(5));
        assertFalse(AttendeeId.equalsImpl(5, 5L));
        assertTrue(EventId.equalsImpl(0, EventId.box(0)));
        assertEquals(Long.hashCode(1L << 33), AttendeeId.box(1L << 33).hashCode());
        assertEquals(Long.hashCode(-1), ReminderId.hashCodeImpl(-1));
        assertTrue(ReminderId.equalsImpl0(ReminderId.constructorImpl(9), 9));
        assertEquals("EventId(value=7)", EventId.box(7).toString());
        assertEquals("ReminderId(value=7)", ReminderId.toStringImpl(7));
        assertEquals(7L, AttendeeId.box(7).unboxImpl());
    }
}
