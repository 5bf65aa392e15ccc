/*
 * Holds the data of one alert in a mutable bean filled through setters, then builds a JSONObject
 * from it whose keys are the field names. Nothing is validated; callers set what they need and
 * call toJSON, and fields never set keep Java defaults (null, 0 or 0.0).
 */
package eu.daltelin.euromedica;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains all the necessary data of an Alert that needs to be transmitted to the HW Dispatch System.
 */
public class Alert {

    private String deviceId;
    private long systemId;
    /**
     * The alert screen fills genTime and sntTime with epoch seconds, the result of
     * currentTimeMillis divided by 1000, and sets sntTime again just before sending.
     */
    private long genTime;
    private long sntTime;
    /**
     * rcvTime is kept here but not written by toJSON.
     */
    private long rcvTime;
    private String alias;
    private String priPhone;
    private String altPhone;
    private String reqLang;
    /**
     * Coordinates stay 0.0 unless set, so an alert with no fix is sent as 0.0, 0.0.
     */
    private double longitude;
    private double latitude;
    private int alertCode;
    private int actReq;

    public Alert() {

    }

    public String getDeviceId() {

        return deviceId;
    }

    public void setDeviceId(String deviceId) {

        this.deviceId = deviceId;
    }

    public long getSystemId() {

        return systemId;
    }

    public void setSystemId(long systemId) {

        this.systemId = systemId;
    }

    public long getGenTime() {

        return genTime;
    }

    public void setGenTime(long genTime) {

        this.genTime = genTime;
    }

    public long getSntTime() {
        
    	return sntTime;
    }

    public void setSntTime(long sntTime) {
    	
        this.sntTime = sntTime;
    }

    public long getRcvTime() {

        return rcvTime;
    }

    public void setRcvTime(long rcvTime) {

        this.rcvTime = rcvTime;
    }

    public String getAlias() {

        return alias;
    }

    public void setAlias(String alias) {

        this.alias = alias;
    }

    public String getPriPhone() {

        return priPhone;
    }

    public void setPriPhone(String priPhone) {

        this.priPhone = priPhone;
    }

    public String getAltPhone() {

        return altPhone;
    }

    public void setAltPhone(String altPhone) {

        this.altPhone = altPhone;
    }

    public String getReqLang() {

        return reqLang;
    }

    public void setReqLang(String reqLang) {

        this.reqLang = reqLang;
    }

    public double getLongitude() {

        return longitude;
    }

    public void setLongitude(double longitude) {

        this.longitude = longitude;
    }

    public double getLatitude() {

        return latitude;
    }

    public void setLatitude(double latitude) {

        this.latitude = latitude;
    }

    public int getAlertCode() {

        return alertCode;
    }

    public void setAlertCode(int alertCode) {

        this.alertCode = alertCode;
    }    

    public int getActReq() {

        return (actReq);
    }

    public void setActReq(int actReq) {

        this.actReq = actReq;
    }

   /**
    *  Transforms the contents of the Alert to a JSON object
    * 
    * @return JSON formatted object.
    */    
   public JSONObject toJSON() {

       JSONObject JSONAlert = new JSONObject();

        try {
        	
        	// org.json drops a key whose value is null, so a String field never set, such as
        	// altPhone, is left out of the output rather than sent as null.
        	JSONAlert.put("deviceId", getDeviceId());
        	JSONAlert.put("systemId", getSystemId());
       	    JSONAlert.put("alertCode", getAlertCode());
        	// Putting a double throws JSONException for NaN or infinity, which skips every key
        	// after it.
        	JSONAlert.put("latitude", getLatitude());
            JSONAlert.put("longitude", getLongitude());
            JSONAlert.put("reqLang", getReqLang());
            JSONAlert.put("priPhone", getPriPhone());
            JSONAlert.put("altPhone", getAltPhone());
            JSONAlert.put("alias", getAlias());
            JSONAlert.put("genTime", getGenTime());
            JSONAlert.put("sntTime", getSntTime());
            JSONAlert.put("actReq", getActReq());
            
        } catch (JSONException e) {
            // The exception is only printed, so a partly filled object is still returned and the
            // caller is not told.
            e.printStackTrace();
        }

        return (JSONAlert);
    }    
}
