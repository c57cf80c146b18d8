// Stand-in for the host's net.minecraft.client.particle.ParticleEngine (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;

/**
 * Holds the client's live particles so a run can list them. createParticle makes a plain quad
 * particle of the asked type (no textures) in the current client level.
 */
public class ParticleEngine {
    private static final int MAX_PARTICLES = 16384;
    private final Minecraft minecraft;
    private final List<Particle> particles = new ArrayList<>();

    public ParticleEngine(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Null when there is no client level, as the host gives no particle then. */
    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        ClientLevel level = minecraft.level;
        if (level == null) return null;
        Particle particle = new Plain(level, options, x, y, z, xd, yd, zd);
        add(particle);
        return particle;
    }

    public void add(Particle particle) {
        if (particles.size() >= MAX_PARTICLES) particles.removeFirst();
        particles.add(particle);
    }

    public void tick() {
        for (Particle particle : List.copyOf(particles)) {
            if (particle.isAlive()) particle.tick();
        }
        particles.removeIf(particle -> !particle.isAlive());
    }

    public void clearParticles() {
        particles.clear();
    }

    /** The particles alive now. */
    public List<Particle> particles() {
        return List.copyOf(particles);
    }

    /** The particle the engine makes for any type: remembers which options made it. */
    public static final class Plain extends SingleQuadParticle {
        private final ParticleOptions options;

        Plain(ClientLevel level, ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
            super(level, x, y, z, xd, yd, zd);
            this.options = options;
        }

        public ParticleOptions options() {
            return options;
        }
    }
}
