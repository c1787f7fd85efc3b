package net.norterio.jaltalix.core;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

// Type token for reading a JSON object as a string-keyed map.
final class GraphPipelineManagerClosure extends TypeToken<Map<String, Object>> {}
