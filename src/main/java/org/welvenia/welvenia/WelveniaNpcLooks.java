/*
 * Maps a tracked NPC to a sprite look index and gives each group a readable name. resolve starts
 * from a group taken from the NPC's tier. It swaps in a group chosen by the source and role pair
 * when that pair is listed. It then picks one of four variants: fixed per pair, hashed from the
 * pair, or, for an empty role, hashed from the UUID. Look indices therefore run from 0 to 95, and
 * name turns a group index into one of the 24 group names.
 */
package org.welvenia.welvenia;

import java.util.UUID;

/** Stable, readable sprite choices for every tracked NPC. */
public final class WelveniaNpcLooks {
    /**
     * Sprite variants per group; a look index is group * VARIANTS + variant, so changing this
     * shifts every index resolve returns.
     */
    public static final int VARIANTS = 4;
    private WelveniaNpcLooks() {}

    /**
     * Group names in index order; the group constants below and the literals 12 to 15 in resolve
     * point into this array, so reordering it changes which name each group gets.
     */
    private static final String[] NAMES = {
        "elder", "innkeeper", "smith", "farmer", "traveler", "guard", "prisoner", "retainer",
        "noble", "librarian", "royal_knight", "king", "career_master", "forest_master",
        "grave_master", "soul_master", "healer", "baker", "weaver", "courier", "child",
        "porter", "mariner", "townsfolk"
    };
    /**
     * STORY and MENTOR are compile-time constants so they can serve as case labels in resolve.
     */
    static final String STORY = "WelveniaChapterTarget";
    static final String MENTOR = "WelveniaCareerMentor";
    /**
     * Each of these twelve source names has its own branch in resolve's group switch; any other
     * source keeps its tier-based group.
     */
    static final String[] SOURCES = {
        MENTOR, STORY, "WelveniaVillageResident", "WelveniaErdiaResident",
        "WelveniaDryResident", "WelveniaArcadiaResident", "WelveniaSilvermereResident",
        "WelveniaHarborResident", "WelveniaCalionCitizen", "WelveniaSerneCitizen",
        "WelveniaVarhenCitizen", "WelveniaStillmereCitizen"
    };
    /**
     * Indices into NAMES, e.g. SCHOLAR is 9, the "librarian" entry, and KNIGHT is 10,
     * "royal_knight"; index 6 and indices 12 to 15 have no named constant.
     */
    private static final int ELDER = 0, INN = 1, SMITH = 2, FARMER = 3, TRAVELER = 4,
        GUARD = 5, RETAINER = 7, NOBLE = 8, SCHOLAR = 9, KNIGHT = 10,
        KING = 11, HEALER = 16, BAKER = 17, WEAVER = 18, COURIER = 19, CHILD = 20,
        PORTER = 21, MARINER = 22, TOWNSFOLK = 23;

    /**
     * Any index outside 0 to 23, negative ones included, falls back to "townsfolk" instead of
     * throwing.
     */
    public static String name(int index) { return NAMES[index >= 0 && index < NAMES.length ? index : TOWNSFOLK]; }

    /** Look index (group * VARIANTS + variant) for a source and role; unknown roles get a hash-based variant. */
    static int resolve(String source, String role, int tier, UUID id) {
        // Tier is the fallback group: tiers 0 to 15 map to the same group and anything else maps
        // to TOWNSFOLK, so tier 20 gives group 23.
        int group = tier >= 0 && tier <= 15 ? tier : TOWNSFOLK;
        // An empty role skips both switches and takes its variant from the UUID hash, so tier 3
        // yields looks 12 to 15. Source and role must be non-null, because isEmpty and the string
        // switches throw on null.
        if (role.isEmpty()) return group * VARIANTS + Math.floorMod(id.hashCode(), VARIANTS);
        // Only a listed source and role pair replaces the tier group; unlisted roles under a known
        // source, and unknown sources, keep it.
        group = switch (source) {
            // Mentor roles map to the master groups 12 to 15, with 12 ("career_master") for any
            // other role, so a mentor never keeps its tier group.
            case MENTOR -> switch (role) {
                case "forest" -> 13;
                case "grave" -> 14;
                case "soul" -> 15;
                default -> 12;
            };
            case STORY -> switch (role) {
                case "village_elder", "erdia_oldman", "dry_elder" -> ELDER;
                case "innkeeper", "aurel_innkeeper", "calion_innkeeper", "serne_innkeeper" -> INN;
                case "convoy_soldier", "arcadia_soldier", "royal_messenger", "erdia_guard",
                    "calion_gatekeeper" -> GUARD;
                case "unnamed_knight", "palace_soldier", "varhen_captain", "silvermere_warden" -> KNIGHT;
                case "royal_noble", "silvermere_heir", "harbor_singer" -> NOBLE;
                case "royal_librarian", "serne_observer", "calion_archivist", "aurel_survivor" -> SCHOLAR;
                case "silvermere_valet" -> RETAINER;
                case "silvermere_gardener" -> FARMER;
                case "harbor_master", "harbor_keeper" -> MARINER;
                case "dry_merchant", "serne_ranger" -> TRAVELER;
                case "varhen_forge", "aurel_watchmaker" -> SMITH;
                case "harbor_healer", "calion_healer", "varhen_healer", "stillmere_healer" -> HEALER;
                default -> group;
            };
            // Village residents are matched by their literal role labels exactly as given.
            case "WelveniaVillageResident" -> switch (role) {
                case "대장장이" -> SMITH;
                case "밭을 지키는 주민" -> FARMER;
                case "여행을 준비하는 주민" -> TRAVELER;
                default -> group;
            };
            case "WelveniaErdiaResident" -> switch (role) {
                case "workshop_smith" -> SMITH;
                case "garden_keeper" -> FARMER;
                case "market_keeper", "street_traveler" -> TRAVELER;
                case "dreamer_west", "dreamer_east" -> TOWNSFOLK;
                default -> group;
            };
            case "WelveniaDryResident" -> switch (role) {
                case "smith" -> SMITH;
                case "family_west", "family_east" -> TOWNSFOLK;
                default -> group;
            };
            case "WelveniaArcadiaResident" -> switch (role) {
                case "palace_west", "palace_east", "commander", "retired_knight" -> KNIGHT;
                case "gate_west", "gate_east", "warehouse_guard", "recruit" -> GUARD;
                case "guild_keeper" -> RETAINER;
                case "king" -> KING;
                case "scholar", "library_reader" -> SCHOLAR;
                case "jeweler" -> NOBLE;
                case "alchemist" -> HEALER;
                case "smith" -> SMITH;
                case "informant", "market_trader" -> TRAVELER;
                case "market_west", "market_east", "home_west", "home_east" -> TOWNSFOLK;
                case "garden_west" -> FARMER;
                case "innkeeper" -> INN;
                default -> group;
            };
            case "WelveniaSilvermereResident" -> switch (role) {
                case "merchant" -> HEALER;
                case "scribe" -> SCHOLAR;
                case "stablehand" -> FARMER;
                case "resident_west", "resident_east" -> TOWNSFOLK;
                default -> group;
            };
            case "WelveniaHarborResident" -> switch (role) {
                case "sailor", "fishmonger" -> MARINER;
                case "netmaker" -> WEAVER;
                case "baker" -> BAKER;
                case "nurse" -> HEALER;
                case "child" -> CHILD;
                case "carpenter" -> SMITH;
                case "watch" -> GUARD;
                default -> group;
            };
            case "WelveniaCalionCitizen" -> switch (role) {
                case "watchman" -> KNIGHT;
                case "scribe" -> SCHOLAR;
                case "weaver" -> WEAVER;
                case "merchant", "pilgrim" -> TRAVELER;
                case "gardener" -> FARMER;
                case "resident" -> TOWNSFOLK;
                default -> group;
            };
            case "WelveniaSerneCitizen" -> switch (role) {
                case "herbalist", "healer" -> HEALER;
                case "watcher" -> SCHOLAR;
                case "lensmaker" -> SMITH;
                case "weaver" -> WEAVER;
                case "porter" -> PORTER;
                case "child" -> CHILD;
                case "courier" -> COURIER;
                default -> group;
            };
            case "WelveniaVarhenCitizen" -> switch (role) {
                case "watch", "veteran" -> GUARD;
                case "keeper" -> SCHOLAR;
                case "quartermaster" -> PORTER;
                case "courier" -> COURIER;
                case "weaver" -> WEAVER;
                case "gardener" -> FARMER;
                case "innkeeper" -> INN;
                default -> group;
            };
            case "WelveniaStillmereCitizen" -> switch (role) {
                case "father", "mother" -> TOWNSFOLK;
                case "baker" -> BAKER;
                case "innkeeper" -> INN;
                case "weaver" -> WEAVER;
                case "courier" -> COURIER;
                default -> group;
            };
            default -> group;
        };

        // The variant is chosen by the joined pair, so a pair can be pinned here without appearing
        // in the group switch; its group then stays tier-based.
        int variant = switch (source + ":" + role) {
            // Pairs pinned to variant 1; the lists below fix variants 2, 3 and 0. For example,
            // STORY with "harbor_master" gets group 22 and look 22 * 4 + 1 = 89.
            case "WelveniaChapterTarget:arcadia_soldier", "WelveniaArcadiaResident:commander",
                "WelveniaArcadiaResident:market_east",
                "WelveniaArcadiaResident:gate_east", "WelveniaCalionCitizen:guard_east",
                "WelveniaChapterTarget:harbor_master", "WelveniaHarborResident:baker",
                "WelveniaHarborResident:child", "WelveniaStillmereCitizen:father",
                "WelveniaDryResident:checkpoint_east", "WelveniaErdiaResident:dreamer_east",
                "WelveniaDryResident:family_east", "WelveniaSilvermereResident:resident_east",
                "WelveniaDryResident:crystal_east_north", "WelveniaDryResident:cart_east",
                "WelveniaVarhenCitizen:watch" -> 1;
            case "WelveniaArcadiaResident:palace_west", "WelveniaArcadiaResident:home_west",
                "WelveniaChapterTarget:calion_gatekeeper", "WelveniaHarborResident:nurse",
                "WelveniaChapterTarget:royal_messenger", "WelveniaSerneCitizen:herbalist",
                "WelveniaChapterTarget:calion_healer", "WelveniaDryResident:cell_north",
                "WelveniaChapterTarget:harbor_keeper",
                "WelveniaDryResident:crystal_west_south" -> 2;
            case "WelveniaArcadiaResident:palace_east", "WelveniaArcadiaResident:home_east",
                "WelveniaHarborResident:fishmonger", "WelveniaDryResident:cell_south",
                "WelveniaChapterTarget:varhen_healer", "WelveniaChapterTarget:convoy_soldier",
                "WelveniaDryResident:crystal_east_south" -> 3;
            case "WelveniaArcadiaResident:retired_knight", "WelveniaArcadiaResident:market_west",
                "WelveniaErdiaResident:dreamer_west", "WelveniaStillmereCitizen:mother",
                "WelveniaStillmereCitizen:baker", "WelveniaArcadiaResident:gate_west",
                "WelveniaSerneCitizen:healer", "WelveniaCalionCitizen:guard_west",
                "WelveniaDryResident:checkpoint_west", "WelveniaDryResident:cart_west",
                "WelveniaHarborResident:sailor", "WelveniaChapterTarget:stillmere_healer",
                "WelveniaChapterTarget:harbor_healer", "WelveniaSilvermereResident:resident_west",
                "WelveniaDryResident:crystal_west_north", "WelveniaDryResident:family_west",
                "WelveniaSerneCitizen:child", "WelveniaVarhenCitizen:veteran" -> 0;
            default -> {
                // Unlisted pairs get a hashed variant; String.hashCode depends only on the
                // characters, so the same pair always gets the same look. The int multiply simply
                // wraps on overflow.
                int mixed = 31 * source.hashCode() + role.hashCode();
                // Mod 4 reads only the two lowest bits, so the upper 16 bits are XORed down to let
                // them affect the choice; floorMod keeps negative mixes in 0 to 3.
                yield Math.floorMod(mixed ^ mixed >>> 16, VARIANTS);
            }
        };
        // The result lies in 0 to 95, since the group is at most 23 and the variant at most 3.
        return group * VARIANTS + variant;
    }
}
