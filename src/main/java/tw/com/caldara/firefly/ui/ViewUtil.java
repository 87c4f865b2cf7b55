/*
 * Static helpers for vertical view animation. openVertical and closeVertical slide views down into
 * or up out of place by the first view's height, using translation animations. collapseVertical
 * and expendsVertical shrink or grow one view by changing its layout height frame by frame, with a
 * duration based on its height in dp. Completion is reported through Animation.AnimationListener
 * or OnAnimListener.
 */
package tw.com.caldara.firefly.ui;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

public class ViewUtil {
    //關閉動畫
    public static void closeVertical(int duration, Animation.AnimationListener animationListener, View ...view)
    {
        // A null or empty view list does nothing.
        if (view != null && view.length != 0)
        {
            TranslateAnimation animScale = null;
            // Every view moves by the first view's height. A height of 120 px slides each one from
            // 0 to -120.
            float fromY = view[0].getHeight() * -1f;
            animScale = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, fromY);
            animScale.setDuration(duration);
            // Only the first view's animation reports to the listener.
            animScale.setAnimationListener(animationListener);
            view[0].startAnimation(animScale);

            // One animation object is shared by all the other views.
            TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, fromY);
            anim.setDuration(duration);
            for (int i=1; i < view.length; i++)
            {
                view[i].startAnimation(anim);
            }

            view[0].startAnimation(animScale);
        }
    }


    /***
     * 開啟動畫
     */
    public static void openVertical(int duration, Animation.AnimationListener animationListener, View ...view)
    {
        if (view != null && view.length != 0)
        {
            TranslateAnimation animScale = null;
            float fromY = view[0].getHeight() * -1f;
            // Runs the reverse of closeVertical, from minus the height back to 0.
            animScale = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, fromY, Animation.ABSOLUTE, 0);
            animScale.setDuration(duration);
            animScale.setAnimationListener(animationListener);

            TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, fromY, Animation.ABSOLUTE, 0);
            anim.setDuration(duration);
            for (int i=1; i < view.length; i++)
            {
                view[i].startAnimation(anim);
            }

            // The first view starts last, after the others.
            view[0].startAnimation(animScale);
        }
    }

    public static void collapseVertical(View view)
    {
        // Collapses with no completion callback.
        collapseVertical(view, null);
    }

    public static void collapseVertical(View view, final OnAnimListener listener)
    {
        final View _view = view;
        // Uses the height from the last measure pass, so the view must have been measured.
        final int initialHeight = view.getMeasuredHeight();

        Animation anim = new Animation()
        {
            private int _time = 0;

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t)
            {
                // Counts frames. Odd frames return without resizing, so the height changes every
                // other frame; the final frame is always handled.
                ++_time;
                Log.e("ViewUtil", "interpolatedTime : " + interpolatedTime);
                if (interpolatedTime == 1)
                {
                    // At the end the view is hidden with GONE rather than left at zero height.
                    _view.setVisibility(View.GONE);

                    if (listener != null)
                        listener.onCompleted();
                }
                else if(_time % 2 == 1)
                {
                    return;
                }
                else
                {
                    Log.e("ViewUtil", "interpolatedTime Do : " + interpolatedTime);

                    // For example, an initial height of 200 at time 0.25 gives 200 - 50 = 150.
                    _view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    _view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds()
            {
                return true;
            }
        };

        // Runs 1.5 ms per dp of height. For example, 300 px at density 2 is 150 dp, giving 225 ms.
        anim.setDuration((int) (initialHeight * 1.5 / view.getContext().getResources().getDisplayMetrics().density));
        view.startAnimation(anim);
    }

    public static void expendsVertical(View view)
    {
        expendsVertical(view, null);
    }

    public static void expendsVertical(View view, final OnAnimListener listener)
    {
        final View _view = view;
        // Measures at the parent's width with unbounded height to get the full content height. The
        // parent must already be laid out.
        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = view.getMeasuredHeight();

        // Starts at zero height and visible, so the view grows from nothing.
        _view.getLayoutParams().height = 0;
        _view.setVisibility(View.VISIBLE);

        Animation anim = new Animation()
        {
            private int _time = 0;

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t)
            {
                ++_time;
                // Skips odd frames, except the final one.
                if(_time % 2 == 1 && interpolatedTime != 1)
                    return;

                // For example, a target of 200 at time 0.5 gives 100. The final frame sets
                // WRAP_CONTENT so the view can resize with its content later.
                _view.getLayoutParams().height = (interpolatedTime == 1) ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
                _view.requestLayout();
                if (interpolatedTime == 1)
                {
                    if (listener != null)
                        listener.onCompleted();
                }
            }

            @Override
            public boolean willChangeBounds()
            {
                return true;
            }
        };

        // Same 1.5 ms per dp duration rule as collapseVertical.
        anim.setDuration((int) (targetHeight * 1.5 / view.getContext().getResources().getDisplayMetrics().density));
        view.startAnimation(anim);
    }

    public interface OnAnimListener
    {
        void onCompleted();
    }

    public static float convertDpToPx(Context context, int dps) {
        // Converts by screen density; for example, 16 dp at density 2 gives 32.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, context.getResources().getDisplayMetrics());
    }
}
