package org.welvenia.welvenia;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * The annotation has NeoForge register this class's static event handlers on the event bus for the
 * mod id "welvenia". The mod id string must match the mod's declared id, or that registration is
 * skipped.
 */
@EventBusSubscriber(modid = "welvenia")
public final class WelveniaSkills {
    /**
     * Each Skill row carries exactly one of these. The shown rows use only ACTIVE and PASSIVE.
     */
    public enum SkillType {
        ACTIVE,
        PASSIVE,
        UPGRADE
    }

    /**
     * Each Skill row names one weapon rule. NONE appears on every row of the druid, undertaker,
     * wraith, necromancer and soul jobs. It also appears on many passives, and on ROGUE_SMOKE even
     * though the other rogue actives use DAGGER.
     */
    public enum WeaponRule {
        NONE,
        SWORD,
        DAGGER,
        BOW,
        MAGE_STAFF,
        HEALER_STAFF
    }

    /**
     * Each row lists a numeric id, a short key, a translation key, a Korean display name, a Job, a
     * SkillType, five ints and a WeaponRule. Every id and every short key appears only once in
     * this enum. Short keys carry no job prefix, so a new row must not reuse a key from any other
     * job. values() and ordinal() follow declaration order, not id order. Inserting or moving a
     * row changes the ordinal of every row after it.
     */
    public enum Skill {
        /**
         * The translation key is always "skill.welvenia." plus a job segment plus "." plus the
         * short key. The segment follows the row's Job, not the id block: WRAITH rows use
         * "wraith", SOUL_BINDER rows use "soul_binder". A new row must keep the three parts in
         * step.
         */
        WARRIOR_SLASH(101, "slash", "skill.welvenia.warrior.slash", "검 휘두르기", Welvenia.Job.WARRIOR, SkillType.ACTIVE, 1, 3, 0, 3, 20, WeaponRule.SWORD),
        WARRIOR_HEAVY_STRIKE(102, "heavy_strike", "skill.welvenia.warrior.heavy_strike", "강타", Welvenia.Job.WARRIOR, SkillType.ACTIVE, 5, 12, 0, 8, 50, WeaponRule.SWORD),
        /**
         * Rows are ordered within a job by the first int after the SkillType, not by id. Here id
         * 106 (value 7) sits between 102 (value 5) and 103 (value 10). Code that needs id order
         * must sort explicitly.
         */
        WARRIOR_SWORD_MASTERY(106, "sword_mastery", "skill.welvenia.warrior.sword_mastery", "검술 숙련", Welvenia.Job.WARRIOR, SkillType.PASSIVE, 7, 28, 47, 0, 0, WeaponRule.SWORD),
        WARRIOR_DASH_SLASH(103, "dash_slash", "skill.welvenia.warrior.dash_slash", "돌진 베기", Welvenia.Job.WARRIOR, SkillType.ACTIVE, 10, 22, 0, 10, 70, WeaponRule.SWORD),
        WARRIOR_SPIN_SLASH(104, "spin_slash", "skill.welvenia.warrior.spin_slash", "회전 베기", Welvenia.Job.WARRIOR, SkillType.ACTIVE, 15, 33, 0, 12, 80, WeaponRule.SWORD),
        /**
         * On PASSIVE rows the last two ints are always 0. The mastery passives here carry 47 in
         * the third int, where most other rows have 0.
         */
        WARRIOR_VITALITY(107, "warrior_vitality", "skill.welvenia.warrior.warrior_vitality", "전사의 체력", Welvenia.Job.WARRIOR, SkillType.PASSIVE, 18, 42, 0, 0, 0, WeaponRule.NONE),
        /**
         * Some ACTIVE rows have 0 in the second and third ints while the earlier rows of the job
         * do not. A zero there does not by itself distinguish a row's SkillType.
         */
        WARRIOR_COMBO_SLASH(105, "combo_slash", "skill.welvenia.warrior.combo_slash", "연속 베기", Welvenia.Job.WARRIOR, SkillType.ACTIVE, 20, 0, 0, 15, 100, WeaponRule.SWORD),
        WARRIOR_SWORD_WAVE(108, "sword_wave", "skill.welvenia.warrior.sword_wave", "검기", Welvenia.Job.WARRIOR, SkillType.ACTIVE, 25, 38, 0, 12, 80, WeaponRule.SWORD),
        WARRIOR_EARTH_SPLIT(109, "earth_split", "skill.welvenia.warrior.earth_split", "대지 가르기", Welvenia.Job.WARRIOR, SkillType.ACTIVE, 30, 0, 0, 16, 120, WeaponRule.SWORD),
        WARRIOR_FIGHTING_SPIRIT(110, "fighting_spirit", "skill.welvenia.warrior.fighting_spirit", "투지", Welvenia.Job.WARRIOR, SkillType.PASSIVE, 35, 0, 0, 0, 0, WeaponRule.NONE),
        WARRIOR_SHATTER(111, "shatter", "skill.welvenia.warrior.shatter", "파쇄", Welvenia.Job.WARRIOR, SkillType.ACTIVE, 40, 0, 0, 18, 140, WeaponRule.SWORD),
        WARRIOR_STORM_COMBO(112, "storm_combo", "skill.welvenia.warrior.storm_combo", "폭풍 연격", Welvenia.Job.WARRIOR, SkillType.ACTIVE, 45, 0, 0, 22, 160, WeaponRule.SWORD),
        WARRIOR_FLASH(113, "flash", "skill.welvenia.warrior.flash", "일섬", Welvenia.Job.WARRIOR, SkillType.ACTIVE, 50, 0, 0, 30, 240, WeaponRule.SWORD),

        MAGE_MAGIC_BOLT(201, "magic_bolt", "skill.welvenia.mage.magic_bolt", "마력탄", Welvenia.Job.MAGE, SkillType.ACTIVE, 1, 3, 0, 5, 20, WeaponRule.MAGE_STAFF),
        MAGE_FIREBALL(202, "fireball", "skill.welvenia.mage.fireball", "화염구", Welvenia.Job.MAGE, SkillType.ACTIVE, 5, 12, 0, 10, 60, WeaponRule.MAGE_STAFF),
        MAGE_MAGIC_MASTERY(206, "magic_mastery", "skill.welvenia.mage.magic_mastery", "마력 숙련", Welvenia.Job.MAGE, SkillType.PASSIVE, 7, 28, 47, 0, 0, WeaponRule.NONE),
        MAGE_ICE_ARROW(203, "ice_arrow", "skill.welvenia.mage.ice_arrow", "얼음 화살", Welvenia.Job.MAGE, SkillType.ACTIVE, 10, 22, 0, 8, 50, WeaponRule.MAGE_STAFF),
        MAGE_LIGHTNING(204, "lightning", "skill.welvenia.mage.lightning", "번개", Welvenia.Job.MAGE, SkillType.ACTIVE, 15, 0, 0, 10, 60, WeaponRule.MAGE_STAFF),
        MAGE_MANA_CIRCULATION(207, "mana_circulation", "skill.welvenia.mage.mana_circulation", "마나 순환", Welvenia.Job.MAGE, SkillType.PASSIVE, 18, 42, 0, 0, 0, WeaponRule.NONE),
        MAGE_FIRE_BURST(205, "fire_burst", "skill.welvenia.mage.fire_burst", "화염 폭발", Welvenia.Job.MAGE, SkillType.ACTIVE, 20, 33, 0, 20, 160, WeaponRule.MAGE_STAFF),
        MAGE_CHAIN_LIGHTNING(208, "chain_lightning", "skill.welvenia.mage.chain_lightning", "연쇄 번개", Welvenia.Job.MAGE, SkillType.ACTIVE, 25, 38, 0, 14, 100, WeaponRule.MAGE_STAFF),
        MAGE_FREEZING_FIELD(209, "freezing_field", "skill.welvenia.mage.freezing_field", "빙결 지대", Welvenia.Job.MAGE, SkillType.ACTIVE, 30, 0, 0, 16, 120, WeaponRule.MAGE_STAFF),
        MAGE_OVERCHARGE(210, "overcharge", "skill.welvenia.mage.overcharge", "과충전", Welvenia.Job.MAGE, SkillType.PASSIVE, 35, 0, 0, 0, 0, WeaponRule.NONE),
        MAGE_MANA_RAMPAGE(211, "mana_rampage", "skill.welvenia.mage.mana_rampage", "마력 폭주", Welvenia.Job.MAGE, SkillType.ACTIVE, 40, 0, 0, 18, 200, WeaponRule.MAGE_STAFF),
        MAGE_METEOR(212, "meteor", "skill.welvenia.mage.meteor", "메테오", Welvenia.Job.MAGE, SkillType.ACTIVE, 45, 0, 0, 30, 240, WeaponRule.MAGE_STAFF),
        MAGE_ELEMENTAL_RAMPAGE(213, "elemental_rampage", "skill.welvenia.mage.elemental_rampage", "원소 폭주", Welvenia.Job.MAGE, SkillType.ACTIVE, 50, 0, 0, 40, 320, WeaponRule.MAGE_STAFF),

        ARCHER_POWER_SHOT(301, "power_shot", "skill.welvenia.archer.power_shot", "강화 사격", Welvenia.Job.ARCHER, SkillType.ACTIVE, 1, 3, 0, 3, 20, WeaponRule.BOW),
        ARCHER_RAPID_SHOT(302, "rapid_shot", "skill.welvenia.archer.rapid_shot", "연속 사격", Welvenia.Job.ARCHER, SkillType.ACTIVE, 5, 12, 0, 6, 50, WeaponRule.BOW),
        ARCHER_ARCHERY_MASTERY(306, "archery_mastery", "skill.welvenia.archer.archery_mastery", "궁술 숙련", Welvenia.Job.ARCHER, SkillType.PASSIVE, 7, 28, 47, 0, 0, WeaponRule.BOW),
        ARCHER_BACKSTEP_SHOT(303, "backstep_shot", "skill.welvenia.archer.backstep_shot", "후퇴 사격", Welvenia.Job.ARCHER, SkillType.ACTIVE, 10, 22, 0, 7, 70, WeaponRule.BOW),
        ARCHER_PIERCING_ARROW(304, "piercing_arrow", "skill.welvenia.archer.piercing_arrow", "관통 화살", Welvenia.Job.ARCHER, SkillType.ACTIVE, 15, 38, 0, 6, 50, WeaponRule.BOW),
        ARCHER_HAWK_EYE(307, "hawk_eye", "skill.welvenia.archer.hawk_eye", "매의 눈", Welvenia.Job.ARCHER, SkillType.PASSIVE, 18, 42, 0, 0, 0, WeaponRule.NONE),
        ARCHER_ARROW_RAIN(305, "arrow_rain", "skill.welvenia.archer.arrow_rain", "화살비", Welvenia.Job.ARCHER, SkillType.ACTIVE, 20, 33, 0, 12, 100, WeaponRule.BOW),
        ARCHER_WEAKPOINT_SHOT(308, "weakpoint_shot", "skill.welvenia.archer.weakpoint_shot", "약점 사격", Welvenia.Job.ARCHER, SkillType.ACTIVE, 25, 0, 0, 15, 140, WeaponRule.BOW),
        ARCHER_BINDING_ARROW(309, "binding_arrow", "skill.welvenia.archer.binding_arrow", "속박 화살", Welvenia.Job.ARCHER, SkillType.ACTIVE, 30, 0, 0, 10, 100, WeaponRule.BOW),
        ARCHER_HUNTER_FOCUS(310, "hunter_focus", "skill.welvenia.archer.hunter_focus", "사냥꾼의 집중", Welvenia.Job.ARCHER, SkillType.PASSIVE, 35, 0, 0, 0, 0, WeaponRule.NONE),
        ARCHER_SNIPE(311, "snipe", "skill.welvenia.archer.snipe", "저격", Welvenia.Job.ARCHER, SkillType.ACTIVE, 40, 0, 0, 18, 160, WeaponRule.BOW),
        ARCHER_STORM_SHOT(312, "storm_shot", "skill.welvenia.archer.storm_shot", "폭풍 사격", Welvenia.Job.ARCHER, SkillType.ACTIVE, 45, 0, 0, 25, 200, WeaponRule.BOW),
        ARCHER_UNERRING_ARROW(313, "unerring_arrow", "skill.welvenia.archer.unerring_arrow", "필중의 화살", Welvenia.Job.ARCHER, SkillType.ACTIVE, 50, 0, 0, 30, 240, WeaponRule.BOW),

        ROGUE_QUICK_SLASH(401, "quick_slash", "skill.welvenia.rogue.quick_slash", "빠른 베기", Welvenia.Job.ROGUE, SkillType.ACTIVE, 1, 3, 0, 3, 15, WeaponRule.DAGGER),
        ROGUE_DOUBLE_SLASH(402, "double_slash", "skill.welvenia.rogue.double_slash", "이중 베기", Welvenia.Job.ROGUE, SkillType.ACTIVE, 5, 12, 0, 5, 35, WeaponRule.DAGGER),
        ROGUE_DAGGER_MASTERY(406, "dagger_mastery", "skill.welvenia.rogue.dagger_mastery", "단검 숙련", Welvenia.Job.ROGUE, SkillType.PASSIVE, 7, 28, 47, 0, 0, WeaponRule.DAGGER),
        ROGUE_SHADOW_MOVEMENT(403, "shadow_movement", "skill.welvenia.rogue.shadow_movement", "그림자 이동", Welvenia.Job.ROGUE, SkillType.ACTIVE, 10, 22, 0, 6, 45, WeaponRule.DAGGER),
        ROGUE_AMBUSH(404, "ambush", "skill.welvenia.rogue.ambush", "기습", Welvenia.Job.ROGUE, SkillType.ACTIVE, 15, 0, 0, 8, 60, WeaponRule.DAGGER),
        ROGUE_AGILITY(407, "agility", "skill.welvenia.rogue.agility", "민첩", Welvenia.Job.ROGUE, SkillType.PASSIVE, 18, 42, 0, 0, 0, WeaponRule.NONE),
        ROGUE_BLADE_FLURRY(405, "blade_flurry", "skill.welvenia.rogue.blade_flurry", "칼날 난무", Welvenia.Job.ROGUE, SkillType.ACTIVE, 20, 33, 0, 12, 100, WeaponRule.DAGGER),
        ROGUE_VITAL_STRIKE(408, "vital_strike", "skill.welvenia.rogue.vital_strike", "급소 찌르기", Welvenia.Job.ROGUE, SkillType.ACTIVE, 25, 38, 0, 8, 60, WeaponRule.DAGGER),
        ROGUE_SMOKE(409, "smoke", "skill.welvenia.rogue.smoke", "연막", Welvenia.Job.ROGUE, SkillType.ACTIVE, 30, 0, 0, 8, 120, WeaponRule.NONE),
        ROGUE_ASSASSIN_SENSE(410, "assassin_sense", "skill.welvenia.rogue.assassin_sense", "암살자의 감각", Welvenia.Job.ROGUE, SkillType.PASSIVE, 35, 0, 0, 0, 0, WeaponRule.NONE),
        ROGUE_SHADOW_ASSAULT(411, "shadow_assault", "skill.welvenia.rogue.shadow_assault", "그림자 습격", Welvenia.Job.ROGUE, SkillType.ACTIVE, 40, 0, 0, 14, 120, WeaponRule.DAGGER),
        ROGUE_SHADOW_FLURRY(412, "shadow_flurry", "skill.welvenia.rogue.shadow_flurry", "그림자 난무", Welvenia.Job.ROGUE, SkillType.ACTIVE, 45, 0, 0, 18, 160, WeaponRule.DAGGER),
        ROGUE_ASSASSINATION(413, "assassination", "skill.welvenia.rogue.assassination", "암살", Welvenia.Job.ROGUE, SkillType.ACTIVE, 50, 0, 0, 24, 200, WeaponRule.DAGGER),

        HEALER_HEAL(501, "heal", "skill.welvenia.healer.heal", "치유", Welvenia.Job.HEALER, SkillType.ACTIVE, 1, 3, 0, 6, 40, WeaponRule.HEALER_STAFF),
        HEALER_HOLY_LIGHT(502, "holy_light", "skill.welvenia.healer.holy_light", "성스러운 빛", Welvenia.Job.HEALER, SkillType.ACTIVE, 5, 12, 0, 6, 30, WeaponRule.HEALER_STAFF),
        HEALER_DIVINE_MASTERY(506, "divine_mastery", "skill.welvenia.healer.divine_mastery", "신성력 숙련", Welvenia.Job.HEALER, SkillType.PASSIVE, 7, 28, 47, 0, 0, WeaponRule.NONE),
        HEALER_SHIELD(503, "shield", "skill.welvenia.healer.shield", "보호막", Welvenia.Job.HEALER, SkillType.ACTIVE, 10, 22, 0, 8, 100, WeaponRule.HEALER_STAFF),
        HEALER_AREA_HEAL(504, "area_heal", "skill.welvenia.healer.area_heal", "광역 치유", Welvenia.Job.HEALER, SkillType.ACTIVE, 15, 33, 0, 12, 100, WeaponRule.HEALER_STAFF),
        /**
         * Id 507 is ACTIVE, while 107, 207, 307 and 407 are PASSIVE. An id's position within its
         * hundred block therefore does not fix its SkillType.
         */
        HEALER_BLESSING(507, "blessing", "skill.welvenia.healer.blessing", "축복", Welvenia.Job.HEALER, SkillType.ACTIVE, 18, 42, 0, 10, 160, WeaponRule.HEALER_STAFF),
        HEALER_CLEANSE(505, "cleanse", "skill.welvenia.healer.cleanse", "정화", Welvenia.Job.HEALER, SkillType.ACTIVE, 20, 38, 0, 8, 80, WeaponRule.HEALER_STAFF),
        HEALER_HEALING_FIELD(508, "healing_field", "skill.welvenia.healer.healing_field", "치유의 영역", Welvenia.Job.HEALER, SkillType.ACTIVE, 25, 0, 0, 14, 120, WeaponRule.HEALER_STAFF),
        HEALER_JUDGEMENT_LIGHT(509, "judgement_light", "skill.welvenia.healer.judgement_light", "심판의 빛", Welvenia.Job.HEALER, SkillType.ACTIVE, 30, 0, 0, 15, 100, WeaponRule.HEALER_STAFF),
        HEALER_SAVING_HAND(510, "saving_hand", "skill.welvenia.healer.saving_hand", "구원의 손길", Welvenia.Job.HEALER, SkillType.PASSIVE, 35, 0, 0, 0, 0, WeaponRule.NONE),
        HEALER_SANCTUARY(511, "sanctuary", "skill.welvenia.healer.sanctuary", "성역", Welvenia.Job.HEALER, SkillType.ACTIVE, 40, 0, 0, 18, 160, WeaponRule.HEALER_STAFF),
        HEALER_LIFE_PRAYER(512, "life_prayer", "skill.welvenia.healer.life_prayer", "생명의 기도", Welvenia.Job.HEALER, SkillType.ACTIVE, 45, 0, 0, 22, 200, WeaponRule.HEALER_STAFF),
        HEALER_RESURRECTION(513, "resurrection", "skill.welvenia.healer.resurrection", "부활", Welvenia.Job.HEALER, SkillType.ACTIVE, 50, 0, 0, 30, 600, WeaponRule.HEALER_STAFF),

        /**
         * Druid rows have nonzero second and third ints on every early entry (for example 20 and
         * 40 at value 1). Their WeaponRule is always NONE. The block runs 601 to 608, and 607 is
         * declared before 605 and 606.
         */
        DRUID_THORN_VINE(601, "thorn_vine", "skill.welvenia.druid.thorn_vine", "가시덩굴", Welvenia.Job.DRUID, SkillType.ACTIVE, 1, 20, 40, 5, 50, WeaponRule.NONE),
        DRUID_NATURE_HEAL(602, "nature_heal", "skill.welvenia.druid.nature_heal", "자연의 치유", Welvenia.Job.DRUID, SkillType.ACTIVE, 5, 25, 45, 8, 160, WeaponRule.NONE),
        DRUID_ROOT(603, "root", "skill.welvenia.druid.root", "뿌리", Welvenia.Job.DRUID, SkillType.ACTIVE, 10, 30, 50, 10, 180, WeaponRule.NONE),
        DRUID_WOLF_FORM(604, "wolf_form", "skill.welvenia.druid.wolf_form", "늑대의 형상", Welvenia.Job.DRUID, SkillType.ACTIVE, 15, 30, 50, 10, 240, WeaponRule.NONE),
        DRUID_ANCIENT_TREE(607, "ancient_tree", "skill.welvenia.druid.ancient_tree", "고대의 나무", Welvenia.Job.DRUID, SkillType.ACTIVE, 25, 40, 55, 16, 440, WeaponRule.NONE),
        DRUID_BEAR_FORM(605, "bear_form", "skill.welvenia.druid.bear_form", "곰의 형상", Welvenia.Job.DRUID, SkillType.ACTIVE, 30, 45, 60, 12, 320, WeaponRule.NONE),
        DRUID_TIGER_FORM(606, "tiger_form", "skill.welvenia.druid.tiger_form", "호랑이의 형상", Welvenia.Job.DRUID, SkillType.ACTIVE, 40, 50, 60, 12, 280, WeaponRule.NONE),
        DRUID_WILD_INCARNATION(608, "wild_incarnation", "skill.welvenia.druid.wild_incarnation", "야생의 화신", Welvenia.Job.DRUID, SkillType.ACTIVE, 50, 55, 60, 22, 900, WeaponRule.NONE),

        /**
         * The 7xx block spans three Jobs: UNDERTAKER (701-704), WRAITH (705-708) and NECROMANCER
         * (709-713). A row's Job cannot be derived from the hundreds digit of its id.
         */
        UNDERTAKER_FUNERAL_SCYTHE(701, "funeral_scythe", "skill.welvenia.undertaker.funeral_scythe", "장송의 낫", Welvenia.Job.UNDERTAKER, SkillType.ACTIVE, 1, 0, 0, 4, 30, WeaponRule.NONE),
        UNDERTAKER_TOMBSTONE(702, "tombstone", "skill.welvenia.undertaker.tombstone", "묘비", Welvenia.Job.UNDERTAKER, SkillType.ACTIVE, 5, 0, 0, 7, 80, WeaponRule.NONE),
        UNDERTAKER_COFFIN_CHAIN(703, "coffin_chain", "skill.welvenia.undertaker.coffin_chain", "관의 사슬", Welvenia.Job.UNDERTAKER, SkillType.ACTIVE, 10, 0, 0, 9, 120, WeaponRule.NONE),
        UNDERTAKER_FUNERAL_BELL(704, "funeral_bell", "skill.welvenia.undertaker.funeral_bell", "장례 종", Welvenia.Job.UNDERTAKER, SkillType.ACTIVE, 15, 0, 0, 12, 160, WeaponRule.NONE),
        /**
         * Translation keys for these rows use the "wraith" segment, matching Job.WRAITH, even
         * though the ids continue the undertaker numbering.
         */
        WRAITH_FORM(705, "wraith_form", "skill.welvenia.wraith.wraith_form", "망령화", Welvenia.Job.WRAITH, SkillType.ACTIVE, 20, 0, 0, 10, 160, WeaponRule.NONE),
        WRAITH_SOUL_BOLT(706, "soul_bolt", "skill.welvenia.wraith.soul_bolt", "혼령탄", Welvenia.Job.WRAITH, SkillType.ACTIVE, 24, 0, 0, 8, 50, WeaponRule.NONE),
        WRAITH_GHOST_HANDS(707, "ghost_hands", "skill.welvenia.wraith.ghost_hands", "원혼의 손", Welvenia.Job.WRAITH, SkillType.ACTIVE, 28, 0, 0, 12, 140, WeaponRule.NONE),
        WRAITH_SOUL_REAP(708, "soul_reap", "skill.welvenia.wraith.soul_reap", "영혼 수확", Welvenia.Job.WRAITH, SkillType.ACTIVE, 35, 0, 0, 14, 160, WeaponRule.NONE),
        /**
         * Necromancer rows start at first-int value 40 and keep rising within the 7xx block,
         * continuing the sequence the undertaker and wraith rows began.
         */
        NECROMANCER_RAISE_BONES(709, "raise_bones", "skill.welvenia.necromancer.raise_bones", "사령 귀속", Welvenia.Job.NECROMANCER, SkillType.ACTIVE, 40, 0, 0, 14, 160, WeaponRule.NONE),
        NECROMANCER_CORPSE_EXPLOSION(710, "corpse_explosion", "skill.welvenia.necromancer.corpse_explosion", "시체 폭발", Welvenia.Job.NECROMANCER, SkillType.ACTIVE, 43, 0, 0, 12, 120, WeaponRule.NONE),
        NECROMANCER_LIFE_DRAIN(711, "life_drain", "skill.welvenia.necromancer.life_drain", "생명력 흡수", Welvenia.Job.NECROMANCER, SkillType.ACTIVE, 46, 0, 0, 14, 80, WeaponRule.NONE),
        NECROMANCER_ARMY_OF_DEAD(712, "army_of_dead", "skill.welvenia.necromancer.army_of_dead", "망자의 군세", Welvenia.Job.NECROMANCER, SkillType.ACTIVE, 48, 0, 0, 24, 360, WeaponRule.NONE),
        NECROMANCER_DEATH_DOMINION(713, "death_dominion", "skill.welvenia.necromancer.death_dominion", "죽음의 지배", Welvenia.Job.NECROMANCER, SkillType.ACTIVE, 50, 0, 0, 30, 800, WeaponRule.NONE),
        /**
         * This is the only ACTIVE row whose fourth int is 0. Code reading that column must accept
         * zero on an active row.
         */
        SOUL_EATER_DEVOUR(801, "soul_devour", "skill.welvenia.soul_eater.soul_devour", "영혼 포식", Welvenia.Job.SOUL_EATER, SkillType.ACTIVE, 1, 0, 0, 0, 40, WeaponRule.NONE),
        SOUL_EATER_SOUL_SHARD(802, "soul_shard", "skill.welvenia.soul_eater.soul_shard", "영혼 파편", Welvenia.Job.SOUL_EATER, SkillType.ACTIVE, 5, 0, 0, 5, 40, WeaponRule.NONE),
        SOUL_EATER_HUNGRY_STEP(803, "hungry_step", "skill.welvenia.soul_eater.hungry_step", "탐식의 도약", Welvenia.Job.SOUL_EATER, SkillType.ACTIVE, 10, 0, 0, 6, 70, WeaponRule.NONE),
        SOUL_EATER_ENDLESS_HUNGER(804, "endless_hunger", "skill.welvenia.soul_eater.endless_hunger", "끝없는 허기", Welvenia.Job.SOUL_EATER, SkillType.ACTIVE, 15, 0, 0, 10, 180, WeaponRule.NONE),
        /**
         * The 8xx block spans SOUL_EATER (801-804), SOUL_BINDER (805-808) and SOUL_REAPER
         * (809-813), mirroring the three-job split of the 7xx block.
         */
        SOUL_BINDER_SOUL_CHAIN(805, "soul_chain", "skill.welvenia.soul_binder.soul_chain", "영혼 사슬", Welvenia.Job.SOUL_BINDER, SkillType.ACTIVE, 20, 0, 0, 8, 80, WeaponRule.NONE),
        SOUL_BINDER_SOUL_PRISON(806, "soul_prison", "skill.welvenia.soul_binder.soul_prison", "영혼 감옥", Welvenia.Job.SOUL_BINDER, SkillType.ACTIVE, 24, 0, 0, 12, 160, WeaponRule.NONE),
        SOUL_BINDER_BOUND_SPIRIT(807, "bound_spirit", "skill.welvenia.soul_binder.bound_spirit", "속박된 영혼", Welvenia.Job.SOUL_BINDER, SkillType.ACTIVE, 28, 0, 0, 12, 220, WeaponRule.NONE),
        SOUL_BINDER_SOUL_COLLECTION(808, "soul_collection", "skill.welvenia.soul_binder.soul_collection", "영혼 회수", Welvenia.Job.SOUL_BINDER, SkillType.ACTIVE, 35, 0, 0, 8, 120, WeaponRule.NONE),
        /**
         * Soul reaper rows here continue the 8xx numbering. Later soul reaper rows use ids in the
         * 9xx block (922-924, 946-948), so one Job's ids are not contiguous.
         */
        SOUL_REAPER_CRESCENT(809, "reaper_crescent", "skill.welvenia.soul_reaper.reaper_crescent", "사신의 초승달", Welvenia.Job.SOUL_REAPER, SkillType.ACTIVE, 40, 0, 0, 10, 70, WeaponRule.NONE),
        SOUL_REAPER_SOUL_BURST(810, "soul_burst", "skill.welvenia.soul_reaper.soul_burst", "혼백 폭발", Welvenia.Job.SOUL_REAPER, SkillType.ACTIVE, 43, 0, 0, 14, 140, WeaponRule.NONE),
        SOUL_REAPER_DEATH_MARK(811, "death_mark", "skill.welvenia.soul_reaper.death_mark", "사신의 표식", Welvenia.Job.SOUL_REAPER, SkillType.ACTIVE, 46, 0, 0, 12, 160, WeaponRule.NONE),
        SOUL_REAPER_PROCESSION(812, "soul_procession", "skill.welvenia.soul_reaper.soul_procession", "망혼 행렬", Welvenia.Job.SOUL_REAPER, SkillType.ACTIVE, 48, 0, 0, 20, 260, WeaponRule.NONE),
        SOUL_REAPER_FINAL_HARVEST(813, "final_harvest", "skill.welvenia.soul_reaper.final_harvest", "최후의 수확", Welvenia.Job.SOUL_REAPER, SkillType.ACTIVE, 50, 0, 0, 30, 700, WeaponRule.NONE),

        /**
         * The 9xx block mixes all Jobs and is grouped by job in triples. These first triples use
         * first-int values 55, 65 and 80. The id alone does not determine the Job.
         */
        WARRIOR_CRESCENT_FOLLOW(901, "crescent_follow", "skill.welvenia.warrior.crescent_follow", "반월 추격", Welvenia.Job.WARRIOR, SkillType.ACTIVE, 55, 0, 0, 10, 100, WeaponRule.SWORD),
        WARRIOR_IRON_REPRISAL(902, "iron_reprisal", "skill.welvenia.warrior.iron_reprisal", "철벽 반격", Welvenia.Job.WARRIOR, SkillType.ACTIVE, 65, 0, 0, 11, 230, WeaponRule.SWORD),
        WARRIOR_DIVINE_BLADE(903, "divine_blade", "skill.welvenia.warrior.divine_blade", "신의 검", Welvenia.Job.WARRIOR, SkillType.ACTIVE, 80, 0, 0, 16, 600, WeaponRule.SWORD),
        /**
         * The mage triple keeps WeaponRule.MAGE_STAFF like the earlier mage actives. Only the
         * rogue smoke row and passives break a weapon job's weapon rule.
         */
        MAGE_ELEMENT_BREAK(904, "element_break", "skill.welvenia.mage.element_break", "원소 파열", Welvenia.Job.MAGE, SkillType.ACTIVE, 55, 0, 0, 11, 110, WeaponRule.MAGE_STAFF),
        MAGE_REFRACTION_VEIL(905, "refraction_veil", "skill.welvenia.mage.refraction_veil", "굴절 장막", Welvenia.Job.MAGE, SkillType.ACTIVE, 65, 0, 0, 12, 250, WeaponRule.MAGE_STAFF),
        MAGE_TRIUNE_COLLAPSE(906, "triune_collapse", "skill.welvenia.mage.triune_collapse", "삼원성 붕괴", Welvenia.Job.MAGE, SkillType.ACTIVE, 80, 0, 0, 16, 640, WeaponRule.MAGE_STAFF),
        ARCHER_WEDGE_SHOT(907, "wedge_shot", "skill.welvenia.archer.wedge_shot", "쐐기 사격", Welvenia.Job.ARCHER, SkillType.ACTIVE, 55, 0, 0, 9, 100, WeaponRule.BOW),
        ARCHER_GRAPPLE_STEP(908, "grapple_step", "skill.welvenia.archer.grapple_step", "닻줄 도약", Welvenia.Job.ARCHER, SkillType.ACTIVE, 65, 0, 0, 11, 180, WeaponRule.BOW),
        ARCHER_STAR_PIERCER(909, "star_piercer", "skill.welvenia.archer.star_piercer", "낙성 관통", Welvenia.Job.ARCHER, SkillType.ACTIVE, 80, 0, 0, 16, 560, WeaponRule.BOW),
        ROGUE_SCAR_CUT(910, "scar_cut", "skill.welvenia.rogue.scar_cut", "흔적 절개", Welvenia.Job.ROGUE, SkillType.ACTIVE, 55, 0, 0, 9, 100, WeaponRule.DAGGER),
        ROGUE_HOLLOW_STEP(911, "hollow_step", "skill.welvenia.rogue.hollow_step", "허상 이탈", Welvenia.Job.ROGUE, SkillType.ACTIVE, 65, 0, 0, 10, 190, WeaponRule.DAGGER),
        ROGUE_ECLIPSE_VERDICT(912, "eclipse_verdict", "skill.welvenia.rogue.eclipse_verdict", "월식 처단", Welvenia.Job.ROGUE, SkillType.ACTIVE, 80, 0, 0, 15, 580, WeaponRule.DAGGER),
        HEALER_HALO_ECHO(913, "halo_echo", "skill.welvenia.healer.halo_echo", "성흔 회향", Welvenia.Job.HEALER, SkillType.ACTIVE, 55, 0, 0, 9, 100, WeaponRule.HEALER_STAFF),
        HEALER_PURIFYING_CIRCLE(914, "purifying_circle", "skill.welvenia.healer.purifying_circle", "정화 결계", Welvenia.Job.HEALER, SkillType.ACTIVE, 65, 0, 0, 12, 280, WeaponRule.HEALER_STAFF),
        HEALER_DAWN_BASTION(915, "dawn_bastion", "skill.welvenia.healer.dawn_bastion", "새벽의 성채", Welvenia.Job.HEALER, SkillType.ACTIVE, 80, 0, 0, 16, 680, WeaponRule.HEALER_STAFF),
        /**
         * Druid, necromancer and soul reaper rows in the 9xx block keep WeaponRule.NONE like their
         * earlier rows.
         */
        DRUID_ROOT_FANG(916, "root_fang", "skill.welvenia.druid.root_fang", "뿌리의 송곳니", Welvenia.Job.DRUID, SkillType.ACTIVE, 55, 0, 0, 9, 100, WeaponRule.NONE),
        DRUID_BARK_OATH(917, "bark_oath", "skill.welvenia.druid.bark_oath", "나무껍질 맹세", Welvenia.Job.DRUID, SkillType.ACTIVE, 65, 0, 0, 10, 250, WeaponRule.NONE),
        DRUID_HEART_OF_WOOD(918, "heart_of_wood", "skill.welvenia.druid.heart_of_wood", "숲의 심장", Welvenia.Job.DRUID, SkillType.ACTIVE, 80, 0, 0, 16, 640, WeaponRule.NONE),
        NECROMANCER_GRAVE_COMMAND(919, "grave_command", "skill.welvenia.necromancer.grave_command", "사령의 지령", Welvenia.Job.NECROMANCER, SkillType.ACTIVE, 55, 0, 0, 9, 120, WeaponRule.NONE),
        NECROMANCER_LEGION_RECALL(920, "legion_recall", "skill.welvenia.necromancer.legion_recall", "군단 회수", Welvenia.Job.NECROMANCER, SkillType.ACTIVE, 65, 0, 0, 10, 220, WeaponRule.NONE),
        NECROMANCER_GRAVE_CROWN(921, "grave_crown", "skill.welvenia.necromancer.grave_crown", "묘왕의 봉인", Welvenia.Job.NECROMANCER, SkillType.ACTIVE, 80, 0, 0, 16, 620, WeaponRule.NONE),
        /**
         * Ids 922-924 belong to SOUL_REAPER even though they follow the necromancer triple
         * directly. This is why ids are not grouped by Job.
         */
        SOUL_REAPER_SOUL_HOOK(922, "soul_hook", "skill.welvenia.soul_reaper.soul_hook", "혼백 갈고리", Welvenia.Job.SOUL_REAPER, SkillType.ACTIVE, 55, 0, 0, 9, 110, WeaponRule.NONE),
        SOUL_REAPER_SOUL_MANTLE(923, "soul_mantle", "skill.welvenia.soul_reaper.soul_mantle", "혼백 장막", Welvenia.Job.SOUL_REAPER, SkillType.ACTIVE, 65, 0, 0, 10, 240, WeaponRule.NONE),
        SOUL_REAPER_TWILIGHT_GUILLOTINE(924, "twilight_guillotine", "skill.welvenia.soul_reaper.twilight_guillotine", "황혼의 단두대", Welvenia.Job.SOUL_REAPER, SkillType.ACTIVE, 80, 0, 0, 16, 660, WeaponRule.NONE),

        /**
         * This second 9xx run uses first-int values 60, 70 and 75 and is declared after the
         * 55/65/80 run. Within one Job, declaration order is therefore not sorted by that value
         * across the whole enum. For warrior, values() yields 55, 65, 80 and then 60, 70, 75.
         */
        WARRIOR_RALLY_CRY(925, "rally_cry", "skill.welvenia.warrior.rally_cry", "전열 함성", Welvenia.Job.WARRIOR, SkillType.ACTIVE, 60, 0, 0, 11, 140, WeaponRule.SWORD),
        WARRIOR_TWIN_FAULT(926, "twin_fault", "skill.welvenia.warrior.twin_fault", "쌍갈래 단층", Welvenia.Job.WARRIOR, SkillType.ACTIVE, 70, 0, 0, 13, 180, WeaponRule.SWORD),
        WARRIOR_IRON_TETHER(927, "iron_tether", "skill.welvenia.warrior.iron_tether", "철쇄 견인", Welvenia.Job.WARRIOR, SkillType.ACTIVE, 75, 0, 0, 14, 210, WeaponRule.SWORD),
        MAGE_ELEMENT_RELAY(928, "element_relay", "skill.welvenia.mage.element_relay", "원소 전이", Welvenia.Job.MAGE, SkillType.ACTIVE, 60, 0, 0, 10, 125, WeaponRule.MAGE_STAFF),
        MAGE_GRAVITY_KNOT(929, "gravity_knot", "skill.welvenia.mage.gravity_knot", "중력 매듭", Welvenia.Job.MAGE, SkillType.ACTIVE, 70, 0, 0, 14, 220, WeaponRule.MAGE_STAFF),
        MAGE_AURORA_LANCE(930, "aurora_lance", "skill.welvenia.mage.aurora_lance", "오로라 창", Welvenia.Job.MAGE, SkillType.ACTIVE, 75, 0, 0, 15, 240, WeaponRule.MAGE_STAFF),
        ARCHER_SNARE_MINE(931, "snare_mine", "skill.welvenia.archer.snare_mine", "덫촉 사격", Welvenia.Job.ARCHER, SkillType.ACTIVE, 60, 0, 0, 10, 170, WeaponRule.BOW),
        ARCHER_TRIDENT_VOLLEY(932, "trident_volley", "skill.welvenia.archer.trident_volley", "삼각 포위", Welvenia.Job.ARCHER, SkillType.ACTIVE, 70, 0, 0, 13, 170, WeaponRule.BOW),
        ARCHER_HAWK_TRACE(933, "hawk_trace", "skill.welvenia.archer.hawk_trace", "매의 추적", Welvenia.Job.ARCHER, SkillType.ACTIVE, 75, 0, 0, 15, 220, WeaponRule.BOW),
        ROGUE_RETURNING_EDGE(934, "returning_edge", "skill.welvenia.rogue.returning_edge", "귀환 칼날", Welvenia.Job.ROGUE, SkillType.ACTIVE, 60, 0, 0, 10, 140, WeaponRule.DAGGER),
        ROGUE_SIDELONG_FANG(935, "sidelong_fang", "skill.welvenia.rogue.sidelong_fang", "옆그림자 찌르기", Welvenia.Job.ROGUE, SkillType.ACTIVE, 70, 0, 0, 12, 195, WeaponRule.DAGGER),
        ROGUE_NIGHT_KNOT(936, "night_knot", "skill.welvenia.rogue.night_knot", "밤의 매듭", Welvenia.Job.ROGUE, SkillType.ACTIVE, 75, 0, 0, 14, 230, WeaponRule.DAGGER),
        HEALER_SILVER_RELAY(937, "silver_relay", "skill.welvenia.healer.silver_relay", "은빛 중계", Welvenia.Job.HEALER, SkillType.ACTIVE, 60, 0, 0, 10, 140, WeaponRule.HEALER_STAFF),
        HEALER_DAYBREAK_LANCE(938, "daybreak_lance", "skill.welvenia.healer.daybreak_lance", "여명의 창", Welvenia.Job.HEALER, SkillType.ACTIVE, 70, 0, 0, 13, 180, WeaponRule.HEALER_STAFF),
        HEALER_LIFE_ANCHOR(939, "life_anchor", "skill.welvenia.healer.life_anchor", "생명의 닻", Welvenia.Job.HEALER, SkillType.ACTIVE, 75, 0, 0, 14, 260, WeaponRule.HEALER_STAFF),
        DRUID_SAP_SIPHON(940, "sap_siphon", "skill.welvenia.druid.sap_siphon", "생명의 수액", Welvenia.Job.DRUID, SkillType.ACTIVE, 60, 0, 0, 10, 130, WeaponRule.NONE),
        DRUID_CANOPY_SPIRAL(941, "canopy_spiral", "skill.welvenia.druid.canopy_spiral", "수관 회오리", Welvenia.Job.DRUID, SkillType.ACTIVE, 70, 0, 0, 12, 195, WeaponRule.NONE),
        DRUID_BRIAR_RAMPART(942, "briar_rampart", "skill.welvenia.druid.briar_rampart", "가시 방벽", Welvenia.Job.DRUID, SkillType.ACTIVE, 75, 0, 0, 14, 240, WeaponRule.NONE),
        NECROMANCER_GRAVE_LANTERN(943, "grave_lantern", "skill.welvenia.necromancer.grave_lantern", "묘지 횃불", Welvenia.Job.NECROMANCER, SkillType.ACTIVE, 60, 0, 0, 10, 135, WeaponRule.NONE),
        NECROMANCER_WRAITH_VOLLEY(944, "wraith_volley", "skill.welvenia.necromancer.wraith_volley", "망령 쐐기", Welvenia.Job.NECROMANCER, SkillType.ACTIVE, 70, 0, 0, 13, 200, WeaponRule.NONE),
        NECROMANCER_OSSUARY_RITE(945, "ossuary_rite", "skill.welvenia.necromancer.ossuary_rite", "납골 의식", Welvenia.Job.NECROMANCER, SkillType.ACTIVE, 75, 0, 0, 15, 260, WeaponRule.NONE),
        SOUL_REAPER_CINDER_HARVEST(946, "cinder_harvest", "skill.welvenia.soul_reaper.cinder_harvest", "혼불 수확", Welvenia.Job.SOUL_REAPER, SkillType.ACTIVE, 60, 0, 0, 10, 130, WeaponRule.NONE),
        SOUL_REAPER_SOUL_DASH(947, "soul_dash", "skill.welvenia.soul_reaper.soul_dash", "혼류 질주", Welvenia.Job.SOUL_REAPER, SkillType.ACTIVE, 70, 0, 0, 12, 200, WeaponRule.NONE),
        /**
         * The semicolon ends the constant list. Any field, constructor or method of Skill must
         * come after it, and any new row must go before it.
         */
        SOUL_REAPER_SOUL_TRADE(948, "soul_trade", "skill.welvenia.soul_reaper.soul_trade", "혼백 교환", Welvenia.Job.SOUL_REAPER, SkillType.ACTIVE, 75, 0, 0, 14, 240, WeaponRule.NONE);

    }

}
