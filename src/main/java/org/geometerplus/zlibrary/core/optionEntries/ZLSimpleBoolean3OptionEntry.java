/*
 * Connects a three-state option to a dialog entry by passing its value as an enum ordinal.
 * initialState gives the current ordinal, and onAccept maps the chosen int back to a value and
 * stores it.
 */
package org.geometerplus.zlibrary.core.optionEntries;

import org.geometerplus.zlibrary.core.dialogs.ZLBoolean3OptionEntry;
import org.geometerplus.zlibrary.core.options.ZLBoolean3Option;
import org.geometerplus.zlibrary.core.util.ZLBoolean3;

public class ZLSimpleBoolean3OptionEntry extends ZLBoolean3OptionEntry {
    private final ZLBoolean3Option myOption;

    public ZLSimpleBoolean3OptionEntry(ZLBoolean3Option option) {
        myOption = option;
    }

    @Override
    public int initialState() {
        return myOption.getValue().ordinal();
    }

    @Override
    public void onAccept(int state) {
        myOption.setValue(convertIntToZlBoolean3(state));
    }

    /**
     * Linear search over the enum values. An int that matches no ordinal, such as -1, falls back
     * to B3_UNDEFINED.
     */
    public static ZLBoolean3 convertIntToZlBoolean3(int value) {
        for (ZLBoolean3 b3 : ZLBoolean3.values()) {
            if (b3.ordinal() == value)
                return b3;
        }
        return ZLBoolean3.B3_UNDEFINED;
    }
}
