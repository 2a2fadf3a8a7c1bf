/*
 * Holds one access point's data as a plain mutable record: name, signal level, an X/Y position,
 * hardware address, capability text, frequency and a float length value. Every field has a setter
 * and getter with no checks, so any value, null strings included, is stored and returned as given.
 * Fields that are never set keep Java defaults: null for strings, 0 for numbers.
 */
package jp.cyladex.hifiradar;

public class ApStatus {
    private String	SSID;
    private int RSSI;
    private float X;
    private float Y;
    private String BSSID;
    private String capabilities;
    private int frequency;
    private float ssidLen;

    public void SetSSID(String value){
        this.SSID = value;
    }

    public String GetSSID(){
        return this.SSID;
    }
    
    public void SetRSSI(int value){
        this.RSSI = value;
    }

    public int GetRSSI(){
        return this.RSSI;
    }

    public void SetX(float value){
        this.X = value;
    }

    public float GetX(){
        return this.X;
    }

    public void SetY(float value){
        this.Y = value;
    }

    public float GetY(){
        return this.Y;
    }

    public void SetBSSID(String value){
        this.BSSID = value;
    }

    public String GetBSSID(){
        return this.BSSID;
    }
    
    public void SetCapabilities(String value){
        this.capabilities = value;
    }

    public String GetCapabilities(){
        return this.capabilities;
    }
    
    public void SetFrequency(int value){
        this.frequency = value;
    }

    public int GetFrequency(){
        return this.frequency;
    }
    
    public void SetSSIDLen(float value){
        this.ssidLen = value;
    }

    public float GetSSIDLen(){
        return this.ssidLen;
    }
}
