package eu.daltelin.euromedica;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity to show a list with all specialties for a given provider Category.
 */
public class SpecialtiesActivity extends ActionBarActivity
{

    /**
     * Name of the private preferences file read for "contractId" to choose the menu.
     */
    public static final String ACTIVATION_DATA_NAME = "Euromedica_actInfo";
    // Variable Declaration
    String[][] specialtyArr;
    ListView specialtiesList;
    SharedPreferences userPref;
    int category;
    double latitude, longitude;
    boolean alt_domain = false;
    /**
     * Adapter rows, one per distinct id and description pair.
     */
    ArrayList<HashMap<String, String>> slist = new ArrayList<HashMap<String, String>>();
    /**
     * The list request, whose loading dialog is dismissed with this screen in onDestroy.
     */
    GetSpecialties getSpecialties;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_specialties);

        // Get the ID of the category selected from previous class
        category = getIntent().getIntExtra("id", 1);
        // Get the coordinates for use in ListView tuples
        latitude = getIntent().getDoubleExtra("latitude", 0);
        // Defaults to 0,0 when no location was passed. The values are only forwarded to
        // ProvidersActivity.
        longitude = getIntent().getDoubleExtra("longitude", 0);

        // Get api domain from Default SharedPreferences
        userPref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean use_alt = userPref.getBoolean("use_alternate", false);
        if (use_alt) alt_domain = true;

        // Initialize the new ArrayList
        slist = new ArrayList<HashMap<String, String>>();

        // Unlike the providers query, this one does not send coordinates.
        String serverURL = "https://api.healthapp.example:8181/hwapi/v1/specialties/" + Integer.toString(category) + "?domain=105";
        if (alt_domain) serverURL += "&domain=101";
        getSpecialties = new GetSpecialties();
        getSpecialties.execute(serverURL);

    }

    @Override
    protected void onDestroy()
    {
        // Dismissed with the screen, so that a later reply does not dismiss it from a destroyed activity.
        getSpecialties.Dialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        String contract;
        SharedPreferences pref = getSharedPreferences(ACTIVATION_DATA_NAME, 0);
        contract = pref.getString("contractId","");

        if (contract.isEmpty()) {
            getMenuInflater().inflate(R.menu.menu_alt, menu);
        }
        else {
            getMenuInflater().inflate(R.menu.menu_main, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.action_card) {
            startActivity(new Intent(this, CardActivity.class));
        }

        if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        }

        if (id == R.id.action_about) {
            startActivity(new Intent(this, AboutActivity.class));
        }

        return super.onOptionsItemSelected(item);
    }

    /*
     * Get the data from the server
     */
    class GetSpecialties extends AsyncTask<String, Void, Void>
    {
        private String Content;
        private String Error = null;
        private ProgressDialog Dialog = new ProgressDialog(SpecialtiesActivity.this);

        @Override
        protected void onPreExecute()
        {
            Dialog.setCanceledOnTouchOutside(false);
            Dialog.setMessage("Ανάκτηση σχετικών ειδικοτήτων. \nΠαρακαλώ περιμένετε...");
            Dialog.show();
        }

        @Override
        protected Void doInBackground(String... urls)
        {
            // Create Http Call-Getting Data
            try {
                URL url = new URL(urls[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                // An HTTP error status makes getInputStream throw, which sets Error and leads to
                // the toast.
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line = null;

                // Read Server Response
                try {
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }

                    // Set Content String
                    Content = sb.toString();
                    Content.replace("[", "");
                    Content.replace("]", "");
                } catch (Exception e) {
                    Error = e.toString();
                }
            } catch (Exception e) {
                Error = e.toString();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused)
        {
            // Close processing dialog
            Dialog.dismiss();
            // Check for error[s]
            if (Error != null) {
                Toast.makeText(getBaseContext(), "Unable to get data from server", Toast.LENGTH_SHORT).show();
            }
            else
            {
                JSONObject jObj;
                // Run for all elements
                try {
                    JSONArray jMainNode = new JSONArray(Content);
                    int lengthJsonArr = jMainNode.length();
                    // String array of all specialties
                    specialtyArr = new String[lengthJsonArr][2];
                    for (int i = 0; i < lengthJsonArr; i++) {
                        // Create temporary JSON object from main Node
                        jObj = jMainNode.getJSONObject(i);
                        // Retrieve JSON tags and set them into our items
                        specialtyArr[i][0] = jObj.optString("id");
                        specialtyArr[i][1] = jObj.optString("description");
                        // Create new HashMap
                        HashMap<String, String> spclList = new HashMap<String, String>();
                        // Add row elements
                        spclList.put("ID",specialtyArr[i][0]);
                        spclList.put("CATEGORY",specialtyArr[i][1]);
                        // Add new HashMap to the ArrayLis
                        if (!slist.contains(spclList)) slist.add(spclList);
                        // Create a custom ListViewAdapter with the array
                        specialtiesList = (ListView) findViewById(R.id.specialties_list);
                        ListAdapter adapter = new SimpleAdapter(SpecialtiesActivity.this, slist, R.layout.olist, new String[]{"ID", "CATEGORY"}, new int[]{R.id.id, R.id.value});
                        // The adapter is set again on each pass, and the final pass shows every
                        // row.
                        specialtiesList.setAdapter(adapter);
                        // ListView OnItemClick Listener
                        specialtiesList.setOnItemClickListener(new AdapterView.OnItemClickListener()
                        {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                            {
                                Intent providerIntent = new Intent(SpecialtiesActivity.this,ProvidersActivity.class);
                                // The id of the tapped row is passed as a String; ProvidersActivity
                                // parses it with Integer.parseInt.
                                providerIntent.putExtra("id",slist.get(position).get("ID"));
                                // The category and coordinates are forwarded so ProvidersActivity
                                // can build its query and, if needed, return to this category.
                                providerIntent.putExtra("cid", category);
                                providerIntent.putExtra("latitude", latitude);
                                providerIntent.putExtra("longitude", longitude);
                                startActivity(providerIntent);
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getBaseContext(), "Unable to get data from server", Toast.LENGTH_SHORT).show();
                }
            }
        }

    }
}
