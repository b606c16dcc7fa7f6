/*
 * Fixes PatrolFlow's decision rules with plain millisecond values, so each case can be checked by
 * hand.
 */
package no.velneria.patrol;

import static no.velneria.patrol.PatrolFlow.Status.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

final class PatrolFlowTest {
    /**
     * Expiry wins once now reaches expires: 1000 against 1000 is already EXPIRED, whatever the
     * server said. Before that, an unknown or null status falls to REVIEW, and only NOT_FOUND may
     * be documented.
     */
    @Test void checkStatusExpiresBeforeAnyServerStatus() {
        assertEquals(EXPIRED, PatrolFlow.result("valid", 1000, 1000));
        assertEquals(EXPIRED, PatrolFlow.result("not_found", 1000, 2000));
        assertEquals(VALID, PatrolFlow.result("valid", 1000, 999));
        assertEquals(NOT_FOUND, PatrolFlow.result("not_found", 1000, 999));
        assertEquals(REVIEW, PatrolFlow.result("unclear", 1000, 999));
        assertEquals(REVIEW, PatrolFlow.result(null, 1000, 999));
        assertTrue(PatrolFlow.canDocument(NOT_FOUND, 1000, 999));
        assertFalse(PatrolFlow.canDocument(NOT_FOUND, 1000, 1000));
        assertFalse(PatrolFlow.canDocument(VALID, 1000, 999));
    }

    @Test void timerLabel() {
        // 125000 ms is 125 s, which gives 02:05. 3700000 ms is 61 min 40 s and stays 61:40, with
        // no hour field. A start after now clamps to 00:00.
        assertEquals("02:05", PatrolFlow.elapsed(0, 125000));
        assertEquals("61:40", PatrolFlow.elapsed(0, 3700000));
        assertEquals("00:00", PatrolFlow.elapsed(5000, 0));
    }

    @Test void nextStepFollowsTheWorkflowOrder() {
        // Issued, upheld and appealed go to print, and cancelled goes to closed, whatever the
        // other arguments. A draft moves through photo (second argument below the third), then
        // observation (fourth argument is 0), then review (flag set), and then issue or waiting
        // according to the last flag.
        for (String status : new String[] {"issued", "upheld", "appealed"}) assertEquals("print", PatrolFlow.nextStep(status, 0, 2, 0, true, true));
        assertEquals("closed", PatrolFlow.nextStep("cancelled", 0, 2, 0, true, true));
        assertEquals("photo", PatrolFlow.nextStep("draft", 1, 2, 0, true, true));
        assertEquals("observation", PatrolFlow.nextStep("draft", 2, 2, 0, true, true));
        assertEquals("review", PatrolFlow.nextStep("draft", 2, 2, 1, true, true));
        assertEquals("issue", PatrolFlow.nextStep("draft", 2, 2, 1, false, true));
        assertEquals("waiting", PatrolFlow.nextStep("draft", 2, 2, 1, false, false));
    }

    @Test void observationMatchNeedsTokenAndBothValues() {
        // A match needs a non-null token and equal, non-empty values in both fields. A null second
        // value also fails.
        assertTrue(PatrolFlow.sameObservation("7", "speed", "7", "speed", "t"));
        assertFalse(PatrolFlow.sameObservation("7", "speed", "7", "speed", null));
        assertFalse(PatrolFlow.sameObservation("", "speed", "", "speed", "t"));
        assertFalse(PatrolFlow.sameObservation("7", "", "7", "", "t"));
        assertFalse(PatrolFlow.sameObservation("7", "speed", "8", "speed", "t"));
        assertFalse(PatrolFlow.sameObservation("7", "speed", "7", null, "t"));
    }
}
