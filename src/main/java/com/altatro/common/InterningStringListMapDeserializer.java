/*
 * Jackson deserializer that builds a map from field names to string lists, interning every key and
 * value so that repeated strings share one instance. It reads the whole value as a tree first and
 * then walks its fields; a tree that is not an object has no fields and yields an empty map.
 */
package com.altatro.common;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Custom deserializer to deserialize a JSON object into a Map&lt;String,
 * List&lt;String&gt;&gt; and ensures, that all strings are interned. Non-array values become
 * single-element lists.
 */
public class InterningStringListMapDeserializer extends JsonDeserializer<Map<String, List<String>>> {

  @Override
  public Map<String, List<String>> deserialize(JsonParser jsonParser,
      DeserializationContext ctxt) throws IOException {
    final JsonNode jsonNode = jsonParser.readValueAsTree();
    final Iterator<Map.Entry<String, JsonNode>> itr = jsonNode.fields();
    // Sized for the field count so the map needs no resize while it fills.
    final Map<String, List<String>> map = HashMap.newHashMap(jsonNode.size());

    while (itr.hasNext()) {
      final Map.Entry<String, JsonNode> e = itr.next();

      List<String> values;
      // Scalars become one-element lists and JSON null becomes a null element, so
      // {"a":"x","b":["y",null]} maps a to [x] and b to [y, null]; numbers and booleans are kept
      // as their text.
      if (!e.getValue().isArray()) {
        values = new ArrayList<>(1);
        values.add(e.getValue().isNull() ? null : intern(e.getValue().asText()));
      } else {
        ArrayNode a = (ArrayNode) e.getValue();
        values = new ArrayList<>(a.size());
        Iterator<JsonNode> vitr = a.elements();
        while (vitr.hasNext()) {
          JsonNode node = vitr.next();
          values.add(node.isNull() ? null : intern(node.asText()));
        }
      }
      map.put(intern(e.getKey()), values);
    }
    return map;
  }

  private String intern(String s) {
    return s.intern();
  }
}
