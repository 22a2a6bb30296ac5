/*
 * Shows one member's name and number with four permission radio buttons, and hands the chosen
 * permission back to whoever started it. onCreate reads name, number and permission from the
 * starting Intent, then calls show, which checks the matching button and sets the access-list
 * text. show uses the view fields that setupView assigns, so those must exist before the Intent
 * values are displayed. Checking a button stores the new permission and calls show again. The
 * continue action returns all three values under the same extra keys, with RESULT_OK.
 */
package com.syrodor.view.membership;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.syrodor.R;
import com.syrodor.storage.model.Membership;
import com.syrodor.view.SyrodorActivity;

public class MemPermActivity extends SyrodorActivity {

    /**
     * These three keys are used both to read the starting Intent and to write the result Intent,
     * so callers send and receive under the same names.
     */
    public static final String PARAM_MEMBER_NAME = "MemberName";
    public static final String PARAM_MEMBER_NUMBER = "MemberNumber";
    public static final String PARAM_PERMISSION = "Permission";

    private String memberName;
    /**
     * readIntent overwrites both fields with getStringExtra, which yields null when the extra is
     * absent, so the empty defaults from initialize do not survive a missing extra.
     */
    private String memberNumber;
    // 1 = none, 2 = owner, 3 = editor, 4 = viewer
    private int permission;

    private RadioButton rbOwner;
    private RadioButton rbEditor;
    private RadioButton rbViewer;
    private RadioButton rbNone;
    private TextView txtAccessList;
    private TextView txtMemberName;
    private TextView txtMemberNumber;

    private final String LOG_TAG = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        readIntent();
        show();
    }

    @Override
    protected void initialize() {
        super.initialize();

        memberName = "";
        memberNumber = "";
        permission = Membership.PERMISSION_NONE;
    }

    @Override
    protected void setupView() {
        setContentView(R.layout.activity_mem_perm);

        // Only the group needs a listener; the individual buttons are kept so show can check the
        // right one from code.
        final RadioGroup rgPermission = (RadioGroup) findViewById(R.id.rgPermission);
        rbOwner = (RadioButton) findViewById(R.id.rbOwner);
        rbEditor = (RadioButton) findViewById(R.id.rbEditor);
        rbViewer = (RadioButton) findViewById(R.id.rbViewer);
        rbNone = (RadioButton) findViewById(R.id.rbNone);
        txtAccessList = (TextView) findViewById(R.id.txtAccessList);
        txtMemberName = (TextView) findViewById(R.id.txtMemberName);
        txtMemberNumber = (TextView) findViewById(R.id.txtMemberNumber);

        // show re-checks the button that is already selected, which leaves the group's selection
        // unchanged, so this listener is not re-entered in a loop.
        rgPermission.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // An id outside the four buttons leaves permission as it was, and show then
                // redraws the same state.
                switch (checkedId) {
                    case R.id.rbOwner:
                        permission = Membership.PERMISSION_OWNER;
                        break;
                    case R.id.rbEditor:
                        permission = Membership.PERMISSION_EDITOR;
                        break;
                    case R.id.rbViewer:
                        permission = Membership.PERMISSION_VIEWER;
                        break;
                    case R.id.rbNone:
                        permission = Membership.PERMISSION_NONE;
                        break;
                }

                // Redrawing here updates the access-list text to describe the level just picked.
                show();
            }
        });

        final TextView actionContinue = (TextView) findViewById(R.id.actionContinue);
        actionContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnWithResult();
            }
        });
    }

    /**
     * Name and number go back exactly as they arrived; only permission can differ from the
     * starting Intent.
     */
    private void returnWithResult() {

        final Intent intent = new Intent();
        intent.putExtra(PARAM_MEMBER_NAME, memberName);
        intent.putExtra(PARAM_MEMBER_NUMBER, memberNumber);
        intent.putExtra(PARAM_PERMISSION, permission);

        setResult(RESULT_OK, intent);
        finish();
    }

    private void show() {

        txtMemberName.setText(memberName);
        txtMemberNumber.setText(memberNumber);

        // A permission value matching none of the four constants checks no button and leaves the
        // access-list text unchanged.
        switch (permission) {
            case Membership.PERMISSION_OWNER:
                rbOwner.setChecked(true);
                txtAccessList.setText(getString(R.string.b_mem_perm_access_list_owner));
                break;
            case Membership.PERMISSION_EDITOR:
                rbEditor.setChecked(true);
                txtAccessList.setText(getString(R.string.b_mem_perm_access_list_editor));
                break;
            case Membership.PERMISSION_VIEWER:
                rbViewer.setChecked(true);
                txtAccessList.setText(getString(R.string.b_mem_perm_access_list_viewer));
                break;
            case Membership.PERMISSION_NONE:
                rbNone.setChecked(true);
                txtAccessList.setText(getString(R.string.b_mem_perm_access_list_none));
                break;
        }
    }

    private void readIntent() {
        memberName = getIntent().getStringExtra(PARAM_MEMBER_NAME);
        memberNumber = getIntent().getStringExtra(PARAM_MEMBER_NUMBER);
        // With no permission extra the default is PERMISSION_NONE, so show then checks rbNone and
        // shows the "none" access text.
        permission = getIntent().getIntExtra(PARAM_PERMISSION, Membership.PERMISSION_NONE);
    }
}
