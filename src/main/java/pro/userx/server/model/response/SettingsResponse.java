/*
 * Gson fills these public fields by name from the settings JSON; a field missing from the JSON
 * keeps Java's default, false or 0.
 */
package pro.userx.server.model.response;

/**
 * The server's answer to the settings download.
 */
public class SettingsResponse {

    public boolean allowed;
    public boolean active;
    public boolean sdkEnabled;
    public int interval;
    public boolean saveAllFrames;
    public boolean manualRecordingEnabled;
    public boolean iconUploadNeeded;
}
