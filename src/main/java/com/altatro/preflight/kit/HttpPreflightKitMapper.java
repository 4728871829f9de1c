/*
 * Turns an extension's describe response into an HttpPreflightKitDescription. Each endpoint's
 * method and path are resolved against the describe endpoint reference, and the descriptive fields
 * are copied into fresh metadata.
 */
package com.altatro.preflight.kit;

import com.altatro.extensions.common.model.HttpEndpointRef;
import com.altatro.extensions.common.model.PostDefaultHttpPathRef;
import com.altatro.extensions.common.model.PostDefaultHttpPathRefWithCallInterval;
import com.altatro.preflight.apimodel.DescribePreflightResponse;
import com.altatro.preflight.registry.PreflightActionMetadata;

import java.util.ArrayList;

class HttpPreflightKitMapper {
  HttpPreflightKitDescription mapDescription(HttpEndpointRef describeRef, DescribePreflightResponse description) {
    PostDefaultHttpPathRef start = description.getStart();
    PostDefaultHttpPathRefWithCallInterval status = description.getStatus();
    PostDefaultHttpPathRef cancel = description.getCancel();
    PreflightActionMetadata metadata = new PreflightActionMetadata();
    metadata.setId(description.getId());
    metadata.setName(description.getLabel());
    metadata.setIcon(description.getIcon());
    metadata.setDescription(description.getDescription());
    metadata.setVersion(description.getVersion());
    // Missing target attribute includes become an empty list, so readers of the metadata get a
    // list rather than null.
    metadata.setTargetAttributeIncludes(description.getTargetAttributeIncludes() != null ? description.getTargetAttributeIncludes() : new ArrayList<>());

    // When the response has no status section, both the status endpoint and the call interval are
    // null. An adapter built from such a description then never polls status.
    return new HttpPreflightKitDescription(
            describeRef.resolve(start.getMethod(), start.getPath()),
            status == null ? null : describeRef.resolve(status.getMethod(), status.getPath()),
            cancel == null ? null : describeRef.resolve(cancel.getMethod(), cancel.getPath()),
            metadata,
            status == null ? null : status.getCallInterval());
  }
}
