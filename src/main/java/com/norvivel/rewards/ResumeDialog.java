/*
 * Shows a dialog whose single button logs an Amplitude event, changes this package's "popup" state
 * in the "downloadApps" JSON in "MyPrefs" from "no" to "sent", opens the package if it has a
 * launcher entry, and then closes the dialog. The package name comes from the one-argument
 * constructor, which keeps it in the arguments so that a dialog the framework recreates has it too.
 * onCreateView supplies the content, and onCreateDialog only removes the title bar from the dialog
 * that holds it.
 */
package com.norvivel.rewards;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.amplitude.api.Amplitude;
import com.crashlytics.android.Crashlytics;

import org.json.JSONException;
import org.json.JSONObject;

public class ResumeDialog extends DialogFragment {

    OnDialogDismissListener mCallback;
    /**
     * Package name to record and launch; it stays null when the no-argument constructor is used
     * without arguments, and then the launch step is skipped.
     */
    String pName;

    /**Constructor**/

    public ResumeDialog(){

    }

    public ResumeDialog(String pName){
        this.pName = pName;
        Bundle args = new Bundle();
        args.putString("pName", pName);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_resume_dialog, container, false);
        if (getArguments() != null) pName = getArguments().getString("pName");

        Button yes = (Button)rootView.findViewById(R.id.resumeYes);
        final SharedPreferences prefs = getActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    JSONObject eventProperties = new JSONObject();
                    eventProperties.put("Selected Option", "No");
                    eventProperties.put("App Opened", pName);
                    Amplitude.logEvent("Reminder to Open App Popup is Closed ", eventProperties);


                    String apps = prefs.getString("downloadApps", "");
                    // An empty stored string, or no entry for pName, makes this block throw
                    // JSONException. The catch reports it, and the launch and dismiss below still
                    // run.
                    JSONObject appsObject = new JSONObject(apps);
                    String open = appsObject.getJSONObject(pName).getString("popup");
                    // Only the value "no" is rewritten, so a package already marked "sent" leaves
                    // the preferences untouched.
                    if (open.equals("no")) {
                        appsObject.getJSONObject(pName).put("popup", "sent");
                        editor.putString("downloadApps", appsObject.toString());
                        editor.commit();
                    }
                } catch (JSONException e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }


                if (pName != null) {
                    // getLaunchIntentForPackage returns null for a package that is not installed
                    // or has no launcher activity, so nothing is started in that case.
                    Intent i = getActivity().getPackageManager().getLaunchIntentForPackage(pName);
                    if (i != null) {
                        // The other app is started in its own task, not on top of this one.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                }
                getDialog().dismiss();
            }
        });
        return rootView;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public interface OnDialogDismissListener {
        void onDialogDismissListener(int l);
    }

}
