/*
 * Draws the solo training screen on a Canvas: a header, one large primary metric, a grid of
 * secondary metric tiles, two sensor rows, a goal line, a GPS or sensor hint and a mascot area.
 * The layout switches on portrait versus landscape. value turns a metric key into display text
 * using the first rider's stats and the solo workout's GPS track, and title and shortTitle give
 * the long and short labels for the same keys. draw reads the clock once and passes that same
 * instant to every value call.
 */
package sk.bradetix.app;

import android.graphics.Canvas;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class SoloDashboard {
    /**
     * Unknown keys, including "bpm", fall through to the heart-rate label, and shortTitle does the
     * same.
     */
    static String title(String m) { switch (m) { case "time": return "ČAS TRÉNINGU"; case "kcal": return "KALÓRIE · ODHAD"; case "speed": return "RÝCHLOSŤ / km/h"; case "pace": return "TEMPO / min/km"; case "distance": return "VZDIALENOSŤ / km"; case "cadence": return "KADENCIA / RPM"; case "interval": return "INTERVAL"; case "percent": return "TEP / % HRmax"; case "average": return "PRIEMER / % HRmax"; default: return "TEP / BPM"; } }
    static String shortTitle(String m) { switch (m) { case "time": return "ČAS"; case "kcal": return "kcal · odhad"; case "speed": return "km/h"; case "pace": return "min/km"; case "distance": return "KILOMETRE"; case "cadence": return "RPM"; case "interval": return "INTERVAL"; case "percent": return "% HRmax"; case "average": return "AVG %"; default: return "BPM"; } }
    /**
     * Speed and pace show a dash unless a fix exists and is at most 10000 ms old; for example,
     * lastFix 5000 with now 16000 gives 11000, so a dash is shown. currentSpeed is multiplied by
     * 3.6 to show km/h. Calories show a dash while validMs is zero. The interval case adds 999 ms
     * before formatting, so a truncating whole-second format shows 1500 ms as 2 s. Any other key
     * goes to MetricDisplay.value.
     */
    static String value(String m, Training t, long now) { SoloWorkout w=t.solo; Training.Stats s=t.riders.get(0); switch(m){case "time":return SoloWorkout.time(t.activeMs);case "distance":return String.format(Locale.ROOT,"%.2f",w.track.meters/1000.0);case "speed":return w.track.lastFix>=0&&now-w.track.lastFix<=10000?String.format(Locale.ROOT,"%.1f",w.track.currentSpeed(now)*3.6):"—";case "pace":return w.track.lastFix>=0&&now-w.track.lastFix<=10000?SoloWorkout.pace(w.track.currentSpeed(now)):"—";case "cadence":return MainActivity.value(s.cadence(now),"");case "kcal":return s.validMs!=0?String.format(Locale.ROOT,"%.0f",s.calories):"—";case "interval":return w.intervals!=null?SoloWorkout.time(w.intervals.remaining(t.activeMs)+999):"—";default:return MetricDisplay.value(m,s,now);} }
    static void draw(SoloMetrics m, Canvas c) {
        MainActivity a=m.app; Training t=a.training; SoloWorkout w=t.solo; Training.Stats s=t.riders.get(0); long now=SystemClock.elapsedRealtime(); float W=m.getWidth(),H=m.getHeight(); boolean portrait=H>W;
        float lx=W*.035f,rw=portrait?W*.93f:W*.65f; float ts=Math.min(H*.035f,W*.036f);
        // The accent takes the heart-zone colour only while the readings are fresh, and falls back
        // to grey otherwise.
        int accent=s.fresh(now)?Training.COLORS[Training.zone(s.bpm,s.maxHr())]:0xFF8C9AA5;
        m.surface.draw(c,W,H,a.dp(16),accent,s.fresh(now)); m.label(c,s.rider.name.toUpperCase(Locale.ROOT)+" · "+w.name().toUpperCase(Locale.ROOT),lx,H*.075f,ts*1.15f,0xFFF3F6F8,rw,true);
        m.label(c,w.primary.equals("interval")&&w.intervals!=null?w.intervals.label(t.activeMs):title(w.primary),lx,H*.145f,ts,0xFFF3F6F8,rw,true);
        m.label(c,value(w.primary,t,now),lx,H*.34f,H*.2f,0xFFE6FF00,rw,true);

        // Outdoor workouts add distance plus speed for "bike" or pace for any other activity;
        // indoor workouts get only time, heart and calorie metrics.
        ArrayList<String> tiles=new ArrayList<>(Arrays.asList(w.outdoor()?new String[]{"time","distance",w.activity.equals("bike")?"speed":"pace","bpm","percent","average","kcal","cadence"}:new String[]{"time","bpm","percent","average","kcal","cadence"}));
        // The primary metric is removed so it is not shown twice. Speed is appended only for
        // outdoor non-bike activities, and only when it is not already the primary.
        tiles.remove(w.primary); if(!m.showCalories())tiles.remove("kcal"); if(w.outdoor()&&!tiles.contains("speed")&&!w.primary.equals("speed"))tiles.add("speed");
        // Rows use ceiling division, so 7 tiles make 4 rows in 2 portrait columns or 3 rows in 3
        // landscape columns.
        int cols=portrait?2:3,rows=(tiles.size()+cols-1)/cols; float top=H*.4f,bottom=H*(portrait?.74f:.75f),rh=(bottom-top)/rows,cw=rw/cols;
        // Tile i sits in column i%cols and row i/cols. Its value sits at 58% of the row height,
        // with the text size capped by both row height and column width.
        for(int i=0;i<tiles.size();i++){String key=tiles.get(i);float x=lx+(i%cols)*cw,y=top+(i/cols)*rh;m.label(c,shortTitle(key),x,y,ts*.9f,0xFFC9D3DB,cw*.93f,true);m.label(c,value(key,t,now),x,y+rh*.58f,Math.min(rh*.54f,cw*.23f),0xFFF3F6F8,cw*.93f,true);}
        // In portrait the rows are narrowed to 65% of the width, which leaves the right side free
        // for the mascot.
        float sensorWidth=portrait?W*.65f:rw; m.sensorRow(c,"PÁS",s.battery,s.rssi,s.connected,lx,H*.83f,sensorWidth,ts); m.sensorRow(c,"RPM",s.cadenceBattery,s.cadenceRssi,s.cadenceConnected,lx,H*.89f,sensorWidth,ts);
        // The goal line turns the accent yellow once the workout reports its target reached.
        m.label(c,w.intervals!=null?w.intervals.label(t.activeMs):w.goal(t.activeMs),lx,H*.955f,ts*.83f,w.reached(t.activeMs)?0xFFE6FF00:0xFFF3F6F8,portrait?W*.65f:rw,true);
        // While running outdoors, a fix older than 10 s overrides the GPS status with a
        // signal-lost message. A workout that has started but is not running shows the paused
        // text.
        String hint=w.outdoor()?(t.running?(w.track.lastFix>=0&&now-w.track.lastFix>10000?"GPS signál sa prerušil":w.gpsStatus):(t.started?"POZASTAVENÉ · GPS stojí":w.gpsStatus)):"Senzory sú voliteľné · bez tepu sa kalórie neodhadujú";
        m.label(c,hint,lx,H*.992f,ts*.62f,0xFF8C9AA5,portrait?W*.65f:rw,false);
        // Portrait puts the mascot, level and points in the lower right. Landscape gives them a
        // full-height right column with its own well background.
        if(portrait){m.mascot(c,s,W*.73f,H*.76f,W*.23f,H*.17f);m.levelLabel(c,s,W*.71f,H*.96f,ts*.55f,W*.26f);if(m.showPoints())m.label(c,String.format(Locale.ROOT,"%.0f bodov",s.points),W*.71f,H*.992f,ts*.55f,0xFFF3F6F8,W*.26f,true);}
        else{m.surface.mascotWell(c,W*.71f,H*.03f,W*.98f,H*.97f,a.dp(12));m.mascot(c,s,W*.72f,H*.05f,W*.25f,H*.68f);m.levelLabel(c,s,W*.73f,H*.8f,ts*.85f,W*.23f);if(m.showPoints())m.label(c,String.format(Locale.ROOT,"%.0f bodov",s.points),W*.73f,H*.88f,ts,0xFFF3F6F8,W*.23f,true);}
        // The accessibility description repeats the primary metric and goal as text, since the
        // canvas has no child views.
        m.setContentDescription(w.name()+". "+title(w.primary)+" "+value(w.primary,t,now)+". "+w.goal(t.activeMs)+". "+w.gpsStatus+". PÁS a RPM: batéria a signál. Dotykom zmeníš hlavný údaj.");
    }
}
