/*
 * Moves the license items between the top of the tray popup and the settings submenu as control
 * permission changes, updating the status label on every call. When control is allowed, the action
 * item goes just above the about item in settings, followed by a divider, and the status item is
 * removed. Otherwise the status, action and divider items go at topIndex in the root menu.
 */
package com.js.uremotemanage;

import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;

/** Places the license status and action items in the tray menu. */
final class TrayLicenseMenu {
    private final PopupMenu root;private final Menu settings;
    private final MenuItem status;private final MenuItem action;private final MenuItem about;
    private final MenuItem divider=new MenuItem("-");
    private final MenuItem settingsDivider=new MenuItem("-");
    /**
     * Null until the first refresh, so the first call always places the items.
     */
    private Boolean inSettings;
    TrayLicenseMenu(PopupMenu root,Menu settings,MenuItem status,MenuItem action,MenuItem about){
        this.root=root;this.settings=settings;this.status=status;this.action=action;this.about=about;
    }
    void refresh(boolean controlAllowed,String label,int topIndex){
        if(!status.getLabel().equals(label))status.setLabel(label);
        // Items are moved only when controlAllowed changes.
        if(inSettings!=null&&inSettings==controlAllowed)return;
        // All four items are detached first so none ends up in two menus.
        detach(status);detach(action);detach(divider);detach(settingsDivider);
        if(controlAllowed){
            // If the about item is not found, anchor equals the item count, and the action item
            // and divider are appended at the end.
            int anchor=0;while(anchor<settings.getItemCount()&&settings.getItem(anchor)!=about)anchor++;
            settings.insert(action,anchor);settings.insert(settingsDivider,anchor+1);
        }else{root.insert(status,topIndex);root.insert(action,topIndex+1);root.insert(divider,topIndex+2);}
        inSettings=controlAllowed;
    }
    private static void detach(MenuItem item){
        if(item.getParent() instanceof Menu menu)menu.remove(item);
    }
}
