/*
 * Side-quest journal screen built from a WelveniaChapterView whose lines are pipe-separated quest
 * records. The selected field switches between a list of entries and one entry's paged details.
 * The list pages locally through the server-sent page with offset, and only past either end asks
 * the server for another page through an OPEN_SIDE packet. Buttons are rebuilt on every render and
 * hit-tested on click, while keys page details, step back to the list or close.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

final class WelveniaSideQuestScreen extends Screen {
    private final WelveniaChapterView view;
    private final List<Button> buttons = new ArrayList<>();
    /**
     * selected is -1 in list mode, otherwise the index of the entry shown. offset is the first
     * entry drawn from the current server page.
     */
    private int selected = -1, offset, detailPage, detailPages = 1;
    private record Button(int x,int y,int w,int h,String label,Runnable action){}
    private record Row(FormattedCharSequence text,int color){}

    WelveniaSideQuestScreen(WelveniaChapterView view){super(Component.literal("사이드 의뢰"));this.view=view;}
    @Override public boolean isPauseScreen(){return false;}
    @Override public boolean isInGameUi(){return true;}
    @Override public void extractBackground(GuiGraphicsExtractor g,int mouseX,int mouseY,float partialTick){}

    void text(GuiGraphicsExtractor g,String s,int x,int y,int w,int c){g.text(font,font.plainSubstrByWidth(s,Math.max(1,w)),x,y,c,false);} 
    /**
     * Only requests page p from the server; the page number travels in the Action's third field
     * and the other fields are empty.
     */
    void page(int p){ClientPacketDistributor.sendToServer(new WelveniaChapterNetwork.Action(WelveniaChapterNetwork.OPEN_SIDE,"",p,""));}
    @Override public void extractRenderState(GuiGraphicsExtractor g,int mouseX,int mouseY,float partialTick){
        buttons.clear();var L=WelveniaSideQuestLayout.panel(width,height);int w=L.width(),h=L.height(),x=L.x(),y=L.y();
        g.fill(0,0,width,height,0xA0060910);g.fill(x,y,x+w,y+h,0xF3121922);
        if(L.compact()){if(w>=40&&h>=40){text(g,"사이드 의뢰",x+8,y+8,w-16,0xFFE7BC76);text(g,"GUI 크기를 줄여 주세요 · H / ESC 닫기",x+8,y+24,w-16,0xFFADB8C5);}return;}
        // rows is how many entries fit on one local list page.
        int rows=L.visible();text(g,"사이드 의뢰  ·  "+view.objective()+"  ·  "+(view.page()+1)+"/"+view.pages(),x+16,y+13,w-32,0xFFE7BC76);
        text(g,view.condition(),x+16,y+30,w-32,0xFFADB8C5);
        // Entries need at least 9 fields; split with -1 keeps empty trailing fields so indices
        // stay aligned. Fields 9 and 10 (reward item id and count) are read only when there are at
        // least 11 fields and field 9 is non-empty. In details, only the first wrapped row and the
        // reward rows are gold. In the list, a short entry is skipped but still takes up a slot.
        if(view.lines().isEmpty()){text(g,"주민과 대화하거나 수상한 물건을 조사해 의뢰를 발견해 보자.",x+16,y+70,w-32,0xFFF0F0EB);text(g,"이야기 진행에 따라 새 의뢰와 처치 후 후일담이 열린다.",x+16,y+88,w-32,0xFFADB8C5);}
        else if(selected>=0&&selected<view.lines().size()){String[] parts=view.lines().get(selected).split("\\|",-1);if(parts.length>=9){List<Row> details=new ArrayList<>();for(String s:List.of(parts[1]+"  /  "+parts[3],parts[2]+"  ·  "+parts[4],parts[5],"목적지 · "+parts[6],parts[7],parts[8])){for(var row:font.split(Component.literal(s),w-32))details.add(new Row(row,details.isEmpty()?0xFFE7BC76:0xFFF0F0EB));}if(parts.length>=11&&!parts[9].isEmpty()){Item item=BuiltInRegistries.ITEM.getValue(Identifier.parse(parts[9]));for(var row:font.split(Component.literal("보상 아이템 · ").append(new ItemStack(item).getHoverName()).append(" × "+parts[10]),w-32))details.add(new Row(row,0xFFE7BC76));}int perPage=L.detailRows();detailPages=Math.max(1,(details.size()+perPage-1)/perPage);detailPage=Math.max(0,Math.min(detailPage,detailPages-1));for(int i=detailPage*perPage;i<Math.min(details.size(),(detailPage+1)*perPage);i++){Row r=details.get(i);g.text(font,r.text(),x+16,y+56+(i-detailPage*perPage)*12,r.color(),false);}}}
        else for(int i=offset;i<Math.min(view.lines().size(),offset+rows);i++){String[] parts=view.lines().get(i).split("\\|",-1);if(parts.length<9)continue;int index=i,yy=y+53+(i-offset)*L.rowHeight();g.fill(x+12,yy,x+w-12,yy+L.rowHeight()-4,0xFF202B38);text(g,parts[1]+"  ·  "+parts[3],x+20,yy+6,w-40,0xFFE7BC76);text(g,parts[2]+" / "+parts[5],x+20,yy+19,w-40,0xFFF0F0EB);text(g,"목적지 · "+parts[6],x+20,yy+32,w-40,0xFFADB8C5);buttons.add(new Button(x+12,yy,w-24,L.rowHeight()-4,"",()->{selected=index;detailPage=0;}));}
        // Local paging comes first. With 7 entries and 3 rows, offsets go 0, 3, 6, and at offset 6
        // Next asks for the next server page instead.
        int by=y+h-44;if(selected>=0)buttons.add(new Button(x+16,by,70,22,"목록으로",()->selected=-1));else{if(offset>0)buttons.add(new Button(x+16,by,56,22,"이전",()->offset=Math.max(0,offset-rows)));else if(view.page()>0)buttons.add(new Button(x+16,by,56,22,"이전",()->page(view.page()-1)));if(offset+rows<view.lines().size())buttons.add(new Button(x+w-72,by,56,22,"다음",()->offset+=rows));else if(view.page()+1<view.pages())buttons.add(new Button(x+w-72,by,56,22,"다음",()->page(view.page()+1)));}
        // Refresh re-requests the current server page and only appears on panels at least 260 px
        // wide.
        if(L.refresh())buttons.add(new Button(x+w/2-37,by,74,22,"새로고침",()->page(view.page())));
        // List-row buttons have empty labels, so they stay clickable but aren't drawn here; their
        // background was already filled above.
        for(Button b:buttons)if(!b.label().isEmpty()){g.fill(b.x(),b.y(),b.x()+b.w(),b.y()+b.h(),inside(b,mouseX,mouseY)?0xFF354655:0xFF24303D);text(g,b.label(),b.x()+8,b.y()+7,b.w()-16,0xFFE7BC76);}  
        // The paging hint shows only in detail mode when there is more than one detail page.
        text(g,selected>=0&&detailPages>1?"↑ / ↓ 설명 넘기기 · "+(detailPage+1)+"/"+detailPages+" · ESC 목록":"H / ESC 닫기  ·  NPC·단서 우클릭으로 수락·진행·보고",x+16,y+h-14,w-32,0xFFADB8C5);
    }
    /**
     * The right and bottom edges are excluded, so adjacent buttons never both match.
     */
    static boolean inside(Button b,double x,double y){return x>=b.x()&&x<b.x()+b.w()&&y>=b.y()&&y<b.y()+b.h();} 
    /**
     * Only the left button counts, and a double click is consumed without repeating the action.
     */
    @Override public boolean mouseClicked(MouseButtonEvent event,boolean doubleClick){if(event.button()==0)for(Button b:buttons)if(inside(b,event.x(),event.y())){if(!doubleClick)b.action().run();return true;}return super.mouseClicked(event,doubleClick);} 
    /**
     * Arrows page details only while an entry is selected. ESC first returns from details to the
     * list, while H (72) always closes.
     */
    @Override public boolean keyPressed(KeyEvent event){if(selected>=0&&(event.key()==265||event.key()==264)){detailPage=Math.max(0,Math.min(detailPages-1,detailPage+(event.key()==264?1:-1)));return true;}if(event.isEscape()||event.key()==72){if(selected>=0&&event.isEscape())selected=-1;else onClose();return true;}return super.keyPressed(event);} 
}
