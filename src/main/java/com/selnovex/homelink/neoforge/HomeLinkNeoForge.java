/*
 * Connects the shared HomeLink logic to NeoForge. The constructor calls HomeLink.init with the
 * mod's version before adding any listener. It then adds lambdas to the NeoForge event bus that
 * pass server start and stop, command registration, post-tick, player login and logout, and
 * incoming damage to HomeLink's static handlers.
 */
package com.selnovex.homelink.neoforge;

import com.selnovex.homelink.HomeLink;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@Mod("homelink")
public class HomeLinkNeoForge {

    public HomeLinkNeoForge(ModContainer container) {
        HomeLink.init(container.getModInfo().getVersion().toString());

        // Register all events manually on the NeoForge event bus
        var bus = NeoForge.EVENT_BUS;

        bus.addListener(ServerStartedEvent.class, e -> HomeLink.onServerStarted(e.getServer()));
        bus.addListener(RegisterCommandsEvent.class, e -> HomeLink.registerCommands(e.getDispatcher()));
        bus.addListener(ServerTickEvent.Post.class, e -> HomeLink.onServerTick(e.getServer()));
        // LOWEST priority makes this listener run after all higher-priority damage listeners.
        bus.addListener(EventPriority.LOWEST, LivingIncomingDamageEvent.class, e -> {
            // Only ServerPlayer targets are checked, so other entities take damage normally.
            // Canceling the event blocks the hit whenever allowDamage returns false.
            if (e.getEntity() instanceof ServerPlayer player && !HomeLink.allowDamage(player, e.getSource())) {
                e.setCanceled(true);
            }
        });
        bus.addListener(ServerStoppedEvent.class, e -> HomeLink.onServerStopped());
        bus.addListener(PlayerEvent.PlayerLoggedInEvent.class, e -> {
            // The pattern match skips any player that is not a ServerPlayer, so onPlayerJoin
            // always gets a server-side player.
            if (e.getEntity() instanceof ServerPlayer p) HomeLink.onPlayerJoin(p);
        });
        bus.addListener(PlayerEvent.PlayerLoggedOutEvent.class, e -> {
            if (e.getEntity() instanceof ServerPlayer p) HomeLink.onPlayerLeave(p);
        });
    }
}
