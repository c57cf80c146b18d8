/*
 * Builds an in-memory block map of a walled mountain village with terraced slopes, houses, three
 * relay platforms, a star-warden arena and a domed observatory, keyed by position. The static
 * tables of buildings, story points and citizens drive both the building pass and public lookups
 * such as point, arena and floor. create runs build once, and build adds layers in a fixed order:
 * landscape, houses, town details, terraces, observatory, then story-point and citizen clearings,
 * then the return lodestone. Each put overwrites any earlier tile at the same position, so later
 * steps win, and air only blanks positions that already hold a tile.
 */
package org.welvenia.welvenia;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class WelveniaSerneLayout {
    /**
     * Inclusive x and z bounds of the terrain loop in landscape; columns at |x| of 86 or more and
     * the MAX_Z row also get a boundary wall.
     */
    public static final int MIN_X = -88;
    public static final int MAX_X = 88;
    public static final int MIN_Z = -12;
    public static final int MAX_Z = 268;
    /**
     * Same position as the anchor of the serne_gate story point.
     */
    public static final WelveniaVillageLayout.Pos ENTRY = new WelveniaVillageLayout.Pos(0, 64, 4);
    /**
     * Placed last in build, so no clearing step can overwrite the lodestone.
     */
    public static final WelveniaVillageLayout.Pos RETURN_STONE = new WelveniaVillageLayout.Pos(6, 64, 6);

    /**
     * Footprint corners are inclusive and floor is the plank level; door() truncates toward zero,
     * e.g. x1=-20, x2=-5 gives -25/2 = -12, and the two-wide door spans dx and dx+1.
     */
    public record Building(String id, int x1, int z1, int x2, int z2, int floor, boolean upstairs) { public int door(){return (x1+x2)/2;} }
    /**
     * Only pos is read in this class, to clear a 3x3x3 space in build.
     */
    public record Citizen(String id, String name, WelveniaVillageLayout.Pos pos, int role, String line, String freed) {}

    /**
     * Every footprint ends at z 82 or less, so houses and their door paths at z2+3 stay on the
     * flat terrace where floor(z) is 63.
     */
    public static final List<Building> BUILDINGS = List.of(new Building("ranger_lodge",-20,2,-5,20,63,false),new Building("lantern_inn",-59,14,-31,38,63,true),new Building("lens_workshop",28,18,54,39,63,false),new Building("observers_home",-53,52,-26,75,63,true),new Building("mountain_infirmary",34,55,60,78,63,false),new Building("west_weaver",-83,9,-67,28,63,false),new Building("west_family",-82,38,-66,56,63,true),new Building("herbalist_home",-80,65,-63,82,63,false),new Building("east_family",65,16,83,36,63,true),new Building("porters_lodge",68,49,85,70,63,false));

    /**
     * The approach sits two blocks south (+z) of the anchor at the same height.
     */
    private static WelveniaVillageLayout.StoryPoint p(String target,int x,int y,int z){return new WelveniaVillageLayout.StoryPoint(target,new WelveniaVillageLayout.Pos(x,y,z),new WelveniaVillageLayout.Pos(x,y,z+2));}
    /**
     * Arena and bridge entries give their own approach; targets ending in "arena" keep their
     * anchor uncleared in clearPoint.
     */
    public static final List<WelveniaVillageLayout.StoryPoint> POINTS = List.of(
        p("serne_gate",0,64,4), p("serne_ranger",-11,64,12), p("serne_reservoir",-8,64,44),
        p("serne_innkeeper",-40,64,28), p("serne_observer",-38,64,63), p("serne_logbook",-45,64,67),
        p("serne_west_relay",-45,68,106), p("serne_east_relay",40,68,112), p("serne_north_relay",10,72,136),
        p("serne_alignment",12,72,151),
        new WelveniaVillageLayout.StoryPoint("star_warden_arena",new WelveniaVillageLayout.Pos(-24,72,151),new WelveniaVillageLayout.Pos(-24,72,136)),
        new WelveniaVillageLayout.StoryPoint("serne_bridge",new WelveniaVillageLayout.Pos(8,76,182),new WelveniaVillageLayout.Pos(8,77,184)),
        p("serne_observatory",8,80,191),
        new WelveniaVillageLayout.StoryPoint("astral_story_arena",new WelveniaVillageLayout.Pos(8,80,220),new WelveniaVillageLayout.Pos(8,80,192)),
        p("serne_restored_sky",18,80,250),
        p("serne_departure",-2,64,27)
    );
    /**
     * Story points whose anchor clearing is widened from a single column to 3x3.
     */
    public static final Set<String> NPC_TARGETS = Set.of("serne_ranger","serne_innkeeper","serne_observer");
    /**
     * Story points that receive a lectern at their anchor.
     */
    public static final Set<String> CLUE_TARGETS = Set.of("serne_reservoir","serne_logbook","serne_west_relay","serne_east_relay","serne_north_relay","serne_alignment","serne_restored_sky","serne_departure");
    public static final List<Citizen> CITIZENS = List.of(
        new Citizen("lensmaker","렌즈 장인 벤",new WelveniaVillageLayout.Pos(42,64,28),2,"균열 난 렌즈를 모으고 있소. 관측소의 별빛이 산 아래로 돌아오지 않으니 유리도 울더군.","이제는 하늘을 가둘 렌즈가 아니라, 별을 보여줄 렌즈를 만들겠소."),
        new Citizen("weaver","산마을 직조사",new WelveniaVillageLayout.Pos(-75,64,18),3,"두꺼운 천은 여관에 가져다주세요. 산길에서 돌아오지 못한 사람들의 자리를 데워두고 있어요.","오늘은 기다리던 이들에게 직접 이 담요를 건넸어요."),
        new Citizen("porter","산길 짐꾼",new WelveniaVillageLayout.Pos(77,64,60),5,"돌다리 너머부터 오래된 수호병들이 움직여요. 마을 안에서는 무기를 내려놔도 됩니다.","내일 첫 짐은 밀가루예요. 관측소에 부품을 나르는 일은 잠시 쉬려고요."),
        new Citizen("healer","산마을 치료사",new WelveniaVillageLayout.Pos(44,64,67),4,"관측대에서 온 사람들은 같은 빛을 봤다고 해요. 잠든 뒤에도 눈을 찡그립니다.","다들 편히 잠들었어요. 창문으로 들어오는 빛도 더는 아프지 않대요."),
        new Citizen("child","별을 그리는 아이",new WelveniaVillageLayout.Pos(19,64,38),0,"저 세 개가 별, 달, 해래요. 옛날 관측사들은 밤하늘부터 읽었대요.","오늘 밤에는 진짜 별을 그릴 거예요. 어제까지는 하늘이 너무 밝았거든요."),
        new Citizen("herbalist","산약초꾼",new WelveniaVillageLayout.Pos(-70,64,75),3,"세르네의 집들은 바람을 등지고 서 있어요. 길을 잃으면 따뜻한 창문 쪽으로 오세요.","다시 북쪽 비탈에 갈 수 있겠네요. 거기서만 피는 작은 꽃이 있어요."),
        new Citizen("courier","먼 길의 우편부",new WelveniaVillageLayout.Pos(72,64,26),7,"칼리온에서 온 편지를 가지고 있어요. 산길이 열리면 다른 마을의 답장도 가져오겠죠.","이제 돌아가는 길에도 전할 이야기가 생겼네요."),
        new Citizen("watcher","관측소의 견습생",new WelveniaVillageLayout.Pos(19,68,99),9,"우리는 별의 위치를 기록했을 뿐이에요. 그 기록으로 누군가를 가두려던 건 아니었어요.","관측 기록은 모두에게 열어둘 거예요. 선생님도 그렇게 약속했어요.")
    );

    /**
     * Insertion-ordered map; re-putting an existing position changes its tile but keeps its
     * first-insertion place in iteration order.
     */
    private final LinkedHashMap<WelveniaVillageLayout.Pos,WelveniaVillageLayout.Tile> tiles=new LinkedHashMap<>();
    /**
     * The only way to obtain an instance, since the constructor is private; build runs exactly
     * once.
     */
    public static WelveniaSerneLayout create(){WelveniaSerneLayout l=new WelveniaSerneLayout();l.build();return l;}
    public Map<WelveniaVillageLayout.Pos,WelveniaVillageLayout.Tile> tiles(){return Collections.unmodifiableMap(tiles);}
    /**
     * A new list on each call, in the map's iteration order.
     */
    public List<WelveniaVillageLayout.Placement> placements(){return tiles.entrySet().stream().map(e->new WelveniaVillageLayout.Placement(e.getKey(),e.getValue())).toList();}
    /**
     * Linear scan returning the first matching target, or null if none matches.
     */
    public static WelveniaVillageLayout.StoryPoint point(String target){return POINTS.stream().filter(p->p.target().equals(target)).findFirst().orElse(null);}
    /**
     * Defaults to the observatory arena; e.g. (8, 80, 220) is inside, with x in -22..38, z in
     * 194..246 and 79 <= y < 96.
     */
    public static boolean arena(double x,double y,double z){return arena("astral_sentinel",x,y,z);}
    // Bounding boxes of the two boss arenas.
    public static boolean arena(String name,double x,double y,double z){return name.equals("star_warden")?x>=-39&&x<=-9&&z>=138&&z<=166&&y>=71&&y<84:name.equals("astral_sentinel")&&x>=-22&&x<=38&&z>=194&&z<=246&&y>=79&&y<96;}
    // Ground height by z: flat terraces joined by ramps rising one block every two.
    public static int floor(int z){if(z<=86)return 63;if(z<=94)return 63+(z-86)/2;if(z<=122)return 67;if(z<=130)return 67+(z-122)/2;if(z<=174)return 71;if(z<=190)return 71+(z-174)/2;return 79;}

    private void put(int x,int y,int z,String m){put(x,y,z,m,"","");}
    /**
     * Empty facing and half strings mean a tile with no orientation.
     */
    private void put(int x,int y,int z,String m,String f,String h){tiles.put(new WelveniaVillageLayout.Pos(x,y,z),new WelveniaVillageLayout.Tile(m,f,h));}
    /**
     * fill covers an inclusive box and does nothing when any lower bound exceeds its upper bound;
     * air never adds positions, so space that no earlier step wrote stays absent from the map.
     */
    private void fill(int x1,int y1,int z1,int x2,int y2,int z2,String m){for(int x=x1;x<=x2;x++)for(int y=y1;y<=y2;y++)for(int z=z1;z<=z2;z++)put(x,y,z,m);}    private void air(int x1,int y1,int z1,int x2,int y2,int z2){for(int x=x1;x<=x2;x++)for(int y=y1;y<=y2;y++)for(int z=z1;z<=z2;z++)if(tiles.containsKey(new WelveniaVillageLayout.Pos(x,y,z)))put(x,y,z,"air");}
    /**
     * path steps n+1 times along the longer axis, rounding each sample, and paves a (2r+1)-wide
     * square at floor(z), putting south-facing stairs where the ground rises and clearing four
     * blocks above; e.g. path(0,-8,0,32,3) takes 40 steps of one z each. lamp replaces the ground
     * with deepslate and stacks three fences and a lantern.
     */
    private void path(int x1,int z1,int x2,int z2,int r){int n=Math.max(Math.abs(x2-x1),Math.abs(z2-z1));for(int i=0;i<=n;i++){double t=n==0?0:(double)i/n;int cx=(int)Math.round(x1+(x2-x1)*t);int cz=(int)Math.round(z1+(z2-z1)*t);for(int x=cx-r;x<=cx+r;x++)for(int z=cz-r;z<=cz+r;z++){int y=floor(z);put(x,y,z,(x+z)%13==0?"polished_andesite":"stone_bricks");if(floor(z)>floor(z-1))put(x,y,z,"stone_brick_stairs","south","");air(x,y+1,z,x,y+4,z);}}}    private void lamp(int x,int z){int y=floor(z);fill(x,y+1,z,x,y+3,z,"spruce_fence");put(x,y+4,z,"lantern");put(x,y,z,"polished_deepslate");}
    /**
     * The foot is at z and the head one block north, both facing north.
     */
    private void bed(int x,int y,int z){put(x,y,z,"cyan_bed","north","foot");put(x,y,z-1,"cyan_bed","north","head");}
    /**
     * A two-wide double door at x and x+1, each half with lower and upper blocks.
     */
    private void door(int x,int y,int z){for(int i=0;i<2;i++){String h=i==0?"left":"right";put(x+i,y,z,"spruce_door","south","lower_"+h);put(x+i,y+1,z,"spruce_door","south","upper_"+h);}}

    /**
     * Stone fills from y 63 to one below the surface, which is empty where floor is 63; the
     * surface turns to gravel past z 94, and wall-top slabs appear where (x+z)%4 is 0.
     */
    private void landscape(){for(int x=MIN_X;x<=MAX_X;x++)for(int z=MIN_Z;z<=MAX_Z;z++){int y=floor(z);fill(x,63,z,x,y-1,z,"stone");put(x,y,z,z>94?"gravel":"grass_block");if(Math.abs(x)>=86||z==MAX_Z){fill(x,y+1,z,x,y+2,z,"cobbled_deepslate");if((x+z)%4==0)put(x,y+3,z,"deepslate_tile_slab");}}
        // Ridge height grows one block per three past |x| 58 plus a sine term of 0..6; e.g. x=86
        // gives 9 plus that term, topped with snow.
        for(int z=91;z<=188;z++)for(int x=-86;x<=86;x++)if(Math.abs(x)>58){int height=(Math.abs(x)-58)/3+(int)(3+3*Math.sin(z*.12));fill(x,floor(z)+1,z,x,floor(z)+height,z,"andesite");put(x,floor(z)+height+1,z,"snow_block");}
        // Main road north from the gate, a jog to x=8 and on to z=194 at the observatory, plus
        // side streets at x=±62 and cross streets.
        path(0,-8,0,32,3);path(0,32,8,32,3);path(8,32,8,194,3);path(-62,0,-62,87,2);path(62,0,62,87,2);for(int z:new int[]{1,42,83})path(-85,z,85,z,2);path(-62,31,-86,31,2);path(62,39,85,39,2);path(62,73,85,73,2);path(-62,59,-85,59,2);path(-62,85,-84,85,2);
        // Lamps line the lower town and the bridge approach; the later paths branch from the main
        // road to the relays, the arena and the alignment point.
        for(int z=8;z<87;z+=16)for(int x:new int[]{23,-24})lamp(x,z);for(int z=99;z<=187;z+=17)for(int x:new int[]{2,14})lamp(x,z);path(8,106,-45,106,2);path(8,112,40,112,2);path(8,134,-24,134,2);path(-24,134,-24,140,2);path(8,136,12,136,2);path(8,153,20,153,2);}

    /**
     * Walls rise to top (6 or 10 above the floor), stone bricks for the lowest two levels and logs
     * above, with corner posts one block higher.
     */
    private void house(Building b){int x1=b.x1,z1=b.z1,x2=b.x2,z2=b.z2,y=b.floor,top=y+(b.upstairs?10:6);fill(x1,y,z1,x2,y,z2,"spruce_planks");for(int level=y+1;level<=top;level++){String wall=level<=y+2?"stone_bricks":"stripped_spruce_log";fill(x1,level,z1,x2,level,z1,wall);fill(x1,level,z2,x2,level,z2,wall);fill(x1,level,z1,x1,level,z2,wall);fill(x2,level,z1,x2,level,z2,wall);}for(int x:new int[]{x1,x2})for(int z:new int[]{z1,z2})fill(x,y+1,z,x,top+1,z,"dark_oak_log");
        // Window pairs repeat every 5 blocks along the z walls and every 6 along the x walls, with
        // a second row when upstairs.
        for(int x=x1+3;x<x2-2;x+=5)for(int z:new int[]{z1,z2}){fill(x,y+3,z,x+1,y+4,z,"yellow_stained_glass");if(b.upstairs)fill(x,y+8,z,x+1,y+9,z,"yellow_stained_glass");}for(int z=z1+3;z<z2-2;z+=6)for(int x:new int[]{x1,x2}){fill(x,y+3,z,x,y+4,z+1,"yellow_stained_glass");if(b.upstairs)fill(x,y+8,z,x,y+9,z+1,"yellow_stained_glass");}
        // Roof height rises by half the distance to the nearer x edge, plus a one-block overhang;
        // e.g. the ranger lodge goes from top+2 at its eaves to top+6 at x=-13. The door is set in
        // the z2 wall.
        for(int x=x1-1;x<=x2+1;x++)for(int z=z1-1;z<=z2+1;z++){int roof=top+2+Math.min(x-x1+1,x2+1-x)/2;put(x,roof,z,"deepslate_tiles");put(x,roof-1,z,"deepslate_tiles");if(z==z1||z==z2)fill(x,top+1,z,x,roof-2,z,"spruce_planks");}fill(x1+1,top,z1+1,x2-1,top,z2-1,"spruce_planks");int dx=b.door();door(dx,y+1,z2);fill(dx,y+3,z2,dx+1,y+3,z2,"yellow_stained_glass");
        // Upstairs gets a floor at y+5, a stairwell hole cut into it and a stair run rising north
        // from z2-2 to floor level at z2-6, with beds every 6 blocks of z.
        if(b.upstairs){fill(x1+1,y+5,z1+1,x2-1,y+5,z2-1,"spruce_planks");air(x1+2,y+5,z2-6,x1+3,y+5,z2-2);for(int i=0;i<5;i++)for(int x=x1+2;x<=x1+3;x++)put(x,y+1+i,z2-2-i,"spruce_stairs","north","");for(int z=z1+4;z<z2-6;z+=6){bed(x2-3,y+6,z);put(x2-5,y+6,z,"barrel");}put(x2-3,y+9,z2-3,"lantern","","hanging");}else bed(x2-3,y+1,z1+8);
        // The door path runs south, then east or west to the nearest road: x=-62 when x2 < -60,
        // x=62 when x1 > 60, else the main road at 8; e.g. the lens workshop (x1=28) joins 8.
        fill(x1+2,y+1,z1+2,x1+3,y+2,z1+2,"bookshelf");put(x2-3,y+1,z2-3,"barrel");put(x2-3,y+2,z2-3,"flower_pot");put(x1+3,y+1,z1+4,"crafting_table");put(x1+3,y+(b.upstairs?4:5),z1+4,"lantern","","hanging");fill(dx+3,y+1,z1+3,Math.min(x2-2,dx+5),y+1,z1+3,"spruce_slab");put(dx+3,y+1,z1+4,"spruce_stairs","north","");fill(x1+2,top+1,z1+2,x1+3,top+5,z1+3,"bricks");lamp(dx-3,z2+2);path(dx,z2+2,dx,z2+3,1);path(dx,z2+3,x2<-60?-62:x1>60?62:8,z2+3,1);}
    /**
     * Leaf radius (height+3-level)/3 shrinks upward to 0 at the tip; e.g. height 8 gives radius 3
     * at level 2, and leaves skip the trunk column.
     */
    private void pine(int x,int z,int height){int y=floor(z);fill(x,y+1,z,x,y+height,z,"spruce_log");for(int level=2;level<=height+2;level++){int r=Math.max(0,(height+3-level)/3);for(int dx=-r;dx<=r;dx++)for(int dz=-r;dz<=r;dz++)if(Math.abs(dx)+Math.abs(dz)<=r+1&&!(dx==0&&dz==0&&level<=height))put(x+dx,y+level,z+dz,"spruce_leaves");}}
    /**
     * A plaza disc of radius under 8 around (18, 51) with a copper ring about 3 blocks in radius
     * standing in the x-y plane at z=51 and a sea lantern at its centre.
     */
    private void townDetails(){for(int x=10;x<=25;x++)for(int z=43;z<=59;z++)if(Math.hypot(x-18,z-51)<8)put(x,63,z,"polished_deepslate");fill(17,64,50,19,65,52,"waxed_oxidized_cut_copper");for(int y=-3;y<=3;y++)for(int z=-3;z<=3;z++)if(Math.abs(z*z+y*y-9)<3)put(18+z,69+y,51,"waxed_oxidized_cut_copper");put(18,69,51,"sea_lantern");
        // A basin of radius 5 around (-12, 52): water where the distance is under 4, a stone rim
        // with slabs outside that.
        for(int x=-17;x<=-7;x++)for(int z=47;z<=57;z++)if(Math.hypot(x+12,z-52)<=5){double d=Math.hypot(x+12,z-52);put(x,63,z,d<4?"water":"stone_bricks");if(d>=4)put(x,64,z,"stone_brick_slab");}for(int x:new int[]{-18,-6})lamp(x,58);
        // Gate pillars at x=±6 reach y 72 and carry a tiled lintel and copper cap above the entry.
        fill(31,64,22,33,65,24,"bricks");put(32,64,25,"blast_furnace","south","");put(35,64,25,"anvil");put(37,64,22,"smithing_table");for(int x:new int[]{-85,85})for(int z:new int[]{-5,43,82})pine(x,z,8);for(int x:new int[]{-53,48})for(int z:new int[]{94,121,170})pine(x,z,10);for(int x:new int[]{-6,6})fill(x,64,-2,x,72,-2,"cobbled_deepslate");fill(-6,73,-3,6,74,-1,"deepslate_tiles");fill(-5,75,-3,5,75,-1,"waxed_oxidized_cut_copper");}

    /**
     * A deepslate disc of radius 7, two lit pillars and a copper ring in the x-y plane five blocks
     * north, using r² from 12 to 20.
     */
    private void relay(int x,int z){int y=floor(z);for(int dx=-7;dx<=7;dx++)for(int dz=-7;dz<=7;dz++)if(dx*dx+dz*dz<=49)put(x+dx,y,z+dz,"polished_deepslate");for(int dx:new int[]{-5,5}){fill(x+dx,y+1,z-3,x+dx,y+5,z-3,"deepslate_bricks");put(x+dx,y+6,z-3,"sea_lantern");}fill(x-3,y+1,z-5,x+3,y+1,z-5,"waxed_oxidized_cut_copper");for(int dx=-4;dx<=4;dx++)for(int dy=-4;dy<=4;dy++)if(Math.abs(dx*dx+dy*dy-16)<=4)put(x+dx,y+7+dy,z-5,"waxed_oxidized_cut_copper");put(x,y+7,z-5,"sea_lantern");}
    /**
     * The tiled floor spans x -42..-6 and z 134..169 at y 71, enclosing the star_warden arena box.
     */
    private void terraces(){relay(-45,106);relay(40,112);relay(10,136);for(int x=-42;x<=-6;x++)for(int z=134;z<=169;z++)put(x,71,z,(x+z)%7==0?"cracked_deepslate_tiles":"deepslate_tiles");for(int x:new int[]{-42,-6})for(int z:new int[]{134,169}){fill(x,72,z,x,77,z,"deepslate_bricks");put(x,78,z,"soul_lantern");}
        // The bridge ramp from z 174 to 190 gets parapet walls at x 2 and 14 with brick supports
        // below.
        for(int x=9;x<=17;x+=4){put(x,72,149,x==9?"amethyst_block":x==13?"blue_ice":"copper_block");put(x,71,149,"chiseled_deepslate");}for(int z=174;z<=190;z++)for(int x:new int[]{2,14}){int y=floor(z);fill(x,y-2,z,x,y,z,"deepslate_bricks");put(x,y+1,z,"deepslate_brick_wall");}}
    /**
     * Floor and walls cover only z >= 191 of a radius-40 disc at y 79, matching floor(z) past the
     * last ramp; walls start at distance 38.5.
     */
    private void observatory(){int cx=8,cz=220,r=40;for(int x=cx-r;x<=cx+r;x++)for(int z=cz-r;z<=cz+r;z++){double d=Math.hypot(x-cx,z-cz);if(d>r)continue;if(z>=191)put(x,79,z,d>37?"deepslate_bricks":((x-cx)*(x-cx)+(z-cz)*(z-cz))%43==0?"waxed_oxidized_cut_copper":"polished_deepslate");if(d>=38.5&&z>=191)for(int y=80;y<=101;y++)put(x,y,z,y%7==0?"waxed_oxidized_cut_copper":"deepslate_bricks");}
        // The dome is an ellipsoid shell (horizontal radius 40, vertical 24) kept where q is
        // 0.89..1.025, ribbed along axes, diagonals and every 8 levels. The air box matches the
        // astral_sentinel arena, and the pillars at cx±33 (x=-25 and 41) fall outside it; the
        // bridge corridor is then cut through and paved.
        for(int y=0;y<=24;y++)for(int dx=-41;dx<=41;dx++)for(int dz=-41;dz<=41;dz++){double q=(dx*dx+dz*dz)/1600d+y*y/576d;if(q<=1.025&&q>=.89)put(cx+dx,102+y,cz+dz,Math.abs(dx)<=1||Math.abs(dz)<=1||Math.abs(dx-dz)<=1||Math.abs(dx+dz)<=1||y%8==0?"waxed_oxidized_cut_copper":"light_blue_stained_glass");}fill(cx-2,126,cz-2,cx+2,126,cz+2,"waxed_oxidized_cut_copper");put(cx,127,cz,"sea_lantern");for(int x:new int[]{-33,33})for(int z:new int[]{202,220,240}){fill(cx+x,80,z,cx+x,100,z,"deepslate_bricks");put(cx+x,95,z,"sea_lantern");}for(int x=-32;x<=32;x++)for(int z=-32;z<=32;z++){double d=Math.hypot(x,z);if((Math.abs(d-19)<.45||Math.abs(d-29)<.45)&&cz+z>=194)put(cx+x,79,cz+z,"waxed_oxidized_cut_copper");}air(-22,80,194,38,95,246);for(int x=2;x<=14;x++)for(int z=180;z<=198;z++){air(x,floor(z)+1,z,x,91,z);put(x,floor(z),z,"stone_bricks");if(floor(z)>floor(z-1))put(x,floor(z),z,"stone_brick_stairs","south","");}for(int x:new int[]{-1,17}){fill(x,80,193,x,95,193,"deepslate_bricks");put(x,96,193,"sea_lantern");}fill(-1,96,192,17,98,194,"waxed_oxidized_cut_copper");for(int x:new int[]{-20,36})for(int z:new int[]{199,241})put(x,79,z,"sea_lantern");}

    /**
     * Air only blanks existing tiles, and the stone brick under the approach always gives a floor;
     * a clue lectern is placed after the clearing so it survives.
     */
    private void clearPoint(WelveniaVillageLayout.StoryPoint point){WelveniaVillageLayout.Pos p=point.anchor();WelveniaVillageLayout.Pos a=point.approach();int r=NPC_TARGETS.contains(point.target())?1:0;if(!point.target().endsWith("arena"))air(p.x()-r,p.y(),p.z()-r,p.x()+r,p.y()+2,p.z()+r);air(a.x()-1,a.y(),a.z()-1,a.x()+1,a.y()+2,a.z()+1);if(CLUE_TARGETS.contains(point.target()))put(p.x(),p.y(),p.z(),"lectern","south","");put(a.x(),a.y()-1,a.z(),"stone_bricks");}

    /**
     * Citizen clearing runs after the story points, so it can remove lecterns or floor that fall
     * inside its box.
     */
    private void build(){landscape();for(Building b:BUILDINGS)house(b);townDetails();terraces();observatory();for(WelveniaVillageLayout.StoryPoint point:POINTS)clearPoint(point);for(Citizen c:CITIZENS){WelveniaVillageLayout.Pos p=c.pos();air(p.x()-1,p.y(),p.z()-1,p.x()+1,p.y()+2,p.z()+1);}put(RETURN_STONE.x(),RETURN_STONE.y(),RETURN_STONE.z(),"lodestone");}
    /**
     * Private so instances come only from create.
     */
    private WelveniaSerneLayout(){}
}
