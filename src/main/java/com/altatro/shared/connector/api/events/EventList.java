/*
 * Wraps the events in an object, giving JSON of the form {"events": [...]}.
 */
package com.altatro.shared.connector.api.events;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class EventList {
  private List<Event> events;
}
