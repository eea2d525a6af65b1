// Stand-in for the Live SDK's operation result: the JSON answer of a REST call made by LiveConnectClient.
package com.microsoft.live;

import org.json.JSONObject;

public class LiveOperation {
	private final JSONObject result;

	LiveOperation(JSONObject result) {
		this.result = result;
	}

	public JSONObject getResult() {
		return result;
	}
}
