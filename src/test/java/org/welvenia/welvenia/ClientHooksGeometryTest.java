/*
 * Checks that each entity model layer bakes into a part tree containing every bone named in its
 * JSON file under assets/welvenia/models/entity. Two layers that have no JSON must bake into
 * non-empty trees. It then builds the three rigged models and checks that every joint their
 * motions list, and every bone of two JSON files, resolves to a part. All gaps go into one list,
 * so a single run reports them together; only classpath resources and model code are used, with no
 * launched game.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import org.junit.jupiter.api.Test;

/** The models built from assets/welvenia/models/entity/*.json, baked with the bones their code looks up. */
class ClientHooksGeometryTest {
    /**
     * Walks the tree depth-first and adds every descendant's name to the given set, then returns
     * that set; the root itself adds no name, because names come only from the children maps.
     */
    private static Set<String> names(ModelPart part, Set<String> into) {
        part.children().forEach((name, child) -> {
            into.add(name);
            names(child, into);
        });
        return into;
    }

    /**
     * Reads the JSON's top-level bones array and returns each bone's name in file order; a missing
     * file gives getResourceAsStream a null result, which the reader's constructor rejects.
     */
    private static List<String> bonesOf(String file) throws Exception {
        try (var in = new InputStreamReader(ClientHooksGeometryTest.class.getResourceAsStream("/assets/welvenia/models/entity/" + file), StandardCharsets.UTF_8)) {
            List<String> bones = new ArrayList<>();
            for (JsonElement bone : JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("bones")) bones.add(bone.getAsJsonObject().get("name").getAsString());
            return bones;
        }
    }

    /**
     * Every loader's layer bakes with each bone of its file; the rigged models (Bradin, Eoran, the
     * idol) index those bones and find every joint their motion clips and poses name.
     */
    @Test
    void everyJsonModelBakesWithTheBonesItsCodeLooksUp() throws Exception {
        // Keyed by file name, so each layer is checked against the bones of the file it is built
        // from; the linked map keeps the reports in this order.
        Map<String, LayerDefinition> layers = new LinkedHashMap<>();
        layers.put("arteon.geometry.json", WelveniaArteonGeometry.createLayer(0));
        layers.put("grimos.geometry.json", WelveniaDemonBossGeometry.createLayer(WelveniaDemonBossProfile.GRIMOS));
        layers.put("belgras.geometry.json", WelveniaDemonBossGeometry.createLayer(WelveniaDemonBossProfile.BELGRAS));
        layers.put("awakened_lucerina.geometry.json", WelveniaAwakenedLucerinaGeometry.createLayer());
        layers.put("eclipse_letheia.geometry.json", WelveniaEclipseLetheiaGeometry.createLayer());
        layers.put("letheia.geometry.json", WelveniaLetheiaGeometry.createLayer());
        layers.put("lucerina.geometry.json", WelveniaLucerinaGeometry.createLayer());
        layers.put("prime_belgras.geometry.json", WelveniaPrimeBelgrasGeometry.createLayer());
        layers.put("bradin.geometry.json", WelveniaBradinGeometry.layer());
        layers.put("eoran.geometry.json", WelveniaEoranGeometry.layer());
        layers.put("pride_idol.geometry.json", WelveniaPrideGeometry.layer());
        List<String> missing = new ArrayList<>();
        for (var entry : layers.entrySet()) {
            // Names are compared as a set, so nesting and duplicate names are ignored and only a
            // bone absent from the baked tree is reported.
            Set<String> baked = names(entry.getValue().bakeRoot(), new HashSet<>());
            for (String bone : bonesOf(entry.getKey())) if (!baked.contains(bone)) missing.add(entry.getKey() + ": " + bone);
        }
        // The JSON-less part files (parts lists) bake into non-empty trees.
        for (LayerDefinition layer : List.of(WelveniaIveliaGeometry.layer(), WelveniaShatteredMasterGeometry.layer()))
            if (names(layer.bakeRoot(), new HashSet<>()).isEmpty()) missing.add(layer + ": no parts");

        // Each model wraps a fresh bake and is queried by name; a null part means a joint that its
        // motion or pose code looks up is absent.
        WelveniaBradinModel bradin = new WelveniaBradinModel(WelveniaBradinGeometry.layer().bakeRoot());
        WelveniaEoranModel eoran = new WelveniaEoranModel(WelveniaEoranGeometry.layer().bakeRoot());
        WelveniaPrideModel idol = new WelveniaPrideModel(WelveniaPrideGeometry.layer().bakeRoot());
        for (String joint : WelveniaBradinMotion.JOINTS) if (bradin.part(joint) == null) missing.add("bradin joint " + joint);
        for (String joint : WelveniaEoranMotion.JOINTS) if (eoran.part(joint) == null) missing.add("eoran joint " + joint);
        // The idol model must also resolve the wyrm file's bones, so both files are checked
        // against the same baked idol.
        for (String file : List.of("pride_idol.geometry.json", "gilded_wyrm.geometry.json"))
            for (String bone : bonesOf(file)) if (idol.part(bone) == null) missing.add("idol " + file + ": " + bone);
        assertEquals(List.of(), missing);
    }
}
