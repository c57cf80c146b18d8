/*
 * Records which side quests come from people, and for a few of them finds the placed resident they
 * belong to in the village or kingdom resident layouts.
 */
package org.welvenia.welvenia;

import java.util.Set;

/** Side quests given by people, and the placed residents some of them are bound to. */
final class WelveniaSideGivers {
    /**
     * Only ids in this set count as person-given; every other id is treated as not.
     */
    private static final Set<String> PEOPLE = Set.of("sq01","sq02","sq03","sq06","sq07","sq10","sq11","sq12","sq14","sq15","sq17","sq18","sq20","sq21");
    static boolean isNpc(String id){return PEOPLE.contains(id);}
    private WelveniaSideGivers(){}

    record Binding(String anchor,String tag,String resident,WelveniaVillageLayout.Pos position){}

    /**
     * Returns null for unbound ids. orElseThrow throws if the expected resident is absent from its
     * layout.
     */
    static Binding binding(String id) {
        return switch (id) {
            case "sq02" -> {
                var r=WelveniaVillageLayout.RESIDENTS.stream().filter(x->x.name().equals("대장장이")).findFirst().orElseThrow();
                yield new Binding("village_smith","WelveniaVillageResident",r.name(),r.pos());
            }
            case "sq18", "sq20" -> {
                // For kingdom residents the anchor becomes "kingdom_recruit" or
                // "kingdom_retired_knight", and the resident field holds the id, not a display
                // name.
                String identity=id.equals("sq18")?"recruit":"retired_knight";
                var r=WelveniaKingdomLayout.RESIDENTS.stream().filter(x->x.id().equals(identity)).findFirst().orElseThrow();
                yield new Binding("kingdom_"+identity,"WelveniaArcadiaResident",identity,r.pos());
            }
            default -> null;
        };
    }
}
