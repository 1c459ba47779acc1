/*
 * What the detail panel shows about an item's condition: on which basis it was decided, the
 * headline and subtitle, and each enchantment change against the canonical definition.
 */
package dev.sydetor.special;

import java.util.ArrayList;
import java.util.List;

public record ConditionView(Basis basis, String condition, String symbolHeadline, String subtitle, List<Change> changes) {
    public enum Basis {
        VERIFIED,
        INFERRED,
        NONE
    }

    public enum Kind {
        ADDED,
        REMOVED,
        LEVEL
    }

    public record Change(Kind kind, String enchantment, int from, int to) {
    }

    public static ConditionView of(EventItemAssessment assessment) {
        var provenance = assessment.provenance();
        // No provenance, or a NONE source, gives NONE. Otherwise an inferred source gives INFERRED
        // and every other source gives VERIFIED.
        Basis basis = provenance == null || provenance.source() == dev.sydetor.canonical.CanonicalSource.NONE
                ? Basis.NONE : provenance.source().inferred() ? Basis.INFERRED : Basis.VERIFIED;
        List<Change> changes = new ArrayList<>();
        EnchantmentDiff diff = assessment.enchantmentDiff();
        // Changes are listed with additions first, then removals, then level changes. from is 0
        // for an addition and to is 0 for a removal, and a level change runs from the canonical
        // level to the current one.
        diff.added().forEach((id, level) -> changes.add(new Change(Kind.ADDED, id, 0, level)));
        diff.removed().forEach((id, level) -> changes.add(new Change(Kind.REMOVED, id, level, 0)));
        diff.changed().forEach((id, change) -> changes.add(new Change(Kind.LEVEL, id, change.canonical(), change.current())));
        String condition = assessment.condition().name();
        // The headline is the condition's enum name with underscores turned into spaces, e.g. A_B
        // becomes A B.
        return new ConditionView(basis, condition, condition.replace('_', ' '),
                provenance == null ? null : provenance.summary(), List.copyOf(changes));
    }
}
