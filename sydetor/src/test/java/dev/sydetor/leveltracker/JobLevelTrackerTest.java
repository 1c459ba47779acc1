/*
 * Tests job-level tracking both end to end and in parts. Menu items and action-bar lines are
 * parsed into job readings and XP gains. LevelTrackerService applies those to the account's
 * JobProgress and to the open PlaySession, and EtaCalculator turns finished sessions into an
 * estimate of sessions and playtime left. The first test runs the whole path through a
 * CompanionContext, then builds a second context that reloads the saved state from the game
 * directory. For that reason each test starts by emptying that directory, while the other tests
 * drive the parsers, menu observer, tracker and calculator alone with hand-built inputs.
 */
package dev.sydetor.leveltracker;

import static org.junit.jupiter.api.Assertions.*;

import dev.sydetor.Stacks;
import dev.sydetor.account.AccountManager;
import dev.sydetor.core.CompanionContext;
import dev.sydetor.leveltracker.eta.EtaCalculator;
import dev.sydetor.leveltracker.eta.ProgressEstimate.Confidence;
import dev.sydetor.mixelpixel.JobXpGainParser;
import dev.sydetor.mixelpixel.MenuObserver;
import dev.sydetor.mixelpixel.MixelPixelJobParser;
import dev.sydetor.session.JobSessionProgress;
import dev.sydetor.session.PlaySession;
import dev.sydetor.session.SessionManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class JobLevelTrackerTest {
    private static final Logger LOG = LoggerFactory.getLogger("test");
    private final Minecraft client = Minecraft.getInstance();

    @BeforeEach
    void clearGameDir() throws IOException {
        // CompanionContext saves under this folder, so data left by an earlier test would be
        // reloaded here and skew the counts and levels asserted below.
        Path dir = FabricLoader.getInstance().getGameDir().resolve("sydetor");
        if (Files.exists(dir)) {
            try (var files = Files.walk(dir)) {
                // Reverse order lists each file before the folder holding it; Files.delete refuses
                // a non-empty directory, so deleting in walk order would fail at the first folder.
                for (Path path : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
            }
        }
    }

    @Test
    void menuReadingAndActionBarGainsAdvanceTheJobAndGiveAnEta() {
        var context = new CompanionContext(LOG);
        UUID steve = UUID.randomUUID();
        context.seen(steve, "Steve");
        // The session starts at 1.000 ms and is finished below at 3.601.000 ms, exactly one hour,
        // which is the playtime the estimate later reports for one level.
        context.sessions.begin(context.accounts.get(steve), 1_000L);

        Stacks.open("Jobs", Stacks.stack("minecraft:iron_pickaxe", "Miner", "Level: 12", "1.250 / 5.000 XP"));
        var menus = new MenuObserver();
        // The first scan of the opened Jobs menu yields a Miner reading at level 12 with 1.250 of
        // 5.000 XP, which the tracker accepts as a change.
        assertTrue(context.tracker.updateJobProgress(steve, menus.scan(client, false, LOG).orElseThrow()));
        assertTrue(menus.scan(client, false, LOG).isEmpty(), "an unchanged menu is read once");

        var gains = new JobXpGainParser();
        // Two gain formats the parser accepts: a colour-coded "+n XP (Job)" and "Job: +n
        // Erfahrung", where the dot is a thousands separator so 3.600 is read as 3600.
        for (String line : List.of("§a+250 XP (Miner)", "Miner: +3.600 Erfahrung")) {
            gains.parse(line).ifPresent(gain -> context.tracker.applyXpGain(steve, gain.job(), gain.xp(), DataSource.ACTIONBAR));
        }
        // 1.250 + 250 + 3.600 passes the 5.000 needed: level 13 with 100 XP, its requirement unknown.
        JobProgress miner = context.accounts.get(steve).job(JobType.MINER);
        assertEquals(13, miner.level);
        assertEquals(100, miner.currentXp);
        assertEquals(0, miner.requiredXp);
        // Total XP counts only the two gains, 250 + 3.600, not the 1.250 the menu reading showed.
        assertEquals(3_850, miner.totalXp);

        assertTrue(context.sessions.finish(1_000L + 3_600_000L));
        var eta = context.eta.estimate(JobType.MINER, miner,
                context.sessions.recent(steve, context.settings.recentSessionCount), (job, level) -> OptionalLong.empty());
        // Without the XP requirement the estimate falls back to one level per one-hour session.
        assertEquals(Confidence.LOW, eta.confidence());
        assertEquals(OptionalInt.of(1), eta.sessionsRemaining());
        assertEquals(Optional.of(Duration.ofHours(1)), eta.playtimeRemaining());

        context.save();
        // The reloaded context reads the saved files, so both the level and the finished session's
        // 3.850 XP with one level-up must survive a restart.
        var reloaded = new CompanionContext(LOG);
        assertEquals(13, reloaded.accounts.get(steve).job(JobType.MINER).level);
        assertEquals(new JobSessionProgress(3_850, 1), reloaded.sessions.recent(steve, 5).getFirst().jobs.get(JobType.MINER));
    }

    @Test
    void xpGainNeedsExactlyOneJobAndAPositiveAmount() {
        var gains = new JobXpGainParser();
        // Each gain needs exactly one job word and a positive amount; German job names and dot
        // thousands separators are accepted, and the uppercase JÄGER line shows case does not
        // matter.
        assertEquals(Optional.of(new JobXpGainParser.Gain(JobType.WOODCUTTER, 1_250)), gains.parse("§6Holzfäller: §f+1.250 Erfahrung"));
        assertEquals(Optional.of(new JobXpGainParser.Gain(JobType.HUNTER, 7)), gains.parse("JÄGER +7 xp"));
        // Naming the same job in two languages still counts as one job.
        assertEquals(Optional.of(new JobXpGainParser.Gain(JobType.FISHER, 3)), gains.parse("Fischer / Fisher +3 XP"));
        assertTrue(gains.parse("Fischerei +5 XP").isEmpty(), "a job name inside another word");
        assertTrue(gains.parse("Miner und Farmer +5 XP").isEmpty(), "two jobs");
        assertTrue(gains.parse("+0 XP (Miner)").isEmpty());
        assertTrue(gains.parse("Miner +5 Punkte").isEmpty());
        assertTrue(gains.parse(null).isEmpty());
    }

    @Test
    void jobReadingIsRefusedWhenIncompleteOrInconsistent() {
        var parser = new MixelPixelJobParser();
        // A reading needs a job, a level and a current/capacity pair where current is at most
        // capacity and capacity is above zero, as the refused cases below show; the fifth field
        // stays null in every accepted case here.
        assertEquals(Optional.of(new ParsedJobProgress(JobType.FARMER, 7, 40, 100, null, DataSource.CHAT)),
                parser.parse(List.of("Farmer", "Stufe 7", "XP: 40 / 100"), DataSource.CHAT));
        // The bare "12 / 250" line supplies level 12, while the Erfahrung line supplies 1.000 of
        // 2.000 XP.
        assertEquals(Optional.of(new ParsedJobProgress(JobType.FISHER, 12, 1_000, 2_000, null, DataSource.ACTIONBAR)),
                parser.parse(List.of("Fischer", "12 / 250", "1.000 / 2.000 Erfahrung"), DataSource.ACTIONBAR));
        // This form takes the job from a separate name, as for a menu item, and tags the reading
        // JOB_MENU.
        assertEquals(Optional.of(new ParsedJobProgress(JobType.WOODCUTTER, 4, 10, 20, null, DataSource.JOB_MENU)),
                parser.parse("Holzfäller", List.of("Level: 4", "10 / 20 XP")));
        assertTrue(parser.parse(List.of("Miner", "Level 3", "150 / 100 XP"), DataSource.CHAT).isEmpty(), "xp above capacity");
        assertTrue(parser.parse(List.of("Miner", "Level 3", "0 / 0 XP"), DataSource.CHAT).isEmpty(), "zero capacity");
        assertTrue(parser.parse(List.of("Miner", "50 / 100 XP"), DataSource.CHAT).isEmpty(), "no level");
        assertTrue(parser.parse(List.of("Miner Farmer", "Level 3", "5 / 10 XP"), DataSource.CHAT).isEmpty(), "two jobs");
    }

    @Test
    void menuObserverFallsBackToSingleItemsAndRefusesDisagreement() {
        var menus = new MenuObserver();
        var miner = Stacks.stack("minecraft:iron_pickaxe", "Miner", "Level: 5", "10 / 100 XP");
        // Only the Miner item carries level and XP; the Farmer item has neither, so the menu still
        // yields one reading.
        Stacks.open("Berufe", miner, Stacks.stack("minecraft:wheat", "Farmer", "Klicke für Details"));
        assertEquals(Optional.of(new ParsedJobProgress(JobType.MINER, 5, 10, 100, null, DataSource.JOB_MENU)),
                menus.scan(client, false, LOG));
        // The extra true forces a reread; without it an unchanged menu gives nothing, as the first
        // test asserts.
        assertTrue(menus.scan(client, false, LOG, true).isPresent(), "a forced scan rereads an unchanged menu");

        Stacks.open("Berufe", miner, Stacks.stack("minecraft:wheat", "Farmer", "Level: 6", "20 / 200 XP"));
        // Two items with complete but different readings give nothing rather than one of them.
        assertTrue(menus.scan(client, false, LOG).isEmpty(), "items disagree");
        Stacks.open("Truhe", miner);
        // The same Miner item under a chest title is ignored, so the title decides whether the
        // menu is scanned at all.
        assertTrue(menus.scan(client, false, LOG).isEmpty(), "title names no job");
    }

    @Test
    void trackerCountsLevelUpsAndTakesLowerReadingsAsCorrections() {
        UUID id = UUID.randomUUID();
        var accounts = new AccountManager(List.of());
        accounts.seen(id, "Alex", 0L);
        var sessions = new SessionManager(List.of());
        sessions.begin(accounts.get(id), 0L);
        var tracker = new LevelTrackerService(accounts, sessions, new ArrayList<>(), ignored -> { });

        // From level 10 at 80/100 to level 11 at 30/120 adds 100 − 80 = 20 to finish level 10 plus
        // 30 in level 11, so 50; the next drop to 20 at the same level is accepted as a correction
        // yet adds no XP.
        assertTrue(tracker.updateJobProgress(id, reading(10, 80, 100)));
        assertTrue(tracker.updateJobProgress(id, reading(11, 30, 120)));
        assertTrue(tracker.updateJobProgress(id, reading(11, 20, 120)));
        assertFalse(tracker.updateJobProgress(id, reading(11, 20, 120)), "same reading again");
        assertFalse(tracker.updateJobProgress(UUID.randomUUID(), reading(1, 0, 10)), "unknown account");
        // The level-up counts the 20 missing XP plus the 30 of the new level; the correction counts nothing.
        assertEquals(50, accounts.get(id).job(JobType.MINER).totalXp);

        tracker.applyXpGain(id, JobType.FISHER, 40, DataSource.CHAT);
        // A zero gain changes nothing, so the fisher total stays at 40.
        tracker.applyXpGain(id, JobType.FISHER, 0, DataSource.CHAT);
        JobProgress fisher = accounts.get(id).job(JobType.FISHER);
        assertFalse(fisher.known, "a gain alone does not make the level known");
        assertEquals(40, fisher.totalXp);

        // Finishing writes each job's gains into the session: 50 XP and one level for the miner,
        // 40 XP and no level for the fisher.
        sessions.finish(10L);
        var gained = sessions.recent(id, 1).getFirst().jobs;
        assertEquals(new JobSessionProgress(50, 1), gained.get(JobType.MINER));
        assertEquals(new JobSessionProgress(40, 0), gained.get(JobType.FISHER));
    }

    @Test
    void etaAddsKnownRequirementsAndRatesByTheNumberOfSessions() {
        var eta = new EtaCalculator();
        var progress = new JobProgress();
        progress.known = true;
        progress.level = 10;
        progress.currentXp = 250;
        progress.requiredXp = 1_000;
        progress.targetLevel = 12;
        // Only the three MINER sessions of 500 XP count for a miner estimate; the FARMER session's
        // 9.000 XP is ignored.
        List<PlaySession> sessions = List.of(session(JobType.MINER, 500), session(JobType.MINER, 500),
                session(JobType.MINER, 500), session(JobType.FARMER, 9_000));
        // Supplies a requirement for level 11 only, so the estimate can add it to the rest of
        // level 10; every other level reports unknown.
        EtaCalculator.RequiredXp level11 = (job, level) -> level == 11 ? OptionalLong.of(1_500) : OptionalLong.empty();

        // 750 left in level 10 plus 1.500 for level 11, at 500 per half-hour session: 4.5 sessions.
        var estimate = eta.estimate(JobType.MINER, progress, sessions, level11);
        assertEquals(Confidence.MEDIUM, estimate.confidence());
        // (1.000 − 250) + 1.500 = 2.250 XP, and 2.250 / 500 = 4.5 sessions, rounded up to 5
        // sessions, while the playtime stays exact at 4.5 × 30 minutes = 135 minutes.
        assertEquals(OptionalInt.of(5), estimate.sessionsRemaining());
        assertEquals(Optional.of(Duration.ofMinutes(135)), estimate.playtimeRemaining());

        progress.targetLevel = 5;
        assertEquals(OptionalInt.of(2), eta.estimate(JobType.MINER, progress, sessions, level11).sessionsRemaining(),
                "a target below the level means the next level: 750 / 500");
        progress.targetLevel = 12;
        // Unlike the first test these sessions record no level-ups, so with no requirement there
        // is no per-level fallback rate.
        assertEquals(Confidence.UNKNOWN, eta.estimate(JobType.MINER, progress, sessions, (job, level) -> OptionalLong.empty()).confidence(),
                "requirement unknown and no levels gained");
        assertEquals(Confidence.UNKNOWN, eta.estimate(JobType.HUNTER, progress, sessions, level11).confidence(), "no sessions");
    }

    private static ParsedJobProgress reading(int level, long xp, long required) {
        return new ParsedJobProgress(JobType.MINER, level, xp, required, null, DataSource.JOB_MENU);
    }

    /**
     * Each helper session lasts 1.800.000 ms, half an hour, and records XP for one job with no
     * levels gained.
     */
    private static PlaySession session(JobType job, long xp) {
        var session = new PlaySession();
        session.startedAt = 1_000L;
        session.endedAt = 1_000L + 1_800_000L;
        session.jobs.put(job, new JobSessionProgress(xp, 0));
        return session;
    }
}
