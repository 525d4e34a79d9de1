/*
 * Operations for changing menu item titles and icons and for adding or removing items, each
 * applied to the menu and the drop-down popup.
 */
package com.selnolix.enhancedactionbar;

import android.graphics.drawable.Drawable;

public interface ComigoMenuController {

  public void setMenuItemTitle(int menuItemId, int titleResId);

  public void setMenuItemTitle(int menuItemId, CharSequence title);

  public void setMenuItemIcon(int menuItemId, Drawable icon);

  public void setMenuItemIcon(int menuItemId, int iconResId);

  public void removeMenuItem(int menuItemId);

  public void addMenuItem(int groupId, int itemId, int order, CharSequence title);

}
