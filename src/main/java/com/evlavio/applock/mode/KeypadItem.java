/*
 * Builds the twelve cells of a PIN pad in order: digits 1 to 9, an empty cell, 0, then a delete
 * cell marked only by its icon.
 */
package com.evlavio.applock.mode;

import com.vellelix.cleanmyphone.R;

import java.util.ArrayList;

public class KeypadItem {
    public String label;
    public int iconResId;

    public ArrayList<KeypadItem> buildKeypad() {
        ArrayList<KeypadItem> keypadItems = new ArrayList<>();
        for (int i=1;i<10;i++) {
            KeypadItem appLockKeypadItem = new KeypadItem();
            // Labels run "1" to "9"; iconResId stays 0 for every text cell.
            appLockKeypadItem.label = "" + i;
            keypadItems.add(appLockKeypadItem);
        }

        KeypadItem appLockKeypadItemBlank = new KeypadItem();
        // The empty label fills the tenth slot so that, laid out three per row, 0 sits under 8.
        appLockKeypadItemBlank.label = "";
        keypadItems.add(appLockKeypadItemBlank);

        KeypadItem appLockKeypadItem0 = new KeypadItem();
        appLockKeypadItem0.label = "0";
        keypadItems.add(appLockKeypadItem0);

        KeypadItem appLockKeypadItemDelete = new KeypadItem();
        // The delete cell keeps a null label; only iconResId marks it.
        appLockKeypadItemDelete.iconResId = R.drawable.applock_icon_num_delete;
        keypadItems.add(appLockKeypadItemDelete);
        return keypadItems;
    }
}
