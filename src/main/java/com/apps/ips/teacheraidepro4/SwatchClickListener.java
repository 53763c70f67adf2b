/*
 * Opens a color picker for one grade range row, starting from the stored color of the list entry
 * at that row's index, and hands the result to ColorPickListener.
 */
package com.apps.ips.teacheraidepro4;

import android.graphics.Color;
import android.view.View;

import yuku.ambilwarna.AmbilWarnaDialog;

public class SwatchClickListener implements View.OnClickListener{
    /**
     * Row index, used both to read the starting color and to write the chosen one.
     */
    final int index;
    final SettingsGradeSymbols symbols;

    public SwatchClickListener(SettingsGradeSymbols symbols, int index) {
        this.index = index;
        this.symbols = symbols;
    }

    @Override
    public void onClick(View v) {
        /* Open the picker with the range's current color */
        AmbilWarnaDialog dialog = new AmbilWarnaDialog(symbols,
                Color.parseColor("#"+symbols.globalVar.reportList.get(index).color),
                new ColorPickListener(this));
        dialog.show();
    }
}
