/*
 * Fills the email field from the "nameKey" entry in "MyPrefs" and opens SettingsPopActivity as a
 * dialog when the field is tapped. That dialog writes a changed address back to the same key and
 * into this field's email_view.
 */
package com.norvivel.rewards;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

public class SettingActivity extends Fragment {

    SharedPreferences sharedPrefs;
    EditText vEmail;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setting, container, false);

        sharedPrefs= getActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // Gives an empty string when no address has been saved yet, which leaves the field blank.
        String email = sharedPrefs.getString("nameKey", "");


        vEmail = (EditText)rootView.findViewById(R.id.email_view);
        vEmail.setText(email);
        vEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });

        return rootView;
    }

    private void showDialog() {
        SettingsPopActivity newFragment = new SettingsPopActivity();
        // "dialog" is the tag the fragment manager stores the popup under.
        newFragment.show(getFragmentManager(), "dialog");
    }
}
