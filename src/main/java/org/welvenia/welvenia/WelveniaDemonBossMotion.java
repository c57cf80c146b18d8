/*
 * Computes per-tick pose offsets for two boss profiles as float arrays indexed by the channel
 * constants. duration gives each action's length in ticks. sample turns elapsed ticks into a
 * normalized time t in 0..1. It then either evaluates a formula (walk, hurt, defeat, actions 13
 * and 14) or interpolates keyframes from grimos for profile 0 and belgras for any other profile.
 * Playback advances one action per tick and bumps a serial on each restart.
 */
package org.welvenia.welvenia;

/** Timing and keyframed poses for the demon bosses. */
public final class WelveniaDemonBossMotion {
    /**
     * Actions 1 to 6 are the attacks given keyframes below; 13 and 14 are posed by formula in
     * sample.
     */
    public static final int IDLE = 0,
            WALK = 7, HURT = 8, DEFEAT = 9, INTRO = 10, PHASE2 = 11, PHASE3 = 12;

    /**
     * Must stay one above the highest channel index (EYES = 25), since every pose array has this
     * length.
     */
    public static final int CHANNELS = 26;
    public static final int ROOT_Y = 0, ROOT_Z = 1, TORSO_X = 2, TORSO_Y = 3, TORSO_Z = 4,
            HEAD_X = 5, HEAD_Y = 6, HEAD_Z = 7, JAW = 8, LA_X = 9, LA_Y = 10, LA_Z = 11, LF_X = 12,
            RA_X = 13, RA_Y = 14, RA_Z = 15, RF_X = 16, LL_X = 17, LS_X = 18, RL_X = 19, RS_X = 20,
            TAIL = 21, CAPE = 22, CHAIN = 23, ORBIT = 24, EYES = 25;

    private WelveniaDemonBossMotion() {}

    /**
     * Smoothstep: clamps t to 0..1 (non-finite t becomes 0) and returns 3k² − 2k³, flat at both
     * ends; ease(0.25) = 0.0625 × 2.5 = 0.15625, ease(0.5) = 0.5.
     */
    public static float ease(float t) {
        float k = Math.max(0f, Math.min(1f, Float.isFinite(t) ? t : 0f));
        return k * k * (3f - 2f * k);
    }

    /**
     * Shared actions have one length for both profiles, while attacks read a per-profile table:
     * action 5 gives 90 for profile 0 and 118 otherwise. IDLE and ids not handled give 0.
     */
    public static int duration(int profile, int action) {
        if (action == 13) return 104;
        if (action == 14) return 116;
        if (action == INTRO) return 180;
        if (action == PHASE2) return 80;
        if (action == PHASE3) return 100;
        if (action == WALK) return 64;
        if (action == HURT) return 28;
        if (action == DEFEAT) return 140;
        int[] ticks = profile == 0
                ? new int[]{0, 86, 96, 96, 92, 90, 104}
                : new int[]{0, 84, 96, 108, 96, 118, 112};
        return action >= 0 && action < ticks.length ? ticks[action] : 0;
    }

    /**
     * Arguments come in channel, value pairs with channels in 0..CHANNELS-1, and unlisted channels
     * stay 0; poseOf(JAW, .25, ROOT_Z, 1) sets out[8] = .25 and out[1] = 1.
     */
    private static float[] poseOf(double... channelAndValue) {
        float[] out = new float[CHANNELS];
        for (int i = 0; i < channelAndValue.length; i += 2) {
            out[(int) channelAndValue[i]] = (float) channelAndValue[i + 1];
        }
        return out;
    }

    /**
     * time is a normalized position within the action (0..1); pose holds a value for every
     * channel.
     */
    private record Key(float time, float[] pose) {}

    private static Key keyAt(double time, double... values) {
        return new Key((float) time, poseOf(values));
    }

    /**
     * Each list starts and ends with an all-zero key at 0 and 1, so the action leaves and returns
     * to rest. sample takes the first key at or after t, so times must ascend, and the release key
     * fits only while release lies between its neighbours' times.
     */
    private static Key[] grimos(int action) {
        // Release tick as a fraction of the action: a release at tick 48 of a 96-tick action puts
        // the key at .5. Math.max(1, ...) stops a zero duration from dividing by zero.
        float release = (float) WelveniaDemonBossCombat.release(0, action)
                / Math.max(1, duration(0, action));
        return switch (action) {
            case 1 -> new Key[]{keyAt(0), keyAt(.18, HEAD_X, -.18, JAW, .25, TORSO_X, -.1, ROOT_Z, 1),
                    keyAt(.34, JAW, 1, HEAD_X, -.3, LA_X, -.32, RA_X, -.32),
                    keyAt(release, JAW, .7, TORSO_X, .15, HEAD_X, .22, ROOT_Z, -3.4, LA_X, .32, RA_X, .32),
                    keyAt(.64, JAW, .05, HEAD_X, .3, TORSO_X, .1, CHAIN, .1),
                    keyAt(.84, JAW, .16, HEAD_X, -.06), keyAt(1)};
            case 2 -> new Key[]{keyAt(0), keyAt(.20, TORSO_X, -.12, LA_X, -0.55, RA_X, -0.55, LF_X, -.15,
                        RF_X, -.15),
                    keyAt(.37, ROOT_Y, -2.7, TORSO_X, -.24, LA_X, -1.03, RA_X, -1.03, JAW, .32),
                    keyAt(release, ROOT_Y, 2.2, TORSO_X, .26, LA_X, .34, RA_X, .34, HEAD_X, .26, CHAIN, .16),
                    keyAt(.68, ROOT_Y, -.7, TORSO_X, -.10, LA_X, -.10, RA_X, -.10),
                    keyAt(.86, TORSO_X, .07), keyAt(1)};
            case 3 -> new Key[]{keyAt(0), keyAt(.18, HEAD_X, -.28, JAW, .38, TORSO_Y, -.14),
                    keyAt(.34, HEAD_X, -.43, JAW, .93, TORSO_X, -.12),
                    keyAt(release, HEAD_X, .18, JAW, .75, TORSO_X, .13, TORSO_Y, .18, ROOT_Z, -1.5),
                    keyAt(.65, JAW, .32, HEAD_Y, .2, TORSO_Y, .2, CHAIN, .14),
                    keyAt(.86, JAW, .14, HEAD_X, -.08), keyAt(1)};
            case 4 -> new Key[]{keyAt(0), keyAt(.17, ROOT_Y, 1.1, TORSO_X, .11, HEAD_X, .08,
                        LA_X, .3, RA_X, .3),
                    keyAt(.32, ROOT_Z, 1.8, TORSO_X, .21, LA_X, .49, RA_X, .49, JAW, .2),
                    keyAt(release, ROOT_Z, -1.2, TORSO_X, .22, HEAD_X, -.16, LA_X, -.5, RA_X, .5,
                        LL_X, .36, RL_X, -.36, CHAIN, .2),
                    keyAt(.63, TORSO_X, .14, LA_X, .52, RA_X, -.52, LL_X, -.42, RL_X, .42, TAIL, .27),
                    keyAt(.83, TORSO_X, -.1, HEAD_X, -.16, ROOT_Z, .5), keyAt(1)};
            case 5 -> new Key[]{keyAt(0), keyAt(.21, HEAD_X, 0.12, JAW, 0.24, TORSO_X, .05),
                    keyAt(.39, HEAD_X, -0.43, JAW, 0.95, TORSO_X, -0.14, LA_X, -0.22, RA_X, -0.22),
                    keyAt(release, HEAD_X, -0.54, JAW, 1.15, TORSO_X, -0.16, ROOT_Y, -1.5, CHAIN, .25),
                    keyAt(.72, HEAD_X, -0.28, JAW, 0.66, TORSO_Y, .11), keyAt(.89, JAW, .17, HEAD_X, -.05), keyAt(1)};
            case 6 -> new Key[]{keyAt(0), keyAt(.18, TORSO_X, -.08, LA_X, -.22, RA_X, -.22, JAW, .18),
                    keyAt(.39, ROOT_Y, -1.8, LA_X, -.58, RA_X, -.58, ORBIT, .9, CHAIN, .16),
                    keyAt(release, ROOT_Y, 1.2, TORSO_X, .16, LA_X, .22, RA_X, .22, JAW, .44, ORBIT, 1.7),
                    keyAt(.77, TORSO_X, -.05, ORBIT, 1, HEAD_Y, -.1), keyAt(.91, HEAD_X, .05), keyAt(1)};
            case INTRO -> new Key[]{keyAt(0), keyAt(.19, JAW, .45, HEAD_X, .18),
                    keyAt(.39, JAW, .02, HEAD_Y, .22), keyAt(.57, HEAD_X, -.18, HEAD_Y, -.18, JAW, .18),
                    keyAt(.79, JAW, .78, HEAD_X, -.31, TORSO_X, -.14, CHAIN, .15), keyAt(1)};
            // Both phase transitions share one key list; only their durations differ (80 and 100
            // ticks).
            case PHASE2, PHASE3 -> new Key[]{keyAt(0), keyAt(.22, ROOT_Y, 1.4, TORSO_X, .11, HEAD_X, .24),
                    keyAt(.54, JAW, 1.14, HEAD_X, -.53, TORSO_X, -.17, LA_X, -.43, RA_X, -.43, ORBIT, 1.7,
                        CHAIN, .22),
                    keyAt(.78, JAW, .48, ROOT_Y, -.8), keyAt(1)};
            // Any other action gives a zero pose throughout.
            default -> new Key[]{keyAt(0), keyAt(1)};
        };
    }

    /**
     * Built like grimos, with the release key in attacks 1 to 6 normalized by profile 1's
     * durations.
     */
    private static Key[] belgras(int action) {
        float release = (float) WelveniaDemonBossCombat.release(1, action)
                / Math.max(1, duration(1, action));
        return switch (action) {
            case 1 -> new Key[]{keyAt(0), keyAt(.20, TORSO_Y, -.13, RA_X, -.58, RF_X, -.56, HEAD_Y, .1),
                    keyAt(.35, RA_X, -1.19, RF_X, -.2, RA_Z, -.2, TORSO_X, -.04),
                    keyAt(release, RA_X, -.66, RF_X, -1.4, TORSO_Y, .19, HEAD_X, .12, CAPE, .15, CHAIN, .12),
                    keyAt(.70, RA_X, -.55, RF_X, -.6, LA_X, -.33, LF_X, -.42), keyAt(.88, TORSO_Y, -.05), keyAt(1)};
            case 2 -> new Key[]{keyAt(0), keyAt(.19, LA_X, -.76, LF_X, -.75, RA_X, -.4, RF_X, -.67, TORSO_Y, -.15),
                    keyAt(.34, RA_X, -2.23, RF_X, -.2, TORSO_X, -.08, HEAD_X, -.09),
                    keyAt(release, RA_X, -.6, RF_X, -.82, TORSO_X, .13, TORSO_Y, .25, LA_X, -.91, LF_X, -.4, CAPE, .17),
                    keyAt(.66, RA_X, -1.11, RF_X, -.43, HEAD_Y, -.15), keyAt(.86, RA_X, -.42, LF_X, -.12), keyAt(1)};
            case 3 -> new Key[]{keyAt(0), keyAt(.18, LA_X, -.52, RA_X, -.52, LF_X, -.9, RF_X, -.9),
                    keyAt(.36, LA_X, -1.24, RA_X, -1.24, LA_Z, -.40, RA_Z, .40, HEAD_X, -.12, ORBIT, .8),
                    keyAt(release, LA_X, -.68, RA_X, -.68, LF_X, -1.08, RF_X, -1.08, TORSO_X, .10, ORBIT, 1.5, CAPE, .12),
                    keyAt(.74, LA_Z, -.58, RA_Z, .58, HEAD_X, .10, CHAIN, .13),
                    keyAt(.90, LA_X, -.30, RA_X, -.30), keyAt(1)};
            case 4 -> new Key[]{keyAt(0), keyAt(.17, RA_X, -.54, RF_X, -.88, HEAD_Y, -.15),
                    keyAt(.33, RA_X, -1.54, RA_Z, .31, RF_X, -.10, TORSO_Y, -0.25),
                    keyAt(release, RA_X, -1.0, RF_X, -1.16, TORSO_Y, .31, LA_X, -.79, LA_Z, -.36),
                    keyAt(.68, RA_X, -.48, RF_X, -.66, HEAD_X, .12, CAPE, .20, CHAIN, .12),
                    keyAt(.86, TORSO_Y, -.07), keyAt(1)};
            case 5 -> new Key[]{keyAt(0), keyAt(.18, LA_X, -.7, RA_X, -.7, LF_X, -.7, RF_X, -.7, HEAD_X, -.12),
                    keyAt(.33, LA_X, -2.45, RA_X, -2.45, LA_Z, -.27, RA_Z, .27, TORSO_X, -.08, ORBIT, 1.1),
                    keyAt(release, LA_X, -1.05, RA_X, -1.05, LA_Z, -.8, RA_Z, .8, TORSO_X, .12, ORBIT, 1.8, CAPE, .18),
                    keyAt(.62, LA_X, -.66, RA_X, -.66, LA_Z, -1.1, RA_Z, 1.1, HEAD_Y, .14),
                    keyAt(.80, LA_Z, -.4, RA_Z, .4, HEAD_Y, -.11), keyAt(1)};
            case 6 -> new Key[]{keyAt(0), keyAt(.18, TORSO_X, .12, LA_X, -.42, RA_X, -.42, LF_X, -1.2, RF_X, -1.2, HEAD_X, .14),
                    keyAt(.36, TORSO_X, -.12, LA_X, -2.4, RA_X, -2.4, ORBIT, 1.7, CAPE, -.1),
                    keyAt(release, ROOT_Y, -1.7, LA_X, -.76, RA_X, -.76, LA_Z, -1.37, RA_Z, 1.37,
                        TORSO_X, -.09, HEAD_X, -.14, ORBIT, 2.4, CHAIN, .23, CAPE, .25),
                    keyAt(.74, TORSO_Y, .28, LA_Z, -.98, RA_Z, .98, HEAD_Y, -.18, ORBIT, 1.9),
                    keyAt(.89, LA_X, -.42, RA_X, -.42), keyAt(1)};
            case INTRO -> new Key[]{keyAt(0), keyAt(.22, TORSO_Y, -.10, RA_X, -.48, RF_X, -.98, HEAD_X, .08),
                    keyAt(.47, RA_X, -.89, RF_X, -.32, HEAD_Y, .14, LA_X, -.36),
                    keyAt(.70, LA_Z, -.70, RA_Z, .70, LA_X, -.66, RA_X, -.66, ORBIT, 1.2), keyAt(1)};
            case PHASE2, PHASE3 -> new Key[]{keyAt(0), keyAt(.22, TORSO_X, .13, HEAD_X, .15, LF_X, -.9, RF_X, -.9),
                    keyAt(.52, TORSO_X, -.12, LA_X, -1.8, RA_X, -1.8, LA_Z, -.7, RA_Z, .7, ORBIT, 2, CAPE, .20, CHAIN, .2),
                    keyAt(.78, LA_X, -.76, RA_X, -.76, LA_Z, -1.03, RA_Z, 1.03), keyAt(1)};
            default -> new Key[]{keyAt(0), keyAt(1)};
        };
    }

    /**
     * t is ticks / duration, using the caller's duration, clamped to 0..1, with non-finite ticks
     * treated as 0; 30 ticks of 120 gives t = .25. Each call returns a new array.
     */
    public static float[] sample(int profile, int action, float ticks, int duration) {
        if (action == IDLE) return new float[CHANNELS];
        float t = Math.max(0f, Math.min(1f, Float.isFinite(ticks) ? ticks / Math.max(1, duration) : 0f));
        // One full sine cycle per duration, legs opposite and arms countering them; at t = .25, s
        // = 1 gives LL_X .26, RL_X -.26, ROOT_Y -.5. abs makes ROOT_Y dip on both half-cycles.
        if (action == WALK) {
            double s = Math.sin(Math.PI * 2.0 * t);
            float[] out = poseOf(LL_X, .26 * s, RL_X, -.26 * s,
                    LA_X, -.22 * s, RA_X, .22 * s, TAIL, .15 * s, CAPE, .12,
                    ROOT_Y, -Math.abs(s) * .5);
            // Profile 0 swings its arms 1.6 times wider (LA_X -.352 at s = 1) and keeps a fixed
            // torso lean.
            if (profile == 0) {
                out[LA_X] *= 1.6;
                out[RA_X] *= 1.6;
                out[TORSO_X] = .05f;
            }
            return out;
        }
        // A single half-sine bump: zero at both ends, full at t = .5.
        if (action == HURT) {
            float add = (float) Math.sin(t * Math.PI);
            return poseOf(TORSO_X, -.13 * add, HEAD_X, -.18 * add, ROOT_Z, .9 * add, CHAIN, .14 * add);
        }
        // death eases again, so DEFEAT passes through smoothstep twice: t = .25 becomes .156, then
        // about .066.
        if (action == DEFEAT) return death(profile, ease(t));
        // Here release is normalized by the passed duration. load reaches 1 exactly at release and
        // falls to 0 by release + .26.
        if (action == 13 || action == 14) {
            float release = (float) WelveniaDemonBossCombat.release(profile, action)
                    / Math.max(1, duration);
            // Wind-up weight that fades out after release, and a follow-through pulse after it.
            float load = ease(t / Math.max(.01f, release)) * (1f - ease((t - release) / .26f));
            // Zero before release because ease clamps negatives to 0. At release + .11, ease(.5) =
            // .5 gives sin(π/2) = 1 while the fade factor is still 1. By release + .22 it is back
            // near zero.
            float fire = (float) Math.sin(Math.PI * ease((t - release) / .22f))
                    * (1f - ease((t - release - .12f) / .25f));
            // For profile 0, action 13 twists the torso and swings the arms, and action 14 drops
            // and lifts ROOT_Y. Other profiles use the poses below.
            if (profile == 0) {
                return action == 13
                        ? poseOf(TORSO_Y, -.22 * load + .32 * fire, LA_X, -.85 * load + .70 * fire,
                                RA_X, -1.35 * load + .90 * fire, TORSO_X, -.12 * load + .22 * fire,
                                JAW, .45 * load, CHAIN, .20 * fire)
                        : poseOf(ROOT_Y, -1.4 * load + 2.0f * fire, LA_X, -1.1 * load,
                                RA_X, -1.1 * load, TORSO_X, -.12 * load + .20 * fire,
                                JAW, .65 * load, TAIL, .30 * fire);
            }
            return action == 13
                    ? poseOf(LA_X, -1.15 * load, RA_X, -1.15 * load,
                            LA_Z, -.65 * load + .70 * fire, RA_Z, .65 * load - .70 * fire,
                            TORSO_Y, .16 * load, LF_X, -.5 * load, RF_X, -.5 * load, CHAIN, .14 * fire)
                    : poseOf(LA_X, -2.2 * load + .90 * fire, RA_X, -2.2 * load + .90 * fire,
                            TORSO_X, -.1 * load + .16 * fire, LA_Z, -.45 * load, RA_Z, .45 * load,
                            ORBIT, 1.6 * load, CAPE, .22 * load);
        }
        // Smoothstep between the first key at or after t and the one before it. Between keys at
        // .18 and .34, t = .26 gives .08 / .16 = .5, eased to .5, the midpoint. Math.max(.0001f,
        // ...) guards two keys sharing a time.
        Key[] boss = profile == 0 ? grimos(action) : belgras(action);
        for (int i = 1; i < boss.length; i++) {
            if (t <= boss[i].time) {
                Key a = boss[i - 1], b = boss[i];
                float k = ease((t - a.time) / Math.max(.0001f, b.time - a.time));
                float[] out = new float[CHANNELS];
                for (int ch = 0; ch < CHANNELS; ch++) out[ch] = a.pose[ch] + (b.pose[ch] - a.pose[ch]) * k;
                return out;
            }
        }
        // Reached only if t lies past the last key's time; returns a copy of the final pose.
        return boss[boss.length - 1].pose.clone();
    }

    /**
     * Scales a fixed per-profile defeat pose by the eased progress: 0 gives all zeros, 1 the full
     * pose, and .5 gives profile 0 a ROOT_Y of 1.5.
     */
    public static float[] death(int profile, float progress) {
        float[] out = profile == 0
                ? poseOf(ROOT_Y, 3, TORSO_X, .11, HEAD_X, .42, JAW, .7, LA_X, .73, RA_X, .73,
                        LF_X, -.65, RF_X, -.65, LL_X, -.38, RL_X, -.38, LS_X, .75, RS_X, .75, EYES, .92)
                : poseOf(ROOT_Y, 5.2, TORSO_X, .27, HEAD_X, .56, LA_X, .35, RA_X, .35,
                        LF_X, -.68, RF_X, -.68, LL_X, -.78, RL_X, -.78, LS_X, 1.28, RS_X, 1.28,
                        EYES, 1, CAPE, .10);
        float eased = ease(progress);
        for (int i = 0; i < out.length; i++) out[i] *= eased;
        return out;
    }

    public static final class Playback {
        private final int profile;
        /**
         * index is the demo's current step.
         */
        private int action, elapsed, serial, index;
        private boolean demo;

        public Playback(int profile) { this.profile = profile; }
        public int action() { return action; }
        public int elapsed() { return elapsed; }
        public int serial() { return serial; }
        public boolean demoActive() { return demo; }

        /**
         * Accepts 0 through 9 plus 13 and 14; any other id becomes IDLE. It clears demo mode, so
         * demo() sets its flag after calling this. serial wraps from Integer.MAX_VALUE to 1, so a
         * replay of the same action still changes it.
         */
        public void play(int requested) {
            demo = false;
            action = requested >= IDLE && requested <= DEFEAT || requested == 13 || requested == 14 ? requested : IDLE;
            elapsed = 0;
            serial = serial == Integer.MAX_VALUE ? 1 : serial + 1;
        }

        /**
         * Starts with action 1; tick then moves through 2 to 9 as each one finishes.
         */
        public void demo() { play(1); demo = true; index = 1; }
        public void stop() { play(IDLE); }

        /**
         * When elapsed reaches the duration, the demo moves to the next id with a zeroed count and
         * new serial, or playback returns to IDLE. After action 9 finishes, index is 9 and the
         * demo ends. An action with duration 0 ends on its first tick.
         */
        public void tick() {
            if (action == IDLE) return;
            if (++elapsed >= duration(profile, action)) {
                if (demo && index < 9) {
                    action = ++index;
                    elapsed = 0;
                    serial++;
                } else {
                    stop();
                }
            }
        }
    }
}
