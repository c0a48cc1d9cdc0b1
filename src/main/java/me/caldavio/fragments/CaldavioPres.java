/*
 * A dialog that shows the caldavio_presentation layout under a fixed Russian title. Web addresses,
 * email addresses and phone numbers in its text are made clickable, and its OK button closes the
 * dialog.
 */
package me.caldavio.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import me.caldavio.R;

public class CaldavioPres extends DialogFragment {

    private TextView text;
    private Button btn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style takes effect only when set before the dialog is created.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Holo_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.caldavio_presentation, container);
        text = view.findViewById(R.id.presentation_text);
        btn = view.findViewById(R.id.presentation_ok_button);

        // getDialog is non-null only while the fragment is shown as a dialog, so embedding it as a
        // plain fragment would fail here.
        getDialog().setTitle("Caldavio - Информация");

        // This acts on the text the layout already set, turning each match into a tappable link.
        Linkify.addLinks(text, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);

        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CaldavioPres.this.dismiss();
            }

        });

        return view;
    }

}
