package com.selnolix.enhancedactionbar;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evravan.util.ViewUtils;

public class ActionBarUtils {

  /**
   * Puts a label over the menu button icon. Returns false if the container is missing or holds
   * neither a FrameLayout nor an ImageView.
   */
  public static boolean addMenuButtonLabel(Activity activity, int id_menuButtonContainer, String txt) {
    View v = activity.findViewById(id_menuButtonContainer);
    if (v != null) {
      LinearLayout menuButtonIconContainer = (LinearLayout) v;

      ImageView iconImageView = null;

      // empty the container of whatever it has
      while (menuButtonIconContainer.getChildCount() > 0) {
        // Children are removed from index 0 onward. A FrameLayout left by an earlier call stops
        // the loop, and only its text is updated.
        View child = menuButtonIconContainer.getChildAt(0);

        // if we found a FrameLayout, set/override the label text, and return
        if (child instanceof FrameLayout) {
          FrameLayout innerContainer = (FrameLayout) child;
          // Index 1 is the label; index 0 is the icon added below.
          TextView labelTextView = (TextView) innerContainer.getChildAt(1);
          ViewUtils.setTextOrGone(labelTextView, txt);
          return true;
        }

        if (child instanceof ImageView) {
          iconImageView = (ImageView) child;
        }

        menuButtonIconContainer.removeView(child);
      }

      // if we found an icon image view (and no label to update yet), add it again to our empty container,
      // together with the given label
      if (iconImageView != null) {
        FrameLayout newInnerContainer = new FrameLayout(menuButtonIconContainer.getContext());
        menuButtonIconContainer.addView(newInnerContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        newInnerContainer.addView(iconImageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        TextView labelTextView = (TextView) activity.getLayoutInflater().inflate(
            R.layout.header_button_label, (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content),
            false);
        ViewUtils.setTextOrGone(labelTextView, txt);
        newInnerContainer.addView(labelTextView);
        return true;
      }
    }
    return false;
  }
}
