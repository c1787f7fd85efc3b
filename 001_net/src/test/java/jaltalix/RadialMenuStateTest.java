package jaltalix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class RadialMenuStateTest {
    @Test
    void slotFollowsTheCursorAngleClockwiseFromTheTop() {
        assertEquals(0, RadialMenuState.slotAt(0, -100, 10, 20));
        assertEquals(0, RadialMenuState.slotAt(-10, -100, 10, 20));
        assertEquals(1, RadialMenuState.slotAt(70, -100, 10, 20));
        assertEquals(2, RadialMenuState.slotAt(100, 0, 8, 20));
        assertEquals(4, RadialMenuState.slotAt(0, 100, 8, 20));
        assertEquals(6, RadialMenuState.slotAt(-100, 0, 8, 20));
        assertEquals(7, RadialMenuState.slotAt(-60, -60, 8, 20));
    }

    @Test
    void insideTheDeadZoneNoSlotIsPicked() {
        assertEquals(-1, RadialMenuState.slotAt(5, -5, 10, 20));
        assertEquals(-1, RadialMenuState.slotAt(0, -100, 0, 20));
    }

    @Test
    void choosingRunsTheEntryAndClosesTheWheel() {
        List<String> ran = new ArrayList<>();
        RadialMenuState.open(List.of(new RadialMenuState.Entry("a", () -> ran.add("a")),
                new RadialMenuState.Entry("b", () -> ran.add("b"))), new RadialMenuState.Entry("stop", () -> ran.add("stop")));
        assertTrue(RadialMenuState.isOpen());
        RadialMenuState.choose(1);
        assertEquals(List.of("b"), ran);
        assertFalse(RadialMenuState.isOpen());

        RadialMenuState.open(List.of(new RadialMenuState.Entry("a", () -> ran.add("a"))), new RadialMenuState.Entry("stop", () -> ran.add("stop")));
        RadialMenuState.choose(-1);
        assertEquals(List.of("b", "stop"), ran);

        RadialMenuState.open(List.of(new RadialMenuState.Entry("a", () -> ran.add("a"))), null);
        RadialMenuState.choose(-1);
        assertTrue(RadialMenuState.isOpen(), "a click in the centre with nothing to stop keeps the wheel open");
        RadialMenuState.dismiss();
        assertFalse(RadialMenuState.isOpen());
        assertEquals(List.of("b", "stop"), ran);
    }
}
