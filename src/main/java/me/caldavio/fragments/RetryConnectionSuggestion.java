package me.caldavio.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import me.caldavio.R;

/**
 * Dialog offering to retry a lost connection. "Yes" runs the callback given to setFunc, and "no"
 * only closes the dialog.
 */
public class RetryConnectionSuggestion extends DialogFragment {

    private Runnable func;
    /**
     * Stays true until the first onResume. After that, every resume closes the dialog, and so does
     * the first one of a dialog restored without its callback.
     */
    private boolean isOpening = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style takes effect only when set before the dialog is created.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.internet_offline, container);
        Button retry_no = view.findViewById(R.id.retry_no);
        Button retry_yes = view.findViewById(R.id.retry_yes);

        getDialog().setTitle("Интернет сломался");

        retry_no.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RetryConnectionSuggestion.this.dismiss();
            }

        });

        retry_yes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // setFunc must be called before the dialog is shown. The callback runs first and
                // the dialog is dismissed after it returns.
                RetryConnectionSuggestion.this.func.run();
                RetryConnectionSuggestion.this.dismiss();
            }

        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Dismiss the dialog when coming back to it after the first showing
        if (this.isOpening && this.func != null) {
            this.isOpening = false;
        } else {
            this.dismiss();
        }
    }

    public void setFunc(Runnable func) {
        this.func = func;
    }

}
