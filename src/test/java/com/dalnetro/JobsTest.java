/*
 * Drives the mod end to end through a client launched once per JVM, sending one text command at a
 * time through play and checking the transcript that comes back or the storage file. launch seeds
 * the file for the Upkeep world with a StorageRepository pointed at the same config/dalnetro
 * directory, then starts the client. Helpers build command scripts: enter resets shared client
 * state, remember opens a filled container until it is stored, and stored and repository read the
 * file back. All tests but the upkeep one begin with enter, and several end by clearing the query
 * or slot they changed, because client state carries over to the next test.
 */
package com.dalnetro;

import com.dalnetro.storage.RememberedContainer;
import com.dalnetro.storage.RememberedItem;
import com.dalnetro.storage.StorageRepository;
import com.dalnetro.storage.StorageScope;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import net.fabricmc.loader.launch.StandInLaunch;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One test per job the mod does, each played through the launched client with typed commands in a
 * world of its own. The client runs once per JVM, so every test joins a fresh world first and
 * clears the shared search query that the mod keeps across worlds.
 */
class JobsTest {
    /**
     * A name-based UUID of fixed bytes, so it is the same on every run; the tests expect ender
     * chest contents to be stored under the dimension "dalnetro:ender_chest/" followed by this id.
     */
    private static final String PLAYER_UUID = UUID.nameUUIDFromBytes("DalneTro stand-in player".getBytes(java.nio.charset.StandardCharsets.UTF_8)).toString();
    /** Selects the whole query box and deletes it. */
    private static final String CLEAR_QUERY = "key end\nkey home shift\nkey backspace\n";
    /**
     * Set once per JVM in launch; the seed and every repository() point into its config/dalnetro
     * directory.
     */
    private static Path gameDir;
    /**
     * Sends one command line to the running client and returns that command's text output.
     */
    private static Function<String, String> client;

    @BeforeAll
    static void launch() throws IOException {
        // A fresh temporary directory per run, so no earlier storage file leaks into the tests.
        gameDir = Files.createTempDirectory("dalnetro-game");
        // The upkeep on opening search works on records stored before that: an item without
        // category text, both halves of one double chest, and an ender chest kept under its block.
        StorageRepository seed = repository();
        // The "world:" prefix and level name form the key the client uses in single player, so
        // joining Upkeep later finds these records.
        String world = "world:Upkeep";
        // The short RememberedItem constructor leaves this item without category text, and
        // lastSeen 1 makes this the oldest record.
        seed.observeAndForget(new RememberedContainer(world, "minecraft:overworld", 3, 64, 3, "barrel", 1L,
                List.of(new RememberedItem("minecraft:diamond", 2, "Diamond", 0))), List.of());
        // Two records, at z 5 and z 6, for the halves of one double chest; lastSeen and the apple
        // count both equal z, so the z 6 record is the newer one.
        for (int z = 5; z <= 6; z++) {
            seed.observeAndForget(new RememberedContainer(world, "minecraft:overworld", 10, 64, z, "double_chest", z,
                    List.of(new RememberedItem("minecraft:apple", z, "Apple", 0, "", "minecraft:food_and_drinks", List.of(), false, 0, 0))), List.of());
        }
        // Kept at its block position in the overworld; after upkeep the test expects it under the
        // per-player ender chest dimension instead.
        seed.observeAndForget(new RememberedContainer(world, "minecraft:overworld", 7, 64, 7, "ender_chest", 9L,
                List.of(new RememberedItem("minecraft:bread", 1, "Bread", 0, "", "minecraft:food_and_drinks", List.of(), false, 0, 0))), List.of());
        // Launched only after seeding, so the file already holds these records when the client
        // starts.
        client = StandInLaunch.launch(gameDir);
    }

    private static StorageRepository repository() {
        // A new instance per call reads the file afresh, because each repository caches what it
        // first read.
        return new StorageRepository(gameDir.resolve("config").resolve("dalnetro"));
    }

    private static String play(String commands) {
        StringBuilder output = new StringBuilder();
        // Each line is one command with surrounding whitespace stripped; split drops trailing
        // empty strings, so scripts may end with a newline.
        for (String command : commands.split("\n")) {
            output.append(client.apply(command.strip())).append('\n');
        }
        // Fails the test, with the whole transcript as the message, if any command reported an
        // error.
        assertFalse(output.toString().contains("error:"), output.toString());
        return output.toString();
    }

    /** Joins a new world with an empty shared search query and no screen open. */
    private static void enter(String world) {
        // key k opens the search screen, as the tests below also rely on; clearing the query there
        // resets the state shared across worlds, and close leaves no screen open for the next
        // step.
        play("join " + world + "\nkey k\nwait\n" + CLEAR_QUERY + "wait\nclose");
    }

    private static String remember(int x, int y, int z, String block, String... items) {
        // Puts the items into slots 0, 1, 2 and on in argument order; each string carries an id, a
        // count and options such as name=.
        StringBuilder commands = new StringBuilder("place " + x + " " + y + " " + z + " " + block + "\n");
        for (int slot = 0; slot < items.length; slot++) {
            commands.append("put ").append(x).append(' ').append(y).append(' ').append(z).append(' ').append(slot).append(' ').append(items[slot]).append('\n');
        }
        // Opening and then six ticks gets past the five-tick wait, and after close, wait lets the
        // write land. So remember(3, 64, 3, "barrel", "minecraft:diamond 1") yields place, one put
        // into slot 0, use, tick 6, close and wait.
        return commands + "use " + x + " " + y + " " + z + "\ntick 6\nclose\nwait";
    }

    private static List<RememberedContainer> stored(String world) throws IOException {
        // Reads back through a fresh repository, with the same "world:" key the client derives
        // from the joined world's name.
        return repository().all("world:" + world);
    }

    @Test
    void usingContainersRemembersTheirSlotsOnceUnchanged() throws IOException {
        enter("Remember");
        // Two chests facing east at z 5 and 6 join into one double chest; the sword goes into slot
        // 3 of the z 6 half.
        play("place 10 64 5 chest east\nplace 10 64 6 chest east\n"
                + "put 10 64 6 3 minecraft:diamond_sword 1 name=Blade lore=Old|Sharp ench=sharpness:5 damage=7\n"
                + "use 10 64 6\ntick 6\nwait");
        // Stored while the chest is still open, once the six ticks have passed.
        assertEquals(1, stored("Remember").size());
        // ender puts bread into slot 4 of the player's ender inventory before the ender chest is
        // opened.
        play("close\nplace 2 64 2 ender_chest\nender 4 minecraft:bread 2\nuse 2 64 2\ntick 6\nclose\nwait");

        List<RememberedContainer> containers = stored("Remember");
        assertEquals(2, containers.size());
        // all() keeps insertion order, so the chest stored first is at index 0.
        RememberedContainer chest = containers.get(0);
        // The double chest is kept under the z 5 half's position, though the item went into the
        // other half.
        assertEquals(new StorageScope("world:Remember", "minecraft:overworld", 10, 64, 5), chest.scope());
        assertEquals("double_chest", chest.containerType());
        // Index 0 although the sword sat in slot 3, so the list holds only filled slots.
        RememberedItem sword = chest.items().get(0);
        assertEquals("Blade", sword.displayName());
        assertEquals(7, sword.damageValue());
        assertTrue(sword.hasGlint());
        assertTrue(sword.tooltipLines().containsAll(List.of("Old", "Sharp")), sword.tooltipLines().toString());
        assertTrue(sword.extraSearchText().contains("Sharpness"), sword.extraSearchText());
        assertTrue(sword.categorySearchText().contains("combat"), sword.categorySearchText());
        // The ender chest is stored per player at 0,0,0, not at its block position 2,64,2.
        assertEquals(new StorageScope("world:Remember", "dalnetro:ender_chest/" + PLAYER_UUID, 0, 0, 0), containers.get(1).scope());
        assertEquals("minecraft:bread", containers.get(1).items().get(0).itemId());
    }

    @Test
    void aChangeWhileOpenRestartsTheFiveTickWait() throws Exception {
        enter("Debounce");
        // The apple arrives three ticks after opening; five more ticks make eight since opening
        // but only five since the change, one short of a save.
        play("place 3 64 3 barrel\nput 3 64 3 0 minecraft:diamond 1\nuse 3 64 3\ntick 3\nput 3 64 3 1 minecraft:apple 1\ntick 5");
        // Ticks would move the wait on, so the writer is given time to run instead.
        Thread.sleep(300);
        // Still nothing stored, so the change restarted the count.
        assertTrue(stored("Debounce").isEmpty());
        // The sixth tick after the change starts the write.
        play("tick");
        // Polls up to 50 times at 20 ms, about one second, for the writer thread.
        for (int attempt = 0; attempt < 50 && stored("Debounce").isEmpty(); attempt++) {
            Thread.sleep(20);
        }
        // Both the diamond and the apple are in the snapshot taken after the change.
        assertEquals(2, stored("Debounce").get(0).items().size());
        play("close");
    }

    @Test
    void searchScreenReportsAStorageFileItCannotRead() throws IOException {
        enter("Unreadable");
        play(remember(3, 64, 3, "barrel", "minecraft:diamond 1"));
        Path file = gameDir.resolve("config/dalnetro/storage.json");
        Path blockedTemporary = file.resolveSibling("storage.json.tmp");
        // Saved so that finally can restore a readable file for later tests.
        byte[] original = Files.readAllBytes(file);
        try {
            // A write that fails drops what the repository holds in memory, so it reads the corrupt file again.
            Files.writeString(file, "{not json");
            // A directory, with an entry inside it, at the temporary path makes save() fail before
            // the move, so the repository drops its cache.
            Files.createDirectories(blockedTemporary.resolve("taken"));
            // Breaking the barrel forgets it, which forces the failing write.
            play("break 3 64 3\nwait");
            // Reopening search now rereads the corrupt file and shows the error text.
            assertTrue(play("key k\nwait\nscreen").contains("Could not load DalneTro data"));
        } finally {
            // The entry goes before its directory, since Files.delete refuses a non-empty
            // directory.
            Files.delete(blockedTemporary.resolve("taken"));
            Files.delete(blockedTemporary);
            Files.write(file, original);
            play("close");
        }
    }

    @Test
    void breakingOrReplacingAContainerForgetsItButTurningItKeepsIt() throws IOException {
        enter("Forget");
        play(remember(3, 64, 3, "barrel", "minecraft:diamond 1"));
        play(remember(5, 64, 3, "chest", "minecraft:apple 1"));
        // Placing a chest facing east at 5,64,3 turns the existing one in place, and the barrel is
        // broken.
        play("place 5 64 3 chest east\nbreak 3 64 3\nwait");
        // Only the barrel is gone; turning the chest kept it.
        assertEquals(List.of("chest"), stored("Forget").stream().map(RememberedContainer::containerType).toList());
        // Replacing the chest with stone forgets it too.
        play("place 5 64 3 stone\nwait");
        assertTrue(stored("Forget").isEmpty());
    }

    @Test
    void containersWhoseBlockWentAwayAreForgottenOnEnteringAndOnChunkLoad() throws IOException {
        enter("Stale");
        play(remember(3, 64, 3, "barrel", "minecraft:diamond 1"));
        // 20 >> 4 = 1, so this hopper sits in chunk 1,1 and the barrel at 3,64,3 in chunk 0,0, the
        // two chunks unloaded below.
        play(remember(20, 64, 20, "hopper", "minecraft:apple 1"));
        // Changed while the chunk is not loaded, the client sees nothing until it loads again.
        play("unload 0 0\nbreak 3 64 3\nwait");
        // Both are still stored, because the break went unseen.
        assertEquals(2, stored("Stale").size());
        // Rejoining drops the barrel whose block is gone.
        play("leave\njoin Stale\nwait");
        assertEquals(List.of("hopper"), stored("Stale").stream().map(RememberedContainer::containerType).toList());
        // Here the hopper goes when its chunk loads, without leaving the world.
        play("unload 1 1\nbreak 20 64 20\nload 1 1\nwait");
        assertTrue(stored("Stale").isEmpty());
    }

    @Test
    void searchScreenListsContainersNearestFirstUnderTheLiveInventory() {
        enter("Browse");
        // A fresh world starts with no cards.
        assertTrue(play("key k\nwait\nscreen").contains("No remembered containers"));
        // The nether barrel is the only container in another dimension.
        play("close\ndim minecraft:the_nether\n" + remember(1, 64, 1, "barrel", "minecraft:iron_ingot 1"));
        play("dim minecraft:overworld\n" + remember(30, 64, 0, "barrel", "minecraft:gold_ingot 1"));
        play(remember(4, 64, 0, "barrel", "minecraft:diamond 1"));
        // An apple in slot 0 gives the live inventory something to show.
        String top = play("give 0 minecraft:apple 2\nkey k\nwait\nscreen");
        int inventory = top.indexOf("Player Inventory");
        // The inventory section is listed before the nearest card, at 4 blocks.
        assertTrue(inventory >= 0 && inventory < top.indexOf("barrel | 4, 64, 0") && top.contains("\"4 blocks\""), top);
        // Scrolling down reaches the far barrel, which still comes before the other-dimension
        // section, as in the repository's order.
        String bottom = play("scroll 300 200 -10\nwait\nscreen");
        int far = bottom.indexOf("barrel | 30, 64, 0");
        assertTrue(far >= 0 && far < bottom.indexOf("Other dim") && bottom.contains("\"30 blocks\""), bottom);
        // Clearing slot 0 restores the inventory for later tests.
        play("close\ngive 0 minecraft:air 1");
    }

    @Test
    void searchTermsExcludesAndEscapesPickTheMatchingSlots() {
        enter("Search");
        // Slots 0 to 3 hold a diamond, a sword, an apple and a stick named -dash.
        play(remember(2, 64, 0, "barrel", "minecraft:diamond 1", "minecraft:diamond_sword 1", "minecraft:apple 1", "minecraft:stick 1 name=-dash"));
        // Matching slots are framed green and the others dimmed.
        String screen = play("key k\nwait\ntype diamond, apple, -sword\nwait\nscreen");
        // Diamond and apple match; the sword contains diamond but -sword excludes it, and the
        // stick matches nothing, so two slots are framed and two dimmed.
        assertTrue(screen.contains("fill 239,136..257,154 #FF1F6F37") && screen.contains("fill 275,136..293,154 #FF1F6F37"), screen);
        assertTrue(screen.contains("fill 258,137..274,153 #99000000") && screen.contains("fill 294,137..310,153 #99000000"), screen);
        // The backslash makes \-dash a positive term that finds the stick named -dash instead of
        // excluding dash.
        screen = play(CLEAR_QUERY + "type \\-dash\nwait\nscreen");
        assertTrue(screen.contains("fill 293,136..311,154 #FF1F6F37") && screen.contains("fill 240,137..256,153 #99000000"), screen);
        // -@[dimension:x:y:z] excludes the whole barrel at 2,64,0, so its diamond gets a different
        // dark fill instead of a frame.
        screen = play(CLEAR_QUERY + "type diamond, -@[minecraft:overworld:2:64:0]\nwait\nscreen");
        assertTrue(screen.contains("fill 240,137..256,153 #AA000000"), screen);
        // A term that matches nothing shows the empty-result message.
        assertTrue(play(CLEAR_QUERY + "type emerald\nwait\nscreen").contains("No matching remembered items"));
        play(CLEAR_QUERY + "close");
    }

    @Test
    void clickingItemsAndCardsWritesQueryShortcuts() {
        enter("Shortcuts");
        play(remember(2, 64, 0, "barrel", "minecraft:diamond 1", "minecraft:apple 1"));
        // Clicking an item writes its quoted id as the query.
        String screen = play("key k\nwait\nclick 241 138\nwait\nscreen");
        assertTrue(screen.contains("widget EditBox \"\\\"minecraft:diamond\\\"\""), screen);
        // A right click appends the item as an excluded term after a comma.
        screen = play("click 259 138 right\nwait\nscreen");
        assertTrue(screen.contains("widget EditBox \"\\\"minecraft:diamond\\\", -\\\"minecraft:apple\\\"\""), screen);
        // A shift click on the card appends an exclusion for its container.
        screen = play("click 200 120 shift\nwait\nscreen");
        assertTrue(screen.contains("-@[minecraft:overworld:2:64:0]\""), screen);
        // This click empties the query box.
        assertTrue(play("click 480 46\nwait\nscreen").contains("widget EditBox \"\" "));
        play("close");
    }

    @Test
    void clickingACardMakesItTheLocatorTarget() throws IOException {
        enter("Locator");
        play(remember(3, 64, 3, "barrel", "minecraft:diamond 1"));
        // Clicking the card sets the locator target, which shows after a tick.
        play("key k\nwait\nclick 200 120\nwait\ntick");
        String world = play("world");
        // A waypoint at 3,64,3 and a box around that single block.
        assertTrue(world.contains("waypoint") && world.contains(" 3,64,3 ") && world.contains("box 3,64,3..4,65,4"), world);
        assertTrue(play("screen").contains("\"Auto remove: Off\""));
        // Each click on the mode button moves from Off to On to Next.
        assertTrue(play("click 160 66\nscreen").contains("\"Auto remove: On\""));
        assertTrue(play("click 160 66\nscreen").contains("\"Auto remove: Next\""));
        // This click clears the waypoint.
        assertTrue(play("click 380 86\nwait\ntick\nworld").contains("no waypoints"));
        play("close\nwait");
        // Closing persists the mode as world metadata under locator_mode, stored as
        // REMOVE_AND_NEXT for Next.
        assertEquals("REMOVE_AND_NEXT", repository().metadataValue("world:Locator", "locator_mode").orElse(""));
    }

    @Test
    void highlightAllAndWhitelistGlowMarkContainers() {
        enter("Highlight");
        play(remember(3, 64, 3, "barrel", "minecraft:diamond 1"));
        play(remember(6, 64, 3, "barrel", "minecraft:apple 1"));
        // Only the barrel with a diamond matches; the click toggles highlighting for the matches,
        // seen after the screen closes and a few ticks pass.
        play("key k\nwait\ntype diamond\nwait\nclick 270 66\nwait\nclose\ntick\nwait\ntick");
        String world = play("world");
        // Only the diamond barrel is boxed.
        assertTrue(world.contains("box 3,64,3..4,65,4") && !world.contains("box 6,64,3"), world);
        assertTrue(world.contains("#56E07A"), world);
        // Highlighting is still there after leaving and rejoining.
        String rejoined = play("leave\njoin Highlight\ntick\nwait\ntick\nwait\ntick\nworld");
        assertTrue(rejoined.contains("box 3,64,3..4,65,4"), rejoined);
        // The same click turns highlighting off, and the query is cleared, so later tests start
        // without either.
        play("key k\nwait\nclick 270 66\n" + CLEAR_QUERY + "close");
    }

    @Test
    void cardsCollapseAndForget() throws IOException {
        enter("Cards");
        play(remember(3, 64, 3, "barrel", "minecraft:diamond 1"));
        // This click collapses the card, which hides its items and is persisted as a collapsed
        // scope.
        play("key k\nwait\nclick 472 117\nwait");
        assertFalse(play("screen").contains("item minecraft:diamond"));
        assertEquals(1, repository().collapsedSearchResultScopes("world:Cards").size());
        // This click forgets the card, which empties the list.
        play("click 452 117\nwait");
        assertTrue(play("screen").contains("No remembered containers"));
        play("close");
        // Forgetting from the screen also removed the stored snapshot.
        assertTrue(stored("Cards").isEmpty());
    }

    @Test
    void whitelistSectionEditsTheContainerWhitelist() throws IOException {
        enter("Whitelist");
        play(remember(3, 64, 3, "barrel", "minecraft:diamond 1"));
        // Opens the card's whitelist section, which is empty at first.
        assertTrue(play("key k\nwait\nclick 430 117\nwait\nscreen").contains("No whitelisted items"));
        // An alt click on the diamond adds it to the whitelist, shown both as text and as an icon.
        String screen = play("click 241 138 alt\nwait\nscreen");
        assertTrue(screen.contains("text \"\\\"minecraft:diamond\\\"\"") && screen.contains("item minecraft:diamond x1 \"Diamond\" 158,234"), screen);
        // The whitelist is stored in the same quoted-id query syntax as the search box.
        assertEquals("\"minecraft:diamond\"", repository().containerWhitelistQuery(new StorageScope("world:Whitelist", "minecraft:overworld", 3, 64, 3)));
        // Right-clicking a whitelist icon removes the item and keeps an escaped dash term positive.
        screen = play("click 300 225\nkey home\ntype \\-dash,\nwait\nclick 160 236 right\nwait\nscreen");
        assertTrue(screen.contains("widget EditBox \"\\\\-dash\""), screen);
        play("close");
    }

    @Test
    void inlineStripPaintsMatchingSlotsOnContainerScreens() {
        enter("Strip");
        // One tick after use opens the barrel screen with its strip.
        play("place 3 64 3 barrel\nput 3 64 3 0 minecraft:diamond 1\nput 3 64 3 1 minecraft:apple 1\nuse 3 64 3\ntick");
        // The inventory and drop keys are swallowed while typing; a click outside the panel lets the inventory key close the screen.
        String screen = play("key backspace\ntype diamond\nkey e\nhover 245 120\nscreen\nkey q\nscreen");
        assertTrue(screen.contains("ContainerScreen") && screen.contains("widget EditBox \"diamond\""), screen);
        // The diamond slot is framed and the apple slot beside it is not.
        assertTrue(screen.contains("fill 239,113..257,131 #FF1F6F37") && !screen.contains("fill 257,113..275,131 #FF1F6F37"), screen);
        assertTrue(play("screen").contains("item minecraft:diamond x1"));
        // After a click outside the panel, the inventory key closes the screen.
        assertTrue(play("click 200 200\nkey e\nscreen").contains("no screen"));
        // Clears the shared query through the search screen.
        play("key k\nwait\n" + CLEAR_QUERY + "close");
    }

    @Test
    void containerActionsMoveAndSortItems() throws IOException {
        enter("Actions");
        play("place 3 64 3 barrel\nput 3 64 3 0 minecraft:apple 1\nput 3 64 3 1 minecraft:diamond 2\nput 3 64 3 2 minecraft:stone 3\nuse 3 64 3\ntick");
        // The sort click puts the three stone into the first slot and the apple into the second.
        String sorted = play("click 422 178\ntick\nscreen");
        assertTrue(sorted.contains("item minecraft:stone x3 \"Stone\" 240,114") && sorted.contains("item minecraft:apple x1 \"Apple\" 258,114"), sorted);
        // With diamond typed, the move click shifts the matching stack to a new position on
        // screen.
        String moved = play("key backspace\ntype diamond\nclick 422 226\ntick\nscreen");
        assertTrue(moved.contains("item minecraft:diamond x2 \"Diamond\" 384,239"), moved);
        play(CLEAR_QUERY + "close");
    }

    @Test
    void openingSearchBackfillsCategoriesAndMergesOldRecords() throws IOException {
        // The chest half at z 6 pairs last; either that change or the upkeep drops its duplicate.
        play("join Upkeep\nplace 3 64 3 barrel\nplace 7 64 7 ender_chest\nplace 10 64 6 chest east\nplace 10 64 5 chest east\nkey k\nwait\nwait\nclose");
        List<RememberedContainer> containers = repository().all("world:Upkeep");
        // Barrel, one chest and the ender chest remain: the z 6 chest record is gone.
        assertEquals(3, containers.size(), containers.stream().map(container -> container.scope() + " " + container.containerType()).toList().toString());
        // Every item now has category text, including the seeded diamond.
        assertTrue(containers.stream().flatMap(container -> container.items().stream()).noneMatch(item -> item.categorySearchText().isBlank()));
        // The merged double chest keeps the z 5 position.
        assertTrue(containers.stream().anyMatch(container -> container.scope().equals(new StorageScope("world:Upkeep", "minecraft:overworld", 10, 64, 5))));
        // The ender chest record moved to the per-player dimension.
        assertTrue(containers.stream().anyMatch(container -> container.dimensionId().equals("dalnetro:ender_chest/" + PLAYER_UUID)));
    }
}
