package eu.daltelin.euromedica;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains the data of an activation request that is transmitted to the activation server.
 */
public class Activation {

    private String pin;
    private String password;
    private String deviceId;
    private String domainId;

    /**
     * Values are stored exactly as given. A null field is left out of the JSON, because put with a
     * null value removes the key.
     */
    public Activation(String pin, String password, String deviceId, String domainId) {

        this.pin = pin;
        this.password = password;
        this.deviceId = deviceId;
        this.domainId = domainId;
    }

   /**
    *  Transforms the contents of the Activation to a JSON object
    *
    * @return JSON formatted object.
    */
   public JSONObject toJSON() {

       JSONObject JSONActivation = new JSONObject();

        try {
            // These four key names are what the server reads; the tests check the logged request
            // by the same names.
            JSONActivation.put("pin", pin);
            JSONActivation.put("password", password);
            JSONActivation.put("deviceId", deviceId);
            JSONActivation.put("domainId", domainId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return (JSONActivation);
    }
}
