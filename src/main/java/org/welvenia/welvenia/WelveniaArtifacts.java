/*
 * Keeps three artifact slots per player as item stacks in the player's persistent NBT, with a
 * schema marker and a revision counter, and lets a client edit them only through a server-side
 * session. A session starts from the command or a client OPEN with a "ui:" token. It is stored
 * only if the player is available and the saved data decodes, and it expires after SESSION_TICKS
 * game ticks. `handle` checks the token, level and expiry, then runs equip or unequip on copies of
 * the slots and the 36 inventory slots. Only a successful result reaches `commit`, which writes
 * both back and bumps the revision. Player and server events drop sessions, and a clone carries
 * the saved tag to the new player entity.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaArtifacts {
    /**
     * Key of the player's persistent data holding the slots, schema and revision; `clone` copies
     * whatever tag sits under it.
     */
    static final String SAVE = "FateboundArtifactsV1";

    /**
     * At the standard 20 game ticks per second this is fifteen minutes of inactivity before a
     * session counts as expired.
     */
    private static final long SESSION_TICKS = 18_000L;

    /**
     * One session per player UUID: a later `open` replaces the entry, so the earlier token no
     * longer matches in `handle`.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    /**
     * Returns a copy, so callers can edit the tag freely; nothing changes on the player until
     * `commit` puts it back. A missing key gives an empty tag.
     */
    private static CompoundTag data(ServerPlayer player) {
        return player.getPersistentData().getCompoundOrEmpty(SAVE).copy();
    }

    /**
     * Reads 0 when nothing has been committed yet; `commit` stores the previous value plus one,
     * and `handle` compares it with the revision the client echoes back.
     */
    static int revision(ServerPlayer player) {
        return data(player).getIntOr("revision", 0);
    }

    private static List<ItemStack> emptySlots() {
        return List.of(ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY);
    }

    /**
     * Returns null if the schema is not 1, or if any present slot fails to parse or parses to an
     * empty stack; an absent slot key just means an empty slot. For example, slot0 valid, slot1
     * absent and slot2 unparsable gives null, not a partial list.
     */
    private static List<ItemStack> decode(ServerPlayer player) {
        CompoundTag data = data(player);
        if (data.getIntOr("schema", 1) != 1) {
            return null;
        }

        List<ItemStack> slots = new ArrayList<>(3);
        // Registry-aware ops let the item codec resolve registry references inside the stored
        // stacks.
        RegistryOps<Tag> ops = player.registryAccess().createSerializationContext(NbtOps.INSTANCE);

        for (int i = 0; i < 3; i++) {
            Tag serialized = data.get("slot" + i);

            if (serialized == null) {
                slots.add(ItemStack.EMPTY);
                continue;
            }

            ItemStack stack = ItemStack.CODEC.parse(ops, serialized)
                    .result()
                    .orElse(null);

            if (stack == null || stack.isEmpty()) {
                return null;
            }

            slots.add(stack);
        }

        return slots;
    }

    /**
     * Copies every stack so callers can't change the decoded list, and turns undecodable data into
     * three empty slots, so views and effect checks see nothing equipped.
     */
    public static List<ItemStack> equipped(ServerPlayer player) {
        List<ItemStack> slots = decode(player);
        return slots == null ? emptySlots() : slots.stream().map(ItemStack::copy).toList();
    }

    /**
     * True only if some equipped artifact has this id and the player's level reaches the
     * definition's level; a level 5 player with a level 6 artifact gets false. Dead players and
     * spectators always get false.
     */
    public static boolean has(ServerPlayer player, String id) {
        if (!player.isAlive() || player.isSpectator()) {
            return false;
        }

        for (ItemStack stack : equipped(player)) {
            WelveniaArtifactContent.Definition definition = WelveniaArtifactContent.definition(stack);

            if (definition != null
                    && definition.id().equals(id)
                    && Welvenia.getLevel(player) >= definition.level()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Snapshot copies of inventory indices 0 to 35; equip and unequip edit this list, and only
     * `commit` writes it back to the real inventory.
     */
    private static List<ItemStack> inventory(ServerPlayer player) {
        List<ItemStack> result = new ArrayList<>(36);

        for (int i = 0; i < 36; i++) {
            result.add(player.getInventory().getItem(i).copy());
        }

        return result;
    }

    /**
     * The player must have only the plain inventory menu open, carry nothing on the cursor and not
     * be locked by any story network.
     */
    private static boolean available(ServerPlayer player) {
        return player.isAlive()
                && !player.isSpectator()
                && player.containerMenu == player.inventoryMenu
                && player.inventoryMenu.getCarried().isEmpty()
                && !WelveniaEoranStoryNetwork.playerLocked(player)
                && !WelveniaLucerinaStoryNetwork.playerLocked(player)
                && !WelveniaLetheiaStoryNetwork.playerLocked(player)
                && !WelveniaDemonBossStoryNetwork.playerLocked(player)
                && !WelveniaVaelithStoryNetwork.playerLocked(player)
                && !WelveniaIveliaStoryNetwork.playerLocked(player)
                && !WelveniaArteonStoryNetwork.playerLocked(player)
                && !WelveniaPrideStoryNetwork.playerLocked(player)
                && !WelveniaWrathStoryNetwork.playerLocked(player)
                && !WelveniaAstralStoryNetwork.playerLocked(player)
                && !WelveniaNerakhStoryNetwork.playerLocked(player)
                && !WelveniaEremiaStoryNetwork.playerLocked(player);
    }

    /**
     * `revision`, `equipped` and `inventory` are read at send time, so the view reflects the state
     * after any commit.
     */
    private static void send(
            ServerPlayer player,
            String session,
            boolean open,
            String status
    ) {
        PacketDistributor.sendToPlayer(
                player,
                new WelveniaArtifactNetwork.View(
                        open,
                        session,
                        revision(player),
                        Welvenia.getLevel(player),
                        equipped(player),
                        List.copyOf(inventory(player)),
                        status
                )
        );
    }

    /**
     * Command-opened sessions get a "cmd:" token, a form that the client OPEN path in `handle`
     * does not accept.
     */
    public static void open(ServerPlayer player) {
        open(player, "cmd:" + UUID.randomUUID());
    }

    /**
     * When blocked or when the data does not decode, a closed view is sent and no session is
     * stored.
     */
    private static void open(ServerPlayer player, String token) {
        if (!available(player)) {
            send(player, token, false, "blocked");
            return;
        }

        if (decode(player) == null) {
            send(player, token, false, "invalid");
            return;
        }

        SESSIONS.put(
                player.getUUID(),
                new Session(
                        player,
                        player.level(),
                        token,
                        now(player) + SESSION_TICKS
                )
        );

        player.inventoryMenu.broadcastChanges();
        send(player, token, true, "");
    }

    /**
     * Expiry is measured in the game time of the player's current level.
     */
    private static long now(ServerPlayer player) {
        return player.level().getGameTime();
    }

    // Client tokens must be "ui:" followed by a canonical UUID string.
    private static boolean validUiToken(String value) {
        // 39 is 3 for "ui:" plus 36 for a hyphenated UUID. The round trip rejects forms that
        // `UUID.fromString` accepts but `toString` would not produce, such as uppercase hex.
        if (!value.startsWith("ui:") || value.length() != 39) {
            return false;
        }

        try {
            return UUID.fromString(value.substring(3)).toString().equals(value.substring(3));
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    // Action kinds: 0 open, 1 equip, 2 unequip, 3 refresh, 4 close.
    static void handle(
            ServerPlayer player,
            WelveniaArtifactNetwork.Action action
    ) {
        // An OPEN with a malformed token is ignored with no reply.
        if (action.kind() == WelveniaArtifactNetwork.OPEN) {
            if (validUiToken(action.session())) {
                open(player, action.session());
            }

            return;
        }

        Session session = SESSIONS.get(player.getUUID());

        // Identity comparison: a respawned player is a new object and never matches an older
        // session.
        if (session == null
                || session.player != player
                || !session.token.equals(action.session())) {
            return;
        }

        // CLOSE is honoured even for an expired session and gets no reply.
        if (action.kind() == WelveniaArtifactNetwork.CLOSE) {
            SESSIONS.remove(player.getUUID());
            return;
        }

        // A session opened in another level, or one past its expiry tick, is removed, and the
        // client is told it expired.
        if (session.level != player.level() || now(player) > session.expires) {
            SESSIONS.remove(player.getUUID());
            send(player, action.session(), false, "expired");
            return;
        }

        // Being blocked leaves the session in place, so the client can retry once the condition
        // clears.
        if (!available(player)) {
            send(player, session.token, false, "blocked");
            return;
        }

        // Every accepted action slides the expiry forward; an action at tick 1000 sets it to
        // 19000.
        SESSIONS.put(
                player.getUUID(),
                new Session(
                        player,
                        session.level,
                        session.token,
                        now(player) + SESSION_TICKS
                )
        );

        if (action.kind() == WelveniaArtifactNetwork.REFRESH) {
            send(player, session.token, false, "");
            return;
        }

        // Any commit since the client's view increments the stored revision, so actions built on
        // an older view are refused as stale.
        if (action.revision() != revision(player)) {
            send(player, session.token, false, "stale");
            return;
        }

        List<ItemStack> equipped = decode(player);

        if (equipped == null) {
            send(player, session.token, false, "invalid");
            return;
        }

        // Both equip and unequip index `equipped` by this slot, so the bounds check runs before
        // either.
        if (action.artifactSlot() < 0 || action.artifactSlot() >= 3) {
            send(player, session.token, false, "invalid");
            return;
        }

        List<ItemStack> backpack = inventory(player);

        // equip and unequip mutate `equipped` and `backpack` in place; any other kind falls to
        // "invalid".
        String status = switch (action.kind()) {
            case WelveniaArtifactNetwork.EQUIP -> equip(player, action, equipped, backpack);
            case WelveniaArtifactNetwork.UNEQUIP -> unequip(action, equipped, backpack);
            default -> "invalid";
        };

        // Failure statuses skip `commit`, so edits made to the copies before a failure, such as
        // equip emptying a slot and then returning "space", are discarded.
        if ((status.equals("equipped")
                || status.equals("unequipped"))
                && !commit(player, equipped, backpack)) {
            status = "invalid";
        }

        send(player, session.token, false, status);
    }

    /**
     * Checks run in order: inventory slot range, id matching the client's expected id, level, then
     * that no equipped slot (the target included) already holds the same id.
     */
    private static String equip(
            ServerPlayer player,
            WelveniaArtifactNetwork.Action action,
            List<ItemStack> equipped,
            List<ItemStack> backpack
    ) {
        int inventorySlot = action.inventorySlot();
        int artifactSlot = action.artifactSlot();

        if (inventorySlot < 0 || inventorySlot >= 36) {
            return "invalid";
        }

        ItemStack candidate = backpack.get(inventorySlot);
        WelveniaArtifactContent.Definition definition = WelveniaArtifactContent.definition(candidate);

        if (definition == null || !definition.id().equals(action.expectedId())) {
            return "stale";
        }

        if (Welvenia.getLevel(player) < definition.level()) {
            return "level";
        }

        for (ItemStack stack : equipped) {
            WelveniaArtifactContent.Definition other = WelveniaArtifactContent.definition(stack);

            if (other != null && other.id().equals(definition.id())) {
                return "duplicate";
            }
        }

        // Only one item of the stack is equipped; the rest stays in the inventory slot.
        ItemStack equippedCopy = candidate.copyWithCount(1);
        ItemStack replaced = equipped.get(artifactSlot);

        backpack.set(
                inventorySlot,
                candidate.count() == 1
                        ? ItemStack.EMPTY
                        : candidate.copyWithCount(candidate.count() - 1)
        );

        // The replaced artifact goes into the source slot if it became empty, otherwise into the
        // first empty slot. Equipping from a stack of 3 in slot 5 leaves 2 there, so the old
        // artifact needs another free slot or the result is "space".
        if (!replaced.isEmpty()) {
            int destination = backpack.get(inventorySlot).isEmpty()
                    ? inventorySlot
                    : emptySlot(backpack);

            if (destination < 0) {
                return "space";
            }

            backpack.set(destination, replaced.copy());
        }

        equipped.set(artifactSlot, equippedCopy);
        return "equipped";
    }

    /**
     * The slot must hold an artifact whose id matches the expected id; it moves whole to the first
     * empty inventory slot.
     */
    private static String unequip(
            WelveniaArtifactNetwork.Action action,
            List<ItemStack> equipped,
            List<ItemStack> backpack
    ) {
        ItemStack current = equipped.get(action.artifactSlot());

        if (current.isEmpty()) {
            return "stale";
        }

        WelveniaArtifactContent.Definition definition = WelveniaArtifactContent.definition(current);

        if (definition == null || !definition.id().equals(action.expectedId())) {
            return "stale";
        }

        int destination = emptySlot(backpack);

        if (destination < 0) {
            return "space";
        }

        backpack.set(destination, current.copy());
        equipped.set(action.artifactSlot(), ItemStack.EMPTY);
        return "unequipped";
    }

    /**
     * Returns -1 when all 36 slots are occupied.
     */
    private static int emptySlot(List<ItemStack> backpack) {
        for (int i = 0; i < 36; i++) {
            if (backpack.get(i).isEmpty()) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Every slot is encoded before anything is stored, so an encoding failure returns false with
     * the player's data and inventory untouched. Empty slots remove their key, which `decode`
     * reads back as empty.
     */
    private static boolean commit(
            ServerPlayer player,
            List<ItemStack> equipped,
            List<ItemStack> backpack
    ) {
        CompoundTag data = data(player);
        RegistryOps<Tag> ops = player.registryAccess()
                .createSerializationContext(NbtOps.INSTANCE);

        for (int i = 0; i < 3; i++) {
            ItemStack stack = equipped.get(i);

            if (stack.isEmpty()) {
                data.remove("slot" + i);
                continue;
            }

            Tag serialized = ItemStack.CODEC.encodeStart(ops, stack).result().orElse(null);

            if (serialized == null) {
                return false;
            }

            data.put("slot" + i, serialized);
        }

        data.putInt("schema", 1);
        // `revision` still reads the stored value here, so this writes the previous revision plus
        // one.
        data.putInt("revision", revision(player) + 1);
        player.getPersistentData().put(SAVE, data);

        for (int i = 0; i < 36; i++) {
            player.getInventory().setItem(i, backpack.get(i));
        }

        player.getInventory().setChanged();
        // Transient effects are cleared before the refresh, so effects are rebuilt from the new
        // slots.
        WelveniaArtifactEffects.clearTransient(player);
        WelveniaArtifactEffects.refresh(player);
        player.inventoryMenu.sendAllDataToRemote();
        return true;
    }

    /**
     * The saved tag is copied from the old player entity to the new one, so equipped artifacts
     * carry over. The session is dropped because it refers to the old player object.
     */
    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        SESSIONS.remove(event.getEntity().getUUID());

        Tag saved = event.getOriginal().getPersistentData().get(SAVE);

        if (saved != null) {
            event.getEntity().getPersistentData().put(SAVE, saved.copy());
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        SESSIONS.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        SESSIONS.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        SESSIONS.clear();
    }

    /**
     * Registers `/welvenia artifacts`; `getPlayerOrException` makes it fail for non-player command
     * sources.
     */
    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("welvenia")
                .then(Commands.literal("artifacts").executes(context -> {
                    open(context.getSource().getPlayerOrException());
                    return 1;
                })));
    }

    private WelveniaArtifacts() {
    }

    /**
     * Stores the player object and level at open so `handle` can detect respawns and level
     * changes, plus the token and the expiry game tick.
     */
    private record Session(
            ServerPlayer player,
            ServerLevel level,
            String token,
            long expires
    ) {
    }
}
