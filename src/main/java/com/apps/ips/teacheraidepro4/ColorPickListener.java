/*
 * Takes the color chosen in the picker that a swatch opened and applies it to that swatch's row,
 * to the matching Firebase color node and to the shared list entry. Cancelling changes nothing.
 */
package com.apps.ips.teacheraidepro4;

import yuku.ambilwarna.AmbilWarnaDialog;

public class ColorPickListener implements AmbilWarnaDialog.OnAmbilWarnaListener {
    private final SwatchClickListener swatch;

    public ColorPickListener(SwatchClickListener swatch) {
        this.swatch = swatch;
    }

    @Override
    public void onOk(AmbilWarnaDialog dialog, int color) {
        // Alpha is masked off and six hex digits are kept, so 0xFFFF9300 becomes "#FF9300", which
        // is stored as "FF9300".
        String hex = String.format("#%06X", 0xFFFFFF & color);
        swatch.symbols.colorViews[swatch.index].setBackgroundColor(color);
        swatch.symbols.db.getReference("users/" + swatch.symbols.mAuth.getUid() + "/settings/gradeSettingPoints/" + swatch.symbols.globalVar.reportList.get(swatch.index).key + "/color").setValue(hex.replace("#",""));
        swatch.symbols.globalVar.reportList.get(swatch.index).color = hex.replace("#","");
    }

    @Override
    public void onCancel(AmbilWarnaDialog dialog) {
    }

}
