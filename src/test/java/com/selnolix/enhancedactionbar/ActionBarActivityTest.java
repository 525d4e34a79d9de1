package com.selnolix.enhancedactionbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActionBarActivityTest {

    public static class MenuActivity extends ActionBarActivity {
        Menu menu;

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            this.menu = menu;
            SubMenu more = menu.addSubMenu(0, R.id.comigo_options_menu, 0, "More");
            more.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            more.add(0, 1, 0, "A menu item whose title is long enough to wrap over several lines of the drop-down");
            return super.onCreateOptionsMenu(menu);
        }
    }

    @Test
    public void optionsItemOpensTheDropDownSizedToItsItemsAndAnItemClosesIt() {
        MenuActivity activity = Robolectric.setupActivity(MenuActivity.class);
        ShadowLooper.idleMainLooper();
        View anchor = activity.findViewById(R.id.comigo_options_menu);
        anchor.performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        TextView row = (TextView) activity.menu.findItem(1).getActionView();
        assertTrue(row.isAttachedToWindow());
        assertTrue(row.getLineCount() > 1);
        ViewGroup content = (ViewGroup) row.getParent().getParent().getParent();
        View close = content.findViewById(R.id.comigo_header_dropdown_closeBtn);
        assertEquals(content.getMeasuredHeight() - close.getMeasuredHeight() / 2,
                ((FrameLayout.LayoutParams) close.getLayoutParams()).topMargin);
        assertTrue(anchor.isSelected());
        activity.getComigoMenuController().setMenuItemTitle(1, "Sleep timer");
        assertEquals("Sleep timer", row.getText().toString());

        row.performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertFalse(row.isAttachedToWindow());
        assertFalse(anchor.isSelected());
    }

    @Test
    public void titleIsShownAsTheGradientHeaderOfTheSupportActionBar() {
        MenuActivity activity = Robolectric.setupActivity(MenuActivity.class);
        activity.setTitle("Living room remote");
        TextView header = (TextView) activity.getSupportActionBar().getCustomView();
        assertEquals("Living room remote", header.getText().toString());
        assertTrue(header.getPaint().getShader() != null && header.isShown());
    }

    @Test
    public void menuButtonLabelGoesOverTheIconAndIsUpdatedInPlace() {
        MenuActivity activity = Robolectric.setupActivity(MenuActivity.class);
        LinearLayout container = new LinearLayout(activity);
        container.setId(R.id.comigo_options_menu);
        ImageView icon = new ImageView(activity);
        container.addView(icon);
        activity.setContentView(container);

        assertTrue(ActionBarUtils.addMenuButtonLabel(activity, R.id.comigo_options_menu, "3"));
        FrameLayout inner = (FrameLayout) container.getChildAt(0);
        assertEquals(icon, inner.getChildAt(0));
        assertEquals("3", ((TextView) inner.getChildAt(1)).getText().toString());
        assertTrue(ActionBarUtils.addMenuButtonLabel(activity, R.id.comigo_options_menu, null));
        assertEquals(View.GONE, inner.getChildAt(1).getVisibility());
        assertFalse(ActionBarUtils.addMenuButtonLabel(activity, R.id.comigo_stbs_list, "3"));
    }
}
