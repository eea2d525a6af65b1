// Stand-in for the Live SDK's operation result: the JSON answer of a REST call made by aal.
package c.t.t;

import org.json.JSONObject;

public class aam {
	private final JSONObject result;

	aam(JSONObject result) {
		this.result = result;
	}

	public JSONObject a() {
		return result;
	}
}
