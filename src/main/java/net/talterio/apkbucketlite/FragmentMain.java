/*
 * Takes a package ID from the user, checks it, and looks it up through a search web service with
 * Ion. While the request runs, the input and button are disabled and a spinner shows; both are
 * re-enabled when it completes. A successful response is kept as raw text in the static
 * Helper.serviceResult, and this fragment is then replaced by FragmentResult. A failure only shows
 * a toast.
 */
package net.talterio.apkbucketlite;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class FragmentMain extends Fragment {
    Button btn_fetch;
    EditText et_id;
    ProgressBar loading;

    /**
     * The host activity, cached by getActivityLocal.
     */
    Activity thisActivity;


    /**
     * Stores getActivity on the first call; later calls return the stored activity, even if
     * getActivity would now return null.
     */
    public Activity getActivityLocal() {

        try {
            if (thisActivity == null) {
                thisActivity = getActivity();
            }
            return thisActivity;

        } catch (Exception e) {
            Log.e("err", e.toString());

        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_main, null);
        btn_fetch = (Button) root.findViewById(R.id.btn_fetch);
        et_id = (EditText) root.findViewById(R.id.et_id);
        loading = (ProgressBar) root.findViewById(R.id.loading);

        btn_fetch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateInput();
            }
        });


        return root;
    }

    private void validateInput() {
        hideKeyboard();

        // The trimmed text must have at least four characters: "" and "abc" get an error on the
        // field, while "com.a" is sent.
        String input = et_id.getText().toString().trim();

        if (input.isEmpty()) {
            et_id.setError("Package ID is empty");

        } else if (input.length() < 4) {
            et_id.setError("Package ID is too short");

        } else {
            callWebService(input);
        }
    }

    private void callWebService(String query) {
        disableViews();

        // The request URL is Helper.search followed by the query text as typed.
        Ion.with(getActivityLocal().getApplicationContext())
                .load(Helper.search + query)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.e("err", "result " + result);

                        // Re-enabled before branching, so both success and failure give the input
                        // back to the user.
                        enableViews();

                        if (e == null) {
                            // Stored before showNextFragment, so the response is already in place
                            // when FragmentResult is created.
                            Helper.serviceResult = result;

                            showNextFragment();

                            Log.e("err", "success");
                        } else {
                            Log.e("err", "exc" + e.toString());
                            // Wrapped so that failing to reach a context for the toast only prints
                            // a stack trace.
                            try {
                                Toast.makeText(getActivityLocal().getApplicationContext(), "Oops :( Please check your internet connection", Toast.LENGTH_SHORT).show();
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                });
    }

    private void showNextFragment() {
        try {
            // Replaces whatever is in R.id.framelayout with a fade; the transaction is not added
            // to the back stack.
            FragmentTransaction tx = getActivity().getSupportFragmentManager().beginTransaction();
            tx.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            tx.replace(R.id.framelayout, new FragmentResult());
            tx.commit();
        } catch (Exception e) {
            Log.e("err", e.toString());
        }
    }

    public void disableViews() {
        et_id.setEnabled(false);
        btn_fetch.setEnabled(false);
        loading.setVisibility(View.VISIBLE);
    }

    public void enableViews() {
        et_id.setEnabled(true);
        btn_fetch.setEnabled(true);
        loading.setVisibility(View.GONE);
    }

    /**
     * Hides the soft keyboard for whichever view has focus; if nothing has focus it does nothing.
     */
    private void hideKeyboard() {
        try {
            View view = getActivityLocal().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getActivityLocal().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

        } catch (Exception e) {
            Log.e("err", "keyboard exc " + e.toString());
        }
    }

}
