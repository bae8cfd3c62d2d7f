/*
 * Draws the single-rider metrics panel onto a canvas. onDraw picks one of three layouts. When
 * app.soloVideo() is true it draws a tall layout. Otherwise it uses SoloDashboard.draw if a solo
 * workout exists, or the wide drawLive layout if not. Both layouts drawn here read the first
 * rider's Training.Stats at one elapsedRealtime instant. They paint a zone-coloured backdrop, the
 * selected big metric, a cadence dial, the other metrics, two sensor rows, the mascot area and the
 * level and points. Every helper shares the Paint p, so cadenceDial puts back the cap, style and
 * alignment it changes.
 */
package sk.bradetix.app;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;

import java.util.Locale;

final class SoloMetrics extends MascotPanel {
    static final int INK = 0xFF080B0D;
    static final int SOFT_INK = 0xFF34434D;
    /**
     * Shared by label, sensorRow and cadenceDial, so each call sets the typeface, size, colour and
     * style it needs before drawing.
     */
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final ZoneBackdrop surface = new ZoneBackdrop();

    /**
     * The view is focusable and clickable, and each tap asks the activity to switch the big
     * metric.
     */
    SoloMetrics(MainActivity activity){
        super(activity,activity);
        setFocusable(true);
        setOnClickListener(v -> activity.quickMetric());
    }

    /**
     * Both preference checks default to true, so a missing key shows the value.
     */
    boolean showCalories(){
        return app.store.prefs.getBoolean("show_calories",true);
    }

    boolean showPoints(){
        return app.store.prefs.getBoolean("show_points",true);
    }

    /**
     * Draws s with its baseline at y and shrinks the text in proportion when it is wider than max.
     * For example, size 40 measuring 300 px against a max of 200 is redrawn at about 26.7 px.
     */
    void label(Canvas c,String s,float x,float y,float size,int color,float max,boolean strong){
        p.setTypeface(Typeface.create(strong?"sans-serif-condensed":"sans-serif-medium",strong?Typeface.BOLD:Typeface.NORMAL));
        p.setTextSize(size);
        p.setColor(color);
        if(p.measureText(s)>max)p.setTextSize(size*max/p.measureText(s));
        c.drawText(s,x,y,p);
    }

    @Override protected void onDraw(Canvas c){
        // Nothing is drawn without a rider, and the get(0) calls below depend on this return.
        if(app.training.riders.isEmpty())return;
        if(!app.soloVideo()){
            if(app.training.solo!=null)SoloDashboard.draw(this,c);
            else drawLive(c);
            return;
        }
        Training.Stats r=app.training.riders.get(0);
        // One timestamp feeds the freshness check, cadence and every metric value, so a frame
        // shows a single instant.
        long now=SystemClock.elapsedRealtime();
        boolean fresh=r.fresh(now);
        float w=getWidth(),h=getHeight();
        float left=w*0.06f,right=w-left,width=w-2f*left;
        // The heart-rate zone colour is used only while data is fresh. Stale data turns the accent
        // grey.
        int accent=fresh?Training.COLORS[Training.zone(r.bpm,r.maxHr())]:0xFF8C9AA5;
        surface.draw(c,w,h,app.dp(16f),accent,fresh);
        // Base text size is the smaller of 7.5% of width and 3.2% of height. On 1080×1920 that is
        // min(81, 61.44) = 61.44 px.
        float text=Math.min(w*0.075f,h*0.032f);
        // An RR warning replaces the rider's name in the header.
        label(c,r.rrWarning?"RR · SKONTROLUJ PÁS":r.rider.name.toUpperCase(Locale.ROOT),left,h*0.055f,text*1.5f,INK,width,true);
        String cadence=r.cadence(now)==null?"—":r.cadence(now).toString();
        String mode=MetricDisplay.selected(app);
        float metricMax=width*0.48f;
        label(c,MetricDisplay.title(mode),left,h*0.13f,text,INK,metricMax,false);
        label(c,MetricDisplay.value(mode,r,now),left,h*0.35f,h*0.17f,INK,metricMax,true);
        // The RPM column starts at 56% of the width, just past the 48% given to the big metric.
        float rpmLeft=left+width*0.56f;
        label(c,"KADENCIA / RPM",rpmLeft,h*0.13f,text,INK,width*0.44f,false);
        cadenceDial(c,r,rpmLeft+width*0.22f,h*0.29f,Math.min(h*0.10f,width*0.19f),now,INK);
        int y=0;
        // y counts only the rows actually drawn. Skipping the selected metric, and kcal when
        // calories are hidden, therefore leaves no gap between rows, which stay 4.5% of height
        // apart.
        for(String metric:MetricDisplay.VALUES)if(!metric.equals(mode)&&(!metric.equals("kcal")||showCalories()))label(c,MetricDisplay.value(metric,r,now)+" "+MetricDisplay.unit(metric),left,h*(0.43f+0.045f*y++),text*1.3f,INK,width,true);
        sensorRow(c,"PÁS",r.battery,r.rssi,r.connected,left,h*0.595f,width,text*1.05f);
        sensorRow(c,"RPM",r.cadenceBattery,r.cadenceRssi,r.cadenceConnected,left,h*0.640f,width,text*1.05f);
        surface.mascotWell(c,left,h*0.675f,right,h*0.985f,app.dp(10f));
        mascot(c,r,w*0.46f,h*0.685f,w*0.47f,h*0.285f);
        // A negative level means unknown and draws white "LEVEL ?". Otherwise the level is shown
        // one-based and indexes the Progression arrays.
        int level=app.tileProgress.level(r.rider);
        int levelColor=level<0?0xFFF3F6F8:Progression.COLORS[level];
        float levelX=left*1.4f;
        label(c,level<0?"LEVEL ?":"LEVEL "+(level+1),levelX,h*0.765f,text,levelColor,w*0.36f,true);
        label(c,level<0?"—":Progression.NAMES[level],levelX,h*0.835f,text,levelColor,w*0.36f,true);
        // When the training does not score, a fixed zero text replaces the points. This layout
        // uses one decimal, drawLive none.
        if(showPoints())label(c,app.training.scores()?String.format(Locale.ROOT,"%.1f bodov",r.points):"0 bodov · DOMA",levelX,h*0.930f,text*1.1f,0xFFF3F6F8,w*0.36f,true);
        // Same rectangle and radius as mascotWell, so the ring follows the well's outline.
        pointRing(c,r,left,h*0.675f,right,h*0.985f,app.dp(10f));
        // The accessibility text is rebuilt every frame from the same values drawn above.
        setContentDescription("Kadencia "+cadence+" RPM. "+MetricDisplay.title(mode)+" "+MetricDisplay.value(mode,r,now)+". Pás "+MainActivity.value(r.battery,"%")+"; snímač kadencie "+MainActivity.value(r.cadenceBattery,"%")+". Dotykom vyberieš veľký údaj.");
    }

    /**
     * Lays out one row at fixed fractions of width: title at 0, battery icon at 20%, percent at
     * 32%, bars at 59% and dBm text at 70%. A disconnected sensor is drawn in SOFT_INK.
     */
    void sensorRow(Canvas c,String title,Integer battery,Integer rssi,boolean connected,float x,float y,float width,float size){
        int color=connected?INK:SOFT_INK;
        // Icons scale with the text: 65% of the label size.
        float scale=size*0.65f;
        label(c,title,x,y,size,color,width*0.18f,true);
        float batteryX=x+width*0.20f;
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(Math.max(1f,scale*0.10f));
        c.drawRect(batteryX,y-scale,batteryX+scale*1.50f,y,p);
        // Switching back to FILL draws the battery nub and bars and leaves p filled for the
        // following labels.
        p.setStyle(Paint.Style.FILL);
        c.drawRect(batteryX+scale*1.50f,y-scale*0.75f,batteryX+scale*1.70f,y-scale*0.25f,p);
        label(c,MainActivity.value(battery,"%"),x+width*0.32f,y,size,color,width*0.22f,false);
        float bars=x+width*0.59f;
        // Signal bars: 3 above -65 dBm, 2 above -80 dBm, otherwise 1; none when disconnected
        int level=!connected||rssi==null?0:rssi>-65?3:rssi>-80?2:1;
        // Each bar is 0.28×scale wide, with heights of 0.40, 0.70 and 1.00×scale. Bars below level
        // are green.
        for(int i=0;i<3;i++){
            p.setColor(i<level?0xFF20DB8D:0xFF56626B);
            float bar=i*scale*0.38f;
            c.drawRect(bars+bar,y-scale*(0.40f+i*0.30f),bars+(i+1)*scale*0.38f-scale*0.10f,y,p);
        }
        label(c,connected?MainActivity.value(rssi," dBm"):"odpojený",x+width*0.70f,y,size,color,width*0.30f,false);
    }

    /**
     * Puts level and level name on one line for drawLive. An unknown level shows white "LEVEL ?".
     */
    void levelLabel(Canvas c,Training.Stats r,float x,float y,float size,float max){
        int level=app.tileProgress.level(r.rider);
        label(c,level<0?"LEVEL ?":"LEVEL "+(level+1)+" · "+Progression.NAMES[level],x,y,size,level<0?0xFFF3F6F8:Progression.COLORS[level],max,true);
    }

    /**
     * Wide layout: metrics fill the left 59% of the width, and the mascot, level and points fill a
     * column from 67% to 98.5%.
     */
    void drawLive(Canvas c){
        Training.Stats r=app.training.riders.get(0);
        long now=SystemClock.elapsedRealtime();
        boolean fresh=r.fresh(now);
        float w=getWidth(),h=getHeight();
        float left=w*0.035f,width=w*0.59f;
        int accent=fresh?Training.COLORS[Training.zone(r.bpm,r.maxHr())]:0xFF8C9AA5;
        surface.draw(c,w,h,app.dp(16f),accent,fresh);
        // On 1920×1080, min(51.84, 48) gives a 48 px base size.
        float text=Math.min(h*0.048f,w*0.025f);
        label(c,r.rider.name.toUpperCase(Locale.ROOT),left,h*0.10f,text*1.6f,INK,width,true);
        String cadence=r.cadence(now)==null?"—":r.cadence(now).toString();
        String mode=MetricDisplay.selected(app);
        float metricWidth=width*0.46f;
        float rpmX=left+width*0.53f;
        label(c,MetricDisplay.title(mode),left,h*0.225f,text*1.1f,INK,metricWidth,true);
        label(c,"KADENCIA / RPM",rpmX,h*0.225f,text*1.1f,INK,metricWidth,true);
        label(c,MetricDisplay.value(mode,r,now),left,h*0.48f,h*0.27f,INK,metricWidth,true);
        cadenceDial(c,r,rpmX+metricWidth*0.49f,h*0.415f,Math.min(h*0.14f,metricWidth*0.34f),now,INK);
        int y=0;
        // Rows are 9% of height apart, with the same skipping rules as the tall layout.
        for(String metric:MetricDisplay.VALUES)if(!metric.equals(mode)&&(!metric.equals("kcal")||showCalories()))label(c,MetricDisplay.value(metric,r,now)+" "+MetricDisplay.unit(metric),left,h*(0.58f+0.09f*y++),text*1.4f,INK,width,true);
        sensorRow(c,"PÁS",r.battery,r.rssi,r.connected,left,h*0.875f,width,text);
        sensorRow(c,"RPM",r.cadenceBattery,r.cadenceRssi,r.cadenceConnected,left,h*0.965f,width,text);
        surface.mascotWell(c,w*0.67f,h*0.020f,w*0.985f,h*0.980f,app.dp(14f));
        mascot(c,r,w*0.68f,h*0.025f,w*0.295f,h*0.770f);
        levelLabel(c,r,w*0.69f,h*0.865f,text*0.85f,w*0.275f);
        if(showPoints())label(c,app.training.scores()?String.format(Locale.ROOT,"%.0f bodov",r.points):"0 bodov · DOMA",w*0.69f,h*0.945f,text*1.1f,0xFFF3F6F8,w*0.275f,true);
        pointRing(c,r,w*0.67f,h*0.020f,w*0.985f,h*0.980f,app.dp(14f));
        setContentDescription("SOLO LIVE bez videa. "+MetricDisplay.title(mode)+" "+MetricDisplay.value(mode,r,now)+". Kadencia "+cadence+" RPM. Pás "+MainActivity.value(r.battery,"%")+"; snímač kadencie "+MainActivity.value(r.cadenceBattery,"%")+". Dotykom vyberieš veľký údaj.");
    }

    /**
     * Draws a faint full ring. While cadence is known it adds two arcs that turn with the
     * pedalling and prints the RPM value in the centre.
     */
    void cadenceDial(Canvas c,Training.Stats r,float cx,float cy,float radius,long now,int color){
        Integer rpm=r.cadence(now);
        float stroke=Math.max(app.dp(2f),radius*0.09f);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeWidth(stroke);
        p.setColor(0x55080B0D);
        c.drawCircle(cx,cy,radius,p);
        if(rpm!=null){
            // Arcs spin at the current cadence
            float rotation=-(float)((now/1000d)*(rpm/60d)*360d%360d);
            RectF arc=new RectF(cx-radius,cy-radius,cx+radius,cy+radius);
            p.setColor(color);
            c.drawArc(arc,rotation,118,false,p);
            // The second arc is thinner and starts 145° after the first, spanning 42°.
            p.setStrokeWidth(stroke*0.55f);
            c.drawArc(arc,rotation+145,42,false,p);
        }
        // Cap and style go back to defaults so later label and sensorRow calls draw filled text.
        p.setStrokeCap(Paint.Cap.BUTT);p.setStyle(Paint.Style.FILL);
        p.setTextAlign(Paint.Align.CENTER);p.setTypeface(Typeface.create("sans-serif-condensed",Typeface.BOLD));p.setColor(color);
        // The baseline drops by 18% of the text size to roughly centre the digits on cy.
        p.setTextSize(radius*0.82f);c.drawText(rpm==null?"—":String.valueOf(rpm),cx,cy+p.getTextSize()*0.18f,p);
        p.setTextSize(radius*0.27f);c.drawText("RPM",cx,cy+radius*0.70f,p);
        // label relies on left alignment, so the CENTER set above is undone.
        p.setTextAlign(Paint.Align.LEFT);
        // Keeps the dial animating by redrawing every 40 ms, only while cadence is known, the app
        // is in the foreground, the view is shown and training runs. Otherwise the arcs freeze
        // until the next invalidate.
        if(rpm!=null&&app.foreground&&isShown()&&app.training.running)postInvalidateDelayed(40);
    }

}
