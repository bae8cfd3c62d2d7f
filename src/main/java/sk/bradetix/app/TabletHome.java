/*
 * Builds a tablet home screen as four stacked blocks: a welcome card with a PulziView, intro lines
 * and three stats from saved history; a row of four mode cards; two rows of four action tiles; and
 * a footnote. Each text made through label is recorded with its base size, and each card or tile
 * is recorded in padded. This lets onMeasure rescale text and padding to the available space and
 * split the height among the blocks. onLayout then stacks the blocks using the heights onMeasure
 * stored.
 */
package sk.bradetix.app;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class TabletHome extends ViewGroup {
    final MainActivity activity;
    final LinearLayout welcome;
    final LinearLayout modes;
    final LinearLayout actions;
    final TextView footnote;
    final PulziView pulzi;
    /**
     * Parallel to sizes: entry i is reset to sizes[i] times scale on each measure.
     */
    final List<TextView> labels = new ArrayList<>();
    final List<Float> sizes = new ArrayList<>();
    final List<View> padded = new ArrayList<>();
    final List<View> targets = new ArrayList<>();
    int gap, heroHeight, modeHeight, actionHeight, noteHeight;
    /**
     * Text and spacing multiplier from the last measure, clamped to 0.85–2.2.
     */
    float scale = 1f;
    TabletHome(MainActivity activity){
        super(activity); this.activity=activity;
        setTag("full-width-home");
        setPadding(activity.dp(8),activity.dp(8),activity.dp(8),activity.dp(8));

        welcome=activity.row(); welcome.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable card=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{0xFF283D20,0xFF102B26});
        card.setCornerRadius(activity.dp(22)); welcome.setBackground(card);
        padded.add(welcome);
        pulzi = new PulziView(activity);
        welcome.addView(pulzi, new LinearLayout.LayoutParams(activity.dp(120), ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout intro = activity.column();
        intro.setGravity(Gravity.CENTER_VERTICAL);
        intro.addView(label("PULZI JE PRIPRAVENÝ. A TY?", 13, 0xFFE6FF00, true));
        TextView greeting = label("Tvoje tréningové štúdio.", 32, 0xFFF3F6F8, true);
        greeting.setTag("home-headline");
        intro.addView(greeting);
        intro.addView(label("Vyber režim a začni trénovať.", 16, 0xFFBDCEC5, false));
        welcome.addView(intro, new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1.2f));
        int trainings=0;
        long minutes=0;
        double impulses=0;
        // Trainings is the count of history entries. Minutes truncates each entry's duration to
        // whole minutes before summing, so two 90-second entries add 2. Points count only for
        // entries whose scoring passes Training.seasonalScoring. Any parsing exception stops the
        // loop and keeps the totals reached so far.
        try{JSONArray history=activity.store.history();trainings=history.length();for(int i=0;i<history.length();i++){JSONObject item=history.getJSONObject(i);minutes+=item.optLong("duration")/60000;if(Training.seasonalScoring(item.optString("scoring"))){JSONArray rows=item.optJSONArray("results");if(rows!=null)for(int j=0;j<rows.length();j++)impulses+=rows.getJSONObject(j).optDouble("points",0);}}}catch(Exception ignored){}
        stat(String.valueOf(trainings),"TRÉNINGY");
        // Rounded to a whole number with Locale.ROOT, so no locale grouping or digits appear.
        stat(String.format(Locale.ROOT,"%.0f",impulses),"IMPULZY");
        stat(String.valueOf(minutes),"MINÚTY");
        addView(welcome);

        modes=activity.row(); modes.setGravity(Gravity.FILL); addView(modes);
        mode("LIVE","Skupina a živé tepové zóny");
        mode("VIDEO","Spoločný tréning s videom");
        mode("SOLO LIVE","Beh, bicykel, sila a ďalšie aktivity");
        mode("SOLO VIDEO","Video, tep a kadencia");

        actions=activity.column(); addView(actions);
        LinearLayout first=activity.row(), second=activity.row();
        actions.addView(first, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        actions.addView(second, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        action(first,"Účastníci",activity.profiles.size()+" uložených profilov",activity::profilesDialog);
        action(first,"Môj gym","Členovia a rezervácie",activity.gym::show);
        action(first,"Výsledky","História a rebríčky",()->activity.historyDialog("Všetko"));
        action(first,"Obrazovka","Údaje a ovládanie",activity::displaySettings);
        action(second,"Hudba","Playlist a hlasitosť",activity::musicSources);
        // Either branch adds exactly one tile, keeping four tiles per row, which the margin loop
        // in onMeasure indexes directly.
        if(activity.accounts.email().isEmpty())
            action(second,"Registrácia","Nový účet • prihlásenie",()->activity.accountScreen(true));
        else
            action(second,"Účet",activity.accounts.email(),activity::accountMenu);
        action(second,"Bodovanie","Ako získavaš IMPULZY",activity::rules);
        action(second,"Ukážka","Vyskúšaj všetky režimy",activity::demoChoice);

        footnote=label("BRADETIX 0.9.49-cadence-save-preview  •  MAJITEĽ / KLIENT  •  ZAPNI SVOJ VÝKON",11,0xFF8C9AA5,false);
        footnote.setGravity(Gravity.CENTER_VERTICAL);
        addView(footnote);
    }
    TextView label(String text,float size,int color,boolean bold){
        // Single line with an end ellipsis, so text that outgrows its scaled slot is cut instead
        // of wrapping.
        TextView value=activity.text(text,size,color); value.setSingleLine(true); value.setEllipsize(TextUtils.TruncateAt.END);
        if(bold)value.setTypeface(Typeface.create("sans-serif",Typeface.BOLD));
        // The base size is stored, not the current one, so repeated measures never compound the
        // scale.
        labels.add(value); sizes.add(size); return value;
    }
    void stat(String number,String description){
        LinearLayout stat=activity.column(); stat.setGravity(Gravity.CENTER);
        TextView value=label(number,32,0xFFF3F6F8,true); value.setGravity(Gravity.CENTER); stat.addView(value);
        TextView title=label(description,12,0xFFBDCEC5,false); title.setGravity(Gravity.CENTER); stat.addView(title);
        welcome.addView(stat,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,.4f));
    }
    void mode(String mode,String description){
        LinearLayout card=activity.column();
        card.setBackground(activity.panel(0xFF12171C,0xFF344738)); padded.add(card);
        card.addView(new StudioArtwork(activity,mode),new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        TextView title=label(mode+"  ↗",24,0xFFF3F6F8,true); title.setTag("mode-title-"+mode); card.addView(title);
        card.addView(label(description,16,0xFF8C9AA5,false));
        card.setTag("mode-card-"+mode);
        card.setContentDescription("Otvoriť BRADETIX "+mode);
        // Titles starting with SOLO open the solo flow, with video only for SOLO VIDEO; LIVE and
        // VIDEO go through chooseMode.
        clickable(card,()->{if(mode.startsWith("SOLO"))activity.startSolo(mode.equals("SOLO VIDEO"),false);else activity.chooseMode(mode,false);});
        modes.addView(card,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1));
    }
    void action(LinearLayout row,String title,String description,Runnable action){
        LinearLayout tile=activity.column(); tile.setGravity(Gravity.CENTER_VERTICAL);
        tile.setBackground(activity.panel(0xFF12171C,0xFF2D3E44)); padded.add(tile);
        tile.addView(label(title+"  ›",22,0xFFF3F6F8,true));
        tile.addView(label(description,14,0xFF8C9AA5,false));
        tile.setContentDescription(title+". "+description); tile.setTag("home-action-"+title); clickable(tile,action);
        row.addView(tile,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1));
    }
    void clickable(View view,Runnable action){
        view.setClickable(true); view.setFocusable(true); view.setOnClickListener(ignored->action.run());
        TypedValue ripple=new TypedValue();
        // The ripple foreground is added only when the theme resolves selectableItemBackground;
        // otherwise the view stays clickable without it.
        if(activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground,ripple,true))view.setForeground(activity.getDrawable(ripple.resourceId));
        targets.add(view);
    }
    @Override protected void onMeasure(int widthSpec,int heightSpec){
        int width=MeasureSpec.getSize(widthSpec), height=MeasureSpec.getSize(heightSpec);
        int usableWidth=Math.max(0,width-getPaddingLeft()-getPaddingRight());
        int usableHeight=Math.max(0,height-getPaddingTop()-getPaddingBottom());
        float density=getResources().getDisplayMetrics().density;
        // Scale compares the usable area with a 1200×700 dp reference on the tighter axis.
        // Example: a usable 1264×784 dp gives min(1.053, 1.12) = 1.053, so a 32 sp label becomes
        // about 33.7 sp. A small screen still gets at least 0.85.
        scale=Math.max(0.85f,Math.min(2.2f,Math.min((usableWidth/density)/1200f,(usableHeight/density)/700f)));
        for(int i=0;i<labels.size();i++)labels.get(i).setTextSize(TypedValue.COMPLEX_UNIT_SP,sizes.get(i)*scale);
        // Action tiles, recognised by the tag action() sets, get activity.dp(10 × scale) insets;
        // every other padded view gets 14 × scale.
        for(View view:padded){int inset=activity.dp((String.valueOf(view.getTag()).startsWith("home-action-")?10:14)*scale);view.setPadding(inset,inset,inset,inset);}
        gap=activity.dp(12*scale);noteHeight=activity.dp(22*scale);
        // Three gaps sit between the four blocks and the footnote height is set first; the rest is
        // split among the other three blocks.
        int contentHeight=Math.max(0,usableHeight-noteHeight-gap*3);
        heroHeight=Math.max(activity.dp(92),Math.round(contentHeight*0.19f));
        // Set before welcome is measured below, so the new width applies in this same pass.
        pulzi.getLayoutParams().width=Math.round(heroHeight*0.72f);
        actionHeight=Math.max(activity.dp(132),Math.round(contentHeight*0.32f));
        // Hero and actions take 19% and 32% with minimum heights, and the mode row gets the
        // remainder, down to zero. Example: content 1000 px gives 190 and 320 when the minima
        // don't apply, leaving 490.
        modeHeight=Math.max(0,contentHeight-heroHeight-actionHeight);
        // Half a gap on each inner side gives one full gap between neighbours and none at the
        // outer edges.
        for(int i=0;i<modes.getChildCount();i++){LinearLayout.LayoutParams param=(LinearLayout.LayoutParams)modes.getChildAt(i).getLayoutParams();param.leftMargin=i==0?0:gap/2;param.rightMargin=i==modes.getChildCount()-1?0:gap/2;}
        // The same half-gap rule applies between the two tile rows and between the four tiles of
        // each row.
        for(int row=0;row<2;row++){LinearLayout tileRow=(LinearLayout)actions.getChildAt(row);LinearLayout.LayoutParams rowParam=(LinearLayout.LayoutParams)tileRow.getLayoutParams();rowParam.topMargin=row==0?0:gap/2;rowParam.bottomMargin=row==0?gap/2:0;for(int column=0;column<4;column++){LinearLayout.LayoutParams param=(LinearLayout.LayoutParams)tileRow.getChildAt(column).getLayoutParams();param.leftMargin=column==0?0:gap/2;param.rightMargin=column==3?0:gap/2;}}
        exact(welcome,usableWidth,heroHeight); exact(modes,usableWidth,modeHeight); exact(actions,usableWidth,actionHeight); exact(footnote,usableWidth,noteHeight);
        // Always takes the full size given by the parent, whatever the spec mode.
        setMeasuredDimension(width,height);
    }
    /**
     * Forces the view to exactly this pixel size, so the blocks ignore their own preferred sizes.
     */
    void exact(View view,int width,int height){view.measure(MeasureSpec.makeMeasureSpec(width,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(height,MeasureSpec.EXACTLY));}
    @Override protected void onLayout(boolean changed,int left,int top,int right,int bottom){
        // Stacks the blocks from the top padding with one gap between each, using the heights
        // stored by the latest onMeasure.
        int l=getPaddingLeft(), t=getPaddingTop(), w=getWidth()-getPaddingLeft()-getPaddingRight();
        welcome.layout(l,t,l+w,t+heroHeight);
        int y=t+heroHeight+gap; modes.layout(l,y,l+w,y+modeHeight);
        y+=modeHeight+gap; actions.layout(l,y,l+w,y+actionHeight);
        y+=actionHeight+gap; footnote.layout(l,y,l+w,y+noteHeight);
    }
}
