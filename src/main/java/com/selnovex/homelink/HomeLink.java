/*
 * Keeps one saved home per player and gives players a short spell of damage immunity after joining
 * or teleporting home. Homes live in a Properties table that is loaded from the world folder when
 * the server starts and written back when it stops. Immunity is measured against a tick counter
 * that the server tick hook advances, so the start, tick and stop hooks must all be wired in.
 */
package com.selnovex.homelink;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.logging.LogUtils;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Properties;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.storage.LevelResource;
import org.slf4j.Logger;

/** /sethome keeps a player's spot, /home returns there; arriving players take no damage for 3 s. */
public final class HomeLink {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Keyed by the player's UUID string, each value is "dimension x y z" separated by single
     * spaces.
     */
    private static final Properties homes = new Properties();
    /**
     * Holds the tick value at which each protected player may be damaged again.
     */
    private static final HashMap<UUID, Long> protectedUntil = new HashMap<>();
    private static Path file;
    private static long tick;

    public static void init(String version) {
        LOGGER.info("HomeLink {} loaded", version);
    }

    public static void onServerStarted(MinecraftServer server) {
        // The path is kept for the save in onServerStopped, so saving depends on this start hook
        // having run first.
        file = server.getWorldPath(LevelResource.ROOT).resolve("homelink.properties");
        if (Files.exists(file)) try (var reader = Files.newBufferedReader(file)) {
            homes.load(reader);
        } catch (IOException e) {
            LOGGER.error("Could not read {}", file, e);
        }
    }

    public static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("sethome").executes(context -> {
            var player = context.getSource().getPlayerOrException();
            // A second /sethome overwrites the earlier entry, so each player has at most one home.
            homes.setProperty(player.getStringUUID(),
                    player.level().dimension().location() + " " + player.getX() + " " + player.getY() + " " + player.getZ());
            context.getSource().sendSuccess(() -> Component.literal("Home set"), false);
            return 1;
        }));
        dispatcher.register(Commands.literal("home").executes(context -> {
            var player = context.getSource().getPlayerOrException();
            var home = homes.getProperty(player.getStringUUID());
            if (home == null) {
                context.getSource().sendFailure(Component.literal("No home set, use /sethome first"));
                return 0;
            }
            // The fields come back in the order /sethome wrote them: the dimension id, then x, y
            // and z.
            var parts = home.split(" ");
            player.teleportTo(context.getSource().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(parts[0]))),
                    Double.parseDouble(parts[1]), Double.parseDouble(parts[2]), Double.parseDouble(parts[3]), player.getYRot(), player.getXRot());
            // Reuses the join grant so the player is protected on arrival; the yaw and pitch they
            // already had are kept.
            onPlayerJoin(player);
            return 1;
        }));
    }

    public static void onServerTick(MinecraftServer server) {
        tick++;
    }

    public static boolean allowDamage(ServerPlayer player, DamageSource source) {
        // The damage source is ignored, and players with no entry default to 0, which any tick
        // count meets.
        return tick >= protectedUntil.getOrDefault(player.getUUID(), 0L);
    }

    public static void onServerStopped() {
        try (var writer = Files.newBufferedWriter(file)) {
            homes.store(writer, null);
        } catch (IOException e) {
            LOGGER.error("Could not write {}", file, e);
        }
        // Both tables are emptied after saving so nothing is carried into a later server start.
        homes.clear();
        protectedUntil.clear();
    }

    public static void onPlayerJoin(ServerPlayer player) {
        // At 20 ticks per second, 60 ticks is 3 s: a player who joins at tick 100 takes no damage
        // through tick 159 and can be hurt from tick 160.
        protectedUntil.put(player.getUUID(), tick + 60);
    }

    public static void onPlayerLeave(ServerPlayer player) {
        // Dropping the entry means the next join starts a fresh grant instead of reusing an old
        // deadline.
        protectedUntil.remove(player.getUUID());
    }
}
