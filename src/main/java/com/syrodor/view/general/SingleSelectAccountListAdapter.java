/*
 * Account list adapter that shows a check mark on the fund whose id matches one stored id, which
 * starts at -1 and returns to -1 when toggled off.
 */
package com.syrodor.view.general;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;

import com.syrodor.R;
import com.syrodor.storage.model.Fund;

public class SingleSelectAccountListAdapter extends AccountListAdapter {

    private int selectedFundId = -1;

    public SingleSelectAccountListAdapter(@NonNull Context context, int resource) {
        super(context, resource);
    }

    public void setSelectedFundId(int selectedFundId) {
        this.selectedFundId = selectedFundId;
    }

    /**
     * Tapping the chosen fund again clears the choice: with 5 stored, toggling 5 gives -1 and
     * toggling 7 gives 7.
     */
    public void toggleSelectedFundId(int selectedFundId) {
        this.selectedFundId = this.selectedFundId == selectedFundId ? -1 : selectedFundId;
    }

    public int getSelectedFundId() {
        return selectedFundId;
    }

    @Override
    public void updateView(@NonNull View view, Context context, @NonNull Fund fund) {
        super.updateView(view, context, fund);

        ImageView checkMark = (ImageView) view.findViewById(R.id.selectedCheckMark);
        // Layouts without the check-mark view are drawn without a mark instead of failing.
        if (checkMark != null) {
            checkMark.setVisibility(selectedFundId == fund.getFundId() ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
