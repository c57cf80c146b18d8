/*
 * Describes, per quest and stage, a small model as a list of block-textured boxes, each given by
 * three position and three size values. An empty list means no model. displayOnly answers whether
 * a quest at a stage has a model by building the list again and checking it.
 */
package org.welvenia.welvenia;

import java.util.List;

final class WelveniaSideQuestVisuals {
    record Piece(
        String block,
        float x,
        float y,
        float z,
        float width,
        float height,
        float depth
    ) {}

    static List<Piece> pieces(String quest, int stage) {
        return switch (quest) {
            // The four iron bars close into a frame: the side bar at x 0.17 plus width 0.06
            // reaches 0.23, where the front bar from -0.23 plus 0.46 ends. The emerald piece
            // starts at z 0.22, where the side bars end.
            case "sq01" -> List.of(
                new Piece("iron_block", -0.23F, 0.10F, -0.16F, 0.46F, 0.06F, 0.06F),
                new Piece("iron_block", -0.23F, 0.10F, -0.16F, 0.06F, 0.06F, 0.38F),
                new Piece("iron_block", 0.17F, 0.10F, -0.16F, 0.06F, 0.06F, 0.38F),
                new Piece("iron_block", -0.23F, 0.10F, 0.16F, 0.46F, 0.06F, 0.06F),
                new Piece("emerald_block", -0.07F, 0.10F, 0.22F, 0.14F, 0.10F, 0.14F)
            );
            case "sq07" -> List.of(
                new Piece("pink_wool", -0.13F, 0.36F, -0.10F, 0.26F, 0.24F, 0.20F),
                new Piece("brown_wool", -0.12F, 0.12F, -0.09F, 0.24F, 0.24F, 0.18F),
                new Piece("pink_wool", -0.23F, 0.20F, -0.07F, 0.11F, 0.12F, 0.14F),
                new Piece("pink_wool", 0.12F, 0.20F, -0.07F, 0.11F, 0.12F, 0.14F),
                new Piece("brown_wool", -0.12F, 0.00F, -0.09F, 0.10F, 0.12F, 0.18F),
                new Piece("brown_wool", 0.02F, 0.00F, -0.09F, 0.10F, 0.12F, 0.18F)
            );
            // sq05 has pieces only for a negative stage, and every stage from 0 up gives an empty
            // list.
            case "sq05" -> stage >= 0 ? List.of() : List.of(
                new Piece("brown_wool", -0.18F, 0.02F, -0.25F, 0.12F, 0.025F, 0.20F),
                new Piece("brown_wool", 0.08F, 0.02F, 0.00F, 0.12F, 0.025F, 0.20F)
            );
            // sq20 shows its pieces only at stages 0 and 2, and stage 1 or any other stage gives
            // none.
            case "sq20" -> stage == 0 || stage == 2 ? List.of(
                new Piece("iron_block", -0.035F, 0.05F, -0.42F, 0.07F, 0.07F, 0.65F),
                new Piece("gold_block", -0.15F, 0.05F, 0.23F, 0.30F, 0.07F, 0.07F),
                new Piece("brown_wool", -0.04F, 0.05F, 0.30F, 0.08F, 0.08F, 0.20F)
            ) : List.of();
            default -> List.of();
        };
    }

    static boolean displayOnly(String quest, int stage) {
        return !pieces(quest, stage).isEmpty();
    }

    private WelveniaSideQuestVisuals() {}
}
