/*
 * An event record stamped with Clock.now() when it is built. Its parameters can be given as none,
 * as one key and value, as a map, or as several entries; every form goes through the first
 * constructor and then copies the values into its own map.
 */
package pro.userx.server.model.request;

import java.util.HashMap;
import java.util.Map;

import pro.userx.utils.Clock;

/**
 * A named event with its parameters.
 */
public class ClientParamsRequest extends BaseRequest {

    private String name;
    private HashMap<String, String> params = new HashMap<>();

    public ClientParamsRequest(DeviceState deviceState, int battery, String activityId, String name) {
        super(deviceState, battery, activityId, Clock.now());
        this.name = name;
    }

    public ClientParamsRequest(DeviceState deviceState, int battery, String activityId, String name, String key, String value) {
        this(deviceState, battery, activityId, name);
        params.put(key, value);
    }

    public ClientParamsRequest(DeviceState deviceState, int battery, String activityId, String name, HashMap<String, String> params) {
        this(deviceState, battery, activityId, name);
        // The caller's map is copied, so later changes to it do not reach this record.
        this.params.putAll(params);
    }

    @SafeVarargs
    public ClientParamsRequest(DeviceState deviceState, int battery, String activityId, String name, Map.Entry<String, String>... pairs) {
        this(deviceState, battery, activityId, name);
        for (Map.Entry<String, String> pair : pairs) {
            // A repeated key keeps the value of its last entry.
            params.put(pair.getKey(), pair.getValue());
        }
    }
}
