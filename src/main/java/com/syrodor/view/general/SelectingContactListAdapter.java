/*
 * Contact list adapter that shows a check mark on each row whose number is a key in a map supplied
 * by the caller. The map is kept by reference, so entries the owner adds or removes appear on the
 * next redraw.
 */
package com.syrodor.view.general;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;

import com.syrodor.R;
import com.syrodor.util.ContactUtil;

import java.util.HashMap;

class SelectingContactListAdapter extends ContactListAdapter {

    private HashMap<String, ContactUtil.Contact> selectedMap;

    SelectingContactListAdapter(Context context, int layout, HashMap<String, ContactUtil.Contact> selectedMap) {
        super(context, layout);
        setSelectedMap(selectedMap);
    }

    private void setSelectedMap(HashMap<String, ContactUtil.Contact> selectedMap) {
        this.selectedMap = selectedMap;
    }

    /**
     * Runs the base row binding first; INVISIBLE rather than GONE keeps the row the same size
     * whether or not it is checked.
     */
    @Override
    public void updateView(@NonNull View view, Context context,
                                  @NonNull ContactRow contact) {
        super.updateView(view, context, contact);

        ImageView checkMark = (ImageView) view.findViewById(R.id.selectedCheckMark);
        checkMark.setVisibility(selectedMap.containsKey(contact.number) ? View.VISIBLE : View.INVISIBLE);
    }
}
