/*
 * Models that JsonUtils builds by reflection fill their fields in parse; toJson gives the reverse.
 */
package obnerel.li.data.model;

import org.json.JSONObject;

/**
 * A model read from and written to JSON.
 */
public interface DataModel {
    void parse(JSONObject json);

    JSONObject toJson();
}
