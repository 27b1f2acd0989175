/*
 * Column on AboutColumnKit whose fill hands the given layout straight to AboutInfoBlock.fill.
 */
package com.melvolin.diplay.ui.settings;

import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

public final class HardwareColumn extends AboutColumnKit {
    public HardwareColumn(Fragment frag) {
        super(frag);
    }

    public final void fill(LinearLayout col) {
        AboutInfoBlock.INSTANCE.fill(col);
    }
}
