/*
 * A dialog that shows an image running a loading animation. Each constructor inflates
 * dialog_progress and loads the animation once. show starts the animation after the window
 * appears, and cancel and dismiss clear it before closing. Exceptions from the base dismiss are
 * caught and dropped.
 */
package im.ui.view;

import app.im.R;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

/**
 * 自定义弹出对话框
 */
public class ProgressDialog extends Dialog {
	private ImageView progressImage;
	private AnimationSet animation;

	public ProgressDialog(Context context){
	    super(context);
	    initView(context);
	   }
	  public ProgressDialog(Context context, int theme) {
	    super(context, theme);
	    initView(context);
	   }
	  public ProgressDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
	    super(context, cancelable, cancelListener);
	    initView(context);
	   }

	  private void initView(Context activity) {
		  View view = LayoutInflater.from(activity).inflate(R.layout.dialog_progress, null);
		  setContentView(view);
		  progressImage = view.findViewById(R.id.dialog_progress);
		  // The cast requires the animation resource's root to be a set.
		  animation = (AnimationSet) AnimationUtils.loadAnimation(activity, R.anim.abkey_loading_animation);
    }

    @Override
    public void cancel() {
        progressImage.clearAnimation();
        super.cancel();
    }

    @Override
    public void dismiss() {
        progressImage.clearAnimation();
        // Whatever super.dismiss throws is caught and ignored here.
        try{
            super.dismiss();
        }catch(Exception e){
        }
    }

	@Override
	public void show(){
	  super.show();
	  progressImage.startAnimation(ProgressDialog.this.animation);
	}
}
