/*
 * Builds a fixed block map for the kingdom and pairs it with static story points, residents and
 * region tests. create() runs the builder steps in a set order, and each step writes through put
 * into one LinkedHashMap keyed by position. A later write at the same position replaces the tile
 * but keeps that position's first insertion slot. renovate then turns the map into an ordered
 * placement list: the built map, the changed tiles from WelveniaKingdomRemake, every tile from
 * WelveniaKingdomFinish, and finally the palace entrance. It records cumulative list sizes at each
 * boundary.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Block layout, story waypoints and residents for Arcadia. */
public final class WelveniaKingdomLayout {
    public static final int VERSION = 4;
    /**
     * ENTRY4 stands on the stone plaza laid in fortifications (z 146..156), and RETURN_STONE, five
     * blocks east of it, becomes a lodestone. ENTRY5 equals the second position of the
     * royal_messenger point. VALVE, SEWER_START and SEWER_REWARD receive a lever, a conduit and a
     * chest in sewer().
     */
    public static final WelveniaVillageLayout.Pos ENTRY4 = new WelveniaVillageLayout.Pos(0,64,151),
            ENTRY5 = new WelveniaVillageLayout.Pos(-8,64,71), RETURN_STONE = new WelveniaVillageLayout.Pos(5,64,151),
            VALVE = new WelveniaVillageLayout.Pos(-64,37,-59),
            SEWER_START = new WelveniaVillageLayout.Pos(-79,35,-57),
            SEWER_BOSS = new WelveniaVillageLayout.Pos(-103,27,-59),
            SEWER_REWARD = new WelveniaVillageLayout.Pos(-124,35,-34);
    /**
     * For many points the first position holds a marker block placed by the builders: the barrel
     * at (62,64,28) for food_store, the lectern at (-25,71,-223) for palace_library, and the chest
     * at (-25,71,-243) for royal_key. Moving such a point usually means moving its block too.
     */
    public static final List<WelveniaVillageLayout.StoryPoint> POINTS = List.of(
            p("royal_convoy",0,63,137,0,64,137), p("convoy_soldier",-5,64,136,-5,64,139),
            p("arcadia_gate",0,63,104,0,64,104), p("food_store",62,64,28,62,64,31),
            p("devoured_forest",106,64,-33,106,64,-30), p("grimos_nest",154,63,-76,154,64,-76),
            p("grimos_arena",158,59,-132,158,59,-110), p("arcadia_soldier",7,64,77,7,64,79),
            p("royal_messenger",-8,64,68,-8,64,71), p("palace_reception",0,70,-203,0,71,-203),
            p("royal_noble",25,71,-216,25,71,-213), p("palace_soldier",8,71,-225,8,71,-222),
            p("palace_library",-25,71,-223,-25,71,-220), p("royal_librarian",-35,71,-225,-35,71,-222),
            p("palace_watch",-25,70,-235,-25,71,-235), p("royal_key",-25,71,-243,-25,71,-241),
            p("hidden_lever",-35,71,-242,-35,71,-244), p("forbidden_archive",-47,47,-269,-47,48,-269),
            p("exile_record",-34,48,-281,-34,48,-278), p("arteon_arena",0,48,-297,0,48,-281),
            p("broken_feather",0,47,-304,0,48,-302), p("unnamed_knight",18,64,-140,18,64,-137),
            p("palace_outlook",0,63,-132,0,64,-132));
    public record Resident(String id,String name,WelveniaVillageLayout.Pos pos,int role,String line){}
    /**
     * The king at (0,85,-251) stands on the palace's upper floor at y84, two blocks in front of
     * the throne seat at (0,85,-253).
     */
    public static final List<Resident> RESIDENTS = List.of(
            r("smith","대장장이 가르트",-44,64,4,2,"왕국의 무기도 결국 누군가를 지키기 위해 만드는 거지."),
            r("jeweler","보석상 셀리아",32,64,-28,4,"보석보다 빵 한 조각을 찾는 손님이 더 많아졌어요."),
            r("alchemist","연금술사 베르나",-42,64,-39,4,"숲의 검은 흔적을 만졌다면 손부터 씻으세요."),
            r("innkeeper","여관주인 로잘린",43,64,72,1,"따뜻한 방은 준비돼 있어요. 식사는 조금 기다려 주세요."),
            r("informant","정보상 레이븐",-49,64,-81,4,"왕궁의 문보다 그 뒤에 감춰진 문이 더 궁금하지 않나?"),
            r("retired_knight","은퇴기사 헤르만",43,64,-96,10,"성벽이 높아도 왕국의 안쪽까지 지켜주지는 못해."),
            r("commander","기사단장 레이몬드",37,64,-64,10,"도시의 경계는 기사단이 맡는다. 숲의 동굴을 조심해라."),
            r("recruit","신입기사 레온",52,64,-66,5,"정식으로 왕국을 지키는 기사가 되려고 훈련 중입니다."),
            r("scholar","왕실학자 오스왈드",-30,85,-252,9,"책에 남은 말과 지워진 말을 함께 살펴보세요."),
            r("king","왕 아드리안",0,85,-251,11,"아르카디아의 백성들이 다시 안심할 수 있기를 바라네."),
            r("guild_keeper","길드 접수원",-39,64,-113,1,"등록된 모험가들의 연락을 기다리고 있어요."),
            r("market_west","장을 기다리는 주민",-24,64,51,3,"왕실 창고가 비었다니, 아이들에게는 뭐라고 말하죠?"),
            r("market_east","빈 바구니를 든 주민",25,64,53,3,"오늘도 돌아갈 때 바구니가 비어 있을 것 같아요."),
            r("market_trader","시장 상인",19,64,30,1,"수레가 며칠째 도착하지 않았어요."),
            r("gate_west","왕국 문지기",-10,64,99,5,"운송대가 습격을 받았다. 창고 쪽으로 가보게."),
            r("gate_east","왕국 문지기",10,64,99,5,"굶주린 백성들이 기다리고 있다."),
            r("palace_west","왕궁 근위병",-9,71,-183,10,"왕실의 소환을 받은 자만 왕궁 안으로 들어갈 수 있다."),
            r("palace_east","왕궁 근위병",9,71,-183,10,"왕궁의 출입 명령을 지키고 있다."),
            r("home_west","수레를 기다리는 가족",-42,64,73,3,"숲에 간 운송대가 돌아오기를 기다리고 있어요."),
            r("home_east","왕국의 아이를 돌보는 주민",36,64,5,3,"평온했던 시장이 그리워요."),
            r("garden_west","왕궁 정원사",-31,64,-141,3,"꽃은 피었는데 도시가 조용하군요."),
            r("library_reader","궁정 서기관",-16,71,-230,9,"기록은 함부로 옮기지 말아 주세요."),
            r("warehouse_guard","창고 경비병",39,64,56,5,"문은 그대로인데 창고 벽이 무너졌어."));
    /**
     * The fourth and fifth boxes use the same corner numbers as the archive hall and the stair
     * shaft block drawn in archive(). The last box starts at the sewer box's corners and reaches
     * further east and higher, over the entry corridor.
     */
    public static final List<WelveniaVillageFinish.Interior> INTERIORS = List.of(
            new WelveniaVillageFinish.Interior(-71,60,-163,77,170,110),
            new WelveniaVillageFinish.Interior(-83,64,-290,90,180,-164),
            new WelveniaVillageFinish.Interior(126,57,-156,192,90,-78),
            new WelveniaVillageFinish.Interior(-57,46,-321,57,70,-264),
            new WelveniaVillageFinish.Interior(-52,47,-266,-41,77,-231),
            new WelveniaVillageFinish.Interior(-134,25,-95,-54,65,-25));
    /**
     * Re-putting a position replaces its tile, while LinkedHashMap keeps the position in its
     * original iteration slot. That slot fixes the order of the legacy part of the placement list.
     */
    private final LinkedHashMap<WelveniaVillageLayout.Pos,WelveniaVillageLayout.Tile> tiles = new LinkedHashMap<>();
    /**
     * Set once by renovate as an unmodifiable copy; create() always runs renovate before
     * returning.
     */
    private List<WelveniaVillageLayout.Placement> ordered;
    /**
     * These are cumulative sizes of the placement list after each stage, not per-stage counts; the
     * palace entrance appended afterwards is counted by none of them.
     */
    private int legacyBlocks, remakeBlocks, finishBlocks;
    private WelveniaKingdomLayout(){}
    public static WelveniaKingdomLayout create(){
        WelveniaKingdomLayout g=new WelveniaKingdomLayout();
        // Order matters because later steps overwrite earlier ones. For example, roads cuts the
        // palace stair through the portcullis bars set by fortifications, and details sets them
        // again. renovate must come last because it reads the finished map.
        g.land(); g.fortifications(); g.roads(); g.districts(); g.market(); g.warehouse();
        g.convoy(); g.forest(); g.grimosCave(); g.palace(); g.archive(); g.sewer(); g.details();
        g.renovate(); return g;
    }
    private static WelveniaVillageLayout.StoryPoint p(String t,int x,int y,int z,int ex,int ey,int ez){
        return new WelveniaVillageLayout.StoryPoint(t,new WelveniaVillageLayout.Pos(x,y,z),new WelveniaVillageLayout.Pos(ex,ey,ez));
    }
    private static Resident r(String id,String n,int x,int y,int z,int role,String d){
        return new Resident(id,n,new WelveniaVillageLayout.Pos(x,y,z),role,d);
    }
    /**
     * Read-only view of the live map, so it reflects the state after renovate, including remake,
     * finish and entrance tiles.
     */
    public Map<WelveniaVillageLayout.Pos,WelveniaVillageLayout.Tile> tiles(){ return Collections.unmodifiableMap(tiles); }
    public List<WelveniaVillageLayout.Placement> placements(){ return ordered; }
    public int legacyBlocks(){ return legacyBlocks; } public int remakeBlocks(){ return remakeBlocks; } public int finishBlocks(){ return finishBlocks; }
    /**
     * The extra capacity only presizes the ArrayList and does not limit it.
     */
    private void renovate(){ ArrayList<WelveniaVillageLayout.Placement> out=new ArrayList<>(tiles.size()+400000);
        tiles.forEach((pos,tile)->out.add(new WelveniaVillageLayout.Placement(pos,tile))); legacyBlocks=out.size();
        // A remake tile is added only where it differs from the map's current tile, including
        // positions the map lacks, since equals with null is false under the Object contract. The
        // map is updated as well, so the finish stage sees the change.
        WelveniaKingdomRemake.create().forEach((pos,tile)->{ if(!tile.equals(tiles.get(pos))){ out.add(new WelveniaVillageLayout.Placement(pos,tile)); tiles.put(pos,tile); } });
        // Finish receives the map after the remake changes. Every tile it returns is appended
        // without comparison, so a tile equal to the current one is still placed again.
        remakeBlocks=out.size(); WelveniaKingdomFinish.create(tiles).forEach((pos,tile)->{ out.add(new WelveniaVillageLayout.Placement(pos,tile)); tiles.put(pos,tile); });
        finishBlocks=out.size();
        // Palace entrance: opening, pillars, lintel, carpet and side lanterns.
        LinkedHashMap<WelveniaVillageLayout.Pos,WelveniaVillageLayout.Tile> gate=new LinkedHashMap<>();
        // The entrance is collected in its own LinkedHashMap and appended after every stage, so it
        // wins over all of them. Its ranges do not overlap, so each position enters only once.
        for(int x=-4;x<=4;x++) for(int y=71;y<=79;y++) for(int z=-192;z<=-190;z++)
            gate.put(new WelveniaVillageLayout.Pos(x,y,z),new WelveniaVillageLayout.Tile("air"));
        for(int x:new int[]{-5,5}) for(int y=71;y<=79;y++) for(int z=-192;z<=-190;z++)
            gate.put(new WelveniaVillageLayout.Pos(x,y,z),new WelveniaVillageLayout.Tile("quartz_pillar"));
        for(int x=-6;x<=6;x++) for(int z=-192;z<=-190;z++)
            gate.put(new WelveniaVillageLayout.Pos(x,80,z),new WelveniaVillageLayout.Tile("chiseled_quartz_block"));
        // The carpet at y70 runs from z -193 to -189, past both faces of the opening. The middle
        // five columns (|x| ≤ 2) are wool and the outer two on each side are quartz.
        for(int x=-4;x<=4;x++) for(int z=-193;z<=-189;z++) gate.put(new WelveniaVillageLayout.Pos(x,70,z),new WelveniaVillageLayout.Tile(Math.abs(x)<=2?"blue_wool":"smooth_quartz"));
        for(int x:new int[]{-6,6}){ for(int z=-191;z<=-189;z++) gate.put(new WelveniaVillageLayout.Pos(x,76,z),new WelveniaVillageLayout.Tile("smooth_quartz"));
            gate.put(new WelveniaVillageLayout.Pos(x,75,-189),new WelveniaVillageLayout.Tile("lantern","", "hanging")); }
        gate.forEach((pos,tile)->{out.add(new WelveniaVillageLayout.Placement(pos,tile)); tiles.put(pos,tile);});
        // List.copyOf gives an unmodifiable snapshot; later changes to out or tiles do not reach
        // it.
        ordered=List.copyOf(out);
    }
    /**
     * Linear search by target name. Returns the first match, or null when nothing matches.
     */
    public static WelveniaVillageLayout.StoryPoint point(String t){ return POINTS.stream().filter(x->x.target().equals(t)).findFirst().orElse(null); }
    public static boolean indoors(double x,double y,double z){ return INTERIORS.stream().anyMatch(i->i.contains(x,y,z)); }
    /**
     * Only "grimos" and "arteon" have boxes; any other name gives false. The y upper bound is
     * exclusive. Example: the grimos_arena point (158,59,-132) passes, since 136≤158≤180, 59≤59<77
     * and -147≤-132≤-109.
     */
    public static boolean arena(String boss,double x,double y,double z){
        return boss.equals("grimos") ? x>=136&&x<=180&&y>=59&&y<77&&z>=-147&&z<=-109
             : boss.equals("arteon") && x>=-25&&x<=25&&y>=48&&y<64&&z>=-313&&z<=-280;
    }
    /**
     * SEWER_BOSS (-103,27,-59) lies inside, on the lowest included y; y 43 itself is excluded.
     */
    public static boolean sewerArena(double x,double y,double z){ return x>=-129&&x<=-79&&y>=27&&y<43&&z>=-89&&z<=-30; }
    /**
     * Multiplication may overflow and wrap, but the mask clears the sign bit. Callers' remainders
     * are therefore never negative; for example, hash%6 is always in 0..5.
     */
    private static int hash(int x,int z){return (x*73428767^z*912931^0x41ca)&0x7fff_ffff;}

    private void land(){
        for(int x=-150;x<=210;x++)for(int z=-325;z<=175;z++){
            // e is how far the column lies beyond |x|=95 or north of z=-291, whichever is larger;
            // it is zero in the centre.
            int e=Math.max(Math.max(0,Math.abs(x)-95),Math.max(0,-z-291));
            // Inside the forest band (x>87, -171<z<-45) the rise is a wave clamped to 0..3.
            // Elsewhere it gains one block per 22 of e, capped at 3. Example: x=150, z=0 lies
            // outside the band, so e=55 and rise=2, giving dirt at y63 and y64 and grass at y65.
            int rise=x>87&&z<-45&&z>-171?Math.max(0,(int)(3*Math.sin(x*.07)*Math.cos(z*.07))):Math.min(3,e/22);
            for(int y=63;y<63+rise;y++) put(x,y,z,"dirt"); put(x,63+rise,z,"grass_block"); }
        // The river channel's air at y63..66 removes the grass just laid there.
        for(int z=-132;z<=175;z++)for(int x=-107;x<=-101;x++){ put(x,60,z,"gravel"); fill(x,61,z,x,62,z,"water"); air(x,63,z,x,66,z); }
        // The bridge decks come after the channel, so they replace its air at y63.
        for(int z:new int[]{88,-112}){ fill(-111,63,z-3,-97,63,z+3,"stone_bricks");
            for(int x=-110;x<=-98;x++){put(x,64,z-4,"stone_brick_wall");put(x,64,z+4,"stone_brick_wall");} }
        // The second fill replaces the plateau's top layer at y70 with smooth stone.
        fill(-82,63,-288,82,70,-178,"stone"); fill(-82,70,-288,82,70,-178,"smooth_stone");
    }
    private void fortifications(){
        for(int x=-72;x<=72;x++){wall(x,-164,63,8);wall(x,104,63,8);}
        for(int z=-164;z<=104;z++){wall(-72,z,63,8);wall(72,z,63,8);}
        for(int x:new int[]{-72,72})for(int z:new int[]{-164,-64,36,104}) tower(x,z,63,13,5,"stone_bricks","dark_prismarine");
        // After the south gate arch, a two-high lintel spans the side opening cut through the east
        // wall at z -7..-1, where the forest road from roads() arrives.
        arch(0,104,63,5,9); air(71,64,-7,74,70,-1); fill(71,71,-8,74,72,0,"stone_bricks");
        for(int x:new int[]{-82,82}){for(int z=-288;z<=-178;z++)wall(x,z,70,7);}
        for(int z:new int[]{-288,-178})for(int x=-82;x<=82;x++)wall(x,z,70,7);
        for(int x:new int[]{-82,82})for(int z:new int[]{-288,-178}) tower(x,z,70,16,5,"stone_bricks","dark_prismarine");
        // The bars fill the middle of the palace arch opening at x -3..3, y71..75.
        arch(0,-178,70,6,10); fill(-3,71,-178,3,75,-178,"iron_bars"); fill(-8,63,146,9,63,156,"stone_bricks");
        put(RETURN_STONE,"lodestone");
    }
    /**
     * Parameters run x, z, base y, height. A cap is placed only where (x+z)%3 is non-zero,
     * including negative remainders. Example: x=-72, z=-163 sums to -235, whose remainder is -1,
     * so a cap goes at y72 on base 63 with h=8.
     */
    private void wall(int x,int z,int y,int h){fill(x,y+1,z,x,y+h,z,"stone_bricks"); if((x+z)%3!=0)put(x,y+h+1,z,"stone_brick_wall");}
    /**
     * The opening is 2*half-1 wide, h-2 high and three deep, with posts at x±half and a two-layer
     * lintel on top. Example: arch(0,104,63,5,9) opens x -4..4, y64..70, with the lintel at
     * y71..72.
     */
    private void arch(int x,int z,int y,int half,int h){
        air(x-half+1,y+1,z-1,x+half-1,y+h-2,z+1);
        for(int dx:new int[]{x-half,x+half}) fill(dx,y+1,z-1,dx,y+h,z+1,"chiseled_stone_bricks");
        fill(x-half,y+h-1,z-1,x+half,y+h,z+1,"stone_bricks");
        for(int dx:new int[]{x-half-1,x+half+1})put(dx,y+5,z+2,"lantern");
    }
    /**
     * The tower is filled solid and then hollowed, leaving walls one block thick, a solid base at
     * y and a solid top at y+h.
     */
    private void tower(int cx,int z,int y,int h,int half,String wall,String roof){
        fill(cx-half,y,z-half,cx+half,y+h,z+half,wall);
        air(cx-half+1,y+1,z-half+1,cx+half-1,y+h-1,z+half-1);
        fill(cx-half-1,y+h+1,z-half-1,cx+half+1,y+h+1,z+half+1,roof);
        // Each pyramid layer shrinks by one on every side, so layer half+1 is a single block with
        // gold just above it. Example: half=5, h=13, y=63 gives the roof slab at y77, the apex at
        // y83 and the gold at y84.
        for(int i=1;i<=half+1;i++) fill(cx-half-1+i,y+h+1+i,z-half-1+i,cx+half+1-i,y+h+1+i,z+half+1-i,roof);
        put(cx,y+h+half+3,z,"gold_block");
        // y+yy-y equals yy. With y=63 and h=13, panes land at y67 and y72 on the south and west
        // face centres.
        for(int yy=y+4;yy<y+h;yy+=5){ put(cx,y+yy-y,z+half,"glass_pane"); put(cx-half,yy,z,"glass_pane"); }
    }
    private void roads(){
        path(-4,-164,4,151);
        for(int z:new int[]{88,44,-8,-64,-112}) path(-68,z-2,68,z+2);
        path(-60,-153,-56,91); path(56,-153,60,91); path(48,56,50,86);
        path(69,-7,115,-1); path(110,-67,115,-1); path(111,-68,158,-62); path(151,-79,157,-63);
        path(-112,85,-67,91); path(-112,-115,-67,-109);
        // A stone-brick border is filled first, then grass replaces its inside, and the main path
        // is laid through it again.
        fill(-25,63,-153,25,63,-120,"stone_bricks"); fill(-24,63,-152,24,63,-121,"grass_block"); path(-4,-164,4,-119);
        // Stair up to the palace terrace.
        for(int i=1;i<=7;i++){ int y=63+i,z=-163-2*i; air(-5,y,z-1,5,y+5,z); fill(-5,y,z-1,5,y,z-1,"stone_bricks");
            // Step i sits at y=63+i, z=-163-2i, with a solid block behind it at z-1 and five
            // blocks of headroom. Step 7 lands at y70, z -177, and its cut reaches the arch line
            // at z -178.
            for(int x=-5;x<=5;x++) put(x,y,z,"stone_brick_stairs","north","");
        }
        air(-5,71,-177,5,76,-177); fill(-5,70,-177,5,70,-179,"stone_bricks");
        fill(-5,70,-191,5,70,-179,"stone_bricks"); air(-4,71,-177,4,76,-179);
        for(int x:new int[]{-29,29}) for(int z:new int[]{-144,-127}) tree(x,z,63,"oak");
    }
    private void districts(){
        // Arguments are the two footprint corners, the door x on the z2 side, the wall block and
        // the roof block.
        house(-51,57,-28,81,-40,"white_terracotta","spruce_planks");
        house(28,58,52,82,43,"white_terracotta","dark_oak_planks");
        house(-53,-1,-29,18,-42,"bricks","deepslate_tiles");
        house(28,-1,52,18,37,"light_gray_terracotta","spruce_planks");
        house(-53,-53,-29,-23,-41,"white_terracotta","dark_prismarine");
        house(28,-53,52,-23,38,"calcite","dark_prismarine");
        house(-53,-100,-29,-76,-41,"white_terracotta","spruce_planks");
        house(28,-101,52,-77,42,"stone_bricks","deepslate_tiles");
        house(-53,-139,-29,-116,-39,"light_gray_terracotta","deepslate_tiles");
        house(29,-138,53,-116,42,"bricks","spruce_planks");
        for(int z:new int[]{-37,-90,68}) for(int x:new int[]{-22,22}){ fill(x-3,63,z-5,x+3,63,z+5,"grass_block"); tree(x,z,63,"oak"); }
        // Workshop and shop furnishings.
        put(-48,64,2,"blast_furnace","south",""); put(-48,64,6,"anvil"); put(-36,64,2,"smithing_table"); fill(-48,64,-49,-48,66,-39,"bookshelf");
        put(-36,64,-46,"brewing_stand"); put(-37,64,-43,"cauldron"); fill(30,64,-49,30,65,-40,"barrel"); put(46,64,-47,"amethyst_block");
        fill(31,64,61,31,66,67,"barrel"); put(34,64,62,"smoker","south",""); for(int x:new int[]{33,39,45}){put(x,64,-70,"hay_block");put(x,65,-70,"target");}
        fill(29,63,-74,54,63,-57,"gravel");
    }
    /**
     * The footprint is cleared up to y83, with floors at y63 and y70, a ceiling at y77 and the
     * roof from y78. Windows, the door and the stairwell are placed after the shell, so they
     * replace wall blocks.
     */
    private void house(int x1,int z1,int x2,int z2,int door,String wall,String roof){
        air(x1,64,z1,x2,83,z2); fill(x1,63,z1,x2,63,z2,"spruce_planks");
        for(int y=64;y<=76;y++) shell(x1,y,z1,x2,z2,y==64||y==70?"stone_bricks":wall);
        for(int x:new int[]{x1,x2})for(int z:new int[]{z1,z2})fill(x,64,z,x,77,z,"stripped_dark_oak_log");
        // Window pairs at y66 and y73 are two wide and repeat every five blocks: from x1+3 on the
        // z faces and from z1+4 on the x faces.
        for(int y:new int[]{66,73}){for(int x=x1+3;x<=x2-3;x+=5){fill(x,y,z1,x+1,y+1,z1,"glass_pane");fill(x,y,z2,x+1,y+1,z2,"glass_pane");}
            for(int z=z1+4;z<=z2-3;z+=5)for(int x:new int[]{x1,x2})fill(x,y,z,x,y+1,z+1,"glass_pane");}
        fill(x1,70,z1,x2,70,z2,"spruce_planks"); fill(x1,77,z1,x2,77,z2,"spruce_planks"); roof(x1-1,z1-1,x2+1,z2+1,78,roof);
        door(door,64,z2,"spruce_door","south","left"); path(door-1,z2+1,door+1,z2+3); put(door-2,67,z2+1,"lantern");
        // The stairwell air is cut after the y70 floor is laid, so the hole stays. Seven stairs
        // rise from y64 at z1+10 to y70 at z1+4.
        air(x2-6,64,z1+3,x2-3,74,z1+10); for(int s=0;s<7;s++)for(int x=x2-5;x<=x2-3;x++) put(x,64+s,z1+10-s,"spruce_stairs","north","");
        for(int f:new int[]{64,71}){ put(x1+2,f+5,z1+2,"lantern","","hanging"); put(x2-2,f+5,z2-2,"lantern","","hanging");
            // The same furniture goes on both storeys: f=64 on the ground floor, f=71 on top of
            // the y70 floor.
            bed(x1+3,f,z1+3,"red_bed"); put(x1+3,f,z1+7,"barrel"); fill(x1+5,f,z2-4,x1+8,f,z2-4,"spruce_slab"); put(x1+6,f,z2-5,"spruce_stairs","south",""); }
    }
    private void market(){
        fill(-26,63,22,26,63,63,"stone_bricks"); path(-4,22,4,63); path(-26,42,26,46);
        fill(-19,63,37,-11,63,45,"quartz_block"); fill(-18,64,38,-12,64,44,"water");
        for(int x=-19;x<=-11;x++)for(int z=37;z<=45;z++) if(x==-19||x==-11||z==37||z==45)put(x,64,z,"stone_brick_slab");
        // The column replaces the basin water at y64, and a water block tops it at y67.
        fill(-15,64,41,-15,66,41,"chiseled_quartz_block"); put(-15,67,41,"water");
        // The fabric alternates in loop order: (-17,26) blue, (-17,55) white, (17,26) blue,
        // (17,55) white.
        int i=0; for(int x:new int[]{-17,17})for(int z:new int[]{26,55}) stall(x,z,i++%2==0?"blue_wool":"white_wool");
        stall(-36,31,"red_wool"); stall(33,33,"green_wool");
    }
    /**
     * Four fence posts, a 9 by 7 canopy at y68, a slab counter along z-1 and a lantern hanging
     * under the canopy.
     */
    private void stall(int x,int z,String fabric){ for(int dx:new int[]{x-3,x+3})for(int dz:new int[]{z-2,z+2})fill(dx,64,dz,dx,67,dz,"oak_fence");
        fill(x-4,68,z-3,x+4,68,z+3,fabric); fill(x-2,64,z-1,x+2,64,z-1,"spruce_slab"); put(x,67,z,"lantern","","hanging"); }
    private void warehouse(){
        air(40,64,15,66,80,55); fill(40,63,15,66,63,55,"stone_bricks");
        for(int y=64;y<=72;y++) shell(40,y,15,66,55,"bricks");
        fill(40,73,15,66,73,55,"spruce_planks"); roof(39,14,67,56,74,"dark_oak_planks");
        door(48,64,55,"dark_oak_door","south","right"); door(49,64,55,"dark_oak_door","south","left");
        for(int x:new int[]{43,53,63})for(int z:new int[]{19,40,51}) put(x,72,z,"lantern","","hanging");
        fill(42,64,18,46,66,20,"barrel"); fill(42,64,43,45,65,48,"spruce_planks");
        // This is a breach through the east wall at z 24..30, y64..68, framed by a cracked block
        // above and bricks at both ends.
        air(65,64,24,67,68,30); put(66,69,24,"cracked_stone_bricks"); put(65,64,23,"bricks"); put(65,64,32,"bricks");
        // The barrel at (62,64,28) is the food_store point's first position.
        fill(59,63,24,68,63,28,"black_wool"); put(62,64,28,"barrel"); put(60,64,26,"bone_block");
        path(23,59,26,87); path(23,56,51,57); path(65,29,70,33); path(68,0,70,31);
    }
    /**
     * The coarse dirt at (0,63,137) marks the royal_convoy point, and the black wool strip below
     * replaces the road surface.
     */
    private void convoy(){ cart(-6,128,64,"hay_block"); cart(10,139,64,"barrel"); put(0,63,137,"coarse_dirt");
        put(2,64,132,"barrel"); put(1,64,133,"hay_block"); fill(-2,63,125,2,63,134,"black_wool");
        for(int x:new int[]{-9,13}) { put(x,64,133,"oak_fence"); put(x,65,133,"lantern"); } }
    private void forest(){
        // Trees stand on a 12 by 14 grid. The tests skip the three forest road corridors, the hill
        // area east of x 121 and north of z -70, and a clearing around (106,-33). Each kept tree
        // shifts by hash%5-2, which is -2..2, on each axis.
        for(int x=86;x<=202;x+=12)for(int z=-161;z<=24;z+=14) if((x<=121||z>=-70)&&(Math.abs(x-112)>=8||z<-73)&&(Math.abs(z+65)>=7||x>163)&&Math.abs(z+4)>=8&&(Math.abs(x-106)>=7||Math.abs(z+33)>=7)) tree(x+hash(x,z)%5-2,z+hash(z,x)%5-2,63,"spruce");
        // The bone block at (106,64,-33) is the devoured_forest point's first position.
        fill(101,64,-35,106,64,-35,"stripped_spruce_log"); put(101,65,-35,"spruce_log"); put(106,64,-33,"bone_block");
        fill(104,63,-42,114,63,-32,"coarse_dirt"); air(109,64,-41,115,67,-37); put(108,64,-40,"dark_oak_slab"); cart(119,-61,64,"bone_block");
        for(int z=-68;z<=-8;z+=8) put(109,63,z,"black_wool");
    }
    private void grimosCave(){
        // An ellipse centred at (159,-115) with radii 38 and 46; e>1 lies outside. The height is
        // 64+25*sqrt(1-e), which is 89 at the centre.
        for(int x=123;x<=196;x++)for(int z=-158;z<=-71;z++){double e=Math.pow((x-159)/38.0,2)+Math.pow((z+115)/46.0,2); if(e>1)continue;
            int top=64+(int)(25*Math.sqrt(1-e)); fill(x,64,z,x,top-1,z,"stone"); put(x,top,z,"grass_block"); }
        fill(127,58,-155,190,82,-97,"stone"); air(128,59,-154,189,80,-98); fill(128,58,-154,189,58,-98,"deepslate_tiles");
        // Marks a ring within 0.7 of radius 15 around (158,-132), the grimos_arena point.
        for(int x=130;x<=188;x++)for(int z=-153;z<=-100;z++) if(Math.abs(Math.hypot(x-158,z+132)-15)<.7)put(x,58,z,"polished_blackstone");
        // The entrance pit is cleared from y64 to y78. Six steps then descend northward, from y63
        // at z -80 to y58 at z -85.
        air(150,64,-80,158,78,-70); fill(151,63,-80,157,63,-71,"coarse_dirt"); for(int i=0;i<=5;i++){int y=63-i,z=-80-i;air(151,y+1,z,157,y+8,z);for(int x=151;x<=157;x++)put(x,y,z,"stone_stairs","south","");}
        air(151,59,-103,157,68,-86); fill(151,58,-103,157,58,-86,"coarse_dirt");
        for(int x:new int[]{130,187})for(int z:new int[]{-106,-124,-148}){fill(x,59,z,x,65,z,"bone_block");put(x,66,z,"soul_lantern");}
        for(int x:new int[]{132,184})for(int z:new int[]{-115,-144}){put(x,59,z,"barrel");put(x+1,59,z,"hay_block");put(x,60,z,"bone_block");}
        cart(133,-151,59,"bone_block"); cart(181,-103,59,"hay_block");
        put(154,63,-76,"chiseled_stone_bricks");
        // Hill over the cave; the cave and its entrance stay hollow below it.
        for(int x=115;x<=203;x++)for(int z=-180;z<=-67;z++){double e=Math.pow((x-159)/44.0,2)+Math.pow((z+123)/57.0,2); if(e>1)continue;
            // The stone starts at y83 over the chamber footprint, above its roof at y82. Over the
            // entrance strip it starts at y79, above the cut that reaches y78, so both stay
            // hollow.
            int top=68+(int)(42*Math.sqrt(1-e)), floor=x>=127&&x<=190&&z>=-155&&z<=-97?83:64;
            if(z>=-96&&z<=-63&&x>=150&&x<=158) floor=79;
            // When top is below floor, the fill writes nothing and no surface block is placed.
            // Example: the centre (159,-123) has e=0, top 110 and floor 83, giving stone at
            // y83..109 and a surface at y110.
            fill(x,floor,z,x,top-1,z,"stone"); if(top>=floor)put(x,top,z,hash(x,z)%9==0?"mossy_cobblestone":"grass_block"); }
    }
    private void palace(){
        air(-44,71,-272,44,111,-191); fill(-44,70,-272,44,70,-191,"smooth_quartz");
        // The chiseled band falls where y is a multiple of 7: 77, 84, 91 and 98.
        for(int y=71;y<=101;y++) shell(-44,y,-272,44,-191,y%7==0?"chiseled_quartz_block":"smooth_quartz");
        for(int x=-44;x<=44;x+=11)for(int z:new int[]{-272,-191}) fill(x,71,z,x,102,z,"quartz_pillar");
        for(int z=-272;z<=-191;z+=13)for(int x:new int[]{-44,44}) fill(x,71,z,x,102,z,"quartz_pillar");
        for(int y:new int[]{75,89}){ for(int x:new int[]{-36,-25,-14,12,23,34}) fill(x,y,-191,x+2,y+6,-191,"light_blue_stained_glass");
            for(int z:new int[]{-263,-249,-235,-221,-207})for(int x:new int[]{-44,44}) fill(x,y,z,x,y+6,z+2,"light_blue_stained_glass"); }
        // This air cut comes after the y84 floor, leaving a gallery opening over the hall that the
        // fences at y85 rail.
        fill(-44,84,-272,44,84,-191,"spruce_planks"); air(-12,84,-241,12,87,-194); fill(-44,102,-272,44,102,-191,"smooth_quartz");
        roof(-46,-274,46,-189,103,"dark_prismarine"); for(int x:new int[]{-44,44})for(int z:new int[]{-272,-191}) tower(x,z,70,37,5,"smooth_quartz","dark_prismarine");
        arch(0,-191,70,5,10); door(-1,71,-191,"dark_oak_door","south","right"); door(0,71,-191,"dark_oak_door","south","left");
        // The chiseled block at (0,70,-203) is the palace_reception point.
        fill(-2,70,-231,2,70,-193,"blue_wool"); put(0,70,-203,"chiseled_quartz_block");
        for(int x:new int[]{-13,13}){fill(x,71,-269,x,101,-198,"air");for(int z:new int[]{-264,-241,-219,-199})fill(x,71,z,x,101,z,"quartz_pillar");}
        for(int x:new int[]{-12,12}) fill(x,85,-241,x,85,-194,"dark_oak_fence"); fill(-12,85,-242,12,85,-242,"dark_oak_fence");
        fill(-15,71,-270,-15,82,-211,"smooth_quartz"); air(-15,71,-221,-15,75,-215); fill(15,71,-270,15,82,-211,"smooth_quartz"); air(15,71,-221,15,75,-215);
        for(int x:new int[]{-42,-19}) fill(x,71,-235,x,77,-212,"bookshelf");
        for(int z:new int[]{-213,-230}) fill(-39,71,z,-29,75,z,"bookshelf");
        for(int x:new int[]{-30,-23}){ fill(x,71,-226,x+2,71,-226,"spruce_slab"); put(x+1,71,-227,"spruce_stairs","south",""); } put(-25,71,-223,"lectern","south","");
        // The fill at y73..75 closes the wall above the two-high iron door. The chest and the
        // lever behind the wall are the royal_key and hidden_lever points.
        fill(-43,71,-240,-16,80,-240,"smooth_quartz"); door(-25,71,-240,"iron_door","south","left"); fill(-25,73,-240,-25,75,-240,"smooth_quartz"); put(-25,71,-243,"chest","south",""); put(-35,71,-242,"lever","south","floor");
        fill(-42,71,-263,-42,77,-244,"bookshelf"); fill(-34,71,-264,-23,71,-264,"spruce_slab"); fill(-40,71,-239,-40,75,-235,"smooth_quartz");
        // Fourteen steps climb north from y71 at z -247 to y84 at z -260, ending at the floor
        // patch at z -265..-261.
        air(28,71,-262,32,89,-245); for(int s=0;s<=13;s++)for(int x=29;x<=31;x++) put(x,71+s,-247-s,"quartz_stairs","north","");
        fill(28,84,-265,32,84,-261,"spruce_planks"); fill(-4,84,-258,4,84,-246,"blue_wool"); put(0,85,-253,"quartz_stairs","north","");
        fill(-2,85,-255,2,88,-255,"gold_block"); fill(-1,86,-254,1,88,-254,"blue_wool");
        fill(-42,85,-263,-42,90,-245,"bookshelf"); put(-30,85,-255,"lectern","south","");
        // The gold frame at y93 is 7 by 7, with its inner 5 by 5 cleared again. Lanterns hang
        // below its corners at y92.
        for(int z:new int[]{-205,-229,-256}){ fill(0,94,z,0,101,z,"iron_chain"); fill(-3,93,z-3,3,93,z+3,"gold_block"); air(-2,93,z-2,2,93,z+2);
            for(int x:new int[]{-3,3})for(int dz:new int[]{z-3,z+3})put(x,92,dz,"lantern","","hanging"); }
        for(int x:new int[]{-39,39})for(int z:new int[]{-201,-219,-239,-268})put(x,81,z,"lantern","","hanging");
        for(int x:new int[]{-65,65}){ for(int z:new int[]{-205,-250}){tree(x,z,70,"oak");fill(x-4,70,z-4,x+4,70,z+4,"grass_block");}}
    }
    private void archive(){
        // This shaft is drawn after palace(), so within its bounds it replaces palace blocks.
        fill(-52,47,-266,-41,76,-231,"stone_bricks");
        // The steps go y=70-s, z=-238-s, from y70 at z -238 down to y47 at z -261.
        for(int s=0;s<=23;s++){int y=70-s,z=-238-s;air(-49,y+1,z,-45,y+6,z);for(int x=-49;x<=-45;x++)put(x,y,z,"stone_brick_stairs","south","");}
        air(-49,71,-239,-40,75,-235); fill(-49,70,-239,-40,70,-235,"stone_bricks"); fill(-40,71,-239,-40,75,-235,"smooth_quartz");
        fill(-49,47,-265,-45,47,-262,"stone_bricks"); air(-49,48,-266,-45,54,-262);
        // The hall's north wall at z -264 covers the stair's exit passage, so the last air call
        // reopens it.
        fill(-57,46,-321,57,70,-264,"deepslate_bricks"); air(-56,48,-320,56,67,-265); fill(-56,47,-320,56,47,-265,"polished_deepslate"); air(-49,48,-266,-45,54,-264);
        for(int x:new int[]{-54,54})for(int z:new int[]{-269,-283,-297,-315}){fill(x,48,z,x,66,z,"deepslate_tile_wall");put(x,57,z,"soul_lantern");}
        for(int x:new int[]{-49,-41,39,48})for(int z:new int[]{-290,-313})fill(x,48,z,x+3,54,z+2,"bookshelf");
        fill(-38,48,-278,-38,52,-270,"bookshelf"); put(-34,48,-281,"lectern","south","");
        // A ring within 0.6 of radius 14 around (0,-297), where the arteon_arena point starts. The
        // quartz at (0,47,-304) is the broken_feather point.
        for(int x=-26;x<=26;x++)for(int z=-314;z<=-279;z++) if(Math.abs(Math.hypot(x,z+297)-14)<.6)put(x,47,z,"chiseled_deepslate");
        for(int x:new int[]{-29,29})for(int z:new int[]{-281,-297,-315}){fill(x,60,z,x,67,z,"iron_chain");put(x,59,z,"soul_lantern","","hanging");} put(0,47,-304,"chiseled_quartz_block");
        // This repeat is needed because the landing floor at y70, z -239..-235 replaced the top
        // step at z -238 with stone bricks.
        for(int s=0;s<=23;s++){int y=70-s,z=-238-s;air(-49,y+1,z,-45,y+6,z);for(int x=-49;x<=-45;x++)put(x,y,z,"stone_brick_stairs","south","");}
    }
    private void sewer(){
        fill(-63,35,-65,-54,69,-28,"stone_bricks");
        // Twenty-eight steps run from y63 at z -31 down to y36 at z -58.
        for(int s=0;s<=27;s++){int y=63-s,z=-31-s;air(-60,y+1,z,-56,y+5,z);for(int x=-60;x<=-56;x++)put(x,y,z,"stone_brick_stairs","south","");}
        air(-61,64,-31,-55,70,-28); fill(-61,63,-31,-55,63,-28,"stone_bricks");
        fill(-78,36,-62,-55,36,-56,"mossy_stone_bricks"); air(-78,37,-62,-55,42,-56);
        // The hall shell overwrites the corridor's west end, which is reopened later at x
        // -78..-74.
        fill(-134,25,-95,-74,45,-27,"stone_bricks"); air(-132,27,-93,-75,43,-29); fill(-132,26,-93,-75,26,-29,"mossy_stone_bricks");
        // Ledges outside the pool rectangle are solid up to y34, so they are walked on at y35,
        // above the water at y27..33.
        for(int x=-132;x<=-75;x++)for(int z=-93;z<=-29;z++) if(x<-128||x>-80||z<-88||z>-31) fill(x,27,z,x,34,z,"stone_bricks");
        for(int x=-128;x<=-80;x++)for(int z=-88;z<=-31;z++) fill(x,27,z,x,33,z,"water");
        for(int x=-127;x<=-81;x++)for(int z=-87;z<=-32;z++) if(x==-127||x==-81||z==-87||z==-32)put(x,30,z,"mossy_stone_bricks");
        // The reopened floor at y34 is level with the ledges.
        air(-78,35,-62,-74,42,-56); fill(-78,34,-62,-74,34,-56,"stone_bricks"); fill(-78,35,-60,-78,38,-56,"iron_bars");
        air(-66,37,-61,-54,42,-56); fill(-66,36,-61,-54,36,-56,"stone_bricks"); put(VALVE,"lever","south","floor");
        put(SEWER_START,"conduit"); put(SEWER_REWARD,"chest","south","");
        for(int x:new int[]{-130,-77})for(int z:new int[]{-33,-59,-89}){fill(x,35,z,x,42,z,"mossy_stone_bricks");put(x,40,z+1,"lantern");}
        for(int x:new int[]{-128,-80}) fill(x,40,-91,x,40,-31,"copper_block");
        for(int z:new int[]{-91,-30}) fill(-128,40,z,-80,40,z,"copper_block");
        for(int z:new int[]{-84,-72,-43}) put(-126,35,z,"barrel");
        for(int x:new int[]{-117,-97}){fill(x,38,-90,x,43,-90,"iron_chain");put(x,37,-90,"lantern","","hanging");}
        // This redraws the flight because the y63 landing replaced its top step, and the y36
        // corridor and valve-room floors, with their air, replaced the lowest steps near z
        // -56..-58.
        for(int s=0;s<=27;s++){int y=63-s,z=-31-s;air(-60,y+1,z,-56,y+5,z);for(int x=-60;x<=-56;x++)put(x,y,z,"stone_brick_stairs","south","");}
        // These stairs cover the one-block drop from the y36 corridor floor to the y34 passage
        // floor.
        fill(-74,35,-62,-74,35,-56,"stone_brick_stairs");
    }
    /**
     * Restores the bars that the top step of the palace stair in roads() cleared; without this
     * line the arch stays open.
     */
    private void details(){fill(-3,71,-178,3,75,-178,"iron_bars");
        for(int x:new int[]{-8,8})for(int z:new int[]{121,92,62,12,-36,-86,-121,-153})lamp(x,64,z);
        for(int x:new int[]{-62,-25,25,62})for(int z:new int[]{45,-9,-113})lamp(x,64,z);
        // The chiseled block marks the palace_outlook point and replaces the path block there.
        for(int x:new int[]{-9,9})for(int z:new int[]{-185,-276})lamp(x,71,z); put(0,63,-132,"chiseled_stone_bricks");
        for(int x:new int[]{-26,26})for(int z:new int[]{-146,-130}){put(x,64,z,"spruce_slab");put(x+1,64,z,"spruce_stairs","south","");}
        for(int x:new int[]{-68,68})for(int z:new int[]{83,21,-31,-93,-144}){put(x,64,z,"barrel"); put(x,65,z,"flower_pot");}
    }
    /**
     * Ground at y63 is gravel when hash%6 is 0 and stone bricks otherwise, with four blocks of air
     * above. Corners may come in any order because min and max are used.
     */
    private void path(int x1,int z1,int x2,int z2){for(int x=Math.min(x1,x2);x<=Math.max(x1,x2);x++)for(int z=Math.min(z1,z2);z<=Math.max(z1,z2);z++){put(x,63,z,hash(x,z)%6==0?"gravel":"stone_bricks");air(x,64,z,x,67,z);}}
    /**
     * Leaf layers at y+5..y+8 have radii 3, 3, 2 and 2, drop only the far corners at radius 3, and
     * replace the top two log blocks.
     */
    private void tree(int x,int z,int y,String b){fill(x,y+1,z,x,y+6,z,b+"_log");for(int l=0;l<4;l++){int rr=3-l/2;for(int dx=-rr;dx<=rr;dx++)for(int dz=-rr;dz<=rr;dz++)if(Math.abs(dx)+Math.abs(dz)<=rr+2)put(x+dx,y+5+l,z+dz,b+"_leaves");}}
    /**
     * The ridge runs along z, and the rise grows by one every three blocks in from the nearer x
     * edge. The gable ends fill z1 and z2 up to the roof line. Example: 26 columns peak at a rise
     * of 4.
     */
    private void roof(int x1,int z1,int x2,int z2,int y,String m){for(int x=x1;x<=x2;x++){int rise=Math.min(x-x1,x2-x)/3;fill(x,y+rise,z1,x,y+rise,z2,m);fill(x,y-1,z1,x,y+rise-1,z1,m);fill(x,y-1,z2,x,y+rise-1,z2,m);}}
    private void shell(int x1,int y,int z1,int x2,int z2,String b){fill(x1,y,z1,x2,y,z1,b);fill(x1,y,z2,x2,y,z2,b);fill(x1,y,z1,x1,y,z2,b);fill(x2,y,z1,x2,y,z2,b);}    private void lamp(int x,int y,int z){fill(x,y,z,x,y+3,z,"stone_brick_wall");put(x,y+4,z,"lantern");}
    private void bed(int x,int y,int z,String type){put(x,y,z,type,"south","foot");put(x,y,z+1,type,"south","head");}
    /**
     * Parameters run x, z, y. Trapdoors at x±3, z±2 act as wheels.
     */
    private void cart(int x,int z,int y,String cargo){fill(x-2,y,z-3,x+2,y,z+3,"spruce_planks");fill(x-1,y+1,z-2,x+1,y+1,z+2,cargo);for(int dx:new int[]{x-3,x+3})for(int dz:new int[]{z-2,z+2})put(dx,y,dz,"dark_oak_trapdoor","east","");}
    /**
     * For "left" this builds lower_left and upper_left.
     */
    private void door(int x,int y,int z,String m,String f,String h){put(x,y,z,m,f,"lower_"+h);put(x,y+1,z,m,f,"upper_"+h);}
    private void air(int x1,int y1,int z1,int x2,int y2,int z2){fill(x1,y1,z1,x2,y2,z2,"air");}
    /**
     * The loops are inclusive and run upward from the first corner, so a first coordinate greater
     * than the second writes nothing on that axis.
     */
    private void fill(int x1,int y1,int z1,int x2,int y2,int z2,String t){for(int x=x1;x<=x2;x++)for(int y=y1;y<=y2;y++)for(int z=z1;z<=z2;z++)put(x,y,z,t);}
    private void put(WelveniaVillageLayout.Pos p,String t){put(p.x(),p.y(),p.z(),t);}
    private void put(WelveniaVillageLayout.Pos p,String t,String f,String h){put(p.x(),p.y(),p.z(),t,f,h);}
    private void put(int x,int y,int z,String t){put(x,y,z,t,"","");}
    /**
     * Every put overload ends here, with empty strings for the two extra values; the map put
     * replaces any earlier tile at the same position.
     */
    private void put(int x,int y,int z,String t,String f,String h){tiles.put(new WelveniaVillageLayout.Pos(x,y,z),new WelveniaVillageLayout.Tile(t,f,h));}
}
