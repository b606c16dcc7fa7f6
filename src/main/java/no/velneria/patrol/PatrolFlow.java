/*
 * Stateless helpers that turn server check and case states into the patrol screen's status, a
 * timer label, the next workflow step and an observation match test. Expiry is checked before any
 * server status, so an expired check never shows as valid.
 */
package no.velneria.patrol;

import java.util.Locale;

public final class PatrolFlow {
    private PatrolFlow() {}

    public enum Status { READY, LOADING, VALID, NOT_FOUND, REVIEW, ERROR, EXPIRED }

    public static Status result(String checkStatus, long expiresAtMillis, long nowMillis) {
        // Equality already counts as expired, so now equal to expiresAt gives EXPIRED.
        if (nowMillis >= expiresAtMillis) return Status.EXPIRED;
        if ("valid".equals(checkStatus)) return Status.VALID;
        if ("not_found".equals(checkStatus)) return Status.NOT_FOUND;
        // Any other value, null included, becomes REVIEW.
        return Status.REVIEW;
    }

    public static boolean canDocument(Status status, long expiresAtMillis, long nowMillis) {
        return status == Status.NOT_FOUND && nowMillis < expiresAtMillis;
    }

    public static String elapsed(long startedMillis, long nowMillis) {
        // A start time in the future is clamped to zero; 125000 ms gives "02:05", and minutes are
        // not capped, so 3700 s gives "61:40".
        long seconds = Math.max(0L, (nowMillis - startedMillis) / 1000L);
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60L, seconds % 60L);
    }

    public static String nextStep(
            String caseStatus,
            int totalPhotos,
            int requiredPhotos,
            int totalObservations,
            boolean hasReviewRequirement,
            boolean issueAllowed
    ) {
        // Order matters: final states win first, and the photo and observation steps apply only to
        // drafts, with photos checked before observations.
        if ("issued".equals(caseStatus) || "upheld".equals(caseStatus) || "appealed".equals(caseStatus)) return "print";
        if ("cancelled".equals(caseStatus)) return "closed";
        if ("draft".equals(caseStatus) && totalPhotos < requiredPhotos) return "photo";
        if ("draft".equals(caseStatus) && totalObservations == 0) return "observation";
        if (hasReviewRequirement) return "review";
        if (issueAllowed) return "issue";
        return "waiting";
    }

    public static boolean sameObservation(
            String expectedId,
            String expectedType,
            String returnedId,
            String returnedType,
            String token
    ) {
        // True only when a token exists, both expected values are non-empty and both match; a null
        // returned value fails the equals test.
        return token != null
                && !expectedId.isEmpty()
                && !expectedType.isEmpty()
                && expectedId.equals(returnedId)
                && expectedType.equals(returnedType);
    }
}
