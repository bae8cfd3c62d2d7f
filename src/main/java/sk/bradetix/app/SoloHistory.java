/*
 * Lists stored solo sessions from the app's visible history and opens a results dialog for one of
 * them. show walks the history newest first, building one label per parseable solo entry, and
 * tapping a label calls summary. latest opens the summary of the entry whose id matches the
 * current training session. summary parses the stored workout once and feeds it to a text block, a
 * Route view of the GPS points and a Heart view of the heart-rate samples.
 */
package sk.bradetix.app;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SoloHistory {
    /**
     * The search runs from the end, so the most recent matching entry wins; if no entry matches,
     * nothing is shown.
     */
    static void latest(MainActivity a) { JSONArray items=a.visibleHistory(); for(int i=items.length()-1;i>=0;i--){JSONObject o=items.optJSONObject(i); if(o!=null&&a.training.sessionId.equals(o.optString("id"))){summary(a,o);return;}}}
    /**
     * Entries without a "solo" object, or whose workout fails to parse, are skipped. Labels and
     * sessions are appended together, so the tapped index maps straight to its session. An empty
     * result shows a notice instead of a list.
     */
    static void show(MainActivity a) { JSONArray items=a.visibleHistory(); ArrayList<JSONObject> sessions=new ArrayList<>(); ArrayList<String> labels=new ArrayList<>(); for(int i=items.length()-1;i>=0;i--){JSONObject o=items.optJSONObject(i); if(o==null||o.optJSONObject("solo")==null)continue; try{SoloWorkout w=SoloWorkout.from(o.getJSONObject("solo")); sessions.add(o); labels.add(new SimpleDateFormat("dd.MM.yyyy HH:mm",Locale.ROOT).format(new Date(o.optLong("date")))+" · "+w.name()+"\n"+SoloWorkout.time(o.optLong("duration"))+(w.outdoor()?String.format(Locale.ROOT," · %.2f km",w.track.meters/1000.0):""));}catch(JSONException ignored){}} if(sessions.isEmpty()){a.notice("História SOLO","Tu sa objavia dokončené aktivity. Trasa a výsledky sa ukladajú v tomto zariadení.");return;} new StudioDialog(a).setTitle("História SOLO · "+sessions.size()+" tréningov").setItems(labels.toArray(new String[0]),(d,which)->summary(a,sessions.get(which))).setNegativeButton("Zavrieť",null).show(); }
    static void summary(MainActivity a, JSONObject o) {
        // Average speed is meters divided by seconds, giving m/s; for example, 5000 m over 1500000
        // ms gives 3.33 m/s, shown as 12.0 km/h. Zero duration gives 0. The heart block appears
        // only when validMs is positive, and exactly six zone totals are read. A missing "solo" or
        // "results", or an empty results array, throws and shows the load-error notice. Any open
        // content dialog is dismissed first. The window stays not focusable with immersive flags
        // while it is shown, then is refocused and resized to 94% by 90% of the display.
        try { SoloWorkout w=SoloWorkout.from(o.getJSONObject("solo")); long d=o.optLong("duration"); JSONObject r=o.getJSONArray("results").getJSONObject(0); LinearLayout page=a.column(); a.padded(page,18); String summary=r.optString("name")+"\nČas tréningu: "+SoloWorkout.time(d)+"\n"+w.goal(d); if(w.outdoor()){double speed=d>0?w.track.meters/(d/1000.0):0; summary+=String.format(Locale.ROOT,"\nVzdialenosť: %.2f km\nPriemerná rýchlosť: %.1f km/h\nNajvyššia rýchlosť: %.1f km/h\nPriemerné tempo: %s min/km",w.track.meters/1000.0,speed*3.6,w.track.maxSpeed*3.6,SoloWorkout.pace(speed));} summary+= r.optLong("validMs")>0?String.format(Locale.ROOT,"\nPriemerný tep: %d BPM · max. %d BPM\nKalórie: %.0f kcal (odhad)\nČas s platným tepom: %s",r.optInt("average"),r.optInt("max"),r.optDouble("kcal",0),SoloWorkout.time(r.optLong("validMs"))):"\nTep a kalórie: bez merania"; summary+=String.format(Locale.ROOT,"\nBody: %.1f",r.optDouble("points",0))+SoloTools.summary(w); page.addView(a.text(summary,18,0xFFF3F6F8)); if(w.outdoor()){page.addView(a.text("GPS trasa · bez mapového podkladu",16,0xFFE6FF00)); page.addView(new Route(a,w),new LinearLayout.LayoutParams(-1,a.dp(230))); if(w.track.points.isEmpty())page.addView(a.text("Trasa nebola nameraná.",14,0xFF8C9AA5));} page.addView(a.text("Priebeh tepu · medzery znamenajú chýbajúci signál",14,0xFFE6FF00)); page.addView(new Heart(a,w),new LinearLayout.LayoutParams(-1,a.dp(150))); JSONArray zones=r.optJSONArray("zones"); if(zones!=null){StringBuilder sb=new StringBuilder(); for(int z=0;z<6;z++)sb.append(Training.ZONES[z]).append(": ").append(SoloWorkout.time(zones.optLong(z))).append(z==5?"":"\n"); page.addView(a.text(sb.toString(),15,0xFFF3F6F8));} if(a.contentDialog!=null)a.contentDialog.dismiss();ScrollView scroll=new ScrollView(a);scroll.addView(page);a.contentDialog=new StudioDialog(a).setTitle(w.name()+" · výsledky").setView(scroll).setPositiveButton("Zavrieť",null).create(); Window dialogWindow=a.contentDialog.getWindow(); if(dialogWindow!=null){dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);dialogWindow.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);}a.contentDialog.show(); if(dialogWindow!=null){dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);dialogWindow.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);dialogWindow.getDecorView().post(()->dialogWindow.setLayout(Math.round(a.getResources().getDisplayMetrics().widthPixels*.94f),Math.round(a.getResources().getDisplayMetrics().heightPixels*.9f)));}} catch(JSONException e){a.notice("Výsledky","Tento záznam sa nedá načítať.");}
    }
    /**
     * The route uses a flat projection. Longitude span is scaled by the cosine of the mean
     * latitude, floored at 0.01, and one scale fits both axes with a 20 px margin and centring. Y
     * is inverted so that north is up. Spans are floored at 1e-6 so that a track standing on one
     * spot avoids division by zero. Points flagged as start begin a new subpath, and the first and
     * last points get green and red dots.
     */
    static class Route extends View { final SoloWorkout w; final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); Route(MainActivity a,SoloWorkout workout){super(a);w=workout;} @Override protected void onDraw(Canvas c){c.drawColor(0xFF101920); if(w.track.points.size()<2)return;double minLat=90,maxLat=-90,minLon=180,maxLon=-180;for(GpsTrack.Point q:w.track.points){minLat=Math.min(minLat,q.lat);maxLat=Math.max(maxLat,q.lat);minLon=Math.min(minLon,q.lon);maxLon=Math.max(maxLon,q.lon);} double meanLat=Math.toRadians((minLat+maxLat)/2),xSpan=(maxLon-minLon)*Math.max(.01,Math.cos(meanLat)),ySpan=maxLat-minLat,scale=Math.min((getWidth()-40)/Math.max(1e-6,xSpan),(getHeight()-40)/Math.max(1e-6,ySpan)); float shiftX=(float)((getWidth()-xSpan*scale)/2),shiftY=(float)((getHeight()-ySpan*scale)/2);Path path=new Path();for(int i=0;i<w.track.points.size();i++){GpsTrack.Point q=w.track.points.get(i);float x=(float)((q.lon-minLon)*Math.max(.01,Math.cos(meanLat))*scale)+shiftX,y=(float)((maxLat-q.lat)*scale)+shiftY;if(i==0||q.start)path.moveTo(x,y);else path.lineTo(x,y);} p.setColor(0xFFE6FF00);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(4);c.drawPath(path,p);p.setStyle(Paint.Style.FILL);for(int i:new int[]{0,w.track.points.size()-1}){GpsTrack.Point q=w.track.points.get(i);p.setColor(i==0?0xFF20DB8D:0xFFFF4563);c.drawCircle((float)((q.lon-minLon)*Math.max(.01,Math.cos(meanLat))*scale)+shiftX,(float)((maxLat-q.lat)*scale)+shiftY,7,p);}}}
    /**
     * Samples are [time, bpm] pairs, and x scales against the last sample's time, floored at 1. A
     * bpm of 0 breaks the line. max starts at 100 and min at 200, and the vertical span is at
     * least 20. For example, all samples at 120 give a span of 20, a top label of 120 and a bottom
     * label of 100.
     */
    static class Heart extends View { final SoloWorkout w; final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); Heart(MainActivity a,SoloWorkout workout){super(a);w=workout;} @Override protected void onDraw(Canvas c){c.drawColor(0xFF101920); if(w.heart.isEmpty())return;long end=Math.max(1,w.heart.get(w.heart.size()-1)[0]);int max=100,min=200;for(long[] q:w.heart)if(q[1]>0){max=Math.max(max,(int)q[1]);min=Math.min(min,(int)q[1]);}Path path=new Path();boolean first=true; for(long[] q:w.heart){if(q[1]==0){first=true;continue;}float x=(float)((getWidth()-55)*(double)q[0]/end)+40f,y=(float)((getHeight()-40)*(double)(max-q[1])/Math.max(20,max-min))+20f; if(first)path.moveTo(x,y);else path.lineTo(x,y);first=false;} p.setColor(0xFF27A9FF);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(3);c.drawPath(path,p);p.setStyle(Paint.Style.FILL);p.setTextSize(24);c.drawText(""+max,2,25,p);c.drawText(""+Math.min(min,max-20),2,getHeight()-12,p);}}
}
