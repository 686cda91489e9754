/*
 * Shows the support screen. If the layout has an email view, tapping it opens an email-app chooser
 * with the support address filled in as recipient.
 */
package com.norvivel.rewards;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Support extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_support, container, false);

        TextView mail = (TextView)rootView.findViewById(R.id.email);

        // The null check lets the fragment work with a layout that has no R.id.email view.
        if (mail != null) {
            mail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent contact = new Intent(Intent.ACTION_SEND);
                    contact.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
                    // The rfc822 type limits choices to email apps, and createChooser shows the
                    // picker even when a default app is set.
                    contact.setType("message/rfc822");
                    startActivity(Intent.createChooser(contact, "Choose an Email client :"));

                }
            });
        }

        return rootView;
    }
}
