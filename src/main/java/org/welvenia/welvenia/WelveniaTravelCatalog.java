/*
 * Holds the fixed list of chapter destinations and the geometry of the panel that shows them.
 * layout() sizes and centres the panel for a screen size, and the Layout it returns derives row
 * positions, footer position and page count from that size and the shared list.
 */
package org.welvenia.welvenia;

import java.util.List;

final class WelveniaTravelCatalog {
    /**
     * Chapter is the number sent to the server when this entry is picked.
     */
    record Destination(int chapter, String name, String subtitle, String description, int accent) {}
    static final List<Destination> DESTINATIONS = List.of(
            new Destination(1, "시작 마을", "CHAPTER 01 · 숲과 우물", "첫 마을의 주민과 숲의 흔적을 돌아볼 수 있어.", 0xFF75AA82),
            new Destination(2, "에르디아", "CHAPTER 02 · 잠든 도시", "교회와 꿈에 잠긴 주민들이 있는 도시.", 0xFFA696D8),
            new Destination(3, "메마른 마을", "CHAPTER 03 · 폐광과 저택", "광부들의 갱도와 영주의 저택을 둘러보자.", 0xFFD0A573),
            new Destination(4, "아르카디아 왕국", "CHAPTER 04 · 성문과 시가지", "왕국 성문에서 시장·도서관·수로로 이동해.", 0xFF82ABD6),
            new Destination(5, "왕국의 마지막 구역", "CHAPTER 05 · 궁성과 기록", "4장과 같은 왕국의 5장 진입 지점으로 이동해.", 0xFFE3BE70),
            new Destination(6, "실버메르 영지", "CHAPTER 06 · 거울과 빼앗긴 이름", "왕국 귀족의 아들과 기억의 회랑을 조사해.", 0xFF8BCCD9),
            new Destination(7, "추방자의 항구", "CHAPTER 07 · 빼앗긴 재능과 선망의 성녀", "부두와 마을에서 단서를 찾고 성당의 이벨리아와 대면해.", 0xFF81D5AC),
            new Destination(8, "시계도시 아우렐", "CHAPTER 08 · 왕이 멈춘 마지막 한 시간", "마을과 태엽 회랑을 지나 자정의 왕좌로 간다 · 권장 Lv.60~70.", 0xFFE0BD76),
            new Destination(9, "백금성도 칼리온", "CHAPTER 09 · 빛 아래 지워진 이름들", "시장·기록관·기억 정원을 지나 백색 대성당으로 간다 · 권장 Lv.70.", 0xFFE7DFBE),
            new Destination(10, "천문마을 세르네", "CHAPTER 10 · 별이 돌아오지 않는 산", "산마을과 별자리 중계소를 지나 성해 관측소로 간다 · 권장 Lv.70~80.", 0xFF8BBFD9),
            new Destination(11, "잿불 성채 바르헨", "CHAPTER 11 · 전쟁이 끝나지 않는 성채", "방호 화로와 추모 광장을 지나 분노의 군주와 대면한다 · 권장 Lv.80.", 0xFFCC665D),
            new Destination(12, "고요의 마을", "CHAPTER 12 · 고통이 사라진 마을", "빈 치료소와 닫힌 약방의 진실을 찾아 자비의 천사와 대면한다 · 권장 Lv.80.", 0xFFE7DBAE)
    );

    static boolean valid(int chapter) {
        return chapter >= 1 && chapter <= DESTINATIONS.size();
    }

    record Layout(int x, int y, int width, int height, int rows) {
        boolean compact() {
            return width < 224 || height < 164;
        }

        int pages() {
            // Ceiling division, so 12 entries at 4 rows gives (12 + 3) / 4 = 3 pages; layout()
            // keeps rows at least 1, so this never divides by zero.
            return (DESTINATIONS.size() + rows - 1) / rows;
        }

        int rowY(int row) {
            // Rows sit 50 pixels apart, leaving a 5 pixel gap under each 45 pixel row button.
            return y + 55 + row * 50;
        }

        int footerY() {
            return y + height - 39;
        }
    }

    /**
     * Keeps a 12 pixel margin on each side, caps the panel at 500 by 354 and never lets a size go
     * negative; a 640 by 360 screen gives width 500, height 336, x 70, y 12 and (336 - 100) / 50 =
     * 4 rows.
     */
    static Layout layout(int screenWidth, int screenHeight) {
        int width = Math.min(500, Math.max(0, screenWidth - 24));
        int height = Math.min(354, Math.max(0, screenHeight - 24));
        return new Layout((screenWidth - width) / 2, (screenHeight - height) / 2, width, height,
                Math.max(1, Math.min(5, (height - 100) / 50)));
    }

    private WelveniaTravelCatalog() {}
}
