package eu.daltelin.euromedica;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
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
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity to show a list providers for a given Specialty.
 */
public class ProvidersActivity extends ActionBarActivity
{

    /**
     * Name of the private preferences file whose "contractId" entry decides which menu is shown.
     */
    public static final String ACTIVATION_DATA_NAME = "Euromedica_actInfo";
    // Variable Declaration
    String[][] providersArr;
    /**
     * Its tag holds the last provider's phone number; prvdClickHandler dials the tapped row's.
     */
    ListView providersList;
    SharedPreferences userPref;
    /**
     * Scratch values for one row's distance text, rewritten for every provider in the loop.
     */
    String dstNum, dstStr;
    int category, specialty;
    double latitude, longitude;
    boolean alt_domain = false;
    /**
     * Rows for the SimpleAdapter, one map per provider, kept in the same order as providersArr so
     * that a clicked position indexes both.
     */
    ArrayList<HashMap<String, String>> plist = new ArrayList<HashMap<String, String>>();
    /**
     * The list request, whose loading dialog is dismissed with this screen in onDestroy.
     */
    GetProviders getProviders;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_providers);

        // Get the ID of the category selected from previous class
        specialty = Integer.parseInt(getIntent().getStringExtra("id"));
        // Category id, passed back to SpecialtiesActivity when no providers are found, so that
        // screen can reload the same category.
        category = getIntent().getIntExtra("cid", 1);
        // Get the coordinates for use in ListView tuples
        latitude = getIntent().getDoubleExtra("latitude", 37.974201);
        // When no coordinates are passed, these fixed defaults are used in the query instead.
        longitude = getIntent().getDoubleExtra("longitude", 23.742748);

        // Get api domain from Default SharedPreferences
        userPref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean use_alt = userPref.getBoolean("use_alternate", false);
        // Read once at creation; a change in settings takes effect only when this screen is opened
        // again.
        if (use_alt) alt_domain = true;

        // Initialize the new ArrayList
        plist = new ArrayList<HashMap<String, String>>();

        // The query always carries domain=105; with the alternate setting on, a second domain=101
        // parameter is appended after it.
        String serverURL = "https://api.healthapp.example:8181/hwapi/v1/provider/" + Integer.toString(specialty) + "?domain=105&latitude=" + Double.toString(latitude) + "&longitude=" + Double.toString(longitude);
        if (alt_domain) serverURL += "&domain=101";
        getProviders = new GetProviders();
        getProviders.execute(serverURL);

    }

    @Override
    protected void onDestroy()
    {
        // Dismissed with the screen, so that a later reply does not dismiss it from a destroyed activity.
        getProviders.Dialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        String contract;
        SharedPreferences pref = getSharedPreferences(ACTIVATION_DATA_NAME, 0);
        contract = pref.getString("contractId","");

        // With no stored contract id, the reduced menu_alt menu is shown instead of menu_main.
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

        // The item is still passed to the superclass, so unhandled items keep their default
        // handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Dials the "appphone" of the row whose call button was tapped.
     * ACTION_CALL needs the CALL_PHONE permission.
     */
    public void prvdClickHandler(View view)
    {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + plist.get(providersList.getPositionForView(view)).get("APPPHONE")));
        startActivity(callIntent);
    }

    /*
     * Get the data from the server
     */
    class GetProviders extends AsyncTask<String, Void, Void>
    {
        /**
         * The raw response body; it is set only when the read finishes without error.
         */
        private String Content;
        private String Error = null;
        /**
         * Created with the activity as its context, so it needs a live activity to show and
         * dismiss; onDestroy dismisses it before the activity goes.
         */
        private ProgressDialog Dialog = new ProgressDialog(ProvidersActivity.this);

        @Override
        protected void onPreExecute()
        {
            // Stays on screen until onPostExecute dismisses it, so the list cannot be touched
            // while loading.
            Dialog.setCanceledOnTouchOutside(false);
            Dialog.setMessage("Ανάκτηση λίστας ιατρών. \nΠαρακαλώ περιμένετε...");
            Dialog.show();
        }

        @Override
        protected Void doInBackground(String... urls)
        {
            // Create Http Call-Getting Data
            try {
                URL url = new URL(urls[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                // The connection uses its default method and timeouts. An HTTP error status makes
                // getInputStream throw, which ends up in Error.
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line = null;

                // Read Server Response
                try {
                    while ((line = reader.readLine()) != null) {
                        // Line breaks are dropped. This is harmless for JSON, which ignores
                        // whitespace between tokens.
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
                // On a network failure the screen stays open with an empty list.
                Toast.makeText(getBaseContext(), "Unable to get data from server", Toast.LENGTH_SHORT).show();
            }
            else
            {
                JSONObject jObj;
                // Run for all elements
                try {
                    JSONArray jMainNode = new JSONArray(Content);
                    int lengthJsonArr = jMainNode.length();
                    // String array of all providers
                    providersArr = new String[lengthJsonArr][9];

                    // An empty result returns to the specialties list for the same category and
                    // closes this screen, so the user does not see an empty list.
                    if (lengthJsonArr < 1)
                    {
                        Toast.makeText(getBaseContext(), "Δε βρέθηκαν πάροχοι υγείας αυτής της ειδικότητας", Toast.LENGTH_SHORT).show();
                        Intent parentIntent = new Intent(ProvidersActivity.this,SpecialtiesActivity.class);
                        parentIntent.putExtra("id",category);
                        startActivity(parentIntent);
                        finish();
                    }
                    else
                    {
                        for (int i = 0; i < lengthJsonArr; i++) {
                            // Create temporary JSON object from main Node
                            jObj = jMainNode.getJSONObject(i);
                            // Retrieve JSON tags and set them into our items
                            // [0]ID, [1]Name, [2]Address, [3]Postal Code, [4]City, [5]Distance, [6]Specialty, [7]Domain, [8]AppPhone
                            providersArr[i][0] = jObj.optString("id");
                            providersArr[i][1] = jObj.optString("name");
                            providersArr[i][2] = jObj.optString("address");
                            providersArr[i][3] = jObj.optString("postalcode");
                            providersArr[i][4] = jObj.optString("city");
                            providersArr[i][5] = jObj.optString("distance");
                            providersArr[i][6] = jObj.optString("specialty");
                            providersArr[i][7] = jObj.optString("domain");
                            providersArr[i][8] = jObj.optString("appphone");
                            // Create new HashMap
                            HashMap<String, String> prvdList = new HashMap<String, String>();
                            // Add row elements
                            prvdList.put("ID",providersArr[i][0]);
                            prvdList.put("NAME",providersArr[i][1]);
                            prvdList.put("SPECIALTY",providersArr[i][6]);
                            prvdList.put("APPPHONE",providersArr[i][8]);
                            // Compute distance
                            // A missing distance reads as NaN and is shown in metres.
                            if (jObj.optDouble("distance") > 1000) {
                                dstNum = BigDecimal.valueOf(Double.parseDouble(providersArr[i][5]) / 1000).round(new MathContext(4, RoundingMode.HALF_UP)).toString();
                                dstStr = "χλμ.";
                            }
                            else {
                                dstNum = providersArr[i][5];
                                dstStr = "μέτρα";
                            }
                            // Replace null elements with defaults
                            prvdList.put("ADDRESS",
                                    providersArr[i][2] + "\n"
                                    + providersArr[i][3].replace("null","0") + ", "
                                    + providersArr[i][4].replace("null","ΕΛΛΑΔΑ") + "\n"
                                    + "Εκτ. Απόσταση: "
                                    + dstNum + " "
                                    + dstStr
                            );
                            // Add new HashMap to the ArrayLis
                            plist.add(prvdList);
                            // Create a custom ListViewAdapter with the array
                            providersList = (ListView) findViewById(R.id.providers_list);
                            // The adapter is rebuilt and set again on every pass, so the list ends
                            // up showing all rows once the loop completes.
                            ListAdapter adapter = new SimpleAdapter(ProvidersActivity.this, plist, R.layout.list_provider, new String[]{"ID", "NAME", "SPECIALTY", "ADDRESS"}, new int[]{R.id.pid, R.id.name, R.id.specialty, R.id.address});
                            providersList.setAdapter(adapter);
                            // ListView OnItemClick Listener
                            providersList.setTag(providersArr[i][8]);
                            providersList.setOnItemClickListener(new AdapterView.OnItemClickListener()
                            {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                                {
                                    Intent providerIntent = new Intent(ProvidersActivity.this,ProviderActivity.class);
                                    // The position indexes providersArr, which lines up with plist
                                    // because each provider adds exactly one row.
                                    providerIntent.putExtra("id",providersArr[position][0]);
                                    startActivity(providerIntent);
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    // A malformed response keeps whatever rows were added.
                    e.printStackTrace();
                    Toast.makeText(getBaseContext(), "Unable to get data from server", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

}
