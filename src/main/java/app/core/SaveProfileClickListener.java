/*
 * Handles the save click on the profile form. It rejects a blank display name, switches the
 * activity into loading state and hands the whole form to a background TaskRunnable (kind 1) on
 * the activity's executor. The field array and the key array are built in the same order. The
 * value read from fields[i] is meant for keys[i], so reordering either array without the other
 * sends values under the wrong keys. The display name is the only input checked on the UI thread.
 */
package app.core;

import android.view.View;
import android.widget.EditText;

import cn.brarolix.app.BusinessToolsActivity;

public final class SaveProfileClickListener implements View.OnClickListener {
    public final BusinessToolsActivity activity;
    public final EditText displayNameInput;
    public final EditText phoneInput;
    public final EditText businessNameInput;
    public final EditText industryInput;
    public final EditText cityInput;
    public final EditText mainServicesInput;
    public final EditText targetCustomerInput;
    public final EditText coreAdvantageInput;
    public final EditText defaultGoalInput;
    public final EditText defaultToneInput;
    public final EditText defaultStructureInput;

    public SaveProfileClickListener(BusinessToolsActivity activity, EditText displayNameInput, EditText phoneInput, EditText businessNameInput, EditText industryInput, EditText cityInput, EditText mainServicesInput, EditText targetCustomerInput, EditText coreAdvantageInput, EditText defaultGoalInput, EditText defaultToneInput, EditText defaultStructureInput) {
        this.activity = activity;
        this.displayNameInput = displayNameInput;
        this.phoneInput = phoneInput;
        this.businessNameInput = businessNameInput;
        this.industryInput = industryInput;
        this.cityInput = cityInput;
        this.mainServicesInput = mainServicesInput;
        this.targetCustomerInput = targetCustomerInput;
        this.coreAdvantageInput = coreAdvantageInput;
        this.defaultGoalInput = defaultGoalInput;
        this.defaultToneInput = defaultToneInput;
        this.defaultStructureInput = defaultStructureInput;
    }

    @Override
    public final void onClick(View view) {
        BusinessToolsActivity ui = activity;
        // The order here must match the keys array on the next line: eleven inputs paired with
        // eleven keys.
        EditText[] fields = new EditText[]{displayNameInput, phoneInput, businessNameInput, industryInput, cityInput, mainServicesInput, targetCustomerInput, coreAdvantageInput, defaultGoalInput, defaultToneInput, defaultStructureInput};
        String[] keys = new String[]{"displayName", "phoneNumber", "businessName", "industry", "city", "mainServices", "targetCustomer", "coreAdvantage", "defaultGoal", "defaultTone", "defaultStructure"};
        String displayName = AppUpdateStates.readText(fields[0]);
        // allMatch returns true on an empty stream, so both "" and "   " are rejected with a toast
        // and nothing is sent.
        if (displayName.chars().allMatch(Character::isWhitespace)) { ui.toast("昵称不能为空"); return; }
        // Loading is switched on before the task is queued. This click handler never switches it
        // off.
        ui.setLoading(true);
        // The save runs on the executor, so the network work stays off the UI thread.
        ui.executor.execute(new TaskRunnable(ui, keys, fields, 1));
    }
}
