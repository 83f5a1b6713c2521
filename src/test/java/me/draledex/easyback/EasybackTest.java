/*
 * Runs the plug-in in a server that the standin Console drives, one typed line at a time, and
 * compares the exact text that comes back. start optionally writes config.yml and then builds a
 * Console over the temporary folder. It must come before any call to run. run clears the captured
 * output, feeds it the lines and returns what they printed. Sent messages appear as "Name < text",
 * placeholder results as "Name papi ...", and tab results as "Name tab [...]". JUnit makes a new
 * instance for each test, so out and console never carry over between tests.
 */
package me.draledex.easyback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;

/**
 * Starts the stand-in server with the plug-in as the console does, types what players do and checks
 * what they are sent.
 */
class EasybackTest {
    /**
     * It begins with a space because each use puts the player's name in front, as in "Ann" +
     * NO_PERMISSION.
     */
    private static final String NO_PERMISSION = " < [EasyBack] You don't have permission to use this command.\n";
    private static final String SUCCESS = "Steve < [EasyBack] Teleported to your last location.\n";
    private static final String CANCELLED = "Steve < [EasyBack] Teleport cancelled.\n";

    /**
     * JUnit gives each test a new, empty folder, which serves as the server folder. The plug-in's
     * files go under plugins/EasyBack inside it.
     */
    @TempDir
    File folder;
    /**
     * Collects everything the console prints. The PrintStream built over it flushes on each line.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Console console;

    /** Writes the lines as config.yml when there are any, then starts the server. */
    private void start(String... config) throws Exception {
        // With no lines, the plug-in is left to write its own config.yml, as the first test
        // checks. mkdirs is needed because Files.write does not create the folder.
        if (config.length > 0) {
            dataFolder().mkdirs();
            Files.write(new File(dataFolder(), "config.yml").toPath(), List.of(config));
        }
        // Calling start again after "stop" builds a new server over the same folder, so saved
        // files are read back. out is not reset here, so its text still holds the startup
        // messages.
        console = new Console(folder, new PrintStream(out, true));
    }

    /** What the console lines print. */
    private String run(String... lines) {
        // Without this reset, the result would also hold the startup text and the output of
        // earlier runs.
        out.reset();
        for (String line : lines) {
            console.run(line);
        }
        return out.toString();
    }

    /**
     * This is where the tests find config.yml and locations.yml after start.
     */
    private File dataFolder() {
        return new File(folder, "plugins/EasyBack");
    }

    /**
     * For example, warmup(3) gives "Steve < [EasyBack] Teleporting in 3 seconds...\n".
     */
    private static String warmup(int seconds) {
        return "Steve < [EasyBack] Teleporting in " + seconds + " seconds...\n";
    }

    @Test
    void startWritesItsFilesRegistersPlaceholdersAndKeepsLocationsOverARestart() throws Exception {
        start();
        // This reads out directly rather than through run, because run would clear the startup
        // text first.
        assertTrue(out.toString().contains("[EasyBack] EasyBack has been enabled!"));
        assertTrue(new File(dataFolder(), "config.yml").isFile() && new File(dataFolder(), "locations.yml").isFile());
        // The teleport from spawn (0, 64, 0) stores spawn as its origin. After "stop" and a new
        // start, the same coordinates are read back.
        run("join Steve", "tp Steve world 100 64 100", "stop");
        start();
        assertEquals("Steve papi 0, 64, 0\n", run("join Steve", "papi Steve %easyback_location_coords%"));
    }

    @Test
    void teleportOriginsAreStoredButNotThoseOfSkippedTeleports() throws Exception {
        start();
        String origin = "papi Steve %easyback_location_coords%";
        run("join Steve easyback.bypass");
        assertEquals("Steve papi 0, 64, 0\n", run("tp Steve world 100 64 100", origin));
        assertEquals("Steve papi 0, 64, 0\n", run("tp Steve world 200 64 100 UNKNOWN",
                "tp Steve world 300 64 100 EXIT_BED", "tp Steve world 304 64 100 PLUGIN", origin));
        // The plug-in's own teleport is not stored, and another plug-in's teleport after it is.
        assertEquals(SUCCESS + "Steve papi 0, 64, 0\n", run("Steve /back", origin));
        // The move to 50, 64, 50 is not a teleport. The plug-in teleport that starts there stores
        // 50, 64, 50.
        assertEquals("Steve papi 50, 64, 50\n", run("move Steve 50 64 50", "tp Steve world 500 64 500 PLUGIN", origin));
    }

    @Test
    void deathOnlyModeStoresDeathsAlone() throws Exception {
        // With death-only on, a plain teleport leaves nothing stored, so has_location reads false.
        start("death-only: true");
        assertEquals("Steve papi false\n", run("join Steve", "tp Steve world 100 64 100",
                "papi Steve %easyback_has_location%"));
        assertEquals("Steve papi true\n", run("die Steve FALL", "papi Steve %easyback_is_death_location%"));
    }

    @Test
    void deathIsStoredWithItsCauseAndItsMessagesComeATickLater() throws Exception {
        start("blacklist-death-causes: [LAVA]");
        run("join Steve", "tp Steve world 10 64 10");
        // The death prints nothing at once. Its message only shows after the 0.05 seconds of the
        // next run.
        assertEquals("", run("die Steve LAVA"));
        assertEquals("Steve < You died. Type /back to return, Steve.\n", run("wait 0.05"));
        // The stored point is where Steve died (10, 64, 10), marked as a death location.
        assertEquals("Steve papi true 10, 64, 10\n",
                run("papi Steve %easyback_is_death_location% %easyback_location_coords%"));
        // LAVA is on blacklist-death-causes, so /back to that death is refused.
        assertEquals("Steve < [EasyBack] You can't go back to where you died of that.\n", run("Steve /back"));
        // A FALL death replaces the stored LAVA death, so /back starts the default 5-second warmup
        // this time.
        assertTrue(run("die Steve FALL", "Steve /back", "wait 0.05").endsWith(warmup(5)));
    }

    @Test
    void backIsRefusedToTheConsoleWithoutPermissionInABlacklistedWorldAndWithNothingStored() throws Exception {
        start("blacklist-worlds: [arena]");
        // The -easyback.use on join leaves Ann without that permission, as the refusal below
        // shows.
        run("join Steve", "join Ann -easyback.use");
        assertEquals("console < This command can only be used by players.\n", run("console /back"));
        assertEquals("Ann" + NO_PERMISSION, run("Ann /back"));
        assertEquals("Steve < [EasyBack] You have no location to go back to.\n", run("Steve /back"));
        // Steve now has a stored origin (spawn), so this refusal comes from the world alone.
        assertEquals("Steve < [EasyBack] You can't use /back in this world.\n", run("tp Steve arena 0 64 0",
                "Steve /back"));
    }

    @Test
    void backTeleportsAndStartsTheCooldownOfThePlayersGroup() throws Exception {
        // With warmup 0, /back teleports at once. The vip group waits 30 seconds and the mvp group
        // waits 1.
        start("default-warmup: 0", "custom-cooldowns:", "  vip: 30", "  mvp: 1");
        run("join Steve", "join Vip easyback.cooldown.vip easyback.cooldown.mvp", "join Boss easyback.bypass");
        assertEquals(SUCCESS + "Steve at world 0 64 0\n", run("tp Steve world 100 64 100", "Steve /back",
                "where Steve"));
        // Steve is in no group, so the cooldown in the message is 60 seconds.
        assertEquals("Steve < [EasyBack] You must wait 60 seconds before using /back again.\n",
                run("tp Steve world 100 64 100", "Steve /back"));
        // With both groups the last one listed counts.
        run("tp Vip world 100 64 100", "Vip /back", "tp Vip world 100 64 100");
        // Vip holds both group permissions, and the wait is 1 second rather than 30.
        assertEquals("Vip < [EasyBack] You must wait 1 seconds before using /back again.\n", run("Vip /back"));
        // The cooldown follows the real clock, so the test sleeps past 1 second instead of using
        // "wait".
        Thread.sleep(1100);
        assertEquals("Vip < [EasyBack] Teleported to your last location.\n", run("Vip /back"));
        // With easyback.bypass, two /back commands in a row both teleport, with no cooldown
        // message.
        assertEquals("Boss < [EasyBack] Teleported to your last location.\n".repeat(2),
                run("tp Boss world 100 64 100", "Boss /back", "tp Boss world 100 64 100", "Boss /back"));
    }

    @Test
    void stepWarmupCountsDownThenTeleportsAndANewBackReplacesIt() throws Exception {
        start("default-warmup: 3");
        run("join Steve", "tp Steve world 100 64 100");
        // The 0.05-second wait lets the countdown print its first line.
        assertEquals(warmup(3), run("Steve /back", "wait 0.05"));
        // Turning in the same block doesn't cancel while cancel-on-camera-move is off.
        assertEquals(warmup(2), run("move Steve 100.5 64 100 90 0", "wait 1"));
        // The second /back starts a new countdown of 3, then 2 after one second and 1 after two
        // seconds. The old countdown prints nothing more.
        assertEquals(warmup(3) + warmup(2) + warmup(1), run("Steve /back", "wait 2.05"));
        // One more second puts the time past the 3 seconds since the second /back, so the teleport
        // happens.
        assertEquals(SUCCESS + "Steve at world 0 64 0\n", run("wait 1", "where Steve"));
        // Five quiet seconds show that the replaced countdown never fires a teleport of its own.
        assertEquals("", run("wait 5"));
    }

    @Test
    void otherWarmupTypeSaysItOnce() throws Exception {
        start("default-warmup: 2", "warmup-message-type: once");
        run("join Steve", "tp Steve world 100 64 100");
        // With "once", only the first line appears, and nothing follows before the 2 seconds are
        // up.
        assertEquals(warmup(2), run("Steve /back", "wait 1.95"));
        assertEquals(SUCCESS, run("wait 0.05"));
    }

    @Test
    void warmupIsCancelledByAMoveACameraTurnAHitAndQuitting() throws Exception {
        start("cancel-on-camera-move: true");
        run("join Steve", "tp Steve world 100 64 100");
        // The three actions are a 2-block move, a turn inside the same block (since
        // cancel-on-camera-move is true here) and damage. Waiting 6 seconds, longer than the
        // 5-second default warmup, shows that no teleport follows a cancel.
        for (String action : List.of("move Steve 102 64 100", "move Steve 102.5 64 100 90 0", "damage Steve FALL")) {
            run("Steve /back");
            assertTrue(run(action).startsWith(CANCELLED), action);
            assertEquals("", run("wait 6"), action);
        }
        // Quitting drops the warmup. After rejoining, a move gives no cancel message and no
        // teleport arrives.
        run("Steve /back", "quit Steve", "join Steve");
        assertEquals("", run("move Steve 110 64 100", "wait 6"));
    }

    @Test
    void protectionCancelsDamageUntilItExpires() throws Exception {
        // Protection lasts 1 second after a /back teleport. bypass makes that teleport happen at
        // once.
        start("tp-protection:", "  enabled: true", "  duration: 1");
        run("join Steve easyback.bypass", "tp Steve world 100 64 100", "Steve /back");
        assertEquals("Steve damage FALL cancelled\n", run("damage Steve FALL"));
        // Real time must pass, so the test sleeps past the 1-second protection before damage is
        // taken again.
        Thread.sleep(1100);
        assertEquals("Steve damage FALL taken\n", run("damage Steve FALL"));
    }

    @Test
    void adminsSendOthersBackWithoutACooldown() throws Exception {
        start();
        run("join Steve", "join Admin easyback.back.others");
        // Steve lacks easyback.back.others, so naming another player is refused.
        assertEquals("Steve" + NO_PERMISSION, run("Steve /back Admin"));
        assertEquals("Admin < [EasyBack] Player Bob is not online.\n", run("Admin /back Bob"));
        // Steve is online but has not teleported yet, so nothing is stored for him.
        assertEquals("Admin < [EasyBack] Steve does not have a location to teleport to.\n", run("Admin /back Steve"));
        assertEquals(SUCCESS + "Admin < [EasyBack] Teleported Steve to their last location.\nSteve at world 0 64 0\n",
                run("tp Steve world 100 64 100", "Admin /back Steve", "where Steve"));
        // Being sent back by an admin starts no cooldown for Steve, so his own /back goes straight
        // to the warmup.
        assertEquals(warmup(5), run("Steve /back", "wait 0.05"));
        // "st" matches Steve regardless of case and does not match Admin. Steve, lacking the
        // permission, gets no names.
        assertEquals("Admin tab [Steve]\n", run("tab Admin /back st"));
        assertEquals("Steve tab []\n", run("tab Steve /back"));
    }

    @Test
    void easybackReloadsHelpsAndListsItsUsage() throws Exception {
        start();
        run("join Steve", "join Admin op", "join Ann -easyback.help -easyback.use");
        assertEquals("Steve" + NO_PERMISSION, run("Steve /easyback reload"));
        File config = new File(dataFolder(), "config.yml");
        // This edits a message text on disk so that the reply proves the file was read again. The
        // console's reply below uses a fixed text, not this message.
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("reloaded.", "read again."));
        assertEquals("Admin < [EasyBack] Configuration read again.\n", run("Admin /easyback reload"));
        assertEquals("console < Configuration reloaded successfully.\n", run("console /easyback reload"));
        assertEquals("Ann" + NO_PERMISSION, run("Ann /easyback help"));
        String help = run("Steve /easyback help");
        // Steve's help has no Reload entry because he lacks the reload permission that the op
        // Admin holds.
        assertTrue(help.startsWith("Steve < ----- [EasyBack]  -----\n") && !help.contains("Reload"), help);
        assertTrue(run("Admin /easyback help").contains("Reload the plugin configuration"));
        // /easyback with no argument lists the usage lines and shows the reload line only to
        // senders who may use it.
        assertFalse(run("Steve /easyback").contains("/easyback reload"));
        assertTrue(run("Admin /easyback").contains("Admin < /easyback reload - Reload the plugin configuration\n"));
        assertEquals("Steve tab [help]\n", run("tab Steve /easyback"));
        // "RE" completes to reload regardless of case. Steve is offered only help.
        assertEquals("Admin tab [reload]\n", run("tab Admin /easyback RE"));
    }

    @Test
    void loadingLocationsSkipsExpiredEntriesAndBadUuidsButKeepsABadCause() throws Exception {
        dataFolder().mkdirs();
        String location = "    location: {world: world, x: 1.0, y: 64.0, z: 1.0, yaw: 0.0, pitch: 0.0}";
        long now = System.currentTimeMillis();
        // Old's entry is 61 minutes old, which the load treats as expired. "not-a-uuid" is no
        // UUID. Steve's entry carries a deathCause that names no cause.
        Files.write(new File(dataFolder(), "locations.yml").toPath(), List.of("players:",
                "  " + uuid("Old") + ":", location, "    timestamp: " + (now - 61 * 60 * 1000),
                "  not-a-uuid:", location,
                "  " + uuid("Steve") + ":", location, "    isDeath: true", "    deathCause: NOT_A_CAUSE",
                "    timestamp: " + now));
        start();
        assertTrue(out.toString().contains("[EasyBack] Invalid UUID in locations.yml: not-a-uuid\n"));
        assertEquals("Old papi false\n", run("join Old", "papi Old %easyback_has_location%"));
        // Despite its bad cause, Steve's entry still loads as a death location.
        assertEquals("Steve papi true\n", run("join Steve", "papi Steve %easyback_is_death_location%"));
    }

    private static UUID uuid(String name) {
        // This is the name-based UUID of "OfflinePlayer:" plus the name, which the assertions on
        // Old and Steve rely on players getting when they join.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void fiveMinuteCleanupDropsExpiredCooldowns() throws Exception {
        // Debug makes the cleanup log its count. The cooldown lasts 1 second.
        start("debug: true", "default-warmup: 0", "default-cooldown: 1");
        run("join Steve", "tp Steve world 100 64 100", "Steve /back");
        // Sleeping lets the 1-second cooldown expire in real time before the cleanup runs.
        Thread.sleep(1100);
        // After 299.95 seconds no cleanup has run yet. The 0.05 seconds of the next run reaches
        // exactly 300 seconds.
        assertFalse(run("wait 299.95").contains("Cleaned up"));
        assertTrue(run("wait 0.05").contains("[EasyBack] [Debug] Cleaned up 1 expired cooldowns\n"));
    }

    @Test
    void placeholdersShowTheCooldownAndTheStoredLocation() throws Exception {
        // 3725 seconds is 1 hour (3600) + 2 minutes (120) + 5 seconds.
        start("default-warmup: 0", "default-cooldown: 3725");
        String all = "papi Steve %easyback_cooldown%|%easyback_availability%|%easyback_has_location%|"
                + "%easyback_is_death_location%|%easyback_location_x%|%easyback_location_y%|%easyback_location_z%|"
                + "%easyback_location_coords%|%easyback_location_world%|%easyback_unknown%";
        // With nothing stored, the coordinate placeholders are empty. The unknown placeholder
        // comes back unchanged. The availability text keeps its & codes.
        assertEquals("Steve papi now|&aAvailable to use|false|false|||||" + "|%easyback_unknown%\n",
                run("join Steve", all));
        // Going to the nether stores 10.5, 70, -20.5 in world, and /back returns there without
        // replacing it. The block coordinates floor to 10, 70 and -21.
        run("tp Steve world 10.5 70 -20.5", "tp Steve nether 0 64 0", "Steve /back");
        assertEquals("Steve papi 1 hour 2 minutes 5 seconds|&cAvailable in 1 hour 2 minutes 5 seconds|true|false|"
                + "10|70|-21|10, 70, -21|world|%easyback_unknown%\n", run(all));
    }
}
