/*
 * Lets the user pick a municipality name and a search radius, turns the name into coordinates with
 * the platform Geocoder, then fetches nearby markers as XML on a background task and opens
 * GoogleMapsActivity with them. The radio buttons only set the shared radius field, and the accept
 * button does all the work: it validates, geocodes, builds the query URL and starts XMLAsyncTask.
 * A fresh progressDialog is built before each task starts, because the task's callbacks show,
 * update and dismiss it. The task fills the shared markers_list, which is cleared before each
 * search and passed on as a Parcelable extra.
 */
package dallatro.googlemaps;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import dallatro.dialogs.Dialogs;
import dallatro.markers.GuachincheMarker;
import dallatro.splashscreen.R;
import dallatro.xmloperations.XMLOperations;

import java.io.IOException;
import java.util.List;

public class SearchGuachinchesMarkersByMunicipality extends Fragment {

    private Dialogs dialogs;
    private EditText editTextAddress;
    private String strAddress;
    private RadioButton radioButton1;
    private RadioButton radioButton2;
    private RadioButton radioButton3;
    private Button acceptButton;
    /**
     * A value of -1 means no radio button has been clicked yet. Any other value is the integer
     * parsed from a radio button's label, so those labels must hold plain whole numbers.
     */
    private int radius = -1;
    private ProgressDialog progressDialog;
    /**
     * Reused across searches: it is cleared before every new task, filled in place by XMLParser in
     * onPostExecute and handed to the map screen.
     */
    private GuachincheMarker.GuachincheMarkerList markers_list = new GuachincheMarker.GuachincheMarkerList();
    private XMLOperations xmlOperations = new XMLOperations();
    /**
     * The base query ends in "?", so the lat, lng and radius parameters are appended directly
     * after it.
     */
    private String button3_url = "http://www.search-service.example/Guachinches_Tenerife/search_tenerife_guachinches_markers.php?";
    /**
     * Kept so that both the dialog's cancel listener and onDetach can reach the running search.
     */
    private XMLAsyncTask xmlAsyncTask = null;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_search_guachinches_by_municipality, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // Views are looked up through the activity, whose window already holds this fragment's
        // inflated layout by the time onActivityCreated runs.
        dialogs = new Dialogs(this.getActivity());
        acceptButton = (Button) getActivity().findViewById(R.id.acceptButton);
        editTextAddress = (EditText) getActivity().findViewById(R.id.address);
        radioButton1 = (RadioButton) getActivity().findViewById(R.id.radioButton1);
        radioButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A label of "5", for example, sets radius to 5; parseInt throws if the label is
                // not a whole number.
                radius = Integer.parseInt(radioButton1.getText().toString());
            }
        });
        radioButton2 = (RadioButton) getActivity().findViewById(R.id.radioButton2);
        radioButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radius = Integer.parseInt(radioButton2.getText().toString());
            }
        });
        radioButton3 = (RadioButton) getActivity().findViewById(R.id.radioButton3);
        radioButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radius = Integer.parseInt(radioButton3.getText().toString());
            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only a completely empty field is rejected; text made only of spaces passes on to
                // geocoding.
                if (editTextAddress.getText().length() == 0 ) {
                    if(!getActivity().isFinishing()) {
                        dialogs.showAlertDialogOneButton(getString(R.string.alert_dialog_empty_field_message));
                    }
                }
                else {
                    // When no radio button was ever clicked, the search falls back to the first
                    // button's radius, replacing the -1 marker.
                    if (radius==-1){
                        radius = Integer.parseInt(radioButton1.getText().toString());
                    }

                    strAddress = editTextAddress.getText().toString();

                    // The short form is rewritten to the full municipality name before geocoding;
                    // the comparison ignores case, so "la laguna" matches as well.
                    if(strAddress.equalsIgnoreCase("La Laguna"))
                        strAddress = "San Cristóbal de La Laguna";

                    Geocoder coder = new Geocoder(getActivity());
                    List<Address> address;

                    try {
                        // Asks for up to five candidates, but only the first one is used below.
                        address = coder.getFromLocationName(strAddress, 5);
                        if (address == null || address.size()==0) {
                            if(!getActivity().isFinishing()) {
                                dialogs.showAlertDialogOneButton(getString(R.string.alert_dialog_error_municipality));
                            }
                        }
                        else {
                            Address location = address.get(0);

                            // The dialog must exist before execute, since onPreExecute shows it
                            // and onPostExecute dismisses it.
                            progressDialog = new ProgressDialog(v.getContext());
                            progressDialog.setTitle(getResources().getString(R.string.app_name));
                            progressDialog.setMessage(getResources().getString(R.string.progress_dialog_message));
                            progressDialog.setCancelable(true);
                            // Backing out of the dialog cancels a task that has not finished;
                            // cancel(true) may also interrupt the network read.
                            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    if (xmlAsyncTask != null && xmlAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
                                        xmlAsyncTask.cancel(true);
                                    }
                                }
                            });

                            markers_list.clear();
                            xmlAsyncTask = new XMLAsyncTask();
                            // With a latitude of 28.4, a longitude of -16.3 and a radius of 5, the
                            // URL ends in "?lat=28.4&lng=-16.3&radius=5".
                            xmlAsyncTask.execute(button3_url + "lat=" + location.getLatitude() + "&lng=" + location.getLongitude() + "&radius=" + radius);
                        }
                    } catch (IOException e) {
                        // The geocoding service can't be reached: the search can't be made.
                        e.printStackTrace();
                        // The isFinishing check keeps an alert from being opened on an activity
                        // that is already closing.
                        if(!getActivity().isFinishing()) {
                            dialogs.showAlertDialogOneButton(getString(R.string.alert_dialog_error_retrieving_guachinche));
                        }
                    }
                }
            }
        });
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // A search still running when the screen goes (the phone turns, say) is dropped with its
        // dialog, as its results would have no screen to open from.
        if (xmlAsyncTask != null) {
            xmlAsyncTask.cancel(true);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }


    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground runs on a worker
     * thread. A cancelled task skips onPostExecute, so it neither parses results nor starts the
     * map.
     */
    public class XMLAsyncTask extends AsyncTask<String, Float, String> {

        @Override
        protected void onPreExecute() {
            progressDialog.setProgress(0);
            progressDialog.setMax(100);
            progressDialog.show();
        }


        @Override
        protected String doInBackground(String... urls) {
            // A task cancelled before it starts returns at once without touching the network.
            if (isCancelled()) {
                return null;
            }
            // onPostExecute treats a null return as a failed fetch.
            return xmlOperations.getXmlFromUrl(urls[0]);
        }


        @Override
        protected void onProgressUpdate(Float... progress) {
            // Takes a fraction from 0 to 1 and scales it to the dialog's maximum of 100; for
            // example, 0.425 becomes 43 after rounding.
            int p = Math.round(progress[0] * 100);
            progressDialog.setProgress(p);
        }


        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                // The parser appends the parsed markers to the already cleared shared list.
                xmlOperations.XMLParser(result, markers_list);

                Intent intent = new Intent();
                intent.setClass(getActivity(), GoogleMapsActivity.class);

                Bundle extras = new Bundle();
                extras.putParcelable("markers_list", markers_list);
                intent.putExtras(extras);

                startActivity(intent);
                progressDialog.dismiss();
            } else {
                // The dialog is closed before the error alert is shown, so the two dialogs never
                // overlap.
                progressDialog.dismiss();
                if(!getActivity().isFinishing()) {
                    dialogs.showAlertDialogOneButton(getString(R.string.alert_dialog_error_retrieving_guachinches));
                }
            }
        }
    }

}
