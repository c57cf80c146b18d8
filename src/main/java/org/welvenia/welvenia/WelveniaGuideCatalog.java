/*
 * Builds two fixed, ordered lists of guide pages and maps an item id to a one-line acquisition
 * hint. Each list starts with pages written inline here. The pages returned by other guide classes
 * are appended after them, in argument order, through
 * Stream.of(...).flatMap(List::stream).toList(). Both lists are filled once, when the class is
 * initialized, so every referenced pages() method runs at that moment. The lookup method tries two
 * other guides first, then the arsenal, the aftermath roster, the vanilla namespace and a fixed
 * switch. It stops at the first answer it finds.
 */
package org.welvenia.welvenia;

import java.util.List;
import java.util.stream.Stream;

/**
 * Holds only static members, and the private constructor below keeps it from being instantiated.
 * Code in this package reads the page lists and calls the lookup method directly on the class.
 */
final class WelveniaGuideCatalog {
    /**
     * A page is a heading plus its body lines, kept in the order given. The inline pages build
     * their lines with List.of, which produces an unmodifiable list that rejects null elements.
     */
    record Page(String title, List<String> lines) {}

    /**
     * The six inline pages come first, at indices 0 to 5. Index 6 is therefore the first page from
     * WelveniaArsenalGuide.pages(), if that list is non-empty. Those pages are followed by the
     * armor, demon armor and artifact guide pages, in that order. Stream.toList returns an
     * unmodifiable list, so callers cannot add or reorder pages at runtime.
     */
    static final List<Page> START = Stream.of(List.of(
                    new Page("01 · 첫 모험", List.of(
                        "H를 눌러 모험 기록을 열고 ‘모험 시작’을 선택하세요.",
                        "모험 기록의 ‘마을 이동’에서 첫 마을로 이동할 수 있습니다.",
                        "마을의 기본 전직관과 대화해 전사·마법사·궁수·도적·힐러 중 하나를 선택하세요.",
                        "J 캐릭터 창의 스킬 탭에서 배운 기술을 장착한 뒤 Z / X / C / V / B로 사용하세요.",
                        "바닐라 무기로도 시작할 수 있습니다. 전용 무기 제작을 기다릴 필요는 없습니다.",
                        "이 가이드는 G 또는 H 창의 ‘가이드’로 다시 열 수 있습니다."
                    )),
                    new Page("02 · 성장과 전투", List.of(
                        "몬스터를 처치해 Welvenia 경험치를 얻고 최대 레벨 80까지 성장하세요.",
                        "J에서 능력치와 배운 스킬을 확인하세요. 직업·습득 레벨·MP·쿨타임 조건이 적용됩니다.",
                        "사용할 스킬을 슬롯에 장착해야 합니다. 스킬을 눌러 장착할 슬롯을 고르세요.",
                        "무기는 주 손에 들어야 합니다. 검·도끼·창·활·쇠뇌·삼지창·철퇴가 모든 직업의 스킬을 매개합니다.",
                        "마법사와 힐러는 막대기나 블레이즈 막대도 사용할 수 있습니다.",
                        "일반 공격이 자동으로 스킬을 쓰지는 않습니다. 스킬 키를 눌러 발동하세요.",
                        "전용 무기의 요구 레벨과 고유 효과는 그대로 적용됩니다. 바닐라 무기에 보스 무기의 고유 효과가 생기지는 않습니다."
                    )),
                    new Page("03 · 마을과 히든 직업", List.of(
                        "H → 마을 이동에서 챕터 1·2·3 마을과 챕터 4·5 왕국, 챕터 6 실버메르 영지를 방문할 수 있습니다.",
                        "‘원래 월드로 돌아가기’로 기본 월드의 저장된 위치에 돌아갑니다.",
                        "마을은 별도 차원입니다. 기본 월드를 돌아다닌다고 이야기 마을이 자동으로 나타나지는 않습니다.",
                        "H에 표시되는 목적지·좌표·진행 조건을 따라 NPC와 대화하세요.",
                        "히든 직업은 전용 전직관의 단서와 시련으로 해금합니다. H의 ‘히든 시련’에서 발견·진행 기록을 확인하세요.",
                        "시련 완료 후 전직관에게 보고하세요. 해금과 현재 직업 선택은 별개입니다.",
                        "일반 사이드 퀘스트는 사용하지 않습니다. 히든 직업 시련과 본편 이야기를 진행하세요."
                    )),
                    new Page("04 · 제작과 장비", List.of(
                        "‘조합법’ 탭에서 무기·강화 재료의 제작 재료와 획득처를 확인하세요.",
                        "Welvenia 조합법은 처음 접속할 때 바닐라 레시피 북에 등록됩니다. 제작대에서 필요한 재료를 모아 제작하세요.",
                        "대부분의 조합법은 무정형입니다. 분노 대검 각성은 대장장이 작업대를 사용합니다.",
                        "낡은 장비 → 쓸만한 장비 → 정제된 장비 순으로 이전 무기를 재료로 강화합니다.",
                        "초급 검에는 철 조각, 초급 활에는 가죽이 추가로 필요합니다. 바닐라 검·활 조합법과 구분됩니다.",
                        "쓸만한 장비는 보통 Lv.20, 정제된 장비는 Lv.40부터 사용할 수 있습니다. 개별 무기의 요구 레벨을 확인하세요.",
                        "노병의 검은 제작으로 얻을 수 있습니다. 그룩의 단검·방패는 보스 전리품입니다. ‘몬스터’ 탭에서 획득 방법을 확인하세요."
                    )),
                    new Page("영혼석 · 제작과 정제", List.of(
                        "영혼석은 작업대에서 사용합니다. 우클릭으로 원석을 소모하지 않습니다. G 가이드의 조합법 탭에서 장비/재료 페이지를 확인하세요.",
                        "루세리나 → 유혹의 속삭임(Lv.25 단검), 레테아 → 몽환 사슬 지팡이(Lv.35 마법 지팡이).",
                        "그리모스 → 허기의 대검(Lv.45), 벨그라스 → 황금 서약의 활(Lv.50). 기본 무기와 추가 재료도 필요합니다.",
                        "영혼석 1개만 작업대에 놓으면 정제 영혼 결정 8개가 됩니다. 전용 무기를 먼저 만들고 남은 영혼석을 정제하는 편이 좋습니다.",
                        "영혼의 코어 1개 + 망령의 혼 2개로도 정제 영혼 결정 2개를 만들 수 있습니다. 새 일반몹은 12% 확률로 결정을 떨어뜨립니다.",
                        "영혼 회복약: 결정 2개 + 유리병 + 발광 열매. 우클릭으로 HP 8 / MP 40 회복, 재사용 30초.",
                        "영혼 수리 부적: 결정 2개 + 종이 + 철 조각 → 부적 2개. 반대 손의 손상된 장비를 120 수리, 재사용 10초."
                    )),
                    new Page("새 장비 · 영혼을 잇는 무기", List.of(
                        "갈대송곳 단검(Lv.18): 체력이 절반 이하인 적에게 근접 피해 +15%. 늪갈대 추적자를 사냥해 제작합니다.",
                        "잿불 의식 지팡이(Lv.30): 마법 피해 +12%, 발화 2초. 황금갑각검(Lv.38): 방어력이 있는 적에게 근접 피해 +15%.",
                        "유혹의 속삭임: 후방 피해 +20%, 둔화. 몽환 사슬 지팡이: 마법 피해 +18%, 둔화.",
                        "허기의 대검: 근접 명중 시 HP 2 회복(4초 간격). 황금 서약의 활: 발사한 화살 피해 +20%, MP 2 회복(4초 간격).",
                        "되찾은 기도의 지팡이(Lv.55): 질투의 가시로 제작하는 치유 지팡이. 치유 스킬 +20%, 마법 피해 +10%.",
                        "모든 장비는 기존 직업 스킬과 장비 레벨 제한을 따릅니다. 작업대 제작은 재료의 배치 순서에 관계없습니다."
                    ))
            ), WelveniaArsenalGuide.pages(), WelveniaArmorGuide.pages(),
                WelveniaDemonArmorGuide.pages(), WelveniaArtifactGuide.pages()
        ).flatMap(List::stream).toList();

    /**
     * The ten inline creature pages come first, at indices 0 to 9. The pages of the ten guide
     * classes listed at the end follow, in their argument order, starting with
     * WelveniaAftermathGuide. This field is declared after START, so it is initialized after START
     * during the same class initialization.
     */
    static final List<Page> CREATURES = Stream.of(List.of(
                    new Page("필드 · 초반 사냥", List.of(
                        "새싹 슬라임: 평원·숲·꽃 숲·목초지·늪. 밤이나 어두운 곳에 자연 생성됩니다. 점액으로 지팡이를 제작하세요.",
                        "고블린: 평원·숲·어두운 숲·타이가. 밤이나 어두운 곳에서 소규모 무리로 등장합니다.",
                        "멧돼지: 평원·숲·목초지의 밝은 지면. 가죽과 엄니를 얻을 수 있습니다.",
                        "늑대: 숲·타이가·눈 덮인 타이가. 가죽과 송곳니는 단검과 활의 재료입니다.",
                        "곰: 숲·어두운 숲·타이가. 가죽과 발톱을 남깁니다.",
                        "모든 후보가 항상 생성되는 것은 아닙니다. 기본 월드의 생성 규칙과 주변 몹 수 제한을 따릅니다."
                    )),
                    new Page("필드 · 중후반 사냥", List.of(
                        "Welvenia 좀비·스켈레톤: 평원·숲·타이가·늪의 어두운 곳. 뼈조각·낡은 화살·녹슨 부품 등을 얻습니다.",
                        "도적: 평원·숲·타이가·사바나. 단검 조각과 낡은 가죽을 얻습니다.",
                        "오크: 사바나·악지·바람이 거센 언덕·어두운 숲. 엄니·도끼 조각을 얻습니다.",
                        "악마 하수인: 어두운 숲·네더 황무지·진홍빛 숲. 어둠 가루와 악마 파편을 얻습니다.",
                        "마을 망령: 어두운 숲·늪·타이가. 영혼의 재를 남깁니다. 이름과 달리 이야기 마을의 자연 생성 몬스터가 아닙니다.",
                        "고대 갑옷: 어두운 숲·오래된 소나무 타이가·돌 봉우리. 고대 검 조각과 영혼 코어의 공급처입니다.",
                        "바닐라 거미·동굴거미도 Welvenia 갑각·실샘·송곳니를 확률적으로 떨어뜨립니다."
                    )),
                    new Page("던전 · 보스 장비", List.of(
                        "마을 입구의 던전 포탈을 우클릭하거나 K키로 던전 목록을 확인하세요. 입장은 포탈 근처에서 가능합니다.",
                        "던전은 전용 공간에 준비됩니다. 새 자연 생성은 중단되며 기존 월드의 던전은 유지됩니다.",
                        "고블린 던전 권장 Lv.8 / 종탑 Lv.10 / 폐광 Lv.24 / 폐성 Lv.30. 메뉴의 최소 레벨과 권장 레벨을 확인하세요.",
                        "던전 포탈은 흑요석 2개·자수정 조각 1개·나침반 1개로 무정형 제작할 수 있습니다. 마을 입구에서도 포탈을 찾을 수 있습니다.",
                        "공략 포기는 K키에서 선택하세요. 사망 시 소지품은 복귀 위치에 떨어지며, 재접속하면 원래 위치로 돌아갑니다.",
                        "그룩의 약탈 단검·철벽 방패: 그룩을 처치하면 각각 25% 확률로 드롭됩니다.",
                        "망령의 메아리 지팡이: 종탑 메아리 조각과 영혼의 재로 제작하거나 종탑 보스를 처치해 얻습니다.",
                        "백골거미·숲의 군주 우르칸 등 보스는 일반 필드 몹으로 자연 생성되지 않습니다. 이야기 사냥터·시련·전용 던전에서 싸우세요.",
                        "백골거미의 맹독 단검·우르칸의 발톱 대검·고대 영혼검의 조합법은 제작 탭에 있습니다."
                    )),
                    new Page("6장 · 깨진 반영의 주인", List.of(
                        "자신의 이름을 잃고 회랑의 저주에 묶인 귀족 검객입니다. 천천히 다가오다가 예고한 방향으로 빠르게 공격합니다.",
                        "깨진 반영의 주인은 실버메르의 기억의 회랑에서 만나는 Lv.56 중간 보스입니다. 권장 성장 구간은 Lv.50~60입니다.",
                        "황금 부채꼴: 준비한 방향으로 레이피어를 벱니다. 뒤나 옆으로 빠진 뒤 검을 거두는 동안 반격하세요.",
                        "청록 통로: 직선 돌진입니다. 양옆으로 피하세요. 벽에 막히면 돌진이 멈추며, 돌진이 끝난 뒤에는 타격하지 않습니다.",
                        "체력 65% 아래에서 좌우 거울이 반격합니다. 보라색 부채꼴이 먼저, 청록 부채꼴이 나중에 터집니다. 준비 중에는 목표 위치를 따라 바뀌지 않습니다.",
                        "분홍 원: 원 밖으로 피해야 하는 파열입니다. 체력 35% 아래에서는 안쪽 파열 뒤 황금 고리가 한 번 더 터지므로 다시 안으로 들어오세요.",
                        "한 패턴은 같은 플레이어를 한 번만 타격합니다. 공격 뒤 회복 동작이 반격 기회이며, 협동 플레이도 같은 전투에 참여합니다."
                    )),
                    new Page("7장 · 선망의 성녀, 이벨리아", List.of(
                        "6장 완료 후 H → 마을 이동 → 추방자의 항구에서 7장 메인스토리를 시작하세요. 권장 레벨은 55~60입니다.",
                        "마을의 주민과 단서를 조사한 뒤 성당으로 걸어가세요. 이벨리아 격파 후 K 던전에서 Lv.55부터 재도전할 수 있습니다.",
                        "빼앗은 재능: 직업에 따라 검격·마법·가시 화살·그림자 가시·뒤틀린 축복으로 공격합니다. 예고가 끝난 뒤 성녀가 팔을 거두는 동안 반격하세요.",
                        "가시의 성역: 빛나는 원의 위치가 고정된 뒤 가시가 솟습니다. 원 사이의 빈 공간으로 이동하세요.",
                        "나를 바라봐: 기도 석상 4개를 모두 파괴하면 대기술이 끊기고 3초 이상 반격할 수 있습니다. 끊지 못하면 성녀 주위 18블록 밖으로 벗어나세요.",
                        "체력이 절반이 되면 등가시가 펼쳐집니다. 빼앗은 재능 뒤에 추가 가시가 따라오며, 성역도 두 번 이어집니다."
                    )),
                    new Page("신규 일반몹 · 세 가지 사냥터", List.of(
                        "늪갈대 추적자 · 늪/맹그로브 늪 · 권장 Lv.15~22. 낮게 웅크린 뒤 짧게 뛰어듭니다. 예고 중 옆으로 피하고 회복 동작에 반격하세요.",
                        "잿불 시종 · 어두운 숲/네더 황무지/현무암 삼각주 · 권장 Lv.28~36. 지면의 불꽃 원을 고정한 뒤 폭발시킵니다. 원 밖으로 이동하세요.",
                        "황금갑충 · 사막/악지/나무가 우거진 악지 · 권장 Lv.35~45. 단단한 갑각과 직선 돌진이 특징입니다. 옆으로 피하면 긴 빈틈이 생깁니다.",
                        "각 몹은 전용 재료 1~2개를 떨어뜨립니다. 새로운 무기의 실제 조합법과 재료 획득처는 조합법 탭에서 확인하세요.",
                        "마을에는 자연 생성되지 않습니다. 평화로움에서는 나타나지 않으며, 기존 몹과 함께 자연 생성 수 제한을 공유합니다."
                    )),
                    new Page("새 일반몹 · 숲과 동굴", List.of(
                        "이끼등 나무정령 · 숲/자작나무 숲/꽃 숲 · 권장 Lv.8~16. 두 팔을 들면 앞쪽 부채꼴에서 벗어나세요. 공격 뒤 빈틈에 반격하세요.",
                        "수정등 동굴게 · 무성한 동굴/점적석 동굴의 Y48 이하 · 권장 Lv.18~27. 집게를 벌린 뒤 앞쪽을 넓게 휩쓸니다. 뒤로 돌아가면 피할 수 있습니다.",
                        "가시꽃 사수 · 사바나/사바나 고원/듬성듬성한 정글 · 권장 Lv.25~35. 꽃이 벌어지면 느린 가시탄 세 발을 쏩니다. 옆으로 움직이거나 벽 뒤로 피하세요.",
                        "각 몹은 전용 재료 1~2개와 Welvenia 경험치를 줍니다. 모든 재료는 실제 제작법으로 정제 영혼 결정으로 바꿀 수 있습니다."
                    )),
                    new Page("새 일반몹 · 황무지와 설원", List.of(
                        "사슬에 묶인 망령 · 악지/침식된 악지/어두운 숲 · 권장 Lv.33~43. 사슬이 풀리면 두 고리 사이를 벗어나세요. 가까이 파고들거나 바깥으로 빠지면 회피할 수 있습니다.",
                        "서리뿔 산양 · 산림/눈 덮인 비탈/얼어붙은 봉우리/뾰족한 봉우리 · 권장 Lv.40~50. 고개를 낮추면 정면의 서리 숨결을 피하세요. 맞으면 잠시 느려집니다.",
                        "거울 파편령 · 어두운 숲/돌 봉우리의 Y60 이상 · 권장 Lv.48~56. 번쩍이는 직선이 고정되면 옆으로 피하세요. 실제 광선도 단단한 벽에 막힙니다.",
                        "새 몹은 밤이나 어두운 곳에서 일반 몬스터 생성 규칙을 따릅니다. 마을 안 자연 생성 제한을 유지하며 기존 월드에서도 조건에 맞는 곳에 나타납니다."
                    )),
                    new Page("야생 재료 · 영혼 정제", List.of(
                        "살아있는 수피 4개 / 동굴 수정핵 3개 / 가시꽃 바늘 4개 / 속박의 사슬 3개 / 서리뿔 조각 2개 / 거울 영혼가루 2개. 각 재료를 따로 조합하면 정제 영혼 결정 1개가 됩니다.",
                        "한 조합에 서로 다른 야생 재료를 섞지 마세요. 제작대의 배치 순서는 자유이며 G → 조합법에서 정확한 개수를 확인할 수 있습니다.",
                        "정제 영혼 결정은 영혼 회복약과 영혼 수리 부적에 사용합니다. 병사로 소환한 개체나 플레이어가 관여하지 않은 처치에서는 전용 재료를 얻지 못합니다."
                    )),
                    new Page("몬스터가 보이지 않을 때", List.of(
                        "먼저 기본 오버월드인지 확인하세요. 이야기 마을에서는 자연 몬스터 생성이 제한됩니다.",
                        "평화로움에서는 적대 몬스터가 생성되지 않습니다. 쉬움 이상으로 설정하세요.",
                        "밤의 평원이나 숲에서 확인하세요. 몬스터 후보가 없는 바이옴이나 밝은 곳에서는 보이지 않을 수 있습니다.",
                        "플레이어 바로 옆에는 자연 생성되지 않습니다. 적당히 거리를 두고 기다리세요. 주변 몹 수 제한도 적용됩니다.",
                        "/welvenia spawns 명령으로 현재 바이옴의 실제 Welvenia 생성 후보와 생성 게임 규칙을 확인할 수 있습니다.",
                        "아이템·소환 알·Welvenia 탭까지 전부 없으면 모드가 로드됐는지 확인하세요. Minecraft 26.2 / NeoForge 26.2.0.75용 모드입니다.",
                        "CurseForge의 프로필에도 NeoForge를 선택하고 빌드한 JAR을 설치하세요."
                    ))
            ), WelveniaAftermathGuide.pages(),
                WelveniaClockGuide.pages(), WelveniaPrideGuide.pages(),
                WelveniaAstralGuide.pages(), WelveniaWrathGuide.pages(),
                WelveniaNerakhGuide.pages(), WelveniaEremiaGuide.pages(),
                WelveniaDawnGuide.pages(), WelveniaWrathRelicGuide.pages(),
                WelveniaAwakeningGuide.pages()).flatMap(List::stream).toList();

    /**
     * Returns a short acquisition hint for an item id such as "welvenia:..." or "minecraft:...".
     * A null item fails at the startsWith check unless one of the two guides answers for it first.
     */
    static String source(String item) {
        // WelveniaDemonArmorGuide is asked before WelveniaArmorGuide. If both could answer for the
        // same id, the demon armor text is the one returned. A null result from either guide means
        // "not mine" and lets the lookup continue. A non-null result ends the method at once.
        String arsenal = WelveniaDemonArmorGuide.source(item);
        if (arsenal != null) return arsenal;
        // Reached only when the first guide returned null. Swapping these two lookups would change
        // which text wins for any id both guides know.
        String firstRelic = WelveniaArmorGuide.source(item);
        if (firstRelic != null) return firstRelic;
        // Only ids in the welvenia namespace reach the arsenal lookup, with the prefix removed.
        // "welvenia:" is 10 characters, so "welvenia:x" is looked up as "x". A match returns the
        // upgrade text before any roster or switch entry can apply.
        if (item.startsWith("welvenia:") && WelveniaArsenal.find(item.substring("welvenia:".length())) != null) {
            // Every arsenal match gets this same text, whatever tier or item it is. More specific
            // text for a particular arsenal id has to come from one of the two guides checked
            // above.
            return "장비 강화 제작 · G 조합법에서 이전 단계 무기와 재료 확인. 기존 장비는 제작 시 소모됩니다.";
        }
        // Each roster entry matches only the exact id "welvenia:" + id + "_relic". A bare or
        // differently namespaced relic id never matches here and falls through to the switch
        // below. The boss flag alone picks between the two texts.
        for (WelveniaAftermathRoster roster : WelveniaAftermathRoster.values()) {
            // The candidate string is rebuilt for each constant, in values() order, and the first
            // constant whose id matches wins. For example, a roster id "x" is compared against
            // "welvenia:x_relic". The id "welvenia:x" does not match and continues to the vanilla
            // check and the switch.
            if (item.equals("welvenia:" + roster.id + "_relic")) {
                // A boss relic points to the dedicated dungeon, where one relic refines into 12
                // crystals. A regular relic points to the monster tab, where three of the same
                // relic refine into 1 crystal.
                return roster.boss ? "새 보스 전리품 · K에서 해당 전용 던전 선택. 전리품 1개로 정제 영혼 결정 12개 제작."
                    : "새 일반몹 전리품 · 몬스터 탭의 서식지 / 신규 던전 경비. 같은 재료 3개로 정제 영혼 결정 1개 제작.";
            }
        }
        // Vanilla ids are answered here and never reach the Welvenia switch below. An unlisted
        // vanilla item gets the generic vanilla text rather than the upgrade hint.
        if (item.startsWith("minecraft:")) {
            // "minecraft:iron_nugget" becomes "iron_nugget" and shares its text with "iron_ingot".
            // The gold pair works the same way. The comparisons are exact and case-sensitive, so
            // "minecraft:Leather" falls to the default.
            return switch (item.substring("minecraft:".length())) {
                case "leather" -> "소 / Welvenia 가죽 재활용";
                case "iron_ingot", "iron_nugget" -> "철 채굴·제련 / 철 조각은 철 주괴 분해";
                case "gold_ingot", "gold_nugget" -> "금 채굴·제련 / 금 조각은 금 주괴 분해";
                case "stick" -> "나무 판자로 제작";
                case "string" -> "거미";
                case "flint" -> "자갈 채굴";
                // Any other vanilla id returns from this branch. It never reaches the second
                // switch, so vanilla ids never receive the equipment upgrade hint.
                default -> "바닐라 제작·채집";
            };
        }
        // The namespace is stripped; ids without a namespace are looked up as-is.
        return switch (item.substring(item.indexOf(':') + 1)) {
            // "welvenia:astral_shard" has its colon at index 8, so substring(9) yields
            // "astral_shard". Only the part before the first colon is dropped. The namespace is
            // not checked here, so an id such as "other:astral_shard" also lands on this case.
            case "astral_shard" -> "세르네 관측로의 몬스터 전리품 · 성광 파편 9개로 정제 영혼 결정 3개 제작";
            case "nerakh_abyssal_core" -> "K → 말라붙은 심연 신전 · 네라크 처치. 심연의 갑각핵 1개로 정제 영혼 결정 32개 제작";
            case "mercy_shard" -> "12장 에레미아 처치 / 완료 후 K → 고요한 자비의 성역. 자비의 파편 1개로 정제 영혼 결정 32개 제작";
            case "wrath_core" -> "분노의 군주 처치 · 분노의 심핵 1개로 정제 영혼 결정 32개 제작";
            case "astral_core" -> "성해의 파수자 오르디온 처치 · 정지한 관측핵 1개로 정제 영혼 결정 24개 제작";
            case "lucerina_soulstone" -> "루세리나 메인보스 처치 · 전용 무기 또는 결정 8개 제작";
            // The soulstone and the dream chain fragment share one text. Unlike the other three
            // soulstones, this text does not mention crafting a weapon or crystals.
            case "letheia_soulstone", "dream_chain_fragment" -> "레테아 메인보스 처치";
            case "grimos_soulstone" -> "그리모스 메인보스 처치 · 전용 무기 또는 결정 8개 제작";
            case "belgras_soulstone" -> "벨그라스 메인보스 처치 · 전용 무기 또는 결정 8개 제작";
            case "envy_thorn" -> "이벨리아 처치 · 7장 성당 / 완료 후 재도전";
            case "gilded_carapace" -> "황금갑충 · 사막 / 악지 / 나무가 우거진 악지";
            case "reed_fang" -> "늪갈대 추적자 · 늪 / 맹그로브 늪";
            case "cinder_ember" -> "잿불 시종 · 어두운 숲 / 네더 황무지 / 현무암 삼각주";
            case "refined_soul_crystal" -> "영혼석 정제 / 영혼의 코어 + 망령의 혼 / 새 일반몹 12% 드롭";
            case "living_bark" -> "이끼등 나무정령 전리품 · 몬스터 탭에서 서식지 확인";
            case "cavern_crystal" -> "수정등 동굴게 전리품 · 몬스터 탭에서 서식지 확인";
            case "briar_needle" -> "가시꽃 사수 전리품 · 몬스터 탭에서 서식지 확인";
            case "binding_chain" -> "사슬에 묶인 망령 전리품 · 몬스터 탭에서 서식지 확인";
            case "frost_horn_fragment" -> "서리뿔 산양 전리품 · 몬스터 탭에서 서식지 확인";
            case "mirror_dust" -> "거울 파편령 전리품 · 몬스터 탭에서 서식지 확인";
            // Materials with the same source share identical text across several cases below, such
            // as both boar drops or all three spider drops. Changing a source means editing each
            // of those cases.
            case "recovered_memoir" -> "6장 마지막 항구 기록 조사 완료 · 최초 보상";
            case "slime_gel" -> "새싹 슬라임 · 밤의 평원·숲·늪";
            case "boar_tusk" -> "멧돼지 · 평원·숲·목초지";
            case "boar_hide" -> "멧돼지 · 평원·숲·목초지";
            case "wolf_pelt" -> "늑대 · 숲·타이가";
            case "wolf_fang" -> "늑대 · 숲·타이가";
            case "bear_claw" -> "곰 · 숲·타이가 / 우르칸";
            case "bear_hide" -> "곰 · 숲·타이가 / 우르칸";
            case "bandit_worn_leather" -> "도적 · 평원·숲·타이가";
            case "bandit_dagger_shard" -> "도적 · 평원·숲·타이가";
            case "orc_thick_hide" -> "오크 · 사바나·악지·어두운 숲";
            case "orc_tusk" -> "오크 · 사바나·악지·어두운 숲";
            case "orc_axe_fragment" -> "오크 · 사바나·악지·어두운 숲";
            case "demon_fragment" -> "악마 하수인 · 어두운 숲·네더";
            case "demon_dark_dust" -> "악마 하수인 · 어두운 숲·네더";
            // Ash is attributed to both the village wraith and the bell tower wraith. The bell
            // tower boss materials further down point to the dungeon or its boss instead.
            case "wraith_soul_ash" -> "마을 망령 / 종탑 망령";
            case "ancient_sword_fragment" -> "고대 갑옷 · 어두운 숲·타이가·돌 봉우리";
            case "rusted_armor_fragment" -> "고대 갑옷 · 어두운 숲·타이가·돌 봉우리";
            case "ancient_soul_core" -> "고대 갑옷 드롭 / 붉은 결정 파편으로 제작";
            case "red_crystal_shard" -> "종탑 망령 보스 전리품";
            case "bone_fragment" -> "Welvenia 스켈레톤 / 뼈조각은 좀비도 드롭";
            case "rusted_gear" -> "Welvenia 스켈레톤 / 뼈조각은 좀비도 드롭";
            case "old_arrow" -> "Welvenia 스켈레톤 / 뼈조각은 좀비도 드롭";
            case "spider_chitin" -> "바닐라 거미·동굴거미 / 백골거미";
            case "spider_silk_gland" -> "바닐라 거미·동굴거미 / 백골거미";
            case "spider_fang" -> "바닐라 거미·동굴거미 / 백골거미";
            case "bone_spider_carapace" -> "백골거미 보스 · 전용 사냥터·시련";
            case "bone_spider_venom_core" -> "백골거미 보스 · 전용 사냥터·시련";
            case "ancient_bear_heart" -> "숲의 군주 우르칸 보스 · 전용 사냥터·시련";
            case "belltower_echo_shard" -> "종탑 망령 보스 · 버려진 종탑";
            // Any id not listed gets the upgrade-step hint. This includes ids from unknown
            // namespaces and welvenia ids that the arsenal did not find. Every return after the
            // two guide lookups is a string literal, so for a non-null item the method returns
            // null only if one of those lookups is designed to return it, and by the checks above
            // it never does.
            default -> "조합법 탭에서 이 장비의 이전 단계 확인";
        };
    }

    /**
     * Private and empty, so the class can only be used through its static fields and its static
     * lookup method.
     */
    private WelveniaGuideCatalog() {}
}
