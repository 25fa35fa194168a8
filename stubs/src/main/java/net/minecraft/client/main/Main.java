// Stand-in for Minecraft (net.minecraft), written for DalneTro from the mod's own calls.
package net.minecraft.client.main;

import com.google.gson.Gson;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.inventory.DispenserScreen;
import net.minecraft.client.gui.screens.inventory.HopperScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.inventory.ShulkerBoxScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.DispenserMenu;
import net.minecraft.world.inventory.HopperMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.waypoints.TrackedWaypoint;

/** The stand-in client's start and its command runner: one command per line, the text it printed back. */
public final class Main {
    private static final int CHUNK_RADIUS = 2;
    /**
     * A fixed ID derived from a name, whereas Minecraft's Main takes the player's ID from its
     * launch arguments.
     */
    private static final UUID PLAYER_ID = UUID.nameUUIDFromBytes("DalneTro stand-in player".getBytes(StandardCharsets.UTF_8));
    private static final Map<String, Integer> KEYS = new HashMap<>(Map.of(
            "escape", 256, "enter", 257, "tab", 258, "backspace", 259, "delete", 261,
            "right", 262, "left", 263, "home", 268, "end", 269));
    private static Main runner;

    static {
        for (char c = 'a'; c <= 'z'; c++) {
            KEYS.put(String.valueOf(c), (int) Character.toUpperCase(c));
        }
        for (char c = '0'; c <= '9'; c++) {
            KEYS.put(String.valueOf(c), (int) c);
        }
    }

    private final Minecraft minecraft;
    /** The stand-in server side: per world name, per dimension, the blocks and container contents; and the world's player. */
    private final Map<String, Map<ResourceKey<Level>, Map<BlockPos, BlockState>>> blocks = new HashMap<>();
    private final Map<String, Map<ResourceKey<Level>, Map<BlockPos, Container>>> containers = new HashMap<>();
    private final Map<String, LocalPlayer> players = new HashMap<>();
    private final List<String> out = new ArrayList<>();
    private String worldName;
    private int mouseX;
    private int mouseY;
    private int nextContainerId = 1;
    private String lastFrame = "no screen";

    private Main(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /**
     * Unlike Minecraft's Main, whose static main(String[]) reads launch options and starts the
     * game, this stub has no main method: prepare takes the game directory as a path, and start
     * hands back a runner that takes one command line at a time.
     */
    public static void prepare(Path gameDir) throws IOException {
        FabricLoader.setGameDir(gameDir);
        Files.createDirectories(gameDir.resolve("config"));
        loadLanguage();
        runner = new Main(new Minecraft(gameDir));
        runner.join("World", false);
    }

    public static Function<String, String> start() {
        // The game is running once the mods are initialised: its first tick in the world comes now.
        runner.minecraft.tick();
        return runner::run;
    }

    /** English texts from every mod's assets/ID/lang/en_us.json on the class path. */
    private static void loadLanguage() throws IOException {
        Gson gson = new Gson();
        Map<String, String> translations = new HashMap<>();
        ClassLoader loader = Main.class.getClassLoader();
        for (URL modJson : Collections.list(loader.getResources("fabric.mod.json"))) {
            String id;
            try (Reader reader = new InputStreamReader(modJson.openStream(), StandardCharsets.UTF_8)) {
                id = gson.fromJson(reader, Map.class).get("id").toString();
            }
            for (URL lang : Collections.list(loader.getResources("assets/" + id + "/lang/en_us.json"))) {
                try (Reader reader = new InputStreamReader(lang.openStream(), StandardCharsets.UTF_8)) {
                    Map<?, ?> entries = gson.fromJson(reader, Map.class);
                    entries.forEach((key, value) -> translations.put(key.toString(), value.toString()));
                }
            }
        }
        Language.inject(Language.of(translations));
    }

    private String run(String line) {
        out.clear();
        List<String> args = tokens(line.strip());
        if (!args.isEmpty()) {
            try {
                command(args.get(0), args, line.strip());
            } catch (CommandException e) {
                out.add("error: " + e.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
                out.add("error: " + e);
            }
        }
        return String.join("\n", out);
    }

    private void command(String name, List<String> a, String line) {
        switch (name) {
            case "screen" -> {
                frame();
                out.add(lastFrame);
                return;
            }
            case "world" -> {
                world();
                return;
            }
            case "quit" -> {
                ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(minecraft);
                return;
            }
            case "join" -> join(arg(a, 1), a.size() > 2 && a.get(2).equals("multiplayer"));
            case "leave" -> leave();
            case "tick" -> {
                int count = a.size() > 1 ? number(a.get(1)) : 1;
                for (int i = 0; i < count; i++) {
                    tick();
                }
                return;
            }
            case "wait" -> {
                waitForBackgroundWork();
                return;
            }
            default -> playing(name, a, line);
        }
        frame();
    }

    /** Commands that need a player in a world. */
    private void playing(String name, List<String> a, String line) {
        if (!name.matches("place|break|put|give|ender|use|inventory|close|key|type|click|scroll|hover|move|dim|load|unload")) {
            throw new CommandException("unknown command '" + name + "'");
        }
        LocalPlayer player = minecraft.player;
        if (player == null && !name.matches("key|type|click|scroll|hover|close")) {
            throw new CommandException("not in a world");
        }
        Screen screen = minecraft.screen;
        switch (name) {
            case "place" -> place(pos(a, 1), block(arg(a, 4)), a.size() > 5 ? direction(a.get(5)) : null);
            case "break" -> minecraft.level.setBlock(pos(a, 1), Blocks.AIR.defaultBlockState(), 3);
            case "put" -> {
                Container container = container(pos(a, 1));
                if (container == null) {
                    throw new CommandException("no container at " + a.get(1) + " " + a.get(2) + " " + a.get(3));
                }
                setSlot(container, a, 4);
            }
            case "give" -> setSlot(player.getInventory(), a, 1);
            case "ender" -> setSlot(player.getEnderChestInventory(), a, 1);
            case "use" -> use(pos(a, 1));
            case "inventory" -> minecraft.setScreen(new InventoryScreen(player));
            case "close" -> {
                if (screen != null) {
                    screen.onClose();
                }
            }
            case "key" -> {
                int key = KEYS.getOrDefault(arg(a, 1).toLowerCase(), -1);
                if (key < 0) {
                    throw new CommandException("unknown key '" + a.get(1) + "'");
                }
                if (screen != null) {
                    screen.keyPressed(new KeyEvent(key, 0, modifiers(a, 2)));
                } else {
                    // As the game: the key mappings count the press and the next tick acts on it.
                    KeyMapping.click(key);
                    tick();
                }
            }
            case "type" -> {
                String text = line.substring(4).strip();
                if (text.isEmpty()) {
                    throw new CommandException("missing argument");
                }
                if (screen != null) {
                    text.codePoints().forEach(c -> screen.charTyped(new CharacterEvent(c, 0)));
                }
            }
            case "click" -> {
                mouse(a);
                int button = 0;
                if (a.size() > 3 && a.get(3).matches("left|right|middle")) {
                    button = List.of("left", "right", "middle").indexOf(a.get(3));
                }
                if (screen != null) {
                    screen.mouseClicked(new MouseButtonEvent(mouseX, mouseY, new MouseButtonInfo(button, modifiers(a, 3))), false);
                }
            }
            case "scroll" -> {
                mouse(a);
                double amount = Double.parseDouble(arg(a, 3));
                if (screen != null) {
                    screen.mouseScrolled(mouseX, mouseY, 0, amount);
                }
            }
            case "hover" -> mouse(a);
            case "move" -> {
                player.setPos(decimal(arg(a, 1)), decimal(arg(a, 2)), decimal(arg(a, 3)));
                loadChunksAround();
            }
            case "dim" -> {
                Identifier id = Identifier.tryParse(arg(a, 1));
                if (id == null) {
                    throw new CommandException("bad dimension '" + a.get(1) + "'");
                }
                enterLevel(ResourceKey.create(ResourceKey.createRegistryKey(Level.OVERWORLD.registry()), id));
            }
            case "load" -> minecraft.level.getChunkSource().load(number(arg(a, 1)), number(arg(a, 2)));
            case "unload" -> minecraft.level.getChunkSource().unload(number(arg(a, 1)), number(arg(a, 2)));
            default -> throw new IllegalStateException(name);
        }
    }

    private void join(String name, boolean multiplayer) {
        leave();
        worldName = (multiplayer ? "server:" : "world:") + name;
        minecraft.setConnection(new ClientPacketListener(),
                multiplayer ? new ServerData(name, name) : null,
                multiplayer ? null : new IntegratedServer(name));
        LocalPlayer player = players.get(worldName);
        enterLevel(Level.OVERWORLD);
        if (player == null) {
            player = new LocalPlayer(minecraft.level, PLAYER_ID);
            player.setPos(0.5, 64, 0.5);
            players.put(worldName, player);
        }
        player.setLevel(minecraft.level);
        minecraft.player = player;
        loadChunksAround();
    }

    /** Leaves the world; the client then ticks once without one, as it always does between worlds. */
    private void leave() {
        if (minecraft.level == null) {
            return;
        }
        minecraft.setScreen(null);
        if (minecraft.player != null) {
            minecraft.player.closeContainer();
        }
        minecraft.player = null;
        minecraft.level = null;
        minecraft.hitResult = null;
        minecraft.setConnection(null, null, null);
        worldName = null;
        minecraft.tick();
    }

    /** A new client level for the dimension, as the game makes on a dimension change; chunks around the player load after. */
    private void enterLevel(ResourceKey<Level> dimension) {
        if (minecraft.screen != null) {
            minecraft.setScreen(null);
        }
        if (minecraft.player != null) {
            minecraft.player.closeContainer();
        }
        minecraft.level = new ClientLevel(dimension,
                blocks.computeIfAbsent(worldName, key -> new HashMap<>()).computeIfAbsent(dimension, key -> new HashMap<>()),
                containers.computeIfAbsent(worldName, key -> new HashMap<>()).computeIfAbsent(dimension, key -> new HashMap<>()));
        if (minecraft.player != null) {
            minecraft.player.setLevel(minecraft.level);
            loadChunksAround();
        }
    }

    private void loadChunksAround() {
        int cx = SectionPos.blockToSectionCoord((int) Math.floor(minecraft.player.getX()));
        int cz = SectionPos.blockToSectionCoord((int) Math.floor(minecraft.player.getZ()));
        for (int x = cx - CHUNK_RADIUS; x <= cx + CHUNK_RADIUS; x++) {
            for (int z = cz - CHUNK_RADIUS; z <= cz + CHUNK_RADIUS; z++) {
                minecraft.level.getChunkSource().load(x, z);
            }
        }
    }

    /** Places a block, loading its chunk first; a chest pairs with a single chest of its kind and facing beside it. */
    private void place(BlockPos pos, Block block, Direction facing) {
        ClientLevel level = minecraft.level;
        level.getChunkSource().load(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
        BlockState state = block.defaultBlockState();
        if (facing != null && state.hasProperty(ChestBlock.FACING)) {
            state = state.setValue(ChestBlock.FACING, facing);
        }
        BlockPos partner = null;
        if (state.hasProperty(ChestBlock.TYPE)) {
            for (ChestType type : List.of(ChestType.LEFT, ChestType.RIGHT)) {
                BlockPos other = ChestBlock.getConnectedBlockPos(pos, state.setValue(ChestBlock.TYPE, type));
                BlockState otherState = level.getBlockState(other);
                if (partner == null && otherState.getBlock() == block
                        && otherState.getValue(ChestBlock.TYPE) == ChestType.SINGLE
                        && otherState.getValue(ChestBlock.FACING) == state.getValue(ChestBlock.FACING)) {
                    partner = other;
                    state = state.setValue(ChestBlock.TYPE, type);
                }
            }
        }
        level.setBlock(pos, state, 3);
        if (partner != null) {
            ChestType own = state.getValue(ChestBlock.TYPE);
            level.setBlock(partner, level.getBlockState(partner)
                    .setValue(ChestBlock.TYPE, own == ChestType.LEFT ? ChestType.RIGHT : ChestType.LEFT), 3);
        }
    }

    /** The container block's inventory (the player's ender inventory for an ender chest), or null. */
    private Container container(BlockPos pos) {
        if (minecraft.level.getBlockState(pos).getBlock() == Blocks.ENDER_CHEST) {
            return minecraft.player.getEnderChestInventory();
        }
        return minecraft.level.containerAt(pos);
    }

    /** Fires UseBlockCallback; unless a listener took the use, a container block opens its menu and screen. */
    private void use(BlockPos pos) {
        LocalPlayer player = minecraft.player;
        ClientLevel level = minecraft.level;
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        minecraft.hitResult = hit;
        if (UseBlockCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, hit) != InteractionResult.PASS) {
            return;
        }
        BlockState state = level.getBlockState(pos);
        Container container = container(pos);
        if (container == null) {
            return;
        }
        String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        Component title = BuiltInRegistries.ITEM.getValue(BuiltInRegistries.BLOCK.getKey(state.getBlock())).getName();
        if (minecraft.screen != null) {
            minecraft.setScreen(null);
        }
        player.closeContainer();
        int menuId = nextContainerId;
        nextContainerId = nextContainerId % 100 + 1;
        AbstractContainerMenu menu;
        Screen screen;
        if (state.hasProperty(ChestBlock.TYPE) && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            // The game shows the RIGHT half first (upper rows), the LEFT half below it.
            BlockPos other = ChestBlock.getConnectedBlockPos(pos, state);
            Container otherContainer = level.getBlockState(other).getBlock() == state.getBlock() ? level.containerAt(other) : null;
            if (otherContainer != null) {
                boolean right = state.getValue(ChestBlock.TYPE) == ChestType.RIGHT;
                container = new CompoundContainer(right ? container : otherContainer, right ? otherContainer : container);
                title = Component.literal("Large " + title.getString());
            }
        }
        Component finalTitle = title;
        if (id.endsWith("shulker_box")) {
            ShulkerBoxMenu m = new ShulkerBoxMenu(menuId, player.getInventory(), container);
            menu = m;
            screen = new ShulkerBoxScreen(m, player.getInventory(), finalTitle);
        } else if (id.equals("hopper")) {
            HopperMenu m = new HopperMenu(menuId, player.getInventory(), container);
            menu = m;
            screen = new HopperScreen(m, player.getInventory(), finalTitle);
        } else if (id.equals("dropper") || id.equals("dispenser")) {
            DispenserMenu m = new DispenserMenu(menuId, player.getInventory(), container);
            menu = m;
            screen = new DispenserScreen(m, player.getInventory(), finalTitle);
        } else {
            ChestMenu m = new ChestMenu(menuId, player.getInventory(), container, container.getContainerSize() / 9);
            menu = m;
            screen = new ContainerScreen(m, player.getInventory(), finalTitle);
        }
        player.containerMenu = menu;
        minecraft.setScreen(screen);
    }

    /** SLOT ITEM [COUNT] [looks...] starting at a.get(from). */
    private void setSlot(Container container, List<String> a, int from) {
        int slot = number(arg(a, from));
        if (slot < 0 || slot >= container.getContainerSize()) {
            throw new CommandException("slot " + slot + " out of range 0.." + (container.getContainerSize() - 1));
        }
        Identifier id = Identifier.tryParse(arg(a, from + 1));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
            throw new CommandException("unknown item '" + a.get(from + 1) + "'");
        }
        int next = from + 2;
        int count = 1;
        if (a.size() > next && !a.get(next).contains("=")) {
            count = number(a.get(next++));
        }
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(id), count);
        for (String look : a.subList(next, a.size())) {
            look(stack, look);
        }
        container.setItem(slot, stack);
    }

    private static void look(ItemStack stack, String look) {
        int eq = look.indexOf('=');
        if (eq < 0) {
            throw new CommandException("bad look '" + look + "' (use key=value)");
        }
        String key = look.substring(0, eq);
        String raw = look.substring(eq + 1);
        // Underscores stand for spaces unless the text was quoted.
        String text = raw.startsWith("\"") ? raw.substring(1, raw.length() - 1) : raw.replace('_', ' ');
        switch (key) {
            case "name" -> stack.set(DataComponents.CUSTOM_NAME, Component.literal(text));
            case "lore" -> stack.set(DataComponents.LORE, new ItemLore(
                    List.of(text.split("\\|")).stream().map(l -> (Component) Component.literal(l)).toList()));
            case "ench" -> {
                ItemEnchantments.Mutable enchantments = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
                for (String part : raw.split(",")) {
                    String[] nameLevel = part.split(":");
                    Identifier id = Identifier.tryParse(nameLevel[0]);
                    var holder = id == null ? null : BuiltInRegistries.ENCHANTMENT.get(id).orElse(null);
                    if (holder == null) {
                        throw new CommandException("unknown enchantment '" + nameLevel[0] + "'");
                    }
                    enchantments.set(holder, nameLevel.length > 1 ? number(nameLevel[1]) : 1);
                }
                stack.set(stack.is(Items.ENCHANTED_BOOK) ? DataComponents.STORED_ENCHANTMENTS : DataComponents.ENCHANTMENTS,
                        enchantments.toImmutable());
            }
            case "damage" -> stack.setDamageValue(number(raw));
            case "glint" -> stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, Boolean.parseBoolean(raw));
            case "color" -> stack.set(DataComponents.BASE_COLOR, dye(raw));
            case "patterns" -> {
                List<BannerPatternLayers.Layer> layers = new ArrayList<>();
                for (String part : raw.split(",")) {
                    int colon = part.lastIndexOf(':');
                    Identifier pattern = colon < 0 ? null : Identifier.tryParse(part.substring(0, colon));
                    if (pattern == null) {
                        throw new CommandException("bad pattern '" + part + "' (use pattern:color)");
                    }
                    layers.add(new BannerPatternLayers.Layer(pattern, dye(part.substring(colon + 1))));
                }
                stack.set(DataComponents.BANNER_PATTERNS, new BannerPatternLayers(layers));
            }
            case "profile" -> stack.set(DataComponents.PROFILE, new ResolvableProfile(raw.replace("\"", "")));
            default -> throw new CommandException("unknown look '" + key + "'");
        }
    }

    private static DyeColor dye(String name) {
        DyeColor color = DyeColor.byName(name, null);
        if (color == null) {
            throw new CommandException("unknown colour '" + name + "'");
        }
        return color;
    }

    private void tick() {
        minecraft.tick();
        frame();
    }

    /** Ticks until no task is queued and the mod's background threads ("DalneTro ...") have been idle a while; at most 5 s. */
    private void waitForBackgroundWork() {
        long deadline = System.currentTimeMillis() + 5000;
        int idleChecks = 0;
        while (idleChecks < 3 && System.currentTimeMillis() < deadline) {
            tick();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            boolean busy = minecraft.hasQueuedTasks() || Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> t.getName().startsWith("DalneTro")
                            && (t.getState() == Thread.State.RUNNABLE || t.getState() == Thread.State.BLOCKED));
            idleChecks = busy ? 0 : idleChecks + 1;
        }
    }

    /** Renders the open screen (its description becomes the last frame) and the level (its glow boxes). */
    private void frame() {
        Screen screen = minecraft.screen;
        if (screen != null) {
            GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
            screen.extractRenderState(graphics, mouseX, mouseY, 0f);
            String description = graphics.describe();
            lastFrame = screen.getClass().getSimpleName() + (description.isEmpty() ? "" : "\n" + description.strip());
        } else {
            lastFrame = "no screen";
        }
        if (minecraft.level != null && minecraft.player != null) {
            LocalPlayer player = minecraft.player;
            minecraft.gameRenderer.renderLevel(new Vec3(player.getX(), player.getY() + 1.62, player.getZ()));
        }
    }

    private void world() {
        if (minecraft.getConnection() != null) {
            for (TrackedWaypoint waypoint : minecraft.getConnection().getWaypointManager().waypoints()) {
                var p = waypoint.position();
                String color = waypoint.icon().color.map(c -> String.format(" #%08X", c)).orElse("");
                String style = waypoint.icon().style == null ? "" : " style " + waypoint.icon().style.identifier();
                out.add("waypoint " + waypoint.uuid() + " " + (p == null ? "-" : p.getX() + "," + p.getY() + "," + p.getZ())
                        + color + style);
            }
        }
        if (minecraft.level != null) {
            out.addAll(minecraft.gameRenderer.lastBoxes());
        }
        if (out.isEmpty()) {
            out.add("no waypoints, no boxes");
        }
    }

    private void mouse(List<String> a) {
        mouseX = number(arg(a, 1));
        mouseY = number(arg(a, 2));
        minecraft.mouseHandler.setPos(mouseX, mouseY);
    }

    private static int modifiers(List<String> a, int from) {
        int modifiers = 0;
        for (String word : a.subList(Math.min(from, a.size()), a.size())) {
            switch (word) {
                case "shift" -> modifiers |= 1;
                case "ctrl" -> modifiers |= 2;
                case "alt" -> modifiers |= 4;
                case "left", "right", "middle" -> {
                }
                default -> throw new CommandException("unknown modifier '" + word + "'");
            }
        }
        return modifiers;
    }

    private BlockPos pos(List<String> a, int from) {
        return new BlockPos(number(arg(a, from)), number(arg(a, from + 1)), number(arg(a, from + 2)));
    }

    private static Block block(String name) {
        Identifier id = Identifier.tryParse(name);
        if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) {
            throw new CommandException("unknown block '" + name + "'");
        }
        return BuiltInRegistries.BLOCK.getValue(id);
    }

    private static Direction direction(String name) {
        Direction direction = Direction.byName(name);
        if (direction == null || direction.getStepY() != 0) {
            throw new CommandException("bad facing '" + name + "' (north, south, east or west)");
        }
        return direction;
    }

    private static String arg(List<String> a, int index) {
        if (index >= a.size()) {
            throw new CommandException("missing argument");
        }
        return a.get(index);
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new CommandException("bad number '" + text + "'");
        }
    }

    private static double decimal(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw new CommandException("bad number '" + text + "'");
        }
    }

    /** Splits on spaces outside double quotes; quotes stay in the token so looks can tell quoted text. */
    private static List<String> tokens(String line) {
        List<String> tokens = new ArrayList<>();
        StringBuilder token = new StringBuilder();
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
            }
            if (Character.isWhitespace(c) && !quoted) {
                if (token.length() > 0) {
                    tokens.add(token.toString());
                    token.setLength(0);
                }
            } else {
                token.append(c);
            }
        }
        if (token.length() > 0) {
            tokens.add(token.toString());
        }
        return tokens;
    }

    private static final class CommandException extends RuntimeException {
        CommandException(String message) {
            super(message);
        }
    }
}
