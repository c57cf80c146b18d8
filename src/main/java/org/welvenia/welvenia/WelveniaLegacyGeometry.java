/*
 * Builds, for one frame of a skill's visual cue, a list of translucent four-cornered faces
 * expressed relative to the cue's start point. `build` checks the cue, then creates a `Scene` that
 * derives a direction frame, a random angle and two fade factors. It then calls one of `prepare`,
 * `hit` or `release`, chosen by the cue's phase. Those methods combine shape helpers such as
 * `crescent`, `arrow`, `trail` and `sigil`. Every shape ends up in `arc`, `ribbon` or `blade`,
 * then in `strip` and `quad`, which append to the scene's shared `faces` list until the face cap
 * is reached. The caller gets an unmodifiable copy of that list.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

final class WelveniaLegacyGeometry {
    /**
     * Hard cap on faces per frame: `quad` drops every face once the list holds 700, so shapes
     * drawn earlier in a method keep priority over shapes drawn later.
     */
    static final int MAX_FACES = 700;
    /**
     * UP, Z and X serve as axes and as the fallback directions `safe` and `planeSide` return when
     * a vector is too short to normalize.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final Vec3 Z = new Vec3(0, 0, 1);
    private static final Vec3 X = new Vec3(1, 0, 0);
    private static final double TAU = Math.PI * 2.0;

    /**
     * Returns false for null and for any skill not named below; `build` returns an empty list for
     * such skills, so no other method has to handle a null or unlisted skill.
     */
    static boolean supports(WelveniaSkills.Skill skill) {
        return skill != null
                && switch (skill) {
                    case WARRIOR_SLASH, WARRIOR_HEAVY_STRIKE, WARRIOR_DASH_SLASH,
                            WARRIOR_SPIN_SLASH, WARRIOR_COMBO_SLASH,
                            WARRIOR_SWORD_WAVE, WARRIOR_EARTH_SPLIT, WARRIOR_SHATTER,
                            WARRIOR_STORM_COMBO, WARRIOR_FLASH,
                            ARCHER_POWER_SHOT, ARCHER_RAPID_SHOT, ARCHER_BACKSTEP_SHOT,
                            ARCHER_PIERCING_ARROW, ARCHER_ARROW_RAIN,
                            ARCHER_WEAKPOINT_SHOT, ARCHER_BINDING_ARROW,
                            ARCHER_SNIPE, ARCHER_STORM_SHOT,
                            ARCHER_UNERRING_ARROW,
                            ROGUE_QUICK_SLASH, ROGUE_DOUBLE_SLASH,
                            ROGUE_SHADOW_MOVEMENT, ROGUE_AMBUSH,
                            ROGUE_BLADE_FLURRY, ROGUE_VITAL_STRIKE, ROGUE_SMOKE,
                            ROGUE_SHADOW_ASSAULT, ROGUE_SHADOW_FLURRY, ROGUE_ASSASSINATION,
                            HEALER_HEAL, HEALER_HOLY_LIGHT, HEALER_SHIELD,
                            HEALER_AREA_HEAL, HEALER_BLESSING, HEALER_CLEANSE,
                            HEALER_HEALING_FIELD, HEALER_JUDGEMENT_LIGHT, HEALER_SANCTUARY,
                            HEALER_LIFE_PRAYER, HEALER_RESURRECTION,
                            UNDERTAKER_FUNERAL_SCYTHE, UNDERTAKER_TOMBSTONE,
                            UNDERTAKER_COFFIN_CHAIN, UNDERTAKER_FUNERAL_BELL,
                            WRAITH_FORM, WRAITH_SOUL_BOLT, WRAITH_GHOST_HANDS,
                            WRAITH_SOUL_REAP, NECROMANCER_RAISE_BONES,
                            NECROMANCER_CORPSE_EXPLOSION, NECROMANCER_LIFE_DRAIN,
                            NECROMANCER_ARMY_OF_DEAD, NECROMANCER_DEATH_DOMINION,
                            SOUL_EATER_DEVOUR, SOUL_EATER_SOUL_SHARD,
                            SOUL_EATER_HUNGRY_STEP, SOUL_EATER_ENDLESS_HUNGER,
                            SOUL_BINDER_SOUL_CHAIN, SOUL_BINDER_SOUL_PRISON,
                            SOUL_BINDER_BOUND_SPIRIT, SOUL_BINDER_SOUL_COLLECTION -> true;
                    default -> false;
                };
    }

    // Main RGB tint per skill class (id / 100).
    static int color(WelveniaSkills.Skill skill) {
        // The tint is chosen from the hundreds digit of the skill id. Two groups are split further
        // by id: for example, 703 / 100 = 7 and 703 <= 704 gives 0x9AAFBE, while 705 gives
        // 0x66D3C3. Quotients with no case (2 or 6, say) fall to the default. A null skill would
        // throw here, which `build` prevents.
        return switch (skill.getId() / 100) {
            case 1 -> 0xF2B961;
            case 3 -> skill == WelveniaSkills.Skill.ARCHER_BINDING_ARROW
                    ? 0x8FCB83 : 0xE9CF7D;
            case 4 -> 0xB38CDB;
            case 5 -> skill == WelveniaSkills.Skill.HEALER_CLEANSE
                    ? 0x92E9E3 : 0xF4DC9A;
            case 7 -> skill.getId() <= 704 ? 0x9AAFBE : 0x66D3C3;
            case 8 -> skill.getId() <= 804 ? 0xD99AC6 : 0x91A8EB;
            default -> 0xB8CBD9;
        };
    }

    // Pale core RGB per skill class (id / 100).
    static int light(WelveniaSkills.Skill skill) {
        // Paired with `color`: the pale value is used for the thin bright core layer in `ribbon`
        // and `blade`, while `color` is used for the wider outer layers.
        return switch (skill.getId() / 100) {
            case 1, 3 -> 0xFFF0CB;
            case 4 -> 0xE7D6FF;
            case 5 -> 0xFFF8D9;
            case 7 -> 0xC7FFF0;
            case 8 -> 0xEADFFF;
            default -> 0xFFFFFF;
        };
    }

    /**
     * Returns an empty list when the skill is unsupported, when age is not finite, negative or at
     * or beyond the cue's duration, or when either endpoint or the radius is not finite. Phase 0
     * draws the preparation marks, phase 2 the impact, phases 1 and 3 the full release; any other
     * phase leaves the scene empty, so the result is again an empty list.
     */
    static List<WelveniaVolumeMesh.Face> build(
            WelveniaLegacyVfx.Cue cue, float age) {
        WelveniaSkills.Skill skill = WelveniaSkills.Skill.fromId(cue.skill());
        if (!supports(skill) || !Float.isFinite(age) || age < 0.0F
                || age >= cue.duration() || !finite(cue.from())
                || !finite(cue.to()) || !Float.isFinite(cue.radius())) {
            return List.of();
        }
        // The scene is single-use: all derived vectors and fades are fixed in its constructor, and
        // only `faces` changes while the chosen phase method runs.
        Scene scene = new Scene(cue, skill, age);
        if (cue.phase() == 0) {
            scene.prepare();
        } else if (cue.phase() == 2) {
            scene.hit();
        } else if (cue.phase() == 1
                || cue.phase() == 3) {
            scene.release();
        }
        // Copying keeps callers from changing the scene's working list, and the copy is
        // unmodifiable.
        return List.copyOf(scene.faces);
    }

    /**
     * Holds the per-frame frame of reference and the face accumulator shared by every drawing
     * helper below. Helpers draw in space relative to the cue's start point, with `end` as the
     * target offset.
     */
    private static final class Scene {
        final WelveniaLegacyVfx.Cue cue;
        final WelveniaSkills.Skill skill;
        final float age;
        final Vec3 end;
        final Vec3 direction, forward, right, across;
        final int tint, pale, variant;
        final double radius, seed, fade, beat;
        final List<WelveniaVolumeMesh.Face> faces = new ArrayList<>();

        Scene(WelveniaLegacyVfx.Cue cue, WelveniaSkills.Skill skill,
                float age) {
            // `end` is the target relative to the start point, so all positions built from it are
            // relative to the start point as well.
            this.cue = cue; this.skill = skill; this.age = age;
            variant = cue.variant(); end = cue.to().subtract(cue.from());
            // `forward` is the horizontal part of `end`, with +Z used when `end` is vertical or
            // zero. `direction` is the full 3D unit of `end`, falling back to `forward`. Example:
            // end (3, 0, 4) gives forward = direction = (0.6, 0, 0.8), right = forward × UP =
            // (-0.8, 0, 0.6) and across = direction × right = (0, -1, 0), so `across` points
            // downward for a level target.
            forward = safe(new Vec3(end.x, 0, end.z), Z);
            direction = safe(end, forward);
            // Because `forward` is always horizontal and of unit length, its cross product with UP
            // is nonzero, so the X fallback is a guard only.
            right = safe(forward.cross(UP), X);
            across = safe(direction.cross(right), UP);
            tint = color(skill); pale = light(skill);
            // The radius is kept between 0.3 and 8.0 before any helper sizes rings or sigils from
            // it; several cases clamp it further with `Math.min`.
            radius = Math.clamp(cue.radius(), 0.3, 8.0);
            // Per-cue angular offset taken from the low byte of the token.
            seed = (cue.token().getLeastSignificantBits() & 255L) * TAU / 256.0;
            // The first factor fades in: at age 0 it is smooth(0.5) = 0.5, and it reaches 1 at age
            // 0.9. The second factor fades out over the last 4 units of age; with duration 20 and
            // age 18 it is smooth(0.5) = 0.5. `prepare` uses this value directly.
            fade = smooth((age + 0.9) / 1.8) * smooth((cue.duration() - age) / 4.0);
            // `beat` adds a fade toward min(duration, 13), so `hit` and `release` shapes reach
            // zero by age 13 even for longer cues. Example, duration 20: at age 10 the factor is
            // smooth(0.6) = 0.648, and from age 13 on it is 0.
            beat = fade * smooth((Math.min(cue.duration(), 13) - age) / 5.0);
        }

        /**
         * Draws faint telegraph marks at 30% of `fade`, chosen by the hundreds digit of the skill
         * id. Most marks sit near the caster; a few point along `end`.
         */
        void prepare() {
            double alpha = 0.30 * fade;
            switch (skill.getId() / 100) {
                case 1 -> {
                    if (skill == WelveniaSkills.Skill.WARRIOR_FLASH) {
                        line(Vec3.ZERO, end, 0.060, alpha, false);
                    } else {
                        // The chevron is placed along `end` but no farther than 2.4 units: a
                        // target 6 away scales `end` by 0.4. The 0.1 floor avoids dividing by
                        // zero, and a zero `end` puts the chevron at the origin.
                        chevron(end.scale(Math.min(
                                1.0, 2.4 / Math.max(0.1, end.length()))),
                                0.35, alpha);
                    }
                }
                case 3 -> {
                    // Same capping as the warrior case, but at 1.9 units. The tip is reused by the
                    // ring that two of the archer skills add around it.
                    Vec3 tip = end.scale(Math.min(
                            1.0, 1.9 / Math.max(0.1, end.length())));
                    chevron(tip, skill == WelveniaSkills.Skill.ARCHER_SNIPE
                            ? 0.44 : 0.25, alpha);
                    if (skill == WelveniaSkills.Skill.ARCHER_SNIPE
                            || skill == WelveniaSkills.Skill.ARCHER_UNERRING_ARROW) {
                        arc(tip, direction, 0.32, 0.045, age * 0.13,
                                TAU * 0.85, alpha);
                    }
                }
                case 4 -> {
                    if (skill == WelveniaSkills.Skill.ROGUE_ASSASSINATION
                            || skill == WelveniaSkills.Skill.ROGUE_VITAL_STRIKE) {
                        scar(end, 0.45, alpha);
                    } else {
                        // A partial ring (1.4π of a circle) near ground level, rotating backwards
                        // by 0.09 radians per unit of age from the cue's seed angle.
                        arc(new Vec3(0, 0.14, 0), UP, 0.9, 0.045,
                                seed - age * 0.09, Math.PI * 1.4, alpha);
                    }
                }
                case 5 -> {
                    prayer(new Vec3(0, 0.9, 0), 0.54, alpha);
                    if (skill == WelveniaSkills.Skill.HEALER_JUDGEMENT_LIGHT) {
                        // The blade hangs 1.4 above the target and sinks 0.05 per unit of age, so
                        // it lowers steadily while the marks are shown.
                        blade(end.add(0, 1.4 - age * 0.05, 0), UP,
                                0.13, 1.5, alpha);
                    }
                }
                case 7 -> {
                    if (skill == WelveniaSkills.Skill.UNDERTAKER_COFFIN_CHAIN) {
                        line(Vec3.ZERO, end, 0.035, alpha, false);
                    } else {
                        sigil(0.85, alpha, 4);
                    }
                }
                case 8 -> {
                    if (skill == WelveniaSkills.Skill.SOUL_BINDER_SOUL_CHAIN) {
                        line(Vec3.ZERO, end, 0.035, alpha, false);
                    } else {
                        spiral(new Vec3(0, 0.35, 0), 1.05, 0.055, 2, alpha);
                    }
                }
                default -> {}
            }
        }

        /**
         * Draws an impact flash at the origin whose size grows with age until age 5 (0.24 at age
         * 0, 0.37 at age 5). An extra shape is chosen by skill group, or by specific skill for
         * some archer and warrior skills. Everything is scaled by `beat`.
         */
        void hit() {
            double beat = this.beat;
            spark(Vec3.ZERO, direction, 0.24 + Math.min(age, 5) * 0.026,
                    0.055, beat);
            if (skill.getId() / 100 == 5) {
                prayer(Vec3.ZERO, 0.31, beat * 0.75);
            } else if (skill.getId() / 100 >= 7) {
                arc(Vec3.ZERO, direction, 0.28 + age * 0.02, 0.055,
                        age * 0.12, Math.PI * 1.5, beat * 0.68);
            } else if (skill == WelveniaSkills.Skill.ARCHER_BINDING_ARROW) {
                chainCage(0.36, 0.68, beat * 0.58);
            } else if (skill == WelveniaSkills.Skill.WARRIOR_SHATTER
                    || skill == WelveniaSkills.Skill.WARRIOR_HEAVY_STRIKE) {
                shock(new Vec3(0, -0.35, 0), 0.3 + age * 0.09,
                        0.10, 4, beat * 0.75);
            }
        }

        /**
         * Draws the main effect for each supported skill by combining shape helpers at `beat`
         * strength. `variant` mirrors or shifts some slashes between repeats of a combo. Helpers
         * called later in a case add to `faces` later, so they are the first to be dropped when
         * the face cap is reached.
         */
        void release() {
            double beat = this.beat;
            switch (skill) {
                case WARRIOR_SLASH -> crescent(melee(), 1.12, 0.26,
                        0.20, 1, beat);
                case WARRIOR_HEAVY_STRIKE -> {
                    crescent(melee(), 1.25, 0.34, 1.25, 1, beat);
                    // The ground shock only appears after age 2, so it follows the crescent
                    // instead of starting with it.
                    if (age > 2.0F) {
                        shock(melee().add(0, -0.65, 0), 0.45 + age * 0.12,
                                0.12, 4, beat * 0.7);
                    }
                }
                case WARRIOR_DASH_SLASH -> {
                    trail(0.23, beat * 0.75, false);
                    crescent(end, 1.20, 0.28, -0.28, 1, beat);
                }
                case WARRIOR_SPIN_SLASH -> {
                    // Both rings share the seed and spin at 0.24 radians per unit of age. The
                    // inner one lags by 0.4 radians, is narrower and is half as bright, which
                    // reads as a trailing echo.
                    arc(new Vec3(0, 0.80, 0), UP, Math.min(3.3, radius),
                            0.31, seed + age * 0.24, TAU * 0.84, beat);
                    arc(new Vec3(0, 0.66, 0), UP,
                            Math.min(3.3, radius) * 0.82, 0.095,
                            seed + age * 0.24 - 0.4, TAU * 0.69, beat * 0.5);
                }
                // Variant picks the look of each hit: floorMod 3 gives radius 1.10, 1.16 or 1.22.
                // An even variant bends down (-0.38) on side 1, and an odd one bends up on side
                // -1. For a negative odd variant, `% 2` gives -1, which still takes the odd
                // branch.
                case WARRIOR_COMBO_SLASH -> crescent(melee(),
                        1.10 + 0.06 * Math.floorMod(variant, 3), 0.24,
                        variant % 2 == 0 ? -0.38 : 0.38,
                        variant % 2 == 0 ? 1 : -1, beat);
                case WARRIOR_SWORD_WAVE -> {
                    crescent(end.scale(front()), 1.20, 0.27, 0.05, 1, beat);
                    trail(0.15, beat * 0.64, false);
                }
                case WARRIOR_EARTH_SPLIT -> fracture(beat, false);
                case WARRIOR_SHATTER -> {
                    fracture(beat, true);
                    shock(new Vec3(0, 0.12, 0), Math.min(radius, 0.6 + age * 0.30),
                            0.19, 6, beat);
                }
                case WARRIOR_STORM_COMBO -> {
                    // floorMod(variant, 3) steps the bend through -0.75, 0 and 0.75, so three
                    // consecutive variants cut low, level and high.
                    crescent(melee(), 1.28, 0.28,
                            -0.75 + Math.floorMod(variant, 3) * 0.75,
                            variant % 2 == 0 ? -1 : 1, beat);
                    arc(melee(), forward, 0.77, 0.07, age * 0.30 + variant,
                            TAU * 0.6, beat * 0.5);
                }
                case WARRIOR_FLASH -> {
                    trail(0.31, beat, false);
                    // The spark at the target shows only before age 7, and the return crescent
                    // only after age 1.5, so the two overlap between those ages.
                    if (age < 7.0F) spark(end, direction, 0.77, 0.10, beat);
                    if (age > 1.5) crescent(end, 1.48, 0.19, 0.80, -1,
                            beat * 0.8);
                }
                case ARCHER_POWER_SHOT -> arrow(beat, 0.160, 1.05, false);
                case ARCHER_RAPID_SHOT -> arrow(beat * 0.92, 0.120, 0.78,
                        false);
                case ARCHER_BACKSTEP_SHOT -> {
                    arrow(beat, 0.140, 0.92, false);
                    arc(new Vec3(0, -0.40, 0), UP, 0.7 + age * 0.10,
                            0.075, seed, Math.PI * 1.3, beat * 0.5);
                }
                case ARCHER_PIERCING_ARROW -> {
                    arrow(beat, 0.180, 1.55, true);
                    // The ring rides with the arrow head at `front()` along `end` and shows only
                    // while age is below 6.
                    if (age < 6.0F) arc(end.scale(front()), direction,
                            0.30, 0.055, age * 0.18, TAU * 0.85, beat * 0.58);
                }
                case ARCHER_ARROW_RAIN -> rain(beat, false);
                case ARCHER_WEAKPOINT_SHOT -> {
                    arrow(beat, 0.170, 1.25, false);
                    if (age > 3.0F) scar(end, 0.48, beat);
                }
                case ARCHER_BINDING_ARROW -> {
                    arrow(beat * 0.72, 0.130, 1.00, false);
                    // The cage appears after age 2, or at once when the target offset is under 0.1
                    // long, because `arrow` then draws only a small spark.
                    if (age > 2.0F || end.lengthSqr() < 0.01) cageAt(end,
                            0.55, 0.85, beat);
                }
                case ARCHER_SNIPE -> {
                    arrow(beat, 0.220, 2.10, true);
                    // Three rings at 1/4, 2/4 and 3/4 of the way to the target, each 0.045 wider
                    // than the last (0.245, 0.29, 0.335), shown before age 5.
                    if (age < 5.0F) for (int i = 1; i < 4; i++) {
                        arc(end.scale(i / 4.0), direction,
                                0.20 + i * 0.045, 0.040,
                                seed, TAU * 0.88, beat * 0.48);
                    }
                }
                case ARCHER_STORM_SHOT -> {
                    arrow(beat, 0.160, 1.35, true);
                    winds(end.scale(front()), 0.57, beat * 0.70);
                }
                case ARCHER_UNERRING_ARROW -> {
                    arrow(beat, 0.230, 1.80, true);
                    wings(end.scale(front()), 1.05, beat * 0.80);
                    if (age > 3.0F) spark(end, direction, 0.66,
                            0.075, beat);
                }
                case ROGUE_QUICK_SLASH -> crescent(melee(), 0.88, 0.20,
                        -0.38, -1, beat);
                case ROGUE_DOUBLE_SLASH -> {
                    crescent(melee(), 1.02, 0.22, -0.67, -1, beat);
                    if (age > 1.0F) crescent(melee().add(0, -0.08, 0),
                            0.92, 0.18, 0.67, 1, beat * 0.78);
                }
                case ROGUE_SHADOW_MOVEMENT -> {
                    trail(0.25, beat * 0.76, true);
                    veil(0.92, beat * 0.63);
                }
                case ROGUE_AMBUSH -> {
                    crescent(melee(), 1.05, 0.25, 0.48, 1, beat);
                    scar(melee(), 0.49, beat * 0.75);
                }
                case ROGUE_BLADE_FLURRY -> flurry(beat, false);
                case ROGUE_VITAL_STRIKE -> {
                    arrow(beat, 0.170, 1.10, false);
                    scar(end, 0.64, beat);
                }
                case ROGUE_SMOKE -> veil(Math.min(radius, 2.8), beat * 0.76);
                case ROGUE_SHADOW_ASSAULT -> {
                    trail(0.28, beat, true);
                    crescent(end, 1.25, 0.28, -0.60, -1, beat);
                }
                case ROGUE_SHADOW_FLURRY -> flurry(beat, true);
                case ROGUE_ASSASSINATION -> {
                    scar(melee(), 0.97, beat);
                    crescent(melee(), 1.12, 0.19, 0.75, -1, beat * 0.78);
                    // The vertical blade above the strike point shows only before age 6.
                    if (age < 6.0F) blade(melee().add(0, 0.15, 0), UP,
                            0.10, 1.80, beat * 0.68);
                }
                case HEALER_HEAL -> {
                    prayer(new Vec3(0, 0.85, 0), 0.68, beat);
                    healingMotes(1.15, beat, 3);
                }
                case HEALER_HOLY_LIGHT -> {
                    arrow(beat, 0.170, 1.35, false);
                    if (age > 2.0F) prayer(end, 0.57, beat * 0.8);
                }
                case HEALER_SHIELD -> shield(1.06, beat);
                case HEALER_AREA_HEAL -> {
                    sigil(Math.min(radius, 4.4), beat * 0.76, 5);
                    healingMotes(Math.min(radius, 3.3), beat, 5);
                }
                case HEALER_BLESSING -> {
                    wings(new Vec3(0, 0.95, 0), 0.96, beat);
                    prayer(new Vec3(0, 1.34, 0), 0.30, beat * 0.88);
                }
                case HEALER_CLEANSE -> {
                    shock(new Vec3(0, 0.15, 0), 0.40 + age * 0.18,
                            0.12, 5, beat);
                    healingMotes(1.10, beat, 4);
                }
                case HEALER_HEALING_FIELD -> {
                    sigil(Math.min(radius, 4.5), beat * 0.64, 5);
                    healingMotes(Math.min(radius, 3.4), beat * 0.68, 5);
                }
                case HEALER_JUDGEMENT_LIGHT -> {
                    // The blade drops from 2.1 above its resting height of 0.55 to rest as
                    // smooth(age / 3.4) goes from 0 to 1, so it lands at about age 3.4.
                    double drop = 2.1 * (1.0 -
                            smooth(age / 3.4));
                    blade(end.add(0, 0.55 + drop, 0), UP,
                            0.27, 2.0, beat);
                    if (age > 2.0F) shock(end.add(0, 0.12, 0),
                            0.40 + age * 0.16, 0.14, 5, beat * 0.75);
                }
                case HEALER_SANCTUARY -> {
                    sigil(Math.min(radius, 5.4), beat * 0.80, 6);
                    sanctuary(Math.min(radius, 4.4), beat * 0.80);
                }
                case HEALER_LIFE_PRAYER -> {
                    prayer(new Vec3(0, 1.0, 0), 0.91, beat);
                    wings(new Vec3(0, 0.94, 0), 1.40, beat * 0.72);
                    healingMotes(Math.min(radius, 3.3), beat, 4);
                }
                case HEALER_RESURRECTION -> {
                    wings(new Vec3(0, 1.20, 0), 1.65, beat);
                    sigil(Math.min(radius, 2.1), beat * 0.78, 6);
                    prayer(new Vec3(0, 1.60, 0), 0.55, beat);
                }
                case UNDERTAKER_FUNERAL_SCYTHE -> {
                    crescent(melee(), 1.38, 0.30, 0.40, -1, beat);
                    trail(0.09, beat * 0.5, true);
                }
                case UNDERTAKER_TOMBSTONE -> {
                    tomb(beat);
                    shock(new Vec3(0, 0.13, 0), 0.46 + age * 0.12,
                            0.09, 4, beat * 0.65);
                }
                case UNDERTAKER_COFFIN_CHAIN -> {
                    tether(beat);
                    // The cage at the target follows the chain after age 2; `cageAt` shifts it
                    // from the origin to the target.
                    if (age > 2.0F) cageAt(end, 0.65, 1.20, beat * 0.70);
                }
                case UNDERTAKER_FUNERAL_BELL -> bell(beat);
                case WRAITH_FORM -> {
                    veil(1.05, beat * 0.70);
                    soulFlame(new Vec3(0, 0.13, 0), 1.30, beat);
                }
                case WRAITH_SOUL_BOLT -> {
                    arrow(beat, 0.190, 1.12, true);
                    soulFlame(end.scale(front()), 0.58,
                            beat * 0.70);
                }
                case WRAITH_GHOST_HANDS -> hands(beat);
                case WRAITH_SOUL_REAP -> {
                    crescent(melee(), 1.68, 0.25, -0.20, -1, beat);
                    spiral(new Vec3(0, 0.18, 0), Math.min(radius, 2.65),
                            0.12, 3, beat * 0.68);
                }
                case NECROMANCER_RAISE_BONES -> {
                    sigil(Math.min(radius, 1.45), beat * 0.80, 5);
                    boneFans(0.90, beat);
                }
                case NECROMANCER_CORPSE_EXPLOSION -> {
                    shock(new Vec3(0, 0.18, 0), 0.42 + age * 0.31,
                            0.23, 6, beat);
                    // The bone ring widens with age (0.50 at age 0, 1.40 at age 5) alongside the
                    // widening shock.
                    boneFans(0.50 + age * 0.18, beat);
                }
                case NECROMANCER_LIFE_DRAIN -> offering(beat, true);
                case NECROMANCER_ARMY_OF_DEAD -> {
                    sigil(Math.min(radius, 3.8), beat * 0.75, 6);
                    soulCairns(Math.min(radius, 3.2), beat, 6);
                }
                case NECROMANCER_DEATH_DOMINION -> {
                    sigil(Math.min(radius, 5.1), beat * 0.67, 7);
                    soulCairns(Math.min(radius, 4.1), beat, 7);
                }
                case SOUL_EATER_DEVOUR -> {
                    crescent(melee(), 0.93, 0.23, -0.28, 1, beat);
                    offering(beat * 0.72, true);
                }
                case SOUL_EATER_SOUL_SHARD -> {
                    arrow(beat, 0.220, 1.00, true);
                    winds(end.scale(front()), 0.38, beat * 0.70);
                }
                case SOUL_EATER_HUNGRY_STEP -> {
                    trail(0.27, beat, true);
                    spiral(end.add(0, 0.18, 0), 1.00, 0.13, 2, beat);
                }
                case SOUL_EATER_ENDLESS_HUNGER -> {
                    spiral(new Vec3(0, 0.38, 0),
                            1.45 - Math.min(age, 8) * 0.06, 0.15, 3, beat);
                    soulFlame(new Vec3(0, 0.20, 0), 0.84,
                            beat * 0.65);
                }
                case SOUL_BINDER_SOUL_CHAIN -> tether(beat);
                case SOUL_BINDER_SOUL_PRISON -> {
                    chainCage(Math.min(radius, 1.35), 1.65, beat);
                    sigil(Math.min(radius, 1.50), beat * 0.70, 4);
                }
                case SOUL_BINDER_BOUND_SPIRIT -> {
                    soulFlame(new Vec3(0, 0.12, 0), 1.20, beat);
                    winds(new Vec3(0, 0.75, 0), 0.62, beat * 0.80);
                }
                case SOUL_BINDER_SOUL_COLLECTION -> {
                    offering(beat, true);
                    spiral(new Vec3(0, 0.18, 0), 1.25, 0.10, 3,
                            beat * 0.70);
                }
                default -> {}
            }
        }

        /**
         * Returns the slash centre: the target offset when it is within 3.6 units, otherwise the
         * point 3.6 units along it. For example, a target 9 away is scaled by 0.4. When the offset
         * is shorter than 0.1, a point 0.85 above the origin is used instead.
         */
        Vec3 melee() {
            if (end.lengthSqr() < 0.01) return new Vec3(0, 0.85, 0);
            return end.scale(Math.min(1.0, 3.6 / Math.max(0.01, end.length())));
        }

        /**
         * Progress of a travelling head, from 0 to 1 along `end`. The divisor is duration·0.4,
         * kept between 1 and 5. With duration 10 the divisor is 4, so age 0 gives 0.2 and the head
         * arrives at age 3.2. With duration 20 the divisor is capped at 5; with duration 1 it is
         * raised to 1.
         */
        double front() {
            return unit((age + 0.8) / Math.min(
                    5.0, Math.max(1.0, cue.duration() * 0.40)));
        }

        /**
         * Tilts `forward` toward UP by `bend` (negative tilts down) to get the plane normal. The
         * start angle moves from -0.90 to -0.02 as age goes 0 to 4.5, so the cut sweeps in. `side`
         * mirrors both the start angle and the sweep. After age 1 a thinner, fainter echo is drawn
         * slightly behind and below.
         */
        void crescent(Vec3 center, double radius, double width, double bend,
                int side, double alpha) {
            Vec3 bendAxis = safe(forward.add(UP.scale(bend)), forward);
            double phase = -0.90 + smooth(age / 4.5) * 0.88;
            arc(center, bendAxis, radius, width, side * phase,
                    side * Math.PI * 1.34, alpha);
            if (age > 1.0) arc(center.add(forward.scale(-0.04))
                    .add(0, -0.08, 0), bendAxis, radius * 0.80, width * 0.26,
                    side * (phase - 0.23), side * Math.PI * 1.10, alpha * 0.36);
        }

        /**
         * With no usable target offset, only a spark at the origin is drawn. Otherwise the shaft
         * is limited to the distance already travelled. The blade's base is set 0.54 shaft lengths
         * behind the head, so the blade tip, which `blade` puts 0.54 lengths ahead of its base,
         * lands exactly at `end·front()`.
         */
        void arrow(double alpha, double width, double length,
                boolean piercing) {
            if (end.lengthSqr() < 0.01) {
                spark(Vec3.ZERO, direction, 0.35, 0.055, alpha);
                return;
            }
            double reach = front();
            double shaft = Math.min(length, end.length() * reach);
            blade(end.scale(reach).subtract(direction.scale(shaft * 0.54)),
                    direction, width, shaft, alpha);
            trail(width * 0.70, alpha * 0.62, piercing);
        }

        /**
         * Builds 13 points from `front() - 0.55` to `front()`, both as fractions of `end`, not
         * distances. The sideways wobble is largest mid-trail (0.17 when wide, 0.03 otherwise) and
         * rotates with age through `right` and `across`. A wide trail adds a second, thinner
         * ribbon shifted 0.11 to the right.
         */
        void trail(double width, double alpha, boolean wide) {
            if (end.lengthSqr() < 0.01) return;
            double reach = front();
            double start = Math.max(0, reach - 0.55);
            ArrayList<Vec3> list = new ArrayList<>();
            for (int i = 0; i <= 12; i++) {
                double t = i / 12.0;
                // `along` is a fraction of `end`; a start below zero is clamped, so an early trail
                // begins at the caster.
                double along = start + (reach - start) * t;
                double sway = Math.sin(t * Math.PI) *
                        (wide ? 0.17 : 0.03);
                list.add(end.scale(along)
                        .add(right.scale(Math.sin(t * 5.5 + age * 0.17) * sway))
                        .add(across.scale(Math.cos(t * 5.5 + age * 0.17) * sway)));
            }
            ribbon(list, across, width, alpha, true);
            if (wide) ribbon(list.stream()
                    .map(p -> p.add(right.scale(0.11))).toList(), right,
                    width * 0.35, alpha * 0.40, true);
        }

        /**
         * Draws a zigzag ground line that alternates ±0.11 sideways. It is damped by sin(π·along),
         * so it is straight at the caster and at the full target, and it grows to `front()`. With
         * `cracks`, two side branches sprout at each quarter point. A zero-length target falls
         * back to an expanding shock ring.
         */
        void fracture(double alpha, boolean cracks) {
            if (end.lengthSqr() < 0.01) {
                shock(new Vec3(0, 0.13, 0), 0.40 + age * 0.19,
                        0.18, 5, alpha);
                return;
            }
            double reach = front();
            ArrayList<Vec3> list = new ArrayList<>();
            for (int i = 0; i <= 14; i++) {
                double along = reach * i / 14.0;
                list.add(end.scale(along)
                        .add(right.scale((i % 2 == 0 ? -0.11 : 0.11) *
                                Math.sin(Math.PI * along)))
                        .add(0, 0.035, 0));
            }
            ribbon(list, UP, 0.28, alpha, true);
            // Crack points sit at reach·1/4, 2/4 and 3/4 along `end`, so they travel with the
            // fracture front instead of waiting for it to arrive.
            if (cracks) for (int i = 1; i <= 3; i++) {
                Vec3 point = end.scale(reach * i / 4.0)
                        .add(0, 0.04, 0);
                for (int side : new int[]{-1, 1}) {
                    ribbon(List.of(point, point.add(right.scale(side * 0.43))
                            .add(forward.scale(0.15)), point.add(right.scale(side * 0.70))
                            .add(forward.scale(0.48))), UP,
                            0.11, alpha * 0.65, true);
                }
            }
        }

        void rain(double alpha, boolean extra) {
            // Seven points are placed at a fixed angular step from the seed angle. Their distance
            // from the centre is `reach·sqrt((i + 0.5) / 7)`, which spreads them over the disc by
            // area instead of crowding the centre. Each falling blade is staggered by 0.22 units
            // of age per index.
            double reach = Math.min(radius, 4.0);
            for (int i = 0; i < 7; i++) {
                Vec3 point = polar(seed + i * 2.3999632297,
                        reach * Math.sqrt((i + 0.5) / 7.0), 0.11);
                // Each blade starts 3.0 above its ground point and settles at 0.40 as smooth((age
                // + i·0.22) / 5) reaches 1, pointing down.
                blade(point.add(0, 0.40 + 2.6 * (1.0 -
                        smooth((age + i * 0.22) / 5.0)), 0),
                        UP.scale(-1), 0.10, 0.82, alpha);
                if (age > 3.0F) arc(point, UP, 0.18 + age * 0.015,
                        0.035, seed, Math.PI * 1.5, alpha * 0.55);
            }
        }

        /**
         * Draws two crescents (three when `twin`) spaced 0.28 apart sideways and centred on the
         * melee point: offsets -0.14 and 0.14, or -0.28, 0 and 0.28. Each is larger and less bent
         * than the last and 12% fainter. Sides alternate with the parity of `variant + i`.
         */
        void flurry(double alpha, boolean twin) {
            for (int i = 0; i < (twin ? 3 : 2); i++) {
                crescent(melee().add(right.scale((i - (twin ? 1.0 : 0.5)) * 0.28)),
                        0.98 + i * 0.08, 0.19, -0.70 + i * 0.70,
                        ((variant + i) & 1) == 0 ? 1 : -1,
                        alpha * (1.0 - i * 0.12));
            }
        }

        /**
         * Two strokes through `center`, each tilted up from opposite sides, form an X facing
         * `forward`; `span` is the half-length of each stroke.
         */
        void scar(Vec3 center, double span, double alpha) {
            for (int side : new int[]{-1, 1}) {
                Vec3 normal = safe(right.scale(side).add(UP.scale(0.85)), right);
                ribbon(List.of(center.subtract(normal.scale(span)), center,
                        center.add(normal.scale(span))), forward, 0.15,
                        alpha, true);
            }
        }

        /**
         * Two three-point brackets on either side of `tip`, each opening toward it, with the
         * outermost point `size` away along `right`.
         */
        void chevron(Vec3 tip, double size, double alpha) {
            for (int side : new int[]{-1, 1}) {
                ribbon(List.of(tip.add(right.scale(side * size * 0.62))
                        .add(across.scale(size * 0.50)),
                        tip.add(right.scale(side * size)), tip.add(right.scale(side * size * 0.62))
                        .add(across.scale(-size * 0.50))),
                        direction, 0.055, alpha, false);
            }
        }

        /**
         * Three feathers per side, each 17% shorter, lower and narrower than the one before. Each
         * starts near the centre at `base` and rises to a tip `lift + 0.22` above it.
         */
        void wings(Vec3 base, double span, double alpha) {
            for (int side : new int[]{-1, 1}) {
                Vec3 root = base.add(right.scale(side * span * 0.12));
                for (int feather = 0; feather < 3; feather++) {
                    double reach = span * (1.0 - feather * 0.17);
                    double lift = span * (0.43 - feather * 0.23);
                    ribbon(List.of(root.add(0, -0.13 * feather, 0),
                            base.add(right.scale(side * reach * 0.68))
                            .add(0, lift * 0.70, 0), base.add(right.scale(side * reach))
                            .add(0, lift + 0.22, 0)), forward, 0.17 - feather * 0.025,
                            alpha * (1.0 - feather * 0.18), true);
                }
            }
        }

        void winds(Vec3 center, double radius, double alpha) {
            // Two counter-rotating rings around the travel axis: the outer turns with age, the
            // inner turns against it at the same rate.
            arc(center, direction, radius, 0.10, seed + age * 0.30,
                    Math.PI * 1.30, alpha);
            arc(center, direction, radius * 0.72, 0.055, seed - age * 0.30,
                    TAU * 0.60, alpha * 0.65);
        }

        void veil(double radius, double alpha) {
            // Three stacked rings at heights 0.20, 0.60 and 1.00, each 12% smaller and 14%
            // fainter, spaced a third of a turn apart and turning slowly backwards.
            for (int i = 0; i < 3; i++) arc(new Vec3(0, 0.20 + i * 0.40, 0),
                    UP, radius * (1.0 - i * 0.12), 0.12 - i * 0.018,
                    seed + i * TAU / 3.0 - age * 0.15, Math.PI * 1.25,
                    alpha * (1.0 - i * 0.14));
        }

        /**
         * A cross whose upright runs from 0.48·height below `center` to 0.62·height above it, with
         * a crossbar 0.39·height to each side, plus a faint slowly turning ring.
         */
        void prayer(Vec3 center, double height, double alpha) {
            ribbon(List.of(center.add(0, -height * 0.48, 0), center,
                    center.add(0, height * 0.62, 0)), forward, 0.12,
                    alpha, true);
            ribbon(List.of(center.add(right.scale(-height * 0.39)), center,
                    center.add(right.scale(height * 0.39))), forward,
                    0.085, alpha, true);
            arc(center, forward, height * 0.66, 0.040, seed + age * 0.06,
                    TAU * 0.88, alpha * 0.48);
        }

        /**
         * Places `count` motes evenly round a circle of `radius`, turning slowly with age and
         * rising 0.04 per unit of age from 0.25. Each mote is a short upright blade with a small
         * ring.
         */
        void healingMotes(double radius, double alpha, int count) {
            for (int mote = 0; mote < count; mote++) {
                Vec3 point = polar(seed + mote * TAU / count + age * 0.025,
                        radius, 0.25 + age * 0.04);
                blade(point, UP, 0.07, 0.34, alpha * 0.72);
                arc(point, forward, 0.12, 0.022, seed, Math.PI * 1.4,
                        alpha * 0.52);
            }
        }

        /**
         * Four diamond outlines, each facing outward from the centre; the last point repeats the
         * first to close the shape. A faint four-part ring is added at ground level.
         */
        void shield(double radius, double alpha) {
            for (int i = 0; i < 4; i++) {
                double angle = seed + i * TAU / 4.0;
                Vec3 point = polar(angle, radius, 0.38);
                Vec3 side = polar(angle + Math.PI / 2.0, 1.0, 0.0);
                ribbon(List.of(point.subtract(side.scale(0.26)).add(0, 0.45, 0),
                        point.add(0, 0.68, 0), point.add(side.scale(0.26))
                        .add(0, 0.45, 0), point.add(0, 0.08, 0),
                        point.subtract(side.scale(0.26)).add(0, 0.45, 0)),
                        polar(angle, 1.0, 0.0), 0.075, alpha, false);
            }
            shock(new Vec3(0, 0.13, 0), radius, 0.065, 4, alpha * 0.55);
        }

        /**
         * Draws `count` closed diamond marks spaced evenly from the seed angle, each spanning 72%
         * to 100% of `radius`, plus a slowly turning ring at 77% of it. Radii below 0.05 draw
         * nothing.
         */
        void sigil(double radius, double alpha, int count) {
            if (radius < 0.05) return;
            for (int i = 0; i < count; i++) {
                double angle = seed + i * TAU / count;
                ribbon(List.of(polar(angle, radius * 0.72, 0.12),
                        polar(angle - 0.12, radius * 0.86, 0.12),
                        polar(angle, radius, 0.12), polar(angle + 0.12,
                        radius * 0.86, 0.12),
                        polar(angle, radius * 0.72, 0.12)), UP,
                        0.065, alpha, false);
            }
            arc(new Vec3(0, 0.11, 0), UP, radius * 0.77, 0.045,
                    seed + age * 0.025, TAU * 0.93, alpha * 0.57);
        }

        void sanctuary(double radius, double alpha) {
            for (int i = 0; i < 5; i++) {
                Vec3 point = polar(seed + i * TAU / 5.0, radius,
                        0.65 + Math.sin(age * 0.15) * 0.08);
                Vec3 normal = safe(point.multiply(1, 0, 1), forward);
                Vec3 side = safe(normal.cross(UP), right);
                ribbon(List.of(point.subtract(side.scale(0.25)),
                        point.add(0, 0.46, 0), point.add(side.scale(0.25))),
                        normal, 0.095, alpha, true);
                blade(point.add(0, 0.16, 0), UP, 0.055, 0.46, alpha * 0.73);
            }
        }

        /**
         * The tombstone outline grows from 0.35 to 1.60 tall as smooth(age / 4) reaches 1, and its
         * cross rides at 60% of that height.
         */
        void tomb(double alpha) {
            double height = 0.35 + smooth(age / 4.0) * 1.25;
            Vec3 base = new Vec3(0, 0.13, 0);
            ribbon(List.of(base.add(right.scale(-0.36)), base.add(right.scale(-0.36))
                    .add(0, height * 0.75, 0), base.add(0, height, 0),
                    base.add(right.scale(0.36)).add(0, height * 0.75, 0),
                    base.add(right.scale(0.36))), forward, 0.13,
                    alpha, false);
            prayer(base.add(0, height * 0.60, 0), 0.36, alpha * 0.65);
        }

        void bell(double alpha) {
            double ringRadius = Math.min(radius, 3.2);
            for (int ring = 0; ring < 2; ring++) {
                // Two rings expanding at 0.19 per unit of age, the second 0.45 further out, both
                // capped at min(radius, 3.2); the second is narrower and 28% fainter.
                shock(new Vec3(0, 0.16, 0), Math.min(
                        ringRadius, 0.50 + age * 0.19 + ring * 0.45),
                        0.10 - ring * 0.025, 6, alpha * (1.0 - ring * 0.28));
            }
            // The bell's crown is a half ring (0.47 of a turn) at height 1.15. The open outline
            // below it and the short blade form the flared sides and the clapper.
            arc(new Vec3(0, 1.15, 0), forward, 0.42, 0.085, 0.05,
                    TAU * 0.47, alpha);
            ribbon(List.of(new Vec3(-0.42, 1.15, 0), new Vec3(-0.48, 0.69, 0),
                    new Vec3(0.48, 0.69, 0), new Vec3(0.42, 1.15, 0)),
                    forward, 0.075, alpha * 0.80, false);
            blade(new Vec3(0, 0.69, 0), UP, 0.065, 0.30, alpha);
        }

        /**
         * Four arms rise around the centre at up to 1.4 out, lifting from 0.40 to 1.10 as
         * smooth(age / 4) grows. Each arm leans inward to a tip at 73% of its base distance, and
         * three short strokes at that tip form fingers.
         */
        void hands(double alpha) {
            int count = 4;
            double reach = Math.min(radius, 1.4);
            double lift = 0.40 + 0.70 * smooth(age / 4.0);
            for (int finger = 0; finger < count; finger++) {
                double angle = seed + finger * TAU / count;
                Vec3 base = polar(angle, reach, 0.10);
                Vec3 tip = polar(angle, reach * 0.73, lift);
                ribbon(List.of(base, base.add(0, lift * 0.55, 0), tip),
                        safe(polar(angle, 1.0, 0.0).cross(UP), right),
                        0.19, alpha, true);
                for (int side = -1; side <= 1; side++) {
                    Vec3 knuckle = tip.add(right.scale(side * 0.10));
                    ribbon(List.of(tip.add(0, -0.13, 0), knuckle,
                            knuckle.add(0, 0.24, 0)
                            .subtract(polar(angle, 0.1, 0.0))), forward,
                            0.040, alpha * 0.75, true);
                }
            }
        }

        /**
         * Six bones around the centre, each tilted outward by adding a horizontal 0.45 step to UP,
         * bobbing by ±0.10 with age. Each has a small cap stroke at height 0.52 to 0.59.
         */
        void boneFans(double radius, double alpha) {
            for (int fan = 0; fan < 6; fan++) {
                double angle = seed + fan * TAU / 6.0;
                Vec3 point = polar(angle, radius, 0.13);
                Vec3 axis = safe(UP.add(polar(angle, 0.45, 0.0)), UP);
                blade(point.add(0, 0.31 + Math.sin(age * 0.15 + fan) *
                        0.10, 0), axis, 0.080, 0.74, alpha);
                Vec3 side = safe(axis.cross(forward), right);
                ribbon(List.of(point.add(side.scale(-0.14)).add(0, 0.52, 0),
                        point.add(0, 0.59, 0), point.add(side.scale(0.14))
                        .add(0, 0.52, 0)), forward, 0.055, alpha * 0.62, false);
            }
        }

        /**
         * `cairn % 3` varies flame height between 0.63, 0.71 and 0.79, so neighbouring flames
         * differ.
         */
        void soulCairns(double radius, double alpha, int count) {
            for (int cairn = 0; cairn < count; cairn++) {
                soulFlame(polar(seed + cairn * TAU / count + age * 0.025,
                        radius, 0.12), 0.63 + cairn % 3 * 0.08, alpha * 0.80);
            }
        }

        /**
         * Draws nine points up a column of `height`, swaying sideways more toward the top (up to
         * 20% of the height), then two crossed ribbons over the same path.
         */
        void soulFlame(Vec3 base, double height, double alpha) {
            ArrayList<Vec3> list = new ArrayList<>();
            for (int i = 0; i <= 8; i++) {
                double t = i / 8.0;
                list.add(base.add(right.scale(Math.sin(t * 4.3 - age * 0.14) *
                        t * height * 0.20)).add(0, t * height, 0));
            }
            ribbon(list, forward, height * 0.25, alpha, true);
            ribbon(list, right, height * 0.13, alpha * 0.60, true);
        }

        /**
         * Each of `turns` arms has 14 points. Its angle winds back 2.3 radians along the arm while
         * the whole shape turns with age. The radius goes from 20% to 100% of max(0.25, radius),
         * and a small hump of 0.13 peaks mid-arm.
         */
        void spiral(Vec3 center, double radius, double width,
                int turns, double alpha) {
            for (int turn = 0; turn < turns; turn++) {
                ArrayList<Vec3> list = new ArrayList<>();
                for (int step = 0; step <= 13; step++) {
                    double t = step / 13.0;
                    list.add(center.add(polar(seed + turn * TAU / turns +
                            age * 0.15 - t * 2.3,
                            Math.max(0.25, radius) * (0.20 + 0.80 * t),
                            Math.sin(Math.PI * t) * 0.13)));
                }
                ribbon(list, UP, width, alpha, true);
            }
        }

        /**
         * With a zero-length target this falls back to a spiral at the origin. Otherwise two
         * strands on either side follow an arch that peaks 0.46 high at the midpoint of `end`,
         * ending at `front()`. A blade at the strand head points along the travel direction;
         * `bright` widens the strands from 0.10 to 0.17.
         */
        void offering(double alpha, boolean bright) {
            if (end.lengthSqr() < 0.01) {
                spiral(new Vec3(0, 0.35, 0), 0.92, 0.14, 2, alpha);
                return;
            }
            double reach = front();
            double start = Math.max(0, reach - 0.50);
            for (int side : new int[]{-1, 1}) {
                ArrayList<Vec3> list = new ArrayList<>();
                for (int i = 0; i <= 12; i++) {
                    double t = i / 12.0;
                    double along = start + (reach - start) * t;
                    list.add(end.scale(along)
                            .add(right.scale(side * Math.sin(t * 3.4 + age * 0.10)
                                    * 0.18 * Math.sin(along * Math.PI)))
                            .add(0, Math.sin(along * Math.PI) * 0.46, 0));
                }
                ribbon(list, across, bright ? 0.17 : 0.10, alpha * 0.78, true);
            }
            blade(end.scale(reach).add(0, Math.sin(reach * Math.PI) * 0.46, 0)
                    .subtract(direction.scale(0.22)), direction, 0.14, 0.40, alpha);
        }

        /**
         * Draws a slightly sagging line out to `front()`, then chain links. The link count is
         * length·1.25, kept between 3 and 14; a target 4 away gives 5 links at 1/6 to 5/6 of the
         * way. Links beyond the current reach are not drawn yet, so they appear as the tether
         * extends.
         */
        void tether(double alpha) {
            if (end.lengthSqr() < 0.01) {
                chainCage(0.72, 1.20, alpha);
                return;
            }
            double reach = front();
            ArrayList<Vec3> list = new ArrayList<>();
            for (int i = 0; i <= 14; i++) {
                double along = reach * i / 14.0;
                list.add(end.scale(along).add(0,
                        -0.13 * Math.sin(along * Math.PI), 0));
            }
            ribbon(list, across, 0.060, alpha * 0.72, false);
            int links = Math.clamp((int) (end.length() * 1.25), 3, 14);
            for (int i = 1; i <= links; i++) {
                double along = i / (double) (links + 1);
                if (along > reach) break;
                Vec3 point = end.scale(along).add(0,
                        -0.13 * Math.sin(along * Math.PI), 0);
                // Alternating the link plane between `right` and `across` makes neighbouring links
                // sit at right angles, like a real chain.
                Vec3 side = i % 2 == 0 ? right : across;
                ribbon(List.of(point.subtract(direction.scale(0.10)), point.add(side.scale(0.07)),
                        point.add(direction.scale(0.10)), point.subtract(side.scale(0.07)),
                        point.subtract(direction.scale(0.10))), i % 2 == 0 ? across : right,
                        0.027, alpha, false);
            }
        }

        /**
         * The cage is drawn around the origin, and only the faces added after the recorded size
         * are moved by `anchor`; earlier faces stay where they were. If the face cap stops the
         * cage early, only the faces it did add are moved.
         */
        void cageAt(Vec3 anchor, double radius, double height, double alpha) {
            int size = faces.size();
            chainCage(radius, height, alpha);
            if (anchor.lengthSqr() > 0) for (int i = size; i < faces.size(); i++) {
                WelveniaVolumeMesh.Face face = faces.get(i);
                faces.set(i, new WelveniaVolumeMesh.Face(face.points()
                        .stream().map(p -> p.add(anchor)).toList(),
                        face.color(), false));
            }
        }

        /**
         * A ground ring and a smaller top ring at `height`, joined by four slightly bowed bars
         * spaced a quarter turn apart. The rings are drawn first, so the bars are dropped first
         * near the cap.
         */
        void chainCage(double radius, double height, double alpha) {
            arc(new Vec3(0, 0.15, 0), UP, radius, 0.080, seed,
                    TAU * 0.94, alpha * 0.70);
            arc(new Vec3(0, height, 0), UP, radius * 0.80, 0.065,
                    seed, TAU * 0.94, alpha * 0.60);
            for (int i = 0; i < 4; i++) {
                double angle = seed + i * TAU / 4.0;
                ribbon(List.of(polar(angle, radius, 0.15),
                        polar(angle + 0.10, radius * 0.88, height * 0.55),
                        polar(angle, radius * 0.80, height)),
                        polar(angle + Math.PI / 2.0, 1.0, 0.0),
                        0.10, alpha, true);
            }
        }

        void shock(Vec3 center, double radius, double width,
                int count, double alpha) {
            // Splits a ring into `count` arcs, each covering 72% of its slot with a gap after it.
            // For `count` 4 each arc spans 0.18 of a turn.
            for (int i = 0; i < count; i++) arc(center, UP, radius,
                    width, seed + i * TAU / count, TAU / count * 0.72,
                    alpha * 0.85);
        }

        void spark(Vec3 center, Vec3 dir, double size, double width,
                double alpha) {
            // A cross of two strokes in the plane perpendicular to `dir`, one horizontal (from
            // `planeSide`) and one at right angles to both.
            Vec3 side = planeSide(dir), other = safe(dir.cross(side), UP);
            for (Vec3 axis : new Vec3[]{side, other}) ribbon(List.of(center.subtract(axis
                    .scale(size)), center, center.add(axis.scale(size))),
                    dir, width, alpha, true);
        }

        /**
         * Two crossed diamonds along `dir`: the root is 0.46·length behind `base`, the tip
         * 0.54·length ahead, and the widest point 0.14·length behind. Each diamond has a
         * full-width tinted face and a narrow pale core at 18% width. Lengths under 0.005 draw
         * nothing.
         */
        void blade(Vec3 base, Vec3 dir, double width, double length,
                double alpha) {
            if (length < 0.005) return;
            Vec3 axis = safe(dir, UP);
            Vec3 sideAxis = safe(axis.cross(UP), right);
            Vec3 depthAxis = safe(axis.cross(sideAxis), across);
            Vec3 tip = base.add(axis.scale(length * 0.54));
            Vec3 root = base.subtract(axis.scale(length * 0.46));
            for (Vec3 facing : new Vec3[]{sideAxis, depthAxis}) {
                Vec3 mid = base.subtract(axis.scale(length * 0.14));
                quad(root, mid.add(facing.scale(width)), tip,
                        mid.subtract(facing.scale(width)), tint, alpha * 0.75);
                quad(root, mid.add(facing.scale(width * 0.18)), tip,
                        mid.subtract(facing.scale(width * 0.18)), pale,
                        alpha * 0.91);
            }
        }

        /**
         * The midpoint is added so that, when tapered, the ribbon has a full-width middle point; a
         * two-point path would taper to near zero at both ends.
         */
        void line(Vec3 from, Vec3 to, double width, double alpha,
                boolean tapered) {
            ribbon(List.of(from, from.add(to).scale(0.5), to), across,
                    width, alpha, tapered);
        }

        void arc(Vec3 center, Vec3 normal, double radius, double width,
                double startAngle, double sweep, double alpha) {
            // Draws nothing for tiny radii or near-invisible alpha, before any geometry work.
            if (radius < 0.01 || alpha < 0.004) return;
            Vec3 xAxis = planeSide(normal);
            Vec3 yAxis = safe(normal.cross(xAxis), UP);
            // Segments scale with the sweep at 4.5 per radian, kept between 4 and 24. Example:
            // 1.4π ≈ 4.40 radians gives ceil(19.8) = 20; a sweep of 0.85·TAU would need 25 and is
            // capped at 24.
            int segments = Math.clamp((int) Math.ceil(
                    Math.abs(sweep) * 4.5), 4, 24);
            ArrayList<Vec3> list = new ArrayList<>();
            for (int i = 0; i <= segments; i++) {
                double angle = startAngle + sweep * i / segments;
                list.add(center.add(xAxis.scale(Math.cos(angle) * radius))
                        .add(yAxis.scale(Math.sin(angle) * radius)));
            }
            ribbon(list, normal, width, alpha, true);
        }

        /**
         * Turns a polyline into three layered strips per segment: an outer glow at 80% width and
         * 13% alpha, a body at 50% and 74%, and a pale core at 9% and 90%. An n-point path can add
         * up to 3(n - 1) faces, so a 24-segment arc adds 72. Paths under two points, or with tiny
         * width or alpha, are skipped.
         */
        void ribbon(List<Vec3> path, Vec3 facing, double width,
                double alpha, boolean tapered) {
            if (path.size() < 2 || width < 0.001 || alpha < 0.004) return;
            Vec3 normal = safe(facing, UP);
            Vec3[] normals = new Vec3[path.size()];
            double[] widths = new double[path.size()];
            for (int i = 0; i < path.size(); i++) {
                // Each point's sideways direction is its local tangent, taken from its neighbours
                // (or itself at the ends), crossed with `facing`. This keeps the strip flat
                // against the facing plane and follows curves. A degenerate result falls back to a
                // perpendicular of `facing`.
                normals[i] = safe(path.get(Math.min(path.size() - 1, i + 1))
                        .subtract(path.get(Math.max(0, i - 1))).cross(normal),
                        planeSide(normal));
                double t = i / (double) (path.size() - 1);
                // When tapered, the width is 2.5% at both ends and rises as sin(πt)^0.72 to full
                // width in the middle; at t = 0.25, sin = 0.707 gives about 78%.
                widths[i] = width * (tapered
                        ? 0.025 + 0.975 * Math.pow(Math.sin(Math.PI * t), 0.72)
                        : 1.0);
            }
            for (int i = 0; i < path.size() - 1; i++) {
                Vec3 a = path.get(i), b = path.get(i + 1);
                // Repeated points are skipped so the tangent-based strip never produces a
                // zero-area face.
                if (a.distanceToSqr(b) < 1.0E-10) continue;
                strip(a, b, normals[i], normals[i + 1],
                        widths[i] * 0.80, widths[i + 1] * 0.80, tint,
                        alpha * 0.13);
                strip(a, b, normals[i], normals[i + 1],
                        widths[i] * 0.50, widths[i + 1] * 0.50, tint,
                        alpha * 0.74);
                strip(a, b, normals[i], normals[i + 1],
                        widths[i] * 0.09, widths[i + 1] * 0.09, pale,
                        alpha * 0.90);
            }
        }

        /**
         * Offsets each end of the segment both ways along its own normal, so the strip's full
         * width is twice the width passed in.
         */
        void strip(Vec3 a, Vec3 b, Vec3 normalA, Vec3 normalB,
                double widthA, double widthB, int color, double alpha) {
            quad(a.add(normalA.scale(widthA)),
                    b.add(normalB.scale(widthB)),
                    b.subtract(normalB.scale(widthB)),
                    a.subtract(normalA.scale(widthA)), color, alpha);
        }

        void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 e, int color, double alpha) {
            // Each face is checked here, so a non-finite position from any helper never reaches
            // the list, and nothing is added past MAX_FACES.
            if (faces.size() >= MAX_FACES || alpha < 0.004 || !finite(a) ||
                    !finite(b) || !finite(c) || !finite(e)) return;
            // Pack alpha into the top byte over the RGB colour.
            int argb = ((int) Math.round(unit(alpha) * 255.0) << 24) |
                    (color & 0x00FFFFFF);
            // Alpha is limited to [0, 1] before packing. For example, alpha 0.5 rounds to 128,
            // giving a top byte of 0x80.
            if (argb >>> 24 > 0) faces.add(new WelveniaVolumeMesh.Face(
                    List.of(a, b, c, e), argb, false));
        }
    }

    /**
     * Returns the unit vector, or `fallback` unchanged when `v` is near zero; callers pass
     * fallbacks that are already unit length.
     */
    private static Vec3 safe(Vec3 v, Vec3 fallback) {
        return v.lengthSqr() < 1.0E-10 ? fallback : v.normalize();
    }

    /**
     * Gives a horizontal unit vector perpendicular to `v`. For a vertical `v` such as UP the cross
     * product vanishes, so X is returned.
     */
    private static Vec3 planeSide(Vec3 v) {
        Vec3 side = safe(v, UP).cross(UP);
        return side.lengthSqr() < 0.001 ? X : side.normalize();
    }

    /**
     * Places a point on a horizontal circle: angle 0 is +X, π/2 is +Z, and `height` sets y
     * directly.
     */
    private static Vec3 polar(double angle, double radius, double height) {
        return new Vec3(Math.cos(angle) * radius, height, Math.sin(angle) * radius);
    }

    private static boolean finite(Vec3 v) {
        return Double.isFinite(v.x) && Double.isFinite(v.y) &&
                Double.isFinite(v.z);
    }

    private static double unit(double v) {
        return Math.clamp(v, 0.0, 1.0);
    }

    /**
     * Smoothstep on t clamped to [0, 1], computed as 3u² - 2u³. For example, 0.5 maps to 0.5 and
     * 0.25 to 0.15625; it is flat at both ends, so fades start and stop gently.
     */
    private static double smooth(double t) {
        double u = unit(t);
        return u * u * (3.0 - 2.0 * u);
    }

    /**
     * Only static methods and the nested scene are used, so the class is never instantiated.
     */
    private WelveniaLegacyGeometry() {}
}
