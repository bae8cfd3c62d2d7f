/*
 * Shows workout results in a full-screen dialog. A ResultScene fills the space above three
 * buttons: skip to the results, choose a per-person report, or close. The activity tracks at most
 * one flow: open dismisses the previous dialog first. On dismiss, the scene is closed, the
 * activity's reference is cleared only if it still points to this flow, and the projector goes
 * back to waiting. Skipping marks the flow, passes the skip to the scene and re-renders any
 * projector audience.
 */
package sk.bradetix.app;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

final class ResultFlow {
  final MainActivity activity;
  final WorkoutResults data;
  final ResultScene scene;
  final Dialog dialog;
  /**
   * Taken once at construction and passed to the scene as its time origin.
   */
  final long start = SystemClock.elapsedRealtime();
  boolean skipped;

  ResultFlow(MainActivity activity,WorkoutResults data,boolean motion){
    this.activity=activity;
    this.data=data;
    // With motion off, the flow starts out already skipped.
    skipped=!motion;
    dialog=new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    LinearLayout root=activity.column();
    root.setBackgroundColor(0xff080a0b);
    scene=create(activity);
    // Let the scene take all space above the buttons.
    root.addView(scene,new LinearLayout.LayoutParams(-1,0,1));
    LinearLayout actions=activity.row();actions.setGravity(Gravity.CENTER);
    actions.addView(activity.button("Výsledky",false,this::skip));
    actions.addView(activity.button("Príbeh / report",false,()->{skip();chooseReport();}));
    actions.addView(activity.button("Zavrieť",false,dialog::dismiss));
    root.addView(actions);
    dialog.setContentView(root);
    dialog.setOnDismissListener(dismissed->{
      scene.close();
      // Dialog dismiss callbacks are delivered later through a message. By then open may already
      // have stored a newer flow, so the reference is cleared only when it still points to this
      // one.
      if(activity.resultFlow==this)activity.resultFlow=null;
      // Return the projector to its waiting state once no result screen is left.
      if(activity.resultFlow==null&&activity.projector!=null)activity.projector.waiting();
    });
  }

  ResultScene create(Context context){
    // Animate only when the motion preference is on and system animators are enabled.
    return new ResultScene(context,data,start,skipped,activity.store.prefs.getBoolean(PulziView.MOTION_KEY,true)&&ValueAnimator.areAnimatorsEnabled());
  }

  void show(){
    dialog.show();
    // -1 is MATCH_PARENT, so the window fills the screen in both directions.
    dialog.getWindow().setLayout(-1,-1);
    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Hide the system bars on the result surface.
    dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    if(activity.projector!=null&&activity.projector.live&&activity.projector.audience!=null)activity.projector.audience.render();
  }

  void skip(){
    skipped=true;
    scene.skip();
    if(activity.projector!=null&&activity.projector.audience!=null)activity.projector.audience.render();
  }

  void chooseReport(){
    // A single row opens its report directly. With no rows, the method returns before showing any
    // chooser.
    if(data.rows.size()==1){ WorkoutReport.show(activity,data,data.rows.get(0)); return; }
    int count=data.rows.size(); String[] names=new String[count];
    for(int index=0;index<count;++index)names[index]=data.rows.get(index).name;
    if(count==0)return;
    new StudioDialog(activity).setTitle("Vyber svoj príbeh")
        .setItems(names,(d,i)->WorkoutReport.show(activity,data,data.rows.get(i)))
        .setNegativeButton("Späť",null)
        .show();
  }

  static void open(MainActivity activity,WorkoutResults data,boolean motion){
    // The old dialog is dismissed before the new flow is stored, so only one result dialog stays
    // open.
    if(activity.resultFlow!=null)activity.resultFlow.dialog.dismiss();
    activity.resultFlow=new ResultFlow(activity,data,motion);
    activity.resultFlow.show();
  }
}
