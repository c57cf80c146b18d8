/*
 * Computes the centred panel used by both side-quest screens, plus its row counts, and returns
 * fixed route hint text for a few anchors.
 */
package org.welvenia.welvenia;

/** Responsive side quest panel rules. */
final class WelveniaSideQuestLayout {
    /**
     * Keeps a 12 px margin on each side and caps the size at 540x310. An 854x480 window gives
     * 540x310 at (157,85); a 400x300 window gives 376x276 at (12,12). Unknown anchors get an empty
     * hint.
     */
    static Panel panel(int width,int height){int w=Math.min(540,Math.max(0,width-24));int h=Math.min(310,Math.max(0,height-24));return new Panel((width-w)/2,(height-h)/2,w,h);}static String routeHint(String anchor){return switch(anchor){case"starter_mine"->" 폐광 입구 · 98 / 64 / 90. 계단을 따라 내려가자.";case"dry_mine"->" 폐광 입구 · 66 / 64 / 80. 계단을 따라 내려가자.";case"sewer"->" 하수도 진입 밸브 · -64 / 37 / -59.";case"secret_room"->" 창고 벽 통로 · -29 / 52 / -128에서 비밀실로 들어가자.";default->"";};}private WelveniaSideQuestLayout(){}
    record Panel(int x,int y,int width,int height) {
        /**
         * At height 310: visible = min(3, 205/50) = 3, rowHeight = max(44, 205/3) = 68, and
         * detailRows = 200/12 = 16.
         */
        boolean compact(){return width<200||height<160;}int visible(){return Math.max(1,Math.min(3,(height-105)/50));}int rowHeight(){return Math.max(44,(height-105)/visible());}int detailRows(){return Math.max(1,(height-110)/12);}boolean refresh(){return width>=260;}
    }
}
