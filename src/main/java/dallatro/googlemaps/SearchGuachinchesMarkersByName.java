/*
 * Searches places by name: the typed name is sent to a server, the JSON array it returns becomes a
 * list of matches, and those matches are offered in a "did you mean" list dialog. Picking an entry
 * opens GuachincheDetailsActivity with that place's fields as extras.
 * retrieveGuachinchesMatchesFromServer runs inside the background task and fills the shared
 * guachinches_matches list. It returns null on success or a message to show. onPostExecute then
 * reads both the list and that return value on the UI thread. As on the municipality screen, a
 * fresh progressDialog is created before each task because the task's callbacks use it.
 */
package dallatro.googlemaps;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ParseException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;

import dallatro.dialogs.Dialogs;
import dallatro.guachinchedetails.GuachincheDetailsActivity;
import dallatro.markers.GuachincheMarker;
import dallatro.splashscreen.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchGuachinchesMarkersByName extends Fragment {

    private Dialogs dialogs;
    private EditText editTextName;
    private Button acceptButton;
    private ProgressDialog progressDialog;
    /**
     * Kept so that the cancel listener and onDetach can stop the running search.
     */
    private retrieveGuachinchesMatchesAsyncTask rgmat = null;
    /**
     * Written by the background request and read later on the UI thread. Its order matches the
     * adapter's order, so a dialog position indexes straight into it.
     */
    private ArrayList<GuachincheMarker> guachinches_matches = new ArrayList<GuachincheMarker>();
    private ArrayAdapter<String> adapter;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_search_guachinches_by_name, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        acceptButton = (Button) getActivity().findViewById(R.id.acceptButton);
        editTextName = (EditText) getActivity().findViewById(R.id.editTextName);

        dialogs = new Dialogs(this.getActivity());

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a completely empty field is rejected here.
                if (editTextName.getText().length() == 0 ) {
                    if(!getActivity().isFinishing()) {
                        dialogs.showAlertDialogOneButton(getString(R.string.alert_dialog_empty_field_message));
                    }
                }
                else {

                    // Cleared before each search so that results from an earlier search cannot be
                    // offered again.
                    guachinches_matches.clear();
                    // Must be built before execute, because onPreExecute shows this dialog.
                    progressDialog = new ProgressDialog(v.getContext());
                    progressDialog.setTitle(getResources().getString(R.string.app_name));
                    progressDialog.setMessage(getResources().getString(R.string.progress_dialog_message));
                    progressDialog.setCancelable(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (rgmat != null && rgmat.getStatus() != AsyncTask.Status.FINISHED) {
                                rgmat.cancel(true);
                            }
                        }
                    });

                    // No parameters are passed in; the request reads the name straight from
                    // editTextName.
                    rgmat = new retrieveGuachinchesMatchesAsyncTask();
                    rgmat.execute();
                }
            }
        });
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // A search still running when the screen goes (the phone turns, say) is dropped with its
        // dialog, as its matches would have no screen to be offered on.
        if (rgmat != null) {
            rgmat.cancel(true);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }


    /**
     * The String result is an error message to display, and null means the matches list was filled
     * successfully.
     */
    public class retrieveGuachinchesMatchesAsyncTask extends AsyncTask<Void, Float, String> {
        @Override
        protected void onPreExecute() {
            progressDialog.setProgress(0);
            progressDialog.setMax(100);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            // A task cancelled before it starts returns at once, without making the request.
            if (isCancelled()) {
                return null;
            } else {

                return retrieveGuachinchesMatchesFromServer();
            }
        }

        @Override
        protected void onProgressUpdate(Float... values) {

            // Scales a 0–1 fraction to the dialog's maximum of 100; for example, 0.5 becomes 50.
            int p = Math.round(values[0] * 100);
            progressDialog.setProgress(p);
        }

        @Override
        protected void onPostExecute(String error) {
            // A null value means success; even an empty match list reaches this branch.
            if (error == null) {

                // Names are added in list order, so dialog item n always refers to
                // guachinches_matches.get(n).
                adapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item);

                for(int i=0;i<guachinches_matches.size();i++){
                    adapter.add(guachinches_matches.get(i).getName());
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.alert_dialog_title_did_you_mean));

                builder.setAdapter(adapter, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int item){
                        // item is the tapped row's position, and that position indexes the same
                        // list the adapter was built from.
                        GuachincheMarker guachinche = guachinches_matches.get(item);

                        Intent intent = new Intent();
                        intent.setClass(getActivity(), GuachincheDetailsActivity.class);

                        intent.putExtra("guachinche_id",guachinche.getIdGuachinche());
                        intent.putExtra("guachinche_name",guachinche.getName());
                        intent.putExtra("guachinche_address",guachinche.getAddress());
                        intent.putExtra("guachinche_phones",guachinche.getPhones());
                        intent.putExtra("guachinche_specialty",guachinche.getSpecialty());
                        intent.putExtra("guachinche_webpage",guachinche.getWebPage());
                        // Coordinates are stored as strings and parsed to double here; parseDouble
                        // throws NumberFormatException on text that is not a number.
                        intent.putExtra("guachinche_latitude",Double.parseDouble(guachinche.getLatitude()));
                        intent.putExtra("guachinche_longitude", Double.parseDouble(guachinche.getLongitude()));

                        startActivity(intent);
                    }
                });

                builder.create();
                builder.show();

            } else {
                if(!getActivity().isFinishing()) {
                    dialogs.showAlertDialogOneButton(error);
                }
            }
            // The progress dialog is dismissed on both the success and the error path.
            progressDialog.dismiss();
        }

    }

    /**
     * Builds the query URL, POSTs it, reads the whole response body, then parses it as a JSON
     * array into guachinches_matches. It returns null when everything worked, or a localised
     * message when the network step or the JSON step failed.
     */
    public String retrieveGuachinchesMatchesFromServer(){
        String error_return=null;
        InputStream is = null;
        String result = null;

        String url = "http://www.search-service.example/Guachinches_Tenerife/getGuachincheNameMatches.php?";
        // Uri.encode percent-encodes the typed name, so "El Pino" is sent as "El%20Pino".
        url+="name_guachinche="+Uri.encode(editTextName.getText().toString());
        // A new client is created for each call, and its connection manager is shut down in the
        // finally block.
        HttpClient httpclient = new DefaultHttpClient();
        try {
            HttpPost httppost = new HttpPost(url);

            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            is = entity.getContent();

            // Decodes the body as UTF-8 through a BufferedReader with an 8-character buffer.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"),8);
            StringBuilder sb = new StringBuilder();
            String line = null;

            while ((line = reader.readLine()) != null) {
                // readLine strips line endings, so a newline is added back after each line; JSON
                // parsing ignores this whitespace.
                sb.append(line+"\n");
            }
            is.close();
            result = sb.toString();

        } catch (Exception e) {
            // Any failure while sending or reading leaves result null, so the JSON step below is
            // skipped and the connection error message is returned.
            Log.e("ERROR", "Error en la conexión http"+e.toString());
            error_return = getString(R.string.alert_dialog_error_retrieving_guachinche);
            e.printStackTrace();
        } finally {
            // Closes the connection, and with it the stream when reading failed.
            httpclient.getConnectionManager().shutdown();
        }

        // Parses only when a body was actually read.
        if(result!=null){
            try {
                // Cleared again so that the list holds only this response's entries.
                guachinches_matches.clear();
                JSONArray jArray = new JSONArray(result);
                // An empty array leaves the list empty and the error still null, so the caller
                // treats it as success.
                if(jArray.length()!=0){
                    for(int i=0;i<jArray.length();i++){
                        JSONObject json_data = jArray.getJSONObject(i);
                        GuachincheMarker guachinche = new GuachincheMarker();
                        // getString throws JSONException on a missing key. Entries parsed before
                        // the failing one stay in the list, but the method then returns the
                        // no-matches message.
                        guachinche.setIdGuachinche(json_data.getString("id"));
                        guachinche.setName(json_data.getString("name"));
                        guachinche.setLongitude(json_data.getString("longitude"));
                        guachinche.setLatitude(json_data.getString("latitude"));
                        guachinche.setAddress(json_data.getString("address"));
                        guachinche.setPhones(json_data.getString("phones"));
                        guachinche.setSpecialty(json_data.getString("specialty"));
                        guachinche.setWebPage(json_data.getString("web_page"));

                        guachinches_matches.add(guachinche);
                    }
                }
            } catch (JSONException e) {
                // This is also reached when the body is not a JSON array at all, for example an
                // empty reply or an HTML error page.
                error_return = getString(R.string.alert_dialog_error_guachinche_no_matches);
            }catch (ParseException pe) {
                pe.printStackTrace();
            }
        }

        // null signals success to onPostExecute; any other value is shown to the user as-is.
        return error_return;
    }
}
