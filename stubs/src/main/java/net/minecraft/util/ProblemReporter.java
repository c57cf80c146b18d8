// Stand-in for the host's net.minecraft.util.ProblemReporter (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.util;

/** Collects problems met while reading or writing saved data; DISCARDING ignores them. */
public interface ProblemReporter {
    ProblemReporter DISCARDING = new ProblemReporter() {
        @Override
        public ProblemReporter forChild(PathElement path) {
            return this;
        }

        @Override
        public void report(Problem problem) {
        }
    };

    ProblemReporter forChild(PathElement path);

    void report(Problem problem);

    @FunctionalInterface
    interface PathElement {
        String get();
    }

    @FunctionalInterface
    interface Problem {
        String description();
    }
}
