/*
 * Shows one side quest's dialogue from a WelveniaChapterView in a panel that doesn't pause the
 * game. It wraps and pages the text, then offers buttons that either close the screen or send one
 * SIDE_RESPONSE action to the server. Each render rebuilds the list of clickable rectangles that
 * mouseClicked tests against. Each render also recomputes and clamps the page count, so arrow-key
 * paging uses the count from the last drawn frame.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

final class WelveniaSideDialogueScreen extends Screen {
    private record Hit(int x,int y,int w,int h,Runnable action){}
    private final WelveniaChapterView view;
    private final List<Hit> hits = new ArrayList<>();
    private int page, pages = 1;
    /**
     * Set by the first respond call so later clicks send nothing, even if the screen is still
     * open.
     */
    private boolean sent;
    WelveniaSideDialogueScreen(WelveniaChapterView v){super(Component.literal(v.title()));view=v;}
    @Override public boolean isPauseScreen(){return false;}
    @Override public boolean isInGameUi(){return true;}
    @Override public void extractBackground(GuiGraphicsExtractor g,int x,int y,float p){}
    /**
     * Cuts the string to fit the width; Math.max(1,w) keeps the width positive when the panel is
     * tiny.
     */
    private void text(GuiGraphicsExtractor g,String v,int x,int y,int w,int c){g.text(font,font.plainSubstrByWidth(v,Math.max(1,w)),x,y,c,false);}
    /**
     * The choice sent is either "choice:0"/"choice:1" or the lowercased action name, such as
     * "gather".
     */
    private void respond(String choice){if(sent)return;sent=true;ClientPacketDistributor.sendToServer(new WelveniaChapterNetwork.Action(WelveniaChapterNetwork.SIDE_RESPONSE,view.target(),view.puzzle(),choice));onClose();}
    @Override public void extractRenderState(GuiGraphicsExtractor g,int mx,int my,float p){
        // Hit areas are cleared first because buttons register themselves while drawing, so clicks
        // only ever match this frame's buttons.
        hits.clear();WelveniaSideQuestLayout.Panel l=WelveniaSideQuestLayout.panel(width,height);int x=l.x(),y=l.y(),w=l.width(),h=l.height();
        g.fill(0,0,width,height,0xA0060910);g.fill(x,y,x+w,y+h,0xF3121922);
        // A compact panel shows just the title and a hint with no buttons, and draws nothing if
        // either side is under 40 px.
        if(l.compact()){if(w>=40&&h>=40){text(g,view.title(),x+8,y+8,w-16,0xFFE7BC76);text(g,"GUI 크기를 줄여 주세요",x+8,y+24,w-16,0xFFADB8C5);}return;}
        text(g,view.title()+" · "+view.objective(),x+16,y+13,w-32,0xFFE7BC76);text(g,view.condition(),x+16,y+30,w-32,0xFFADB8C5);
        // A blank row after each source line separates paragraphs and counts toward paging.
        List<FormattedCharSequence> rows=new ArrayList<>();for(String line:view.lines()){rows.addAll(font.split(Component.literal(line),w-32));rows.add(Component.literal(" ").getVisualOrderText());}
        // This is ceiling division: 25 rows at 16 per page gives 2 pages. The page is clamped
        // again in case the text or window shrank.
        int perPage=l.detailRows();pages=Math.max(1,(rows.size()+perPage-1)/perPage);page=Math.max(0,Math.min(page,pages-1));
        for(int i=page*perPage;i<Math.min(rows.size(),(page+1)*perPage);i++)g.text(font,rows.get(i),x+16,y+56+(i-page*perPage)*12,0xFFF0F0EB,false);
        // Choice buttons split the width less the margins, so w=540 gives two 248 px buttons, the
        // second at x+276. No paging buttons are drawn in this mode, only keys page.
        int by=y+h-44;if(view.action().equals("CHOICE")){int cw=(w-44)/2;button(g,x+16,by,cw,"1번 선택",()->respond("choice:0"));button(g,x+28+cw,by,cw,"2번 선택",()->respond("choice:1"));}
        else{if(page>0)button(g,x+16,by,36,"이전",()->page--);if(page+1<pages)button(g,x+w-52,by,36,"다음",()->page++);
            // Any action not listed, INFO included, gets the close label.
            String label=switch(view.action()){case "GATHER"->"물품 전달";case "SHOP"->"상점 보기";case "ACCEPT"->"의뢰 수락";case "CLAIM"->"완료 보고";default->"닫기";};
            // INFO, LOCKED and DONE just close locally; every other action is sent to the server,
            // unknown ones included.
            button(g,x+w/2-42,by,84,label,()->{if(view.action().equals("INFO")||view.action().equals("LOCKED")||view.action().equals("DONE"))onClose();else respond(view.action().toLowerCase(Locale.ROOT));});}
        text(g,"↑ / ↓ 설명 · "+(page+1)+"/"+pages+" · ESC 닫기",x+16,y+h-14,w-32,0xFFADB8C5);
    }
    private void button(GuiGraphicsExtractor g,int x,int y,int w,String label,Runnable action){g.fill(x,y,x+w,y+22,0xFF304052);text(g,label,x+6,y+7,w-12,0xFFE7BC76);hits.add(new Hit(x,y,w,22,action));}
    /**
     * Only the left button counts; a double click is consumed without running the action again.
     */
    @Override public boolean mouseClicked(MouseButtonEvent event,boolean doubleClick){if(event.button()==0)for(Hit h:hits)if(event.x()>=h.x()&&event.x()<h.x()+h.w()&&event.y()>=h.y()&&event.y()<h.y()+h.h()){if(!doubleClick)h.action().run();return true;}return super.mouseClicked(event,doubleClick);}
    /**
     * GLFW codes: 265 is up (previous page), 264 is down (next page), 72 is H, which closes like
     * ESC.
     */
    @Override public boolean keyPressed(KeyEvent event){if(event.key()==265||event.key()==264){page=Math.max(0,Math.min(pages-1,page+(event.key()==264?1:-1)));return true;}if(event.isEscape()||event.key()==72){onClose();return true;}return super.keyPressed(event);}
}
