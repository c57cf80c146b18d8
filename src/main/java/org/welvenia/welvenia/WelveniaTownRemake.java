package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.welvenia.welvenia.WelveniaVillageLayout.Placement;
import org.welvenia.welvenia.WelveniaVillageLayout.Pos;
import org.welvenia.welvenia.WelveniaVillageLayout.Tile;

public final class WelveniaTownRemake {
  private final Map<Pos, Tile> base;
  private final LinkedHashMap<Pos, Tile> edits = new LinkedHashMap<>();
  private final List<Pos> protectedPoints = new ArrayList<>();

  private WelveniaTownRemake(int region) {
    // Copied into a mutable map so region 1 finish placements can be laid over the layout. Every
    // edit is then compared against the finished base.
    base = new LinkedHashMap<>(switch (region) {
      case 1 -> WelveniaVillageLayout.create().tiles();
      case 2 -> WelveniaErdiaLayout.create().tiles();
      default -> WelveniaDryVillageLayout.create().tiles();
    });
    if (region == 1) {
      for (var finish : WelveniaVillageFinish.placements()) {
        base.put(finish.pos(), finish.tile());
      }
    }
    for (var point : switch (region) {
      case 1 -> WelveniaVillageLayout.POINTS;
      case 2 -> WelveniaErdiaLayout.POINTS;
      default -> WelveniaDryVillageLayout.POINTS;
    }) {
      protectedPoints.add(point.anchor());
      protectedPoints.add(point.approach());
    }
    if (region == 1) {
      for (var resident : WelveniaVillageLayout.RESIDENTS) protectedPoints.add(resident.pos());
    }
    if (region == 2) {
      for (var resident : WelveniaErdiaLayout.RESIDENTS) protectedPoints.add(resident.pos());
    }
    if (region == 3) {
      for (var resident : WelveniaDryVillageLayout.RESIDENTS) {
        protectedPoints.add(resident.pos());
        if (resident.freed() != null) protectedPoints.add(resident.freed());
      }
    }
    for (var master : WelveniaHiddenSites.MASTERS) {
      if (master.region() == region) protectedPoints.add(master.station());
    }
    for (var clue : WelveniaHiddenSites.CLUES) {
      if (clue.region() == region) {
        protectedPoints.add(clue.block());
        protectedPoints.add(clue.approach());
      }
    }
    Pos entrance = switch (region) {
      case 1 -> WelveniaVillageLayout.ENTRY;
      case 2 -> WelveniaErdiaLayout.ENTRY;
      default -> WelveniaDryVillageLayout.ENTRY;
    };
    protectedPoints.add(entrance);
    // Also protects a point four blocks toward -x from the entrance, widening the kept-clear zone
    // on that side.
    protectedPoints.add(new Pos(entrance.x() - 4, entrance.y(), entrance.z()));
    protectedPoints.add(switch (region) {
      case 1 -> WelveniaVillageLayout.RETURN_STONE;
      case 2 -> WelveniaErdiaLayout.RETURN_STONE;
      default -> WelveniaDryVillageLayout.RETURN_STONE;
    });
  }

  public static WelveniaTownRemake create(int region) {
    if (region < 1 || region > 3) {
      throw new IllegalArgumentException("town region");
    }
    var remake = new WelveniaTownRemake(region);
    int[][] homes = switch (region) {
      case 1 -> new int[][] {
          {-64, -49, -40, -27}, {-34, -34, -20, -20}, {-67, 15, -51, 31}, {-33, 13, -17, 29},
          {-85, -8, -67, 10}
      };
      case 2 -> new int[][] {
          {-48, -16, -27, 2}, {29, -16, 49, 2}, {-48, 37, -27, 54},
          {29, 38, 49, 55}, {30, 9, 47, 28}
      };
      default -> new int[][] {
          {-49, 28, -25, 48}, {26, 28, 48, 48}, {-49, -3, -27, 16},
          {30, -5, 49, 14}, {-49, 55, -27, 73}, {27, 55, 49, 73}
      };
    };
    // Each box is {minX, minZ, maxX, maxZ}. Houses are built before paving, and both read only
    // base, never earlier edits.
    for (int i = 0; i < homes.length; i++) remake.house(homes[i], region, i);
    remake.paving(region);
    return remake;
  }

  /**
   * A position is protected when it lies in the 7x7 column around any protected point, from one
   * block below it to three above. For example, a point at (10, 64, 5) covers x 7..13, z 2..8 and
   * y 63..67.
   */
  private boolean protectedAt(Pos p) {
    return protectedPoints.stream().anyMatch(q -> Math.abs(p.x() - q.x()) <= 3
        && Math.abs(p.z() - q.z()) <= 3 && p.y() >= q.y() - 1 && p.y() <= q.y() + 3);
  }

  private void put(int x, int y, int z, Tile tile) {
    var p = new Pos(x, y, z);
    // Protected and unchanged positions are dropped, so edits only ever holds real changes. A
    // later put on the same position replaces the tile but keeps its first insertion order, or
    // drops the edit when the tile matches base, so within house the last write wins.
    if (protectedAt(p)) return;
    if (!tile.equals(base.get(p))) edits.put(p, tile);
    else edits.remove(p);
  }

  private void block(int x, int y, int z, String material) {
    put(x, y, z, new Tile(material));
  }

  private void house(int[] box, int region, int index) {
    int minX = box[0], minZ = box[1], maxX = box[2], maxZ = box[3];
    int ceiling = region == 1 ? 69 : 70;
    int roof = ceiling + 1;
    String timber = region == 1 ? "dark_oak"
        : region == 2 ? "dark_oak" : "spruce";
    String roofMaterial = region == 2 ? "deepslate_tile"
        : region == 1 ? (index % 2 == 0 ? "spruce" : "dark_oak") : "spruce";
    for (int x = minX; x <= maxX; x++) {
      for (int z : new int[] {minZ, maxZ}) {
        block(x, ceiling - 1, z, timber + "_planks");
        for (int y = 65; y <= 67; y++) frame(x, y, z, timber);
      }
    }
    for (int z = minZ; z <= maxZ; z++) {
      for (int x : new int[] {minX, maxX}) {
        block(x, ceiling - 1, z, timber + "_planks");
        for (int y = 65; y <= 67; y++) frame(x, y, z, timber);
      }
    }
    int left = minX - 1, right = maxX + 1;
    for (int x = left; x <= right; x++) {
      for (int z = minZ - 1; z <= maxZ + 1; z++) {
        // The roof rises one block per two steps from the nearer eave. For the box -34..-20, left
        // is -35 and right is -19, so x = -27 gives min(8, 8) / 2 = 4.
        int rise = Math.min(x - left, right - x) / 2;
        // Air fills the column first. The stair and ridge slab written below then replace it in
        // edits.
        for (int y = roof; y <= roof + rise + 1; y++) block(x, y, z, "air");
        // The middle uses truncating division: (-48 + -27) / 2 is -37, not -38.
        var facing = x <= (minX + maxX) / 2 ? "east" : "west";
        put(x, roof + rise, z, new Tile(roofMaterial + "_stairs", facing, ""));
        if (x == (minX + maxX) / 2) block(x, roof + rise + 1, z, roofMaterial + "_slab");
      }
    }
    for (int x = minX; x <= maxX; x++) {
      for (int z : new int[] {minZ, maxZ}) {
        // Gable walls stop just under the roof stair of the same column.
        int shell = roof + Math.min(x - left, right - x) / 2;
        for (int y = ceiling + 1; y < shell; y++) {
          boolean timberWall = x == (minX + maxX) / 2 || y == ceiling + 1;
          block(x, y, z, timberWall ? timber + "_planks"
              : region == 3 ? "light_gray_terracotta" : "white_terracotta");
        }
      }
    }
    for (int x : new int[] {minX - 1, maxX + 1}) {
      for (int z = minZ - 1; z <= maxZ + 1; z++) {
        put(x, ceiling, z, new Tile(timber + "_stairs", x < minX ? "east" : "west", ""));
      }
    }
    for (int x = minX; x <= maxX; x++) {
      for (int z : new int[] {minZ - 1, maxZ + 1}) block(x, ceiling, z, timber + "_slab");
    }
    // Chimney sits at minX+4, minZ+4 and ends three blocks above the roof there. For minX -34,
    // that gives min(5, 11) / 2 = 2, so top is roof + 5.
    int cx = minX + 4, cz = minZ + 4;
    int top = roof + Math.min(cx - left, right - cx) / 2 + 3;
    for (int y = ceiling + 1; y <= top; y++) {
      block(cx, y, cz, region == 3 ? "cobblestone" : "bricks");
    }
    block(cx, top + 1, cz, "stone_brick_wall");
    // Small garden strips along the front and back eaves, only on open grass or coarse dirt.
    for (int x = minX + 3; x < maxX - 2; x += 5) {
      for (int z : new int[] {minZ - 1, maxZ + 1}) {
        var floor = base.get(new Pos(x, 63, z));
        var feet = base.get(new Pos(x, 64, z));
        if (floor != null && (floor.block().equals("grass_block") || floor.block().equals("coarse_dirt"))
            && feet != null && feet.walkThrough()) {
          block(x, 63, z, region == 3 ? "coarse_dirt" : "moss_block");
          block(x, 64, z, region == 3
              ? "dead_bush" : region == 2 ? "white_tulip" : "cornflower");
        }
      }
    }
  }

  /**
   * Acts only where base already has glass in the wall. A window at 65 gets planks at 64, and one
   * at 67 gets planks at 68.
   */
  private void frame(int x, int y, int z, String timber) {
    var window = base.get(new Pos(x, y, z));
    if (window == null || !window.block().contains("glass")) return;
    if (y == 65) block(x, 64, z, timber + "_planks");
    if (y == 67) block(x, 68, z, timber + "_planks");
  }

  private void paving(int region) {
    for (var entry : base.entrySet()) {
      var p = entry.getKey();
      var old = entry.getValue().block();
      if (p.y() != 63 || (!old.equals("dirt_path") && !old.equals("gravel")
          && !old.equals("cobblestone"))) continue;
      // Path tiles outside these per-region bounds keep their material.
      if ((region == 1 && (p.x() > 15 || p.z() > 58))
          || (region == 2 && (p.z() < -18 || Math.abs(p.x()) > 52))
          || (region == 3 && (p.z() < -10 || Math.abs(p.x()) > 54))) {
        continue;
      }
      // Stone variants are picked deterministically from a hash of the position.
      int pattern = Math.floorMod(p.x() * 31 + p.z() * 17, 11);
      String stone = region == 1
          ? (pattern < 2 ? "mossy_cobblestone" : pattern < 5 ? "gravel" : "cobblestone")
          : region == 2
              ? (pattern < 2 ? "cracked_stone_bricks" : pattern < 4 ? "mossy_stone_bricks" : "stone_bricks")
              : (pattern < 3 ? "coarse_dirt" : pattern < 6 ? "gravel" : "cobblestone");
      block(p.x(), p.y(), p.z(), stone);
    }
  }

  public List<Placement> placements() {
    // One placement per changed position, in the order each was first edited.
    return edits.entrySet().stream()
        .map(entry -> new Placement(entry.getKey(), entry.getValue())).toList();
  }

  /**
   * Edits laid over base, giving the full planned town.
   */
  public Map<Pos, Tile> tiles() {
    var all = new LinkedHashMap<>(base);
    all.putAll(edits);
    return Collections.unmodifiableMap(all);
  }

  public Map<Pos, Tile> original() {
    return Collections.unmodifiableMap(base);
  }

  public List<Pos> protectedPoints() {
    return List.copyOf(protectedPoints);
  }
}
