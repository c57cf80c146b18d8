package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The finishing pass over the first village's layout: it hangs the inn's double doors in the two
 * five-wide openings the layout cut at z 0 and z 43, and walls up the rest of each opening. It
 * also lists the village interiors monsters are kept out of; the later chapter layouts reuse the
 * Interior record for their own lists.
 */
public final class WelveniaVillageFinish {
    private WelveniaVillageFinish() {}

    /** Bounds are inclusive block coordinates, so a point counts up to the far edge of x2/y2/z2. */
    public record Interior(int x1, int y1, int z1, int x2, int y2, int z2) {
        public boolean contains(double x, double y, double z) {
            return x >= x1 && x < x2 + 1 && y >= y1 && y < y2 + 1 && z >= z1 && z < z2 + 1;
        }
    }

    /** The five houses (aired up to y 78), the inn hall (aired up to 88) and its west annex. */
    public static final List<Interior> INTERIORS = List.of(
            new Interior(-64, 64, -49, -40, 78, -27), new Interior(-34, 64, -34, -20, 78, -20),
            new Interior(-67, 64, 15, -51, 78, 31), new Interior(-33, 64, 13, -17, 78, 29),
            new Interior(-85, 64, -8, -67, 78, 10), new Interior(20, 64, 0, 66, 88, 43),
            new Interior(7, 64, 3, 19, 78, 40));

    private static final List<WelveniaVillageLayout.Placement> PLACEMENTS = innDoors();

    public static boolean indoors(double x, double y, double z) {
        return INTERIORS.stream().anyMatch(interior -> interior.contains(x, y, z));
    }

    public static List<WelveniaVillageLayout.Placement> placements() {
        return PLACEMENTS;
    }

    /**
     * True where the first pass stood one of its signs, so a finish tile there only replaces a
     * sign that still stands.
     */
    public static boolean oldSign(WelveniaVillageLayout.Pos pos) {
        return Signs.AT.contains(pos);
    }

    /** Built on first use only, since it lays out the whole village once more. */
    private static final class Signs {
        static final Set<WelveniaVillageLayout.Pos> AT = WelveniaVillageLayout.create().plaques().stream()
                .map(WelveniaVillageLayout.Plaque::pos).collect(Collectors.toUnmodifiableSet());
    }

    /**
     * The doors stand at x 44 and 45, facing out of the hall (north at z 0, south at z 43) with
     * the hinges WelveniaVillageDoors expects before it turns them round. Above them the x 44 log
     * post goes on; the other cells get the wall's stone base and terracotta.
     */
    private static List<WelveniaVillageLayout.Placement> innDoors() {
        List<WelveniaVillageLayout.Placement> out = new ArrayList<>();
        for (int z : new int[] {0, 43}) for (int x = 42; x <= 46; x++) for (int y = 64; y <= 68; y++) {
            WelveniaVillageLayout.Tile tile;
            if ((x == 44 || x == 45) && y <= 65) {
                boolean right = z == 0 ? x == 44 : x == 45;
                tile = new WelveniaVillageLayout.Tile("spruce_door", z == 0 ? "north" : "south",
                        (y == 64 ? "lower" : "upper") + (right ? "_right" : "_left"));
            } else {
                tile = new WelveniaVillageLayout.Tile(x == 44 ? "stripped_dark_oak_log" : y <= 65 ? "stone_bricks" : "white_terracotta");
            }
            out.add(new WelveniaVillageLayout.Placement(new WelveniaVillageLayout.Pos(x, y, z), tile));
        }
        return List.copyOf(out);
    }
}
