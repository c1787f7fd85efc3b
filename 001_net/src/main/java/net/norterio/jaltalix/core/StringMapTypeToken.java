package net.norterio.jaltalix.core;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

// Type token for reading a JSON object as a string-keyed map.
final class StringMapTypeToken extends TypeToken<Map<String, Object>> {}
